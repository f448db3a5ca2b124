package dorrito.apph.meas;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.ConfigManager.MeasurementType;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.meas.measurements.AMMeasurement;
import dorrito.apph.meas.measurements.AMTestMeasurement;
import dorrito.apph.meas.measurements.AdditivePhnMeasurement;
import dorrito.apph.meas.measurements.BBMeasurement;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.meas.measurements.PhNTestMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

public class MeasurementCommunication {
	/**
	 * Static, so all instances share one status and one stop flag.
	 */
	private static volatile eMeasRequest measurementStatus = eMeasRequest.STOP;
	private static volatile boolean requestStop = false;

	private Measurement phnMeas;
	private Measurement amMeas;
	private Measurement bbMeas;
	private Measurement rphnMeas;

	private Measurement phnTestMeas;
	private Measurement currentMeasurement;
	private Measurement amTestMeas;

	// switched off while a running periodic frequency search is being stopped
	public boolean enablePeriodicFreqSearchEntries = true;

	public eMeasRequest getCurrentMeasurement() {
		return measurementStatus;
	}

	public void startMeasurement(final eMeasRequest requestedMeasurement) {
		// Runs on its own thread; the caller returns before the measurement has started.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// do not start another measurement if we're already measuring that
				if(measurementStatus == requestedMeasurement) {
					return;
				}
				
				// stop running measurements
				// First give some time to stop.
				int count = 50;
				// if there is a running Periodic Freq Search and the new thread is not of that thread-type, it will wait 10 seconds to stop.
				if (measurementStatus == eMeasRequest.START_PERIODIC_FREQSEARCH && requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH) {
					// Held false only during this stop loop and set back to true afterwards, even
					// when the loop gives up.
					enablePeriodicFreqSearchEntries = false;
					// Polls every 200 ms with count starting at 50; the break fires once count was
					// already 0, so this gives up after 51 polls, about 10 s, even if the search
					// is still running.
					while (measurementStatus.isRunning()) {
						// request a stop with priority
						ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
						stopMeasurement();
						try {Thread.sleep(200);} catch (InterruptedException ignore) {}
						Log.i("waiting to stop measurement thread "+count);
						if (count-- <= 0)
							break;
					}
					enablePeriodicFreqSearchEntries = true;
				}

				synchronized (MeasurementCommunication.class) {
					// if there is a current running Thread, just do nothing after waiting times. Just to be sure.
					if (measurementStatus.isRunning()) {
						return;
					}

					// reset the measurement status of the connection
					ConnectionManager.resetMeasurementStatus();

					// at this point, we're exclusively running the new measurement
					measurementStatus = requestedMeasurement;
					// Cleared after the new status is set so the new run does not inherit the stop
					// flag left by the one it replaced.
					requestStop = false;
				}

				// get the desired measurement type
				MeasurementType selectedMeasurement = ConfigManager.getSelectedMeasurementType();

				// reuse existing measurement instances
				switch (selectedMeasurement) {
					case PHN_MEASUREMENT:
						if (phnMeas == null)
							phnMeas = new PhNMeasurement(MeasurementCommunication.this);
						currentMeasurement = phnMeas;
						break;
					case PHNTEST_MEASUREMENT:
						if (phnTestMeas == null)
							phnTestMeas = new PhNTestMeasurement(MeasurementCommunication.this);
						currentMeasurement = phnTestMeas;
						break;
					case AM_MEASUREMENT:
						if (amMeas == null)
							amMeas = new AMMeasurement(MeasurementCommunication.this);
						currentMeasurement = amMeas;
						break;
					case AM_TEST_MEASUREMENT:
						if (amTestMeas == null)
							amTestMeas = new AMTestMeasurement(MeasurementCommunication.this);
						currentMeasurement = amTestMeas;
						break;
					case BB_MEASUREMENT:
						if (bbMeas == null)
							bbMeas = new BBMeasurement(MeasurementCommunication.this);
						currentMeasurement = bbMeas;
						break;
					case RPHN_MEASUREMENT:
						if (rphnMeas == null)
							rphnMeas = new AdditivePhnMeasurement(
								MeasurementCommunication.this);
						currentMeasurement = rphnMeas;
						break;
					default:
						if (phnMeas == null)
							phnMeas = new PhNMeasurement(MeasurementCommunication.this);
						currentMeasurement = phnMeas;
						break;
				}

				// for periodic freq checks, we don't want to notify that we're running
				// the same measurement
				if (requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH)
					ThreadManager.addGuiRequest(eGuiRequest.STARTED_MEASUREMENT);

				// start the chosen measurement
				try {
				switch (requestedMeasurement) {
					case START_MEASUREMENT:
						currentMeasurement.measureFull(true);
						break;
					case START_PERIODIC_FREQSEARCH:
						if (currentMeasurement instanceof PhNMeasurement && ThreadManager.getConnectionStatus())
							((PhNMeasurement) currentMeasurement).periodicFrequencyCheck();
						if (currentMeasurement instanceof AdditivePhnMeasurement && ThreadManager.getConnectionStatus())
							((AdditivePhnMeasurement) currentMeasurement).periodicFrequencyCheck();
						break;
					case START_RESIDUAL_BEAT_MEASUREMENT:
						if (currentMeasurement instanceof AdditivePhnMeasurement)
							((AdditivePhnMeasurement) currentMeasurement).beatMeasurement(true);
						break;
					case START_SENSITIVITYA:
						if (currentMeasurement instanceof PhNMeasurement)
							((PhNMeasurement) currentMeasurement).plotSensitivity(Board.A, 50);
						break;
					case START_SENSITIVITYB:
						if (currentMeasurement instanceof PhNMeasurement)
							((PhNMeasurement) currentMeasurement).plotSensitivity(Board.B, 50);
						break;
					case START_RFSENS_TEST:
						if (currentMeasurement instanceof PhNTestMeasurement)
							((PhNTestMeasurement) currentMeasurement).sensitivityRFTest();
						break;
					case START_POWERCAL:
						if (currentMeasurement instanceof PhNTestMeasurement)
							((PhNTestMeasurement) currentMeasurement).powerCal();
						break;
					default:
						break;
				}

				} finally {
					// also, do not notify for periodic freq checks
					if (requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH)
						ThreadManager.addGuiRequest(eGuiRequest.STOPPED);

					// measurement finished
					measurementStatus = eMeasRequest.STOP;
				}
			}
		}, "MeasurementCommunication.startMeasurement").start();
	}

	public void stopMeasurement() {
		// A stop while idle is not remembered and cannot cancel a later start.
		if (measurementStatus.isRunning()) {
			requestStop = true;
		}
	}

	public boolean isMeasurementStopped() {
		// True when nothing runs or a stop was requested, so measurements can poll this to abort.
		if (measurementStatus.isRunning() && requestStop == false)
			return false;
		else
			return true;
	}

	/**
	 * Lets a measurement change the reported status and clears any pending stop.
	 */
	public void signalMeasurementStarted(eMeasRequest startedMeasurement) {
		measurementStatus = startedMeasurement;
		requestStop = false;
	}

	public boolean isTestMeasurement() {
		if (ConfigManager.getSelectedMeasurementType() == MeasurementType.PHNTEST_MEASUREMENT) {
			return true;
		}
		return false;
	}
}
