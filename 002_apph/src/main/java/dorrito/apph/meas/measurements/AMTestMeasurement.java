package dorrito.apph.meas.measurements;

import dorrito.apph.meas.MeasurementCommunication;

/**
 * AM noise measurement of the AM test tab. It runs the AM measurement unchanged, which already
 * initializes the device before each full measurement.
 */
public class AMTestMeasurement extends AMMeasurement {
	
	public AMTestMeasurement(MeasurementCommunication _parent) {
		super(_parent);
	}
}
