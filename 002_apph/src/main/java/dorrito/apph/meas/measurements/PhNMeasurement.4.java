package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class PhNMeasurement extends Measurement {

	/* Tuning voltages of board "A" and "B", read back after a successful lock. */
	protected double lockedVTuneA = -100;
	protected double lockedVTuneB = -100;

	/* The loop filter resistor is required by all calculations. */
	double Rfilter = 4700;
  

	/**
	 * Computes loop gain K = (vPP/2)*(2*pi*sens), then r1 = K/(wn²*C) and r2 = 2*zeta/(wn*C) for
	 * one capacitor of the device's C array. The resulting bandwidth is always written into the
	 * config.
	 */
	private LockParam getLockParameter20G(double sens, double vPP, double fnPref, double fact, boolean overwrite) {
		double Kvco = sens * 2 * Math.PI; // deltaomega/deltau
		double Kd = vPP / 2; // Amplitude of the triangular signal
		double K = Kd * Kvco; // loop gain
		double[] c = ConnectionManager.getCurrentDevice().getCArray();

		Config config = ConfigManager.getConfig();
		LockParam p;
		double[] ZETA = {1, 1, 1, 1};
		double zeta = 0.0;
		double wn = 0;
		double C = 0;
		double r1 = 0;
		double r2 = 0;

		if (wn > Kvco) wn = Kvco; // to ensure we have stable PLL (phase margin etc)

		boolean validFilter = false;
		int cN = 2;
		// This replaces the field value, so later readers of Rfilter see 100.
		Rfilter = 100;

		if(config.phn.references[0].type.isExternal()){
			cN = 4;
			// Example: sens = 1e6 gives Kvco of about 6.283e6, so fnPref = sqrt(6.283e5), about
			// 793.
			fnPref = Math.sqrt(Kvco / 10d);
			if (!(ConfigManager.getConfig().phn.autoLoopBW)) {
				fnPref = config.phn.loopBandwidth;
			}
			else{ // if the calculated ref bw is used, then write it into config
				config.phn.loopBandwidth = fnPref;				
			}
		}else{
			// In the internal-reference auto mode, fixed resistors are picked by frequency and the
			// capacitor search is skipped. A retry with overwrite set bypasses this branch.
			if ((ConfigManager.getConfig().phn.autoLoopBW) && (!overwrite)) {
				/* if the user enables auto loop bandwidth, then determine them here*/
				if (config.frequency < 3.2e9)	r1 = (LockParam.roundResistance(10000 - Rfilter));
				else r1 = (LockParam.roundResistance(30000 - Rfilter));

				int cnr;
				if (config.frequency < 3.2e9) cnr = 4; else cnr = 2;

				if (config.frequency < 30e6)	r2 = (LockParam.roundResistance(30000));
				else r2 = (LockParam.roundResistance(10000));

				p = new LockParam(r1, r2, r1, cnr, Math.sqrt(K / r1 / c[cnr - 1]));
				// at least we write the found wn into the config
        		config.phn.loopBandwidth = (p.omega / (2 * Math.PI));
        		return p;
			}
			// On a retry (overwrite true), the caller's raised fnPref is kept instead of the
			// config value.
			if (!overwrite) fnPref = config.phn.loopBandwidth;
			
			cN = 4;
		}	
		
		// 6.28 approximates 2*pi. The same factor turns wn back into fnPref before it is stored
		// below.
		wn = 6.28 * fnPref * fact;

		while ((!validFilter) && (cN > 0)) { // check all available caps
			C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			r1 = K / wn / wn / C;
			// r1 scales with 1/wn², so multiplying wn by sqrt(r1/100e3) brings r1 down to 100
			// kOhm. For example, r1 = 400e3 doubles wn and gives r1 = 100e3.
			if (r1 > 100e3) { // tune and optimize wn to meet criteria
				wn = wn * Math.sqrt(r1 / 100e3); // something in KOhm range is
				// ok..
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				// r2 scales with 1/wn, so multiplying wn by r2/300e3 brings r2 to 300 kOhm. r1 is
				// then recomputed for the new wn, and r2 is recomputed again below for every
				// capacitor.
				if (r2 > 300e3) {
					wn = wn * r2 / 300e3;
					r1 = K / wn / wn / C;
				}
			}

			r2 = 2 * zeta / wn / C;
			// An r2 between 150 and 300 Ohm is raised to 300 so it passes the r2 > 250 check
			// below. Anything under 150 is rejected.
			if ((r2 > 150) && (r2 < 300)) r2 = 300;
			
			fact = 1;

			// Rfilter is subtracted from r1 after the search, so this check leaves more than 150
			// Ohm. r2 must stay between 250 Ohm and 310 kOhm.
			if ((r1 > Rfilter + 150) && (r2 > 250) && (r2 < 310e3)) {
				validFilter = true;
			} else {
				Log.w("NOT VALID LOOP FILTER " + " sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + C + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);
				fact = 1;
				// A rejected capacitor restarts from the base wn, capped at Kvco, and moves on to
				// the next lower capacitor index.
				wn = 6.28 * fnPref * fact;
				if (wn > Kvco) {
					wn = Kvco; // to ensure we have stable PLL (phase margin
					// etc)
				}
				cN--;
			}
		}

		r1 = LockParam.roundResistance((r1) - Rfilter);
		r2 = LockParam.roundResistance(r2);

		// cN reaches 0 only when no capacitor passed. The fallback uses index 1 with the last
		// computed resistors, and r1 is floored at 250 after rounding.
		if (cN == 0) {
			cN = 1;
			if (r1 < 250d) r1 = LockParam.roundResistance(250d);
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD" + " sens=" + sens + " fact=" + fact + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);
		}
		
		Log.i("---> USE LOOP FILTER " + " sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);		
		fnPref = wn / 6.28;
		config.phn.loopBandwidth = (fnPref);
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);		
		p = new LockParam(r1, r2, r1, cN, wn);
		return p;
	}

	/**
	 * These are reset to 0 so that a failed readback after a lock is not taken for an earlier
	 * value.
	 */
	private void resetLoopParameter() {
		lockedVTuneB = 0;
		lockedVTuneA  = 0;
		loopZetaB = 0;
		loopZetaA = 0;
		loopFnB = 0;
		loopFnA = 0;
	}
	
	/**
	 * Tries up to four times to compute a loop filter and lock. After a failed lock, the next
	 * attempt raises the bandwidth.
	 */
	private boolean performLock_20G(ConnectionManager.Board board, double pp1, double pp2) throws java.io.IOException {
		resetLoopParameter();
		
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		
		Config config = ConfigManager.getConfig();
			
		double fnPrefA = 1.0;
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0;
		double fnPrefB_old = 0;

		// A beat ratio outside 0.9..1.1 makes board B use board A's peak-to-peak value.
		if((board == Board.Both) && ((pp1/pp2 > 1.1) || (pp1/pp2 < 0.9))){
			Log.w("ERROR: Beats on Ch2 unequal!!");
			pp2=pp1;
		}

		LockParam quadA = null;
		LockParam quadB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1.0;
		double factB = 1.0;
		int trycount = 0;
		boolean overwrite = false;
		
		while ((!locked) && (trycount < 4)) {
			trycount++;

			//calculate loop filter
			quadA = getLockParameter20G(config.phn.getSens(ConnectionManager.Board.A), pp1, fnPrefA, factA, overwrite);
			if(boardB){
				quadB = getLockParameter20G(config.phn.getSens(ConnectionManager.Board.B), pp2, fnPrefB, factB, overwrite);
			}			
			else{
				// With board A only, quadB refers to quadA, so the code below never sees a null
				// quadB.
				quadB = quadA;
			}

			// Both boards must use the same capacitor index, so on a mismatch B takes A's
			// parameters.
			if((boardB) && (quadA.cN != quadB.cN)){
				Log.w("ERROR: Ca not equal Cb  --> we set quadB=quadA as workaround");
				quadB = quadA;
			}
			
			ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
			if (boardB) ConfigManager.printRawMessage(String.format("Lock B: " + quadB));

			
			//loop filter calculated !
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

			if(boardA && increasedA && (((quadA.omega / (2*Math.PI))<= 0) || ((quadA.omega / (2*Math.PI))>config.phn.getSens(ConnectionManager.Board.A)))) {
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
			}

			if(boardB && increasedB && (((quadB.omega / (2*Math.PI))<= 0) || ((quadB.omega / (2*Math.PI))>config.phn.getSens(ConnectionManager.Board.B)))) {				
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
			}

			//try to lock!
			long st_holder_1d; 
			st_holder_1d = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);

			
			if(config.phn.references[0].type.isExternal()){
				locked = this.EXTERNAL_NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2);
			}
			else{
				// The last flag is true only on the fourth and final attempt.
				locked = this.NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2, trycount == 4);

			}

			ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %d", (System.currentTimeMillis() - st_holder_1d)));

			if (locked) ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - st_holder_1d));
			

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return false;
			
			
			if (!locked) {
				ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board , (System.currentTimeMillis() - st_holder_1d));
				
				// A failed attempt sets overwrite so the next calculation skips the auto early
				// return. It then uses four times the bandwidth last written into the config, e.g.
				// 1000 becomes 4000.
				overwrite = true;
				
				fnPrefA = 4 * config.phn.loopBandwidth; 
				factA = 1;
				increasedA = true;

				if (board.contains(ConnectionManager.Board.B)) {
					fnPrefB = 4 * config.phn.loopBandwidth;
					factB = 1;
					increasedB = true;
				}
			}

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

		}

		// The loop exits unlocked only after all attempts, so this stops the whole measurement.
		if ((!locked) && (trycount >= 3)) {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.Both);
			return false;
		} else {
			
			if (boardA) {
				loopFnA = quadA.omega / (2*Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;

				// The board is selected before the VTUNE query, so the reading comes from that
				// board. An empty or unparsable reply leaves the value at 0 from the reset.
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);

				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			if (boardB) {
				loopFnB = quadB.omega / (2*Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);				
				
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			return freqSearchSuccess_locked();
		}
	}
	
	
	/**
	 * Locks in up to three attempts: PLL first, then the helper (ANALOG_1F only), then QUAD.
	 * fnPref = sqrt(sens/10), floored at 5, e.g. sens = 1e6 gives about 316.
	 */
	private boolean performLock(ConnectionManager.Board board, double pp1, double pp2) throws java.io.IOException {
		resetLoopParameter();
		
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		
		Config config = ConfigManager.getConfig();
			
		LockParam quadA, quadB, pllA, pllB;
		double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10.);
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0;
		double fnPrefB_old = 0;
		if (fnPrefA < (5)) fnPrefA = 5; // we enforce a minimum fn
						
		if (fnPrefB < (5)) fnPrefB = 5; // we enforce a minimum fn
		if (!(ConfigManager.getConfig().phn.autoLoopBW)) {
			fnPrefA = config.phn.loopBandwidth;
			fnPrefB = config.phn.loopBandwidth;
		}
		
		double amp1 = pp1, amp2 = pp2;

		// ANALOG_1F boards lock with a fixed amplitude of 2 and LNA gain 20.0. The gain is set
		// back to 0.0 only after a successful lock.
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F){
			amp1 = 2;
			amp2 = 2;
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 20.0));
		}
		
		pllA = null;
		pllB = null;
		quadA = null;
		quadB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1.0;
		double factB = 1.0;
		
		int trycount = 0;
		while ((!locked) && (trycount < 3)) {
			trycount++;

			//calculate loop filter
			if (boardA) quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, factA);
			if (boardB) quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, factB);

			config.phn.loopBandwidth = (quadA.omega / (2*Math.PI));
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);

			if (boardA) pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
			if (boardB) pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);

			if (boardA) ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n> CALC QUADA: " + quadA);
			if (boardB) ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n> CALC QUADB: " + quadB);

			//loop filter calculated !			
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

			// This flags a raised calculation whose bandwidth did not exceed the previous one or
			// went above the sensitivity.
			if(boardA && increasedA && (((quadA.omega / (2*Math.PI))<= fnPrefA_old) || ((quadA.omega / (2*Math.PI))>config.phn.getSens(Board.A)))) {
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
			}

			if(boardB && increasedB && (((quadB.omega / (2*Math.PI))<= fnPrefB_old) || ((quadB.omega / (2*Math.PI))>config.phn.getSens(Board.B)))) {				
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
			}

			Board prelock = Board.Both;
			boolean helperlock = false;
			
			//try to lock!
						
			long st_holder_1d; 
			st_holder_1d = System.currentTimeMillis();
			// lockInPLL returns the boards that failed, so NONE means every requested board
			// locked.
			prelock = lockInPLL(board, pllA, pllB, quadA, quadB, amp1, amp2);
			if (prelock == Board.NONE) {
				ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - st_holder_1d));
			} else {
				ConfigManager.printMessage(eStat.ERR_LOCK_PLL, board);
				if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F){
					
					ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
					ConfigManager.printRawMessage(String.format("--> Time elapsed (before starting lock): %d", (System.currentTimeMillis() - st_holder_1d)));

					helperlock = lockInHELPER(board, quadA, quadB, amp1, amp2);

					ConfigManager.printRawMessage(String.format("--> Time elapsed (after completing lock): %d", (System.currentTimeMillis() - st_holder_1d)));
					if (helperlock) ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - st_holder_1d));
				}
			}
			
			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return false;
			
			st_holder_1d = System.currentTimeMillis();
			Board quadLock = ConnectionManager.Board.NONE;

			// When the helper lock succeeded, QUAD is skipped and quadLock stays NONE, which
			// counts as locked.
			if (!helperlock)
			//here we lock in QUAD		
			quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, amp1, amp2);	
			
			if (quadLock == Board.NONE) {
				//locked
				locked = true;
				ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - st_holder_1d));
			} else {
				// Any QUAD failure is treated as failing both boards, so the bandwidth is raised
				// for every requested board.
				quadLock = ConnectionManager.Board.Both;
				ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
			}

			Log.i ("perform lock: Quadlock failed = " + quadLock + " lock = " + locked);

			if (quadLock.contains(ConnectionManager.Board.A) || quadLock.contains(ConnectionManager.Board.B)) {

					fnPrefA_old = quadA.omega / (2*Math.PI);
					// The next attempt aims 10% higher, e.g. 1000 becomes 1100. The old value is
					// kept so the check above reports a calculation that did not rise.
					fnPrefA = 1.1 * quadA.omega / (2*Math.PI);
					factA = 1;
					increasedA = true;
					
					if (board.contains(ConnectionManager.Board.B)){

						fnPrefB_old = quadB.omega / (2*Math.PI);
						fnPrefB = 1.1 * quadB.omega / (2*Math.PI);
						factB = 1;
						increasedB = true;
				}
			}

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

		}

		if ((!locked) && (trycount >= 3)) {
			parent.stopMeasurement(); 
			return false;
		} else {
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));			
			if (boardA) {
				ConfigManager.printRawMessage(String.format("Lock A: " + quadA));				
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));
				loopFnA = quadA.omega / (2*Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;

				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);

				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			if (boardB) {
				ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
				loopFnB = quadB.omega / (2*Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);				
				
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}

			return freqSearchSuccess_locked();
		}
	}

	
	/**
	 * Reads samples until each board's mean moves by less than 5 times the second value from
	 * getMeanVar between two reads. Returns false on stop, on any unlocked board, or when
	 * maxTime_ms runs out.
	 */
	private boolean waitUntilNoDrift
		(Board board, double pp1, double pp2, double maxTime_ms) {
		
		double sigmaFac = 5.0;
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		
		boolean drifting = true;
		boolean driftingA = true, driftingB = true;
		// The start value -100 makes the first read almost always count as drift.
		double lastValueA = -100;
		double lastValueB = -100;
        
		long start = System.currentTimeMillis();
		
		// Time is checked only before each read, so one read can run past maxTime_ms.
		while(drifting && ((System.currentTimeMillis() - start) < maxTime_ms)){
			
			Board unlocked; 
			double[][][] lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);
			
			if(checkStopMeasurement(false)) return false;

			unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);		
			if(unlocked != Board.NONE){
				return false;
			}
			
			double avgA[] = {0, 0};
			double avgB[] = {0, 0};
			if(boardA) avgA = Helper.getMeanVar(lockData[0][1]);
			if(boardB && (lockData.length >1)) avgB = Helper.getMeanVar(lockData[1][1]);
			
			if(boardA){
				// Once a board stops drifting it stays marked that way, even if a later read moves
				// again.
				if(Math.abs(avgA[0] - lastValueA) < sigmaFac*avgA[1]) driftingA = false;
				lastValueA = avgA[0];
			}

			if(boardB){
				if(Math.abs(avgB[0] - lastValueB) < sigmaFac*avgB[1]) driftingB = false;
				lastValueB = avgB[0];
			}
			
			drifting = (boardA && driftingA) || (boardB && driftingB);


		}
		
		
		
		return !drifting;
	}
	
}
