package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

/** Class for the PhN Measurement.
 *
 ***/

public class PhNMeasurement extends Measurement{
	/**
	 * Starts as NO_FREQ, so the first periodic check on a non-external reference with auto
	 * frequency on runs a full search.
	 */
	public eFreqState currentLockState=eFreqState.NO_FREQ;

	/**
	 * Static fields, so every instance shares one status; the valid flags are cleared together
	 * whenever the DUT is lost.
	 */
	public static class CurrentStatus{
		public static boolean validF=false;
		public static boolean validP=false;
		public static boolean validM=false;
		public static boolean validA=false;

		public static double freq=0.0;///< The PLL frequency.
		public static double power=0.0;///< The PLL frequency power.
		public static MeasurementSettings minimal = new MeasurementSettings();///< The minimal measurement settings.
		public static double attvalue=0.0; ///<Current input attenuation.
		public static boolean internal=true;///< FALSE if external reference is in use.
		public static boolean locked=false;
		public static int Nr=0; ///< Periodic measurements counter.
	}
	public enum eFreqState{LOCKED,UNLOCKED,NO_FREQ}

	/** Periodic check of the DUT frequency and beat power, depending on the reference type and the current lock state.
	 */
	public void periodicFrequencyCheck(){
		// GUI values are pulled into the config first, so the checks below see the current
		// settings.
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		if(!ConnectionManager.isConnected()){
			return;
		}
		if(config.autoFreq){
			prepareDeviceForFreqSearch();
		}
		// External reference: there is no lock tracking here, only an optional counter read. The
		// first cycle after switching from internal sets DoInit and turns auto frequency off.
		if(config.phn.references[0].type.isExternal()){
			if(CurrentStatus.internal){
				ConfigManager.DoInit=true;
				CurrentStatus.internal=false;
				config.autoFreq=false;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			if(config.phn.autoAtt){
				config.phn.attenuation=0.0;
			}
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
			// Outside the APPH20G family an external reference allows no DUT search: all flags are
			// cleared, both boards get their minimum Vtune, and the method returns.
			if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
				CurrentStatus.validF=false;
				CurrentStatus.validA=false;
				CurrentStatus.validM=false;
				CurrentStatus.validP=false;
				ConfigManager.beatValid=false;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				CurrentStatus.minimal=getMinimalSettings_1F(ConnectionManager.Board.A);
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f",config.phn.getvTuneMin(ConnectionManager.Board.A)));
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f",config.phn.getvTuneMin(ConnectionManager.Board.B)));
				plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, false);
				return;
			}
			if(config.autoFreq){
				Log.i("periodicFrequencyCheck: EXTERNAL & AUTO");
				ConfigManager.beatValid=false;
				double f1=readCounter();
				boolean found=f1>0.0;
				if(found){
					config.frequency=f1;
					ConfigManager.beatValid=true;
				}
				if(found){
					ConfigManager.beatPower=getPower();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.ENABLE_OCXO, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.RF, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
				CurrentStatus.minimal=getMinimalSettings(ConnectionManager.Board.A);
				// The last argument is true only below 30 MHz.
				plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, config.frequency<3e7);
				if(found){
					Log.i("periodicFrequencyCheck: Frequency = %.3f MHz  / P = %.1f dBm  / ATT = %.1f dB ", f1/1e6, ConfigManager.beatPower, config.phn.attenuation);
				}else{
					Log.i("periodicFrequencyCheck: NO DUT");
				}
			}
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			return;
		}
		if(!CurrentStatus.internal){
			ConfigManager.DoInit=true;
			CurrentStatus.internal=true;
			config.autoFreq=true;
			ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
		}
		ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
		// Manual frequency outside a test measurement: validity and lock are cleared. Beat power
		// is pinned to -100 dBm and marked valid, so the display shows a value.
		if(!config.autoFreq&&!parent.isTestMeasurement()){
			CurrentStatus.validP=false;
			CurrentStatus.validM=false;
			CurrentStatus.validA=false;
			CurrentStatus.validF=false;
			ConfigManager.searchdone=false;
			if(false){
				Log.i("searchdone=false");
			}
			ConfigManager.searchdone=false;
			CurrentStatus.locked=false;
			if(!ConfigManager.beatValid){
				ConfigManager.beatValid=true;
				ConfigManager.beatPower=-100.0;
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			}
			return;
		}
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		switch(currentLockState){
			// LOCKED drops to UNLOCKED on every cycle, so a lock has to be confirmed again each
			// time.
			case LOCKED:
				currentLockState=eFreqState.UNLOCKED;
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
					fullSearchForPeriodicFreqSearch();
					break;
				}
				// On other devices a cheap beat check runs first, and the full search only runs
				// when it fails.
				if(!checkBeatForPeriodicFreqSearch()){
					fullSearchForPeriodicFreqSearch();
				}
				break;
			case UNLOCKED:{
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
					fullSearchForPeriodicFreqSearch();
					break;
				}
				checkBeatForPeriodicFreqSearch();
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				// The beat is measured only if the check did not set NO_FREQ.
				if(currentLockState!=eFreqState.NO_FREQ){
					measureBeatForPeriodicFreqSearch();
				}
				break;
			}
			case NO_FREQ:{
				CurrentStatus.validA=false;
				ConfigManager.beatValid=false;
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				fullSearchForPeriodicFreqSearch();
				break;
			}
			default:
				break;
		}
	}

	/** Beat power measurement for the analog 1F board. Restores prescaler, frequency and input attenuation at the end.
	 */
	private boolean measureBeatForPeriodicFreqSearch_1F(){
		Config config = ConfigManager.getConfig();
		// Filled before the try, so the finally block has settings even after an early return.
		MeasurementSettings fastSet = new MeasurementSettings();
		try{
			if(!ConnectionManager.isConnected()){
				return freqSearchFailed();
			}
			if(config.phn.references[0].type.isExternal()){
				return freqSearchFailed();
			}
			if(checkStopMeasurement(false)){
				return false;
			}
			fastSet=CurrentStatus.minimal;
			// Above 6.1 GHz no power is measured; -100 dBm is reported and marked valid.
			if(config.frequency>6.1e9){
				ConfigManager.beatPower=-100.0;
				CurrentStatus.validP=true;
				ConfigManager.beatValid=true;
			}else{
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.PRESCALER, "1");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency+5000.0));
				// Attenuation steps: 20 dB up to 700 MHz, 15 dB up to 3 GHz, 8 dB above that.
				double att=20.0;
				if(config.frequency>7e8){
					att=15.0;
				}
				if(config.frequency>3e9){
					att=8.0;
				}
				if(config.frequency>5e9){
					att=8.0;
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",att));
				double pp=getAmpA(fastSet.N, fastSet.div, false);
				if(checkStopMeasurement(false)){
					return false;
				}
				if(pp<0.0||checkStopMeasurement(false)){
					return false;
				}
				// Example: pp=0.2 gives 10*log10(0.04*2.5) = -10 dB before the loss correction.
				double beatpower=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, att);
				// A change of more than 0.5 dB clears validA, so the finally block runs auto
				// attenuation again.
				if(Math.abs(beatpower-ConfigManager.beatPower)>0.5){
					CurrentStatus.validA=false;
				}
				ConfigManager.beatPower=beatpower;
				Log.i("measureBeatForPeriodicFreqSearch_1F: Deteced RF strength (dBm)="+ConfigManager.beatPower);
				if(ConfigManager.beatPower<-20.0){
					CurrentStatus.validA=false;
					ConfigManager.beatValid=false;
				}
				CurrentStatus.validP=ConfigManager.beatValid;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				if(ConfigManager.beatPower<-20.0){
					return freqSearchFailed();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency-5000.0));
			}
		}finally{
			// Runs after every exit, early returns included. It replaces the FREQ sent at the end
			// of the try block, and a return in here overrides the try block's return value.
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency+5000.0));
			try{
				if(config.phn.autoAtt&&!CurrentStatus.validA){
					config.phn.attenuation=adjustInputAttenuation(ConnectionManager.Board.Both, fastSet, false);
					if(checkStopMeasurement(false)){
						return false;
					}
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
				Log.i(" ATT WITH PRESCALER ON: -> %.1fdB", config.phn.attenuation);
			}catch(IOException e){}
		}
		// Reached only when the try block finished without returning.
		CurrentStatus.validA=true;
		return true;
	}

	/** Measures the beat power and adjusts the input attenuation if needed.
	 * @return true if the frequency search failed or the device state was updated without measuring.
	 */
	private boolean measureBeatForPeriodicFreqSearch(){
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
			return freqSearchSuccess_unlocked();
		}
		if(ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F){
			return measureBeatForPeriodicFreqSearch_1F();
		}
		Config config = ConfigManager.getConfig();
		if(!ConnectionManager.isConnected()){
			return freqSearchFailed();
		}
		if(config.phn.references[0].type.isExternal()){
			return freqSearchFailed();
		}
		if(checkStopMeasurement(false)){
			return false;
		}
		MeasurementSettings fastSet=CurrentStatus.minimal;
		double pp=getAmpA(fastSet.N, fastSet.div, false);
		if(checkStopMeasurement(false)){
			return false;
		}
		double beat=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, config.phn.attenuation);
		Log.i("measureBeatForPeriodicFreqSearch:  Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB", pp, beat, 10.0*Math.log10(pp*pp*2.5), config.phn.attenuation);
		if(beat<-20.0){
			ConfigManager.beatValid=false;
		}
		CurrentStatus.validP=ConfigManager.beatValid;
		try{
			if(config.phn.autoAtt){
				// && binds tighter than ||. Readjust when the beat moved more than 3 dB, Vpp
				// exceeds 0.38, or the beat is under -10 dBm while attenuation is still above 0.
				if(Math.abs(beat-ConfigManager.beatPower)>3.0||pp>0.38||beat<-10.0&&config.phn.attenuation>0.0){
					double a=adjustInputAttenuation(ConnectionManager.Board.Both, fastSet, false);
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
					pp=getAmpA(fastSet.N, fastSet.div, false);
					if(checkStopMeasurement(false)){
						return false;
					}
					beat=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, a);
					ConfigManager.beatPower=beat;
					// After adjusting, the validity threshold is -15 dBm instead of -20.
					if(beat<-15.0){
						ConfigManager.beatValid=false;
					}
					CurrentStatus.validP=ConfigManager.beatValid;
					Log.i("after adjust Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp, beat, config.phn.attenuation);
				}
			}else{
				ConfigManager.beatPower=beat;
			}
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			Log.i("Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp, beat, config.phn.attenuation);
		}catch(IOException e){
			e.printStackTrace();
		}
		// Below -20 dBm every flag is cleared and the state falls to NO_FREQ.
		if(ConfigManager.beatPower<-20.0){
			ConfigManager.beatPower=beat;
			CurrentStatus.validA=false;
			CurrentStatus.validF=false;
			CurrentStatus.validM=false;
			CurrentStatus.validP=false;
			ConfigManager.beatValid=false;
			return freqSearchFailed();
		}
		return false;
	}

	/** Converts the measured beat power to the DUT power, using the loss interpolated from the power calibration table
	 * (mean loss if the frequency is beyond the table).
	 */
	private double convertBeatToDutPower(double beat, double f, double att){
		double loss=0.0;
		double[] mF=new double[ConfigManager.powerCalibration.size()];
		double[] mL=new double[ConfigManager.powerCalibration.size()];
		for(int i=0;i<mF.length;i++){
			mF[i]=ConfigManager.powerCalibration.get(i)[0];
			mL[i]=ConfigManager.powerCalibration.get(i)[1];
		}
		int ind;
		// Starts at 1, so a frequency below the second entry uses the first segment, extrapolating
		// below mF[0]. The table must be sorted by frequency.
		for(ind=1;ind<mF.length&&mF[ind]<f;ind++){}
		if(ind<mF.length){
			// Example: rows (1 GHz, 2 dB) and (2 GHz, 4 dB) at f=1.5 GHz give loss 3; with beat
			// -10 dBm and att 8 dB the result is -5 dBm.
			loss=mL[ind-1]+(f-mF[ind-1])/(mF[ind]-mF[ind-1])*(mL[ind]-mL[ind-1]);
		}else{
			// Used for a frequency above the last entry, or when the table has fewer than two
			// rows.
			loss=Helper.getMean(mL);
		}
		return beat+att-loss;
	}

	/**
	 * Always returns true. A non-positive frequency is reset to 10 MHz.
	 */
	private boolean freqSearchFailed(){
		currentLockState=eFreqState.NO_FREQ;
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=1e7;
		}
		ConfigManager.beatPower=-100.0;
		ConfigManager.beatValid=false;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		return true;
	}

	/**
	 * Keeps the state UNLOCKED. A non-positive frequency falls back to 5 MHz.
	 */
	private boolean freqSearchSuccess_unlocked(){
		currentLockState=eFreqState.UNLOCKED;
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=5e6;
		}
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		return true;
	}

	private boolean freqSearchSuccess_locked(){
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=5e6;
		}
		currentLockState=eFreqState.LOCKED;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		return true;
	}
}
