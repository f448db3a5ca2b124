package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;

import java.io.IOException;
import java.util.ArrayList;

public class PhNMeasurement extends Measurement
{
	
	/**
	 * Trace times count from the creation of this instance.
	 */
	private final long freqTraceStart=System.currentTimeMillis();
	/**
	 * These fields are static, so every instance shares them.
	 */
	public static class CurrentStatus
	{
		public static boolean validF=false;
		public static boolean validP=false;
		public static boolean validM=false;
		public static boolean validA=false;
		public static double freq=0;
		public static double power=0;
		public static MeasurementSettings minimal=new MeasurementSettings();
		public static double attvalue=0;
		public static boolean internal=true;
		public static boolean locked=false;
		public static int Nr=0;
	}
	
	private final ArrayList<double[]> freqTraceList=new ArrayList<>();
	
	/**
	 * TRUE= successful frequency search match 
	 */
	private boolean checkBeatForPeriodicFreqSearch()
	{
		Config config=ConfigManager.getConfig();
		
		// Every precondition failure returns through freqSearchFailed, before any command is sent
		// to the device.
		if (!ConfigManager.searchdone)
		{
			return freqSearchFailed();
		}
		Log.i("checkBeatForPeriodicFreqSearch: f="+config.frequency);		

		boolean filter=config.frequency<30e6;

		if (!ConnectionManager.isConnected())
		{
			return freqSearchFailed();
		}
		if (config.phn.references[0].type.isExternal())
		{
			return freqSearchFailed();
		}		
		if (parent.isMeasurementStopped())
		{
			return freqSearchFailed();
		}
		double prescaler=ConnectionManager.getPrescaler();
		double deltaF=5000;
		double freqBeat1=0;
		double freqBeat2=0;
		
			
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));

			
			MeasurementSettings fastSet=new MeasurementSettings();
			if (CurrentStatus.minimal==null)
			{
				Log.i("checkBeatForPeriodicFreqSeeach WARNING: CurrentStatus.minimal  UNDEFINED");
				CurrentStatus.minimal=new MeasurementSettings();
				CurrentStatus.minimal=getMinimalSettings_1F(ConnectionManager.Board.A); //Board A only!!! measurement influence other board
				if(checkStopMeasurement(false))
					return false;
			}
			fastSet=CurrentStatus.minimal;
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+prescaler*(deltaF))));
			// Amplitude is read over 4*N samples. Below 0.05 it counts as no beat, and the search
			// fails.
			if (getAmpA(4*fastSet.N,fastSet.div, false)<0.05)
			{
				if(checkStopMeasurement(false))
					return false;
				Log.i("checkBeatForPeriodicFreqSearch: No beat");
				getBeatA(4096, 2, true,false);
				return freqSearchFailed();
			}
			
				freqBeat1=getBeatA(4096, 2, true,false);
				if(checkStopMeasurement(false))
					return false;
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+2*prescaler*(deltaF))));
				sleepMs(10);
				freqBeat2=getBeatA(4096, 2, false,false);
				if(checkStopMeasurement(false))
					return false;
				// With the synthesizer stepped by prescaler*deltaF and then 2*prescaler*deltaF,
				// the two beats should differ by about deltaF. A ratio outside 0.8 to 1.2 triggers
				// one more reading of beat2.
				double ratio=(freqBeat2-freqBeat1)/deltaF;
				if ((ratio<0.8) || (ratio>1.2))
				{
					Log.i("checkBeatForPeriodicFreqSearch: ERROR:  beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);
					if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
					{
						freqBeat2=getBeatA(4096, 2, false,false);
					}
					else
					{
						freqBeat2=getBeatA(4096, 128, false,filter);
					}
					if(checkStopMeasurement(false))
						return false;

				}
				Log.i("checkBeatForPeriodicFreqSearch: pre="+prescaler+" beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);
				
				// Above 25 MHz, a first beat beyond 14 times the board A sensitivity plus deltaF
				// is treated as a failed search.
				if ((config.frequency>25e6) && (freqBeat1>((14.0*config.phn.getSens(ConnectionManager.Board.A))+deltaF)))
				{
					return freqSearchFailed();
				}
				// This branch runs if either beat is positive. Worked example with prescaler 1 and
				// deltaF 5000: beat1 2000 and beat2 7000 take the else branch, giving frequency -
				// (7000 - 10000), so the frequency rises by 3000 Hz.
				if ((freqBeat1>0) || (freqBeat2>0))
				{
					if (freqBeat1>freqBeat2)
					{
			
						config.frequency=config.frequency+(prescaler*(freqBeat1+deltaF));
				
					}
					else
					{
						config.frequency=config.frequency-(prescaler*(freqBeat2-2*deltaF));
					}	
					// This retunes to the corrected frequency plus one step, the same offset used
					// for the first beat reading.
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+(prescaler*(deltaF)))));
				}
				else
				{
					return freqSearchFailed();
				}
			
			
		// This is reached only after the frequency was corrected, so the beat is marked valid and
		// the trace is refreshed.
		ConfigManager.beatValid=true;
		CurrentStatus.validP=ConfigManager.beatValid;
		updateTab();
		return freqSearchSuccess_unlocked();
	}
	
	
	public double getFreq()
	{
		double freq;
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_MEAS, "");
		String result=ConnectionManager.sendQuery(ConnectionManager.Query.FREQ,2000);
		try
		{
			// A null or non-numeric reply throws and is caught, so callers get -1 and must treat
			// it as no reading.
			freq=Double.parseDouble(result);
			freq=freq*0.999991; //global scale factor correction
			return freq;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * this looks for a set of measurement settings for the selected frequency with shortest possible measurement time
	 * @return settings
	 */
	public MeasurementSettings getMinimalSettings(ConnectionManager.Board b)
	{
		
		MeasurementSettings set=new MeasurementSettings();
		set.setExp(11,2,2);
		
		Config c=ConfigManager.getConfig();
		
		double meastime=1.0/c.phn.getSens(ConnectionManager.Board.A);
		Log.i("getMinimalSettings:  sens="+c.phn.getSens(ConnectionManager.Board.A)+" -> 1/sens = "+meastime+"s");

		// The time floor is 1 ms, so a high sensitivity cannot shrink the acquisition further.
		if (meastime<0.001)
		{
			meastime=0.001;
		}

		set.div=512;
		if (c.phn.references[0].type.isExternal())
		{
			set.div=c.frequency<30e6?4:512;
			set.exp=12;
			set.N=(int)Math.pow(2, set.exp);
			meastime=1.0/c.phn.refExtSensA;
			if (c.frequency>30e6)
			{
				while (set.getMeasurementTimeS()<meastime)
				{
					set.div*=2;
				}
			}
		}
		else
		{
			if (c.frequency>200e6)
			{
				set.div=128;
			}
			if (c.frequency>3.2e9)
			{
				set.div=4;
			}
			if ((c.frequency)<30e6)
			{
				set.div=4;
				meastime=0.001;
			}
		}

		// N is capped at 2^20, then rounded up to a power of two of at least 256. For example,
		// 1000 samples becomes exp 10 and N 1024.
		set.N=(int)(meastime*ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if (set.N>Math.pow(2.0, 20))
		{
			set.N=(int) Math.pow(2.0, 20);
		}
		set.exp=8; //start value for N>=256
		while (Math.pow(2.0, set.exp)<set.N)
			set.exp++;
		set.N=(int)Math.pow(2.0,set.exp);

		// Below 30 MHz the divider is doubled until the acquisition lasts at least meastime.
		if ((c.frequency)<30e6)
		{
			while (set.getMeasurementTimeS()<meastime)
			{
				set.div*=2;
			}
		}


		Log.i("getMinimalSettings:  "+set.toString()+" -> "+set.getMeasurementTimeS()+"s");
		return set;
		
	}

	public void updateTab()
	{
		/// get prescaler ///////////
		double prescaler=ConnectionManager.getPrescaler();
		/// get vtune ///////////
		Config config=ConfigManager.getConfig();
		// A null, empty or unparsable VTUNE reply leaves that entry at 0.
		double[]tune={0,0};
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
		String tuneBstr=ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		if ((tuneBstr==null) || tuneBstr.isEmpty()) tuneBstr="";
		try
		{
			tune[0]=Double.parseDouble(tuneBstr);
		}
		catch (NumberFormatException e)
		{
		}

		ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
		tuneBstr=ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		if ((tuneBstr==null) || tuneBstr.isEmpty()) tuneBstr="";
		try
		{
			tune[1]=Double.parseDouble(tuneBstr);
		}
		catch (NumberFormatException e)
		{
		}
		double currentTime=((double)(System.currentTimeMillis()-freqTraceStart))/1000.0; // time in s
		// Entry layout is time in s, frequency in MHz, beat power, board B tune, then board A
		// tune.
		freqTraceList.add(new double[]{currentTime,config.frequency/1E6,ConfigManager.beatPower,tune[1],tune[0]});
		// Only the last 30 s are kept, and times are plotted relative to now, so they are
		// negative.
		while ((!freqTraceList.isEmpty()) && (freqTraceList.get(0)[0]<currentTime-30))
		{
			freqTraceList.remove(0);
		}
		double[][] dataF=new double[2][freqTraceList.size()];
		double[][] dataP=new double[2][freqTraceList.size()];
		double[][] dataT=new double[3][freqTraceList.size()];
		for (int i=0;i<freqTraceList.size();i++)
		{
			dataF[0][i]=dataP[0][i]=dataT[0][i]=freqTraceList.get(i)[0]-currentTime; //time in s
			dataF[1][i]=freqTraceList.get(i)[1];
			dataP[1][i]=freqTraceList.get(i)[2];
			dataT[1][i]=freqTraceList.get(i)[3];
			dataT[2][i]=freqTraceList.get(i)[4];
		}
		double intvTune=(config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		// The plot range is frequency ± prescaler * half the tune interval * internal sensitivity.
		ConfigManager.setFreqTrace(dataF, dataP, dataT, config.frequency-prescaler*intvTune/2*config.phn.refIntSensA, config.frequency+prescaler*intvTune/2*config.phn.refIntSensA);
    	
		while ((!freqTraceList.isEmpty()) && (freqTraceList.get(0)[0]<currentTime-30))
		{
			freqTraceList.remove(0);
		}


	}


	public MeasurementSettings getMinimalSettings_1F(ConnectionManager.Board b)
	{
		MeasurementSettings set=new MeasurementSettings();
		set.setExp(8, 2, 2);
		
		Config c=ConfigManager.getConfig();
		
		double meastime=1.0/c.phn.getSens(ConnectionManager.Board.A);
		// A meastime above 1 s falls back to 1 ms rather than being clamped to 1 s.
		if (meastime>1.0) meastime=0.001;
		if (meastime<0.001) meastime=0.001;

		// Later checks override earlier ones. An external reference below 99 MHz always ends with
		// div 256.
		set.div=8;
		if ((c.frequency)>100e6) set.div=2;
		if (c.frequency>3.2e9) set.div=2;
		if ((c.phn.references[0].type.isExternal()) && ((c.frequency)<99e6)) set.div=256;

		// Unlike getMinimalSettings, N has no 2^20 cap here.
		set.N=(int)(meastime*ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		set.exp=8; //start value for N>=256
		while (Math.pow(2.0, set.exp)<set.N)
			set.exp++;
		set.N=(int)Math.pow(2.0,set.exp);
		return set;

	}

	
	public void prepareDeviceForFreqSearch()
	{		
		try
		{
			if (ConfigManager.DoInit)
			{
				initializeDevice(ConnectionManager.Board.Both);
				// The flag is cleared before the commands are sent. If one throws IOException, the
				// rest are skipped and not retried.
				ConfigManager.DoInit=false;
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "100000000");
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_MEAS_TIME, "0.05");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
				
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
			}
		} 
		catch (IOException e)
		{
		}	
	
	}
}
