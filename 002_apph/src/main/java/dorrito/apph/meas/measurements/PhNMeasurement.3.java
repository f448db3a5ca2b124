package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The Class PhNMeasurement.
 */
public class PhNMeasurement extends Measurement {
	
	/**
	 * Returns {A, B} beat amplitude peak-to-peak. In badOut a value ≤ 0 marks the failing channel:
	 * -1 no beat, -2 window too short, -3 no usable crossings. It is returned unchanged as {1, 1}
	 * on stop or a failed plausibility check.
	 */
	private double[] performBeatRead(final Board board, final MeasurementSettings set, final boolean plot, final int domainToPlot) throws IOException
	{
		final Config config = ConfigManager.getConfig();
		
		final double[] badOut = new double[] { 1.0, 1.0 };
		double[] pp   = { 0.0, 0.0 }; //peak-to-peak values
		
		// frequency step in Hz
		final double deltaF = (2000.0 + config.frequency * 1e-6);
		// deltaF example: a 1 GHz carrier gives 2000 + 1000 = 3000 Hz, then scaled by the
		// prescaler.
		double freqBeatA = -1.0;
		double freqBeatB = -1.0;
		
		ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
		if (config.phn.references[0].type.isExternal()) {
			ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));
		} else {
			ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + ConnectionManager.getPrescaler() * deltaF));
		}
		// The same 30 MHz threshold gates the low-pass filtering below.
		double[] tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, plot, config.frequency < 30000000.0);
		Log.i("performBeatRead: -" + (ConnectionManager.getPrescaler() * deltaF) + " beatA=" + tempFreqBeat[1] + " beatB=" + tempFreqBeat[3]);	
		// Index 1 is beat A and 3 is beat B; negative means no beat. Channel B only matters if
		// measured.
		if (tempFreqBeat[1] < 0.0 || (board.contains(Board.B) && tempFreqBeat[3] < 0.0))
		{
			//no beat in the measurement range -> check frequencies below by taking freq - deltaF
			if (config.phn.references[0].type.isExternal()) {
				ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 10.0));
			} else {
				ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency - ConnectionManager.getPrescaler() * deltaF));
			}
			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, plot, config.frequency < 30000000.0);
			Log.i("performBeatRead: +" + (ConnectionManager.getPrescaler() * deltaF) + " beatA=" + tempFreqBeat[1] + " beatB=" + tempFreqBeat[3]);	
		} 
		
		if(checkStopMeasurement(false) )
		{
			return badOut;
		}		
		if(board.contains(Board.A))
			freqBeatA = tempFreqBeat[1]; 
		if(board.contains(Board.B))
			freqBeatB = tempFreqBeat[3]; 
		
		Log.i("performBeatRead: beatA=" + freqBeatA + " beatB=" + freqBeatB + " maxbeat = " + (config.phn.refA_intvTuneMax * config.phn.getSens(Board.A)) + " delta=" + deltaF );

		
		//now check if we have a valid beat range at all
		if (board.contains(Board.A) && freqBeatA <= 0) badOut[0] = -1.0;
		if (board.contains(Board.B) && freqBeatB <= 0) badOut[1] = -1.0;
		// An unmeasured channel stays at 1.0, so single-board runs pass.
		if (badOut[0] <= 0 || badOut[1] <= 0) {
			return badOut;
		}

		// Unmeasured channels keep 15 so the check below only trips on measured ones.
		int dA = 15; //samples, number of samples per window		
		int dB = 15; //samples, number of samples per window
		final double sr = ConnectionManager.getCurrentDevice().getBaseSamplingRate(); //sample rate
		if(board.contains(Board.A) )
		{
			// Window is 10° of one beat period in decimated samples. Example: sr = 10 MHz, beat 1
			// kHz, div 8 gives 1250 samples per period, so dA = 34. A fast beat truncates to 0.
			final double samplesPerPeriod = sr / freqBeatA / set.div; //number of samples per period
			dA = (int) (samplesPerPeriod * 10.0 / 360); //samples, number of samples per window
		}		
		if(board.contains(Board.B) )
		{
			final double samplesPerPeriod = sr / freqBeatB / set.div; //number of samples per period
			dB = (int) (samplesPerPeriod * 10.0 / 360); //samples, number of samples per window
		}
		
			if(dA <= 0 || dB <= 0) //shouldn't be plausible anymore
			{
				Log.i("performBeatRead: no overlap A/B");
				parent.stopMeasurement();
				
				if(dA <= 0)
					badOut[0] = -2.0;
				if(dA <= 0)
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.A, System.currentTimeMillis());
				if(dB <= 0)
					badOut[1] = -2.0;
				if(dB <= 0)
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.B, System.currentTimeMillis());			
				return badOut;
			}
			
			// Two channels only for Both; temp[1] exists only then, and index [1] holds the
			// samples.
			double[][][] temp = readTimeSamples(set.N, set.div, (board == Board.Both ? 2 : 1));
			if(checkStopMeasurement(false)) return badOut;
	
			//offset removing
			ConfigManager.offset[0] = Helper.removeOffset(temp[0][1]);
			if(board.contains(Board.B)) ConfigManager.offset[1] = Helper.removeOffset(temp[1][1]);
	
			//low pass filtering for low carrier frequencies
			if(config.frequency < 3E07)
			{
				temp[0][1] = Helper.lowPass10Percent(temp[0][1]); 
				if(board.contains(Board.B)) temp[1][1] = Helper.lowPass10Percent(temp[1][1]); 
			}
			
			//find the minima and maxima of the beat signals
			double[] extA1 = Helper.getExtremes(temp[0][1], 1);
			double[] extB1 = { -1.0, 1.0, 0.0, 0.0 };
			if(board.contains(Board.B))
				extB1 = Helper.getExtremes(temp[1][1], 1);
					
			pp[0] = Math.abs(extA1[0] - extA1[1]); //peak-to-peak
			pp[1] = Math.abs(extB1[0] - extB1[1]); //peak-to-peak				
			final double maxbeatA = pp[0]; //peak-to-peak
			final double maxbeatB = pp[1]; //peak-to-peak			
	
			// Hysteresis of ±5% of peak-to-peak keeps noise from adding crossings.
			int[] zIndA = Helper.findAllZeroCrossings_hyst(temp[0][1], dA, -0.05 * pp[0], 0.05 * pp[0]);
			int[] zIndB = null;
			
			// Two crossings per period: 9 crossings span 4 periods, and dpA is the samples per
			// period.
			double nPeriodA = (zIndA.length - 1) / 2.0; //number of periods
			double dpA = (zIndA[zIndA.length - 1] - zIndA[0]) / nPeriodA;
			double dpB = 0;
			
			double beatA = 0;
			double beatB = 0;		
			int d10degreePhase = (int)(dpA * 10.0 / 360);
			
			Log.d("performBeatRead: beatA=" + freqBeatA + " beatB=" + freqBeatB);
			double ddV = 0.0;
			if(zIndA.length > 0 && nPeriodA > 0 && d10degreePhase != 0)
			{
				final int nTemp = temp[0][1].length;
				int countA = zIndA.length;
				for(int i = 0; i < zIndA.length; i++)
				{
					// Crossings whose ±window runs off the buffer are left out of both sum and
					// count.
					if((zIndA[i] + d10degreePhase >= nTemp) || (zIndA[i] - d10degreePhase < 0))
					{
						countA--;
						continue;
					}
					// Over ±d samples the slope is ddV/(2d) volts per sample; times dpA it is
					// volts per period, and dividing by 2π later gives volts per radian. For
					// A·sin(φ) that equals A at a zero crossing, so beatA estimates amplitude.
					ddV = Math.abs(temp[0][1][zIndA[i] + d10degreePhase] - temp[0][1][zIndA[i] - d10degreePhase]);
					beatA = beatA + ddV * dpA / (2 * d10degreePhase);
				}
				
				//we use a period for the average here
				beatA = (beatA / (countA * 2 * Math.PI));

				//channel B
				if(board.contains(Board.B))
				{
					zIndB = Helper.findAllZeroCrossings_hyst(temp[1][1], dB, -0.05 * pp[1], 0.05 * pp[1]);
					
					double nPeriodB = (zIndB.length - 1) / 2.0; //number of periods
					dpB = (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB;		
					d10degreePhase = (int)(dpB * 10.0 / 360);
					if((zIndB.length <= 0) || (nPeriodB <= 0) || (d10degreePhase == 0))
					{
						parent.stopMeasurement();
						ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.Both, System.currentTimeMillis());
						badOut[1] = -3.0;
						return badOut;
					}
	
					final int nTemp2 = temp[1][1].length;
					int countB = zIndB.length;
					for(int i = 0; i < zIndB.length; i++)
					{
						if((zIndB[i] + d10degreePhase >= nTemp2) || (zIndB[i] - d10degreePhase < 0))
						{
							countB--;
							continue;
						}
						ddV = Math.abs(temp[1][1][zIndB[i] + d10degreePhase] - temp[1][1][zIndB[i] - d10degreePhase]);
						beatB = beatB + ddV * dpB / (2 * d10degreePhase);
					}
					//we use a period for the average here
					beatB = (beatB / (countB * 2 * Math.PI));
				}
			}
			else
			{
				parent.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.Both, System.currentTimeMillis());
				badOut[0] = -3.0;
				badOut[1] = -3.0;
				return badOut;
			}
			
			//some heuristic correction for possibly missing output gain:
			if(2 * beatA > 1.2 * maxbeatA)
				beatA = maxbeatA / 2;
			if(2 * beatB > 1.2 * maxbeatB)
				beatB = maxbeatB / 2;
			Log.i("performBeatRead: completed: KphiA=" + beatA + " KphiB=" + beatB + " maxbeatA=" + maxbeatA + " maxbeatB=" + maxbeatB);
			// The value is compared with the extreme-based pp of channel A; a ratio above 10
			// returns badOut.
			final double[] outPP = { 2 * beatA, 2 * beatB }; //*2 to get peak-to-peak value
			//plausibility check
			if((Math.max(outPP[0], pp[0]) / Math.min(outPP[0], pp[0])) > 10.0) return badOut;
			return outPP; 
	}
	
	
	
	/**
	 * Returns Hz/V from beats at four tuning voltages and stores it for the selected channels.
	 * Returns 0 if not connected, stopped, not overlapping or not finite. Early returns inside try
	 * still run the reset in finally.
	 */
	private double findQuickSensitivity(final Board board, final MeasurementSettings set, final int Nsteps) throws IOException
	{		
		if(!ConnectionManager.isConnected()) return 0;
		
		ConfigManager.setTimeTrace(null, null, 0, 0, 1);	
		ConfigManager.setTimeTrace(null, null, 0, 0, 2);	

		final Config config = ConfigManager.getConfig();
		double outSens  = 0;
		double vTuneMin = config.phn.getvTuneMin(Board.A);
		double vTuneMax = config.phn.getvTuneMax(Board.A);
		if (board == Board.B) {
			 vTuneMin = config.phn.getvTuneMin(Board.B);
			 vTuneMax = config.phn.getvTuneMax(Board.B);
		}
		JDialog diag = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");
		
		double[] inFreq;
		try {
			initializeDevice(board);
			
			//setup tuning algorithm 
			ConnectionManager.setPath(board, Cmd.PN); 
			ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN"); 
			
			//set correct gains
			ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, "0"); //DOC: 0 dB
			ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");	
			
	
			//measure the beat at four tuning voltages
			double[] vx = { vTuneMin, 0.1 * vTuneMax, 0.9 * vTuneMax, vTuneMax };
			double[] f = { -1, -1, -1, -1 };
			Log.i("Find Sensitivity: V = %s V", Arrays.toString(vx));
			
			// maxDiv is 32 × minDiv: 16384 on the 20G family, else 256.
			int minDiv = (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) ? 512 : 8;
			int minN = 2048;
			int samples = minN;
			int div = minDiv; 
			int maxDiv = 32 * minDiv;
			int maxN = 16384;
	
			
			for(int k = 0; k < 4; k++)
			{
				ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vx[k]));
				Log.i("  Measure at %.1fV", vx[k]);
				
				//restart from the smallest sample range
				if (k == 2) {
					samples = minN;
					div = minDiv;
				}
				
				//do at least 4 periods for finding the correct overlapping samples window length
				while(true)
				{
					// Raise div first, then samples, until amplitude ≥ 0.05 V, beat > 0 and at
					// least 4 periods. At both limits the last reading is kept.
					inFreq = readFreq_NOGAIN(board, samples, div, true, false);
					//step1: check if the mixer works at all (has output power)
					//step2: check if frequency is not infinity
					//step3: check if low enough to get at least one period in  sampling window
					//step4: check if we have already the correct acquisition range
					if(checkStopMeasurement(false)) return 0;
					Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.1fHz, amp=%.2fV with %.1f periods", Helper.log2(samples), div, board, inFreq[1], inFreq[0], inFreq[4]);
					if(inFreq[0] >= 0.05 && inFreq[1] > 0 && inFreq[4] >= 4.0)
						break;
					
					if(div < maxDiv)
						div *= 2;
					else if(samples < maxN)
						samples *= 2;
					else
						break;
				}
				
				f[k] = inFreq[1];
					
				// No beat at an end voltage aborts; later entries stay -1.
				if((k == 0 || k == 3) && f[k] <= 0)
					break;		
				
				if(f[k] > 0)					
					Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(samples), div, board);
				else
					Log.i("    -> no beat found");
			}

			diag.setVisible(false);
			diag.dispose();
			Log.i("  %s V -> %s Hz", Arrays.toString(vx), Arrays.toString(f));
			
			// Inside the range the beat must fall from the end voltages toward the inner ones. An
			// inner beat more than 1% above its neighbour means the DUT is not bracketed.
			if(f[1] > f[0] * 1.01 || f[2] > f[3] * 1.01) {
				JOptionPane.showMessageDialog(Gui.gui,
						"Reference frequency tuning range may not cover the DUT frequency. Please check tuning voltage ranges.", "Frequency not overlapping.", JOptionPane.WARNING_MESSAGE);
				return outSens;
			}
			if(f[0] > 0 && f[3] > 0)
			{
				// Beats on opposite sides of the DUT add up to the span. Example: 40 kHz at 0 V
				// and 60 kHz at 10 V gives 100 kHz / 10 V = 10 kHz/V.
				outSens = (f[3] + f[0]) / (vx[3] - vx[0]);
			}
			if(f[2] > 0 && f[1] > 0)
			{
				if(outSens > 0) outSens = 0.5 * (outSens + (f[2] + f[1]) / (vx[2] - vx[1]));
				else	   outSens = (f[2] + f[1]) / (vx[2] - vx[1]);
			}
			
			// Expected lock voltage: beats of 4 and 6 kHz with vTuneMax 10 V give 4 V.
			Log.i("sens = %.1f Hz/V  expV= %.1f V ",  outSens, f[0] / (f[3] + f[0]) * vTuneMax);
			
			// update information
			ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);	
			
			if(board.contains(Board.A)) {
				config.phn.setSens(Board.A, outSens);
			}
			if(board.contains(Board.B)) {
				config.phn.setSens(Board.B, outSens);
			}
			
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);	
		} finally {
			// reset all settings
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", (vTuneMax - vTuneMin) * 0.5));
			// The dialog is still visible only after an early return or exception.
			if(diag.isVisible()) {
				diag.setVisible(false);
				diag.dispose();
			}
		}
		if(Double.isInfinite(outSens) || Double.isNaN(outSens))
			return 0;
		else
			return outSens;
	}
	
	
	/**
	 * Gets the PLL lock parameter.
	 * 
	 * @param quad the quad lock parameter
	 * @param Kvco the tuning sensitivity
	 * @param Kpd the phase detector voltage
	 * @param fnPref the preferred natural frequency
	 * @return the lock parameter
	 */
	private LockParam getLockParameterPLL(LockParam quad, double Kvco, double Kpd, double fnPref) 
	{
		double r1 = LockParam.roundResistance(250.0);
		double r2 = LockParam.roundResistance(250.0);
		double r3 = LockParam.roundResistance(250.0);
		int cN = quad.cN;
		
		if(ConnectionManager.getCurrentDevice().hasOCXO())
		{
			r1 = LockParam.roundResistance(50000.0);
			r1 = LockParam.roundResistance(250.0);
			r2 = LockParam.roundResistance(250.0);
			r3 = LockParam.roundResistance(250.0);
			cN = quad.cN; //overwriting the DF setting
			
			if (ConfigManager.getConfig().frequency < 160000000)
			{
				r2 = LockParam.roundResistance(500.0);
			}
			// Checked after the 160 MHz case, so below 20 MHz R2 ends at 25k.
			if (ConfigManager.getConfig().frequency < 20000000)
			{
				r2 = LockParam.roundResistance(25000.0);
			}	
		}
		if(ConnectionManager.getCurrentDevice().hasOCXO_15V() || ConnectionManager.getCurrentDevice().hasIS6GSource())
		{
			r1 = LockParam.roundResistance(250.0);
			r2 = LockParam.roundResistance(250.0);
			r3 = LockParam.roundResistance(250.0);
			cN = quad.cN; //overwriting the DF setting
			
			if (ConfigManager.getConfig().frequency < 160000000)
			{
				r2 = LockParam.roundResistance(500.0);
			}
			// Below 20 MHz R2 ends at 5k; this block overrides the OCXO one when both apply.
			if (ConfigManager.getConfig().frequency < 20000000)
			{
				r2 = LockParam.roundResistance(5000.0);
			}	
		}
		
		final LockParam outParam = new LockParam(r1, r2, r3, cN, 0);
		
		double Kv = Kvco * 2.0 * Math.PI;
		double Kd = Kpd / 2.0;
		// Loop gain K: factor 1 on 1E/1F boards, else 5.
		double K = ((ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1E || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) ? 1 : 5) * Kd * Kv;
		// Natural frequency in Hz.
		outParam.omega = Math.sqrt(K / (outParam.r1 * outParam.getC()))/(2.0*Math.PI);
	
		return outParam;
	}
	
	
	/**
	 * Gets the quad lock parameter.
	 * 
	 * @param sens the tuning sensitivity
	 * @param vPP the peak-to-peak phase detector voltage
	 * @param fnPref the preferred natural frequency
	 * @param fact the safety factor
	 * @return the lock parameter
	 */
	private LockParam getLockParameterQuad(double sens, double vPP, double fnPref, double fact)
	{	
		double Gain = 1.0;
		// Boards 1C and 1D add a gain of 5.
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1C || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1D)
			Gain = 5.0;
		
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2.0;
		double K = Gain * Kd * Kvco; 
		
		final double[] c = ConnectionManager.getCurrentDevice().getCArray();
		final double[] ZETA = { 2, 2, 2, 2 };
		
		//default omega -> get closer with iterative improvement
		double wn = 6.28 * fnPref * Math.sqrt(fact); 
		// Start wn no higher than Kvco.
		if(wn > Kvco) wn = Kvco;
		
		// C2 = c[cN-1]; cN counts from 1 and decreases when no filter fits.
		int cN = 3; //start value of usage of caps -> C2=C[cN-1]		
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F && !ConfigManager.getConfig().phn.autoLoopBW)
			cN = 4;
		
		boolean validFilter = false;
		double r1 = 0;
		double r2 = 0;
		double zeta = 0;
		//if no valid filter is found, try the next smaller capacitance
		while(!validFilter && cN > 0)
		{
			double C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			// Second-order loop: wn² = K/(R1·C) and zeta = wn·R2·C/2, solved for R1 and R2. A
			// smaller wn raises R1 as 1/wn² and R2 only as 1/wn.
			r1 = K / wn / wn / C; 
			r2 = 2 * zeta / wn / C;
			
			// R2 between 600 and 1000 is raised to 1k so it passes the ≥1k check.
			if(r2 > 600 && r2 < 1000) r2 = 1000.0;
			fact = 1;
			//raise wn until r1 is at most 250k
			while(r1 > 250000 )
			{
				// Each step raises wn by √1.2 until R1 ≤ 250k.
				fact *= 1.2;
				wn = 6.28 * fnPref * Math.sqrt(fact); 
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				
				if(r2 > 600 && r2 < 1000) r2 = 1000;
			}
			
	
			//both resistors must be at least 1k
			if(r1 > 999 && r2 > 999)
			{
				r1 = LockParam.roundResistance(r1);
				r2 = LockParam.roundResistance(r2);
				validFilter = true;
			}
			else
			{
				// Restore the start wn before trying the next capacitance.
				fact = 1;
				wn = 6.28 * fnPref * Math.sqrt(fact); 
				if(wn > Kvco) wn = Kvco;
				cN--; //reduce capacitance	
			}
		}
		
		
		// Reached only if every capacitance failed; index 1 is used with the last unrounded R1,
		// R2.
		if(cN == 0) 
		{
			cN = 1;
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2.0));
		}
		Log.i("---> LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2));
		fnPref = wn / (6.28); 
		// R3 is fixed at 25k; omega here is wn in rad/s.
		LockParam p = new LockParam(r1, r2, 25e3, cN, wn);
		return p;
	}

}
