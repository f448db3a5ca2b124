package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class PhNMeasurement extends Measurement
{
	/**
	 * This field is static, so every instance sees the range set by the most recent lock attempt.
	 */
	private static APAxes timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN, null, null);
	
	
	protected boolean adjustgainneeded = true;
	
	/**
	 * Static fields shared by all measurements. They hold state between readings, not per
	 * instance.
	 */
	public static class CurrentStatus
	{
		public static boolean validF;
		public static boolean validP;
		public static boolean validM;
		public static boolean validA;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;  // storing the attenuator value between readings
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
		
	}
	private ConnectionManager.Board lockInPLL(ConnectionManager.Board board, LockParam pA, LockParam pB, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException
	{
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		
		Log.i("* lock in PLL");
		getTune();
		// program the analog boards with the given PLL parameters
		if( board.contains(ConnectionManager.Board.A) )
		{
			Log.i("     Set parameters for PLL A: "+pA.toString(false)+", M2");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",pA.r1) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",pA.r3) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",pA.r2) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_C, String.format("%d",pA.cN) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "PLL" );
		}
		if( board.contains(ConnectionManager.Board.B) )
		{
			Log.i("     Set parameters for PLL B: "+pB.toString(false)+", M2");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",pB.r1) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",pB.r3) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",pB.r2) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_C, String.format("%d",pB.cN) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "PLL" );
		}
		
				
		// The internal 6010 reference overrides the INV polarity just sent to both boards.
		if( ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010 )
		{			
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );	
		}
				
		// start the locking attempt and wait till it is over
		ConnectionManager.Board failed = waitForLock(board, pp1, pp2, 1000,false);
		Log.i("M2 failed lock = "+failed);

		// NONE means every requested board locked on the first attempt.
		if (failed == ConnectionManager.Board.NONE) return failed;
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F)
		{
			// lock the failed boards with a broadband quad PLL
			
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.MODE, "QUAD" );
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",100.0));
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",25000.0));
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",100000.0));
				// The wait time shrinks with loop bandwidth. For example, omega = 24 gives 5000/2
				// = 2500.
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("HIGH BW QUAD failed lock = "+failed);
				return failed;

			
		}
		else
		{
			// with an external reference, retry with other charge pump settings:
			if ((ConfigManager.getConfig().phn.references)[0].type.isExternal())
			{
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("M2 CP=NORM failed = "+failed);
				if(failed == ConnectionManager.Board.NONE) return failed;
				
				//try again to lock after setting a default frequency:
				if (freq<4.5e8)
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",1e8) );
				}
				else
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",1e9) );
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("M2 with other polarity PLL = "+failed);
				if(failed == ConnectionManager.Board.NONE) return failed;
				
				//now go back to the normal charge pump polarity:
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				
			}
		
			return failed;
		}
		
		
	}
	
	private double[] getTune()
	{
		double[] tune = new double[] {0.0, 0.0 };
		
		// VTUNE takes no board argument, so the board must be selected before each query.
		ConnectionManager.sendCommand( ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A" );
		String tuneBstr = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		tune[0] = Helper.parseDouble(tuneBstr,0.0);
		
		ConnectionManager.sendCommand( ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B" );
		tuneBstr = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		tune[1] = Helper.parseDouble(tuneBstr,0.0);
		
		updateTab();
		return tune;
	}
	
	private int saturated()
	{//returns 0 if ok, 1 if maybe ok, 2 if not ok
		int retVal = 0;
		int i = 0;
		
		double vLimitMax = 0, vLimitMin = 0;
		
		// Limits sit at 90% of the ADC range. For example, a 0 to 5 V ADC gives 0.45 to 4.5 V, a
		// swing limit of 4.0095 V for result 2, and 0.81 V for result 1.
		vLimitMin = 0.9*(ConnectionManager.getCurrentDevice().getMinADCVolt());
		vLimitMax = 0.9*(ConnectionManager.getCurrentDevice().getMaxADCVolt());
		
		double[][][] in = null; //number of channels = 2
		
				in = readTimeSamples(((int) Math.pow(2, 15)),512,2);
		
		// A stop request reports as "not ok", so callers treat it like saturation.
		if (checkStopMeasurement(false)) return 2;
		
		double maxv = -10;
		double minv = 10;
		for (i=0;i<in[0][0].length;i++) //for both channels
		{
			double v1 = in[0][1][i];
			double v2 = in[1][1][i];
			// On a break, i holds the index of the failing sample, which is the count logged
			// below.
			if (v1>vLimitMax || v1<vLimitMin) {retVal=2; break;}
			if (v2>vLimitMax || v2<vLimitMin) {retVal=2; break;}
			if(v1>maxv)
				maxv = v1;
			if(v1<minv)
				minv = v1;
			if(v2>maxv)
				maxv = v2;
			if(v2<minv)
				minv = v2;
			if ((maxv-minv) > 0.99*(vLimitMax-vLimitMin)) {retVal=2; break;}
	}
		if (retVal==0 && (maxv-minv) > 0.2*(vLimitMax-vLimitMin))
			retVal = 1;
		Log.i("Tested samples="+i+"  vmax="+maxv+" vmin="+minv+"  => result="+retVal);
		return retVal;
		
	}
	
	private boolean NEW_lockInAPPH20G(ConnectionManager.Board board, LockParam quadA, LockParam quadB, double pp1, double pp2,boolean lastiter) throws IOException
	{
		//lastiter: set to true to finish with the quad PLLs and their R1 settings
		
		boolean boardB = board.contains(ConnectionManager.Board.B);
		int maxtry = 7;
				
		double VGNDA = 2.5; // mid voltage of the lock helper
		double VGNDB = 2.5;
		int satvalue = 0;
		
		// This clamp keeps the two helper voltages at least 0.2 V apart, so the direction flip
		// always changes the sent value.
		if(pp1<0.2){ pp1=0.2;} //minimum step width of 0.2V
		if(pp2<0.2){ pp2=0.2;} //minimum step width of 0.2V
		// The higher helper voltage steps "down" and the lower one steps "up". With pp1 = 1.0,
		// VdownA is 3.0 V and VupA is 2.0 V.
		double VdownA = VGNDA + pp1/2;
		double VupA = VGNDA - pp1/2;
		double VdownB = VGNDB + pp2/2;
		double VupB = VGNDB - pp2/2;
		
		double VTmax = 14.0;
		double VTmin = 0.4;
		
		long start = (long) System.currentTimeMillis();
		ConnectionManager.Board failed = board;
		ConnectionManager.Board locked = ConnectionManager.Board.NONE;
		boolean lockedA = false;
		boolean lockedB = false;
		
		int trynr = 0;
		
		// A 32 ms window is used while locking, and 1 ms is restored afterward.
		timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN, new Range(0,0.032), null);
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN,String.format("%.1f", 26.0));
		double amp1 = 1.6, amp2 = 1.6;
		double R3 = 500;
		// A wide R1 equal to R3 is used while searching, and the narrow quadA.r1 is restored only
		// once a board locks. For example, r1 = 20000 gives R3 = 2000; any r1 up to 5000 gives
		// 500.
		if (quadA.r1>5000) R3=0.1*quadA.r1;
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "QUAD");
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_C, String.format("%d",quadA.cN));		
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",LockParam.roundResistance(quadA.r2)));
		ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",LockParam.roundResistance(quadB.r2)));
		
		lockedA = false;
		lockedB = false;
		double[] tune = new double[] {0.0, 0.0 };
		double[] freq = new double[] {0.0, 0.0 };
		
		double fA = 1e6;
		double fB = 1e6;
		double tuneA = 0;
		double tuneB = 0;
		
		
		tune = getTune();
		tuneA = tune[0];
		tuneB = tune[1];
		// A lock check is made only when the two tune voltages are within 2 V. Otherwise locked
		// stays NONE and both boards go to HELP mode.
		if(Math.abs(tuneA-tuneB)<2) //only check the lock if both tune voltages are close
		{
			locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
		}
		// A lock only counts while the tune voltage is strictly between 0.4 V and 14 V. If a tune
		// query cannot be parsed, it reads 0.0 and therefore never counts as locked.
		lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
		lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
		if(lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
		if(lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
		
		if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
		if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
		
		
					
						
		Log.i("Locking INIT with VtuneA : "+tuneA+" VtuneB : "+tuneB+" LockA="+lockedA+" LockB="+lockedB);
		//lets start off with the one that we're closest to.
		double VdirA = VupA;
		double VdirB = VupB;
		// Above 9 V the tune is nearer the top rail, so the first step goes down.
		if(tuneA>9.0){ VdirA = VdownA;}
		if(tuneB>9.0){ VdirB = VdownB;}
		if(!lockedA){ ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));}
		if(!lockedB){ ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));}
		if(lockedA && lockedB){
			Log.i("* AT START !!!");
			satvalue = saturated(); //check the samples for saturation
			lockedA = (satvalue < 2);
			lockedB = lockedA;
			Log.i("* lock saturation ok? A="+lockedA+" B="+lockedB);
		}
		
		// we have to ensure that on both boards lockA and lockB are true.
		
		while(!((lockedA && (!boardB || lockedB)) || !(R3<100000) || (trynr>=maxtry)))
		{	
			// The loop runs until A is locked and B is locked or not requested, until R3 reaches
			// 100000, or until maxtry passes are used.
			trynr = trynr + 1;
			Log.i("Locking Interation : "+trynr);
			tune = getTune();
			tuneA = tune[0];
			tuneB = tune[1];
			//checkbeat gives an estimate of the beat frequency, used to check if we're making forward progress in locking.
			freq = checkbeat(pp1, pp2, boardB);
			
					
			// we want to see if our beat freq is going down, and if not, change the direction
			
			//A
			if(freq[0] > fA) //beat frequency increased
			{
				if (!lockedA)
				{
					// A rising beat means the helper is pushing the wrong way, so the direction is
					// reversed. Resetting fA to 1e6 makes the next reading count as progress.
					VdirA = ((VdirA == VdownA) ? VupA : (VdownA));
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
					fA = 1e6;
				}
				else //it is locked already.
				{
					fA = freq[0];
				}
			}
			else
			{
				fA = freq[0];
			}
			
			if(freq[1] > fB) //beat frequency increased
			{
				if (!lockedB)
				{
					VdirB = ((VdirB == VdownB) ? VupB : (VdownB));
					ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
					fB = 1e6;
				}
				else //it is locked already.
				{
					fB = freq[1];
				}
			}
			else
			{
				fB = freq[1];
			}
			// checkbeat returns -1.0 when lock is lost. Only boards not yet locked are put back
			// into QUAD mode before the lock is re-checked.
			if((freq[0] == -1.0) || (freq[1] == -1.0))// lock got lost: reset and try again
			{
				fA = 1e6;
				fB = 1e6;
				if (!lockedA && (freq[0] == -1.0))
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
				}
				if(!lockedB && (freq[1] == -1.0))
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
				}
				
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				
				locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
				lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
				lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
				
				if(lockedA)ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
				if(lockedB)ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
				
				if(lockedA && lockedB )
				{
					locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
					lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
					lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
				}
				if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
				if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
			}
					
				
	
			
			if(tuneA>VTmax)
			{
				if(VdirA==VupA) //if we just did an up, lets do a down.
				{
					VdirA = VdownA;
					R3 = R3*1.5;
					fA = 1e6;
					if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
				}
				// R3 is shared by both boards, so a rail on either one raises the loop resistance
				// on both. When the direction also flips, R3 grows by 1.5 twice, for example 500
				// to 1125.
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
				
			}
			if(tuneA<VTmin)
			{
				if(VdirA==VdownA) //if we just did an down, lets do a up.
				{
					VdirA = VupA;
					fA = 1e6;
					if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
		
			if(tuneB>VTmax)
			{
				if(VdirB==VupB) //if we just did an up, lets do a down.
				{
					VdirB = VdownB;
					R3 = R3*1.5;
					fB = 1e6;
					if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
			if(tuneB<VTmin)
			{
				if(VdirB==VdownB) //if we just did an down, lets do a up.
				{
					VdirB = VupB;
					fB = 1e6;
					if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
			
			// A saturation result of 2 clears both lock flags. Result 1 is accepted but recorded
			// for the gain decision.
			if(lockedA && lockedB)
			{
				Log.i("* AT START !!!");
				satvalue = saturated(); //check the samples for saturation
				lockedA = (satvalue < 2);
				lockedB = lockedA;
				Log.i("* lock saturation ok? A="+lockedA+" B="+lockedB);
			
			}
			if(checkStopMeasurement(false))
			{
				return false;
			}
		}		
		// A lock reached on the seventh pass still reports failure, because trynr then equals
		// maxtry; hitting the R3 cap also reports failure.
		if((R3<100000) && (trynr<maxtry))
		{	
			Log.i((System.currentTimeMillis()-start)+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : " );
			failed = ConnectionManager.Board.NONE;
		}
		
		
		timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN, new Range(0,0.001), null);
		
		if (lastiter){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
		}
		Log.i(" LOCK after "+trynr+" iterations: : "+(failed==ConnectionManager.Board.NONE));
		// Gain adjustment is skipped only when the last saturation check said "maybe ok". If no
		// check ran, satvalue stays 0 and the gain is adjusted.
		adjustgainneeded = (satvalue != 1);
		// With lastiter set, this method returns true even when the lock failed.
		if (!(lastiter))
		{
			if ((failed != ConnectionManager.Board.NONE))
			{
				return false;
			}
		}
		return true;
	
	
	}

}
