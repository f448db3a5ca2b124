/*
 * Declares the calls a calibration tab answers: beat data as a 2-D array in both directions, phase
 * error with its limit and flags, gain, default marker, and measurement status.
 */
package dorrito.apph.gui.tabs;

public interface CalibrationTabInterface {
	public AdditivePhNTab.ResidualMode getMode();
	
	public void refreshBeat(double[][] beat);
	
	public void setPhaseError(double phaseError,double phaseErrorLimit, boolean valid,boolean isCalibrationError);
	
	public void refreshPhaseThreshold();
	
	public void signalMeasurementStatus(boolean running);
	
	public double[][] getBeatFromTextField();
	
	public void setGain(double gain);
	
	public void setDefaultMarker();
	
	public void generateGainCalibration();
}
