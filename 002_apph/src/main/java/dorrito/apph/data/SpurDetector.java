package dorrito.apph.data;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Works on one shared static spur list, modified in place. setSpurList must be called before any
 * other method.
 */
public class SpurDetector {
	private static List<Spur> spurList;
	private static Random rand = new Random();
	/**
	 * Read only by evaluateSpurs.
	 */
	public static double setFrequency = 100e6;
	
	public static void setSpurList(List<Spur> list) {
		spurList = list;
	}
	
	/**
	 * Detects spurs in full spectrum.
	 * Searches with a running window. Window size is 7% of the full spectrum.
	 * First searchs for maxima in full spectrum, replaces them with a little randomly noise, because otherwise one peak could hide another nearby, then again search for maxima in new spectrum with window adjustment.
	 * Nearby peaks are merged and spur replacement values are calculated over the original and the new spectra.
	 * @param full full spectrum X Y: [2][n]
	 * @param unit unit of full spectrum X Y: [2][n]
	 */
	public static void detectSpurs(double[][] full, eUnit unit) {
		// The list is cleared before the master switch is checked, so with detection disabled it
		// ends up empty.
		spurList.clear();
		
		if (!ConfigManager.getConfig().spurDetectMaster) 
			return;
		
		int N = full[0].length;
		// Half width of the running window. N = 1000 gives 35, so a full window spans 71 points.
		int nWin = (int) (0.07*N/2.0);
		double[] smoothed = new double[N];
		double[] normalized = new double[N];
		Map<Integer, double[]> spurs = new HashMap<Integer, double[]>();
		List<Integer> ignore = new ArrayList<Integer>();
		// Stats layout is [i0, i1, mean, var, std, nIgn], and the window starts as indices 0..1.
		double[] array = new double[] {0, 1, 0, 0, 0, 0};
		statsInit(array, full);
		
		// Baseline pass. Ignore and spurs are still empty here, so smoothed is a plain running
		// mean.
		for (int i = 0; i < N; i++) {
			updateStats(i, N, nWin, array, full, ignore, spurs, normalized);
			smoothed[i] = array[2];
			normalized[i] = full[1][i] - smoothed[i];
		}
		
		// Five refinement passes. Hits are gathered in the ToAdd collections and merged only after
		// the sweep, so a point is classified the same way when it enters and when it leaves the
		// window. The incremental add and subtract rely on that.
		for (int it = 0; it < 5; it++) {
			double[] arr = new double[] {0, 1, 0, 0, 0, 0};
			double[] seed = getMeanStd(full, 0, 1, ignore, spurs);
			int nIgn0 = (ignore.contains(0) ? 1 : 0) + (ignore.contains(1) ? 1 : 0);
			if (nIgn0 < 2)
				setArray(arr, 0, 1, seed[0], seed[1] * seed[1], seed[1], nIgn0);
			else
				arr[5] = nIgn0;
			List<Integer> ignoreToAdd = new ArrayList<Integer>();
			Map<Integer, double[]> spurToAdd = new HashMap<Integer, double[]>();
			
			for (int i = 0; i < N; i++) {
				updateStats(i, N, nWin, arr, full, ignore, spurs, normalized);
				smoothed[i] = arr[2];
				normalized[i] = full[1][i] - smoothed[i];
				// The threshold is 1.7 standard deviations but never below 1. For example, std 0.4
				// gives 0.68, which is raised to 1.
				double vStd = Math.max(1, 1.7 * arr[4]);
				
				// Points above the band become spurs, and a later pass overwrites an earlier
				// replacement for the same index.
				if (full[1][i] > smoothed[i] + vStd) 	
					spurToAdd.put(i, calcSpurReplacement2(arr));
				
				// Points below the band are excluded from later statistics. The contains check
				// keeps entries unique.
				if (full[1][i] < smoothed[i] - vStd && !ignore.contains(i)) 
					ignoreToAdd.add(i);			
			}
			spurs.putAll(spurToAdd);
			ignore.addAll(ignoreToAdd);
		}
		
		// HashMap key order is unspecified, hence the sort below.
		for (int i : spurs.keySet()) {
			spurList.add(createSpur(i, spurs, full, unit));
		}
			
		if (spurList.isEmpty()) 
			return;
		sortSpurList();
		
		List<Spur> toAdd = new ArrayList<Spur>();
		// Extends each peak outward by up to 5 bins per side while the level keeps falling or
		// stays flat away from it. Each added bin gets a replacement derived from the peak's mean
		// and std and is put into spurs, which stops a walk from a neighbouring peak from
		// re-adding it. New spurs go to toAdd, because adding to spurList while iterating it would
		// throw ConcurrentModificationException.
		for (Spur s : spurList) {
			int ind1 = s.originalIndex - 1;
			int ind2 = s.originalIndex + 1;
			
			// ind1 < N-1 guards the read of ind1+1.
			while (ind1 >= 0 && ind1 < N-1 && s.originalIndex - ind1 <= 5 && !(full[1][ind1] > full[1][ind1 + 1]) && !spurs.containsKey(ind1)) {
				spurs.put(ind1, calcSpurReplacement( spurs.get(s.originalIndex)));
				toAdd.add(createSpur(ind1, spurs, full, unit));
				ind1--;
			}
			while (ind2 >= 1 && ind2 < N && ind2 - s.originalIndex <= 5 && !(full[1][ind2] > full[1][ind2 - 1]) && !spurs.containsKey(ind2)) {
				spurs.put(ind2, calcSpurReplacement( spurs.get(s.originalIndex)));
				toAdd.add(createSpur(ind2, spurs, full, unit));
				ind2++;
			}
		}
		
		spurList.addAll(toAdd);
		sortSpurList();
		
		// Among three spurs at consecutive indices, drops the middle one when it is a dip between
		// the other two. This relies on the sort making list neighbours index neighbours.
		List<Spur> toRemove = new ArrayList<Spur>();
		Spur s0;
		Spur s1 = spurList.get(0);
		Spur s2 = spurList.size() > 1 ? spurList.get(1) : null;
		for (int i = 1; i < spurList.size() - 1; i++) {
			s0 = s1;
			s1 = s2;
			s2 = spurList.get(i+1);
			int i0 = s0.originalIndex;
			int i1 = s1.originalIndex;
			int i2 = s2.originalIndex;
			if (i0 == i1 - 1 && i1 == i2 - 1 && full[1][i0] > full[1][i1] && full[1][i1] < full[1][i2]) {
				toRemove.add(s1);
			}
		}
		spurList.removeAll(toRemove);		
	}
	
	/**
	 * Sort spur list with increasing frequency
	 */
	private static void sortSpurList() {
		Collections.sort(spurList, new Comparator<Spur>() {
			@Override
			public int compare(Spur s1, Spur s2) {
				return s1.frequency < s2.frequency ? -1 : (s1.frequency > s2.frequency ? 1 : 0);
			}				
		});
	}
	
	/**
	 * Creates a {@link Spur} instance at given index.
	 * Uses estimated RBW from the measurement, spur information stored in {@code spurs} and the full spectrum.
	 * 
	 * @param i index of spur
	 * @param spurs spurs replacement values
	 * @param full full spectrum
	 * @param unit unit of full spectrum
	 * @return {@link Spur} instance
	 */
	private static Spur createSpur(int i, Map<Integer, double[]> spurs, double[][] full, eUnit unit) {
		// rbw is the bin width in dB, so y + rbw turns a per-Hz level into the level in one bin.
		// For example, a 1 kHz bin gives 30 dB, so -120 becomes -90. The threshold is the height
		// above the replacement estimate s[0].
		Config config = ConfigManager.getConfig();
		double fS = ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		double[] s = spurs.get(i);
		double x = full[0][i];
		double y = full[1][i];
		double yEst = s[0];
		double rbw = 0.0;
		
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			rbw = 10 * Math.log10(fS / (512 *  Measurement.getDiv_20G(x, config.offsetFreqMin)));
		} else {
			int stage 				= Measurement.getStage(x);
			// With div = 2 the denominator doubles, so rbw drops by about 3 dB.
			int div					= config.xCorr() ? 2 : 1;
			int nSamp 				= Measurement.getNumberOfSamples(config.offsetFreqMin, div);		
			int nFFT 				= Measurement.getFFTSize(nSamp, stage, config.overSampling[5-stage], div, config.offsetFreqMin);
			rbw = 10 * Math.log10(fS / (2*div * Helper.p2(3*stage) * nFFT));
		}
		double measuredValue = y + rbw;
		double rbwAdjusted1HzValue = y;
		double threshold = y - yEst;
		if (unit == eUnit.nV_p_sqrt_Hz) {
			measuredValue = Helper.convertFromnVpHzTodBc(measuredValue);
			rbwAdjusted1HzValue = Helper.convertFromnVpHzTodBc(rbwAdjusted1HzValue);
			threshold = rbwAdjusted1HzValue - Helper.convertFromnVpHzTodBc(yEst);
		}
		return new Spur(full[0][i], threshold, yEst, rbwAdjusted1HzValue, measuredValue, i);
	}
	
	/**
	 * Calculates a spur replacement value from provided averaged spectrum statistics.
	 * Uses the standard deviation to add a little randomly noise to the estimated mean, because otherwise one peaks could hide another.
	 * The standard deviation is only a fraction to keep replacement value below threshold.
	 * 	
	 * @param stat statistics {mean, std}
	 * @return {mean + add. noise, std} (noise range = 10% * std)
	 */
	private static double[] calcSpurReplacement(double[] stat) {
		// The added noise is 10% of std. For example, mean -150 and std 2 give -150 with a typical
		// spread of ±0.2. Std is passed on unchanged so neighbours can reuse it.
		return new double[] {stat[0] + 0.1 * stat[1] * rand.nextGaussian(), stat[1]};
	}
	private static double[] calcSpurReplacement2(double[] arr) {
		// Same as calcSpurReplacement, but reads mean and std straight from a stats array.
		return new double[] {arr[2] + 0.1 * arr[4] * rand.nextGaussian(), arr[4]};
	}
	
	/**
	 * Helper function to always use same array structure:
	 * @param arr Array to be set (standard size = 6)
	 * @param i0 first running index of spectrum
	 * @param i1 last running index of spectrum
	 * @param mean mean value of (replaced) data
	 * @param var variance value of original data
	 * @param std standard deviation value of original data
	 * @param nIgn number of ignored data
	 */
	private static void setArray(double[] arr, int i0, int i1, double mean, double var, double std, int nIgn) {
		arr[0] = i0;
		arr[1] = i1;
		arr[2] = mean;
		arr[3] = var;
		arr[4] = std;
		arr[5] = nIgn;
	}
	
	/**
	 * Increase spectrum end by one and update provided statistical information.
	 * Uses provided structures to decide if given data point should be ignored.
	 * 
	 * @param array [i0, i1, mean, var, std, nIgn] statistical information to be updated
	 * @param x spectrum [2][n]
	 * @param ignore points to be excluded for calculating statistics
	 * @param spurs to-be-replaced points
	 * @param n normalized spectrum (unused)
	 */
	private static void statsAddRight(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] n) {
		// Incremental update using mean of squares = var + mean². For example, mean 2 over one
		// point plus y = 4 gives N = 2, mean 3 and var (4 + 16)/2 - 9 = 1. Ignored points only
		// raise nIgn. The window must keep at least one counted point, because N is a divisor.
		array[1] = array[1] + 1;
		int i0 = (int) array[0];
		int i1 = (int) array[1];
		
		if (ignore.contains(i1)) {
			array[5] = array[5] + 1;
			return;
		}	
		double y = spurs.containsKey(i1) ? spurs.get(i1)[0] : x[1][i1];
		int nIgn = (int) array[5];
		int N = (i1 - i0 + 1 - nIgn);
		double mean_old = array[2];
		double var_old = array[3];
		double mean = (mean_old * (N-1) + y) / N;
		double var = ((var_old + mean_old*mean_old) * (N-1) + y*y) / N - mean * mean;
		setArray(array, i0, i1, mean, var, Math.sqrt(var), nIgn);
	}
	
	/**
	 * Increase spectrum beginning by one and update provided statistical information.
	 * Uses provided structures to decide if given data point should be ignored.
	 * 
	 * @param array [i0, i1, mean, var, std, nIgn] statistical information to be updated
	 * @param x spectrum [2][n]
	 * @param ignore points to be excluded for calculating statistics
	 * @param spurs to-be-replaced points
	 * @param n normalized spectrum (unused)
	 */
	private static void statsSubLeft(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] n) {
		// Removes point i0-1, which just left the window, by inverting the update. It must be
		// classified as it was when added, otherwise mean and var drift.
		array[0] = array[0] + 1;
		int i0 = (int) array[0];
		int i1 = (int) array[1];
		
		if (ignore.contains(i0-1)) {
			array[5] = array[5] - 1;
			return;
		}	
		double y = spurs.containsKey(i0 - 1) ? spurs.get(i0 - 1)[0] : x[1][i0 -1];
		int nIgn = (int) array[5];
		int N 	= (i1 - i0 + 1 - nIgn);
		double mean_old = array[2];
		double var_old = array[3];
		double mean = (mean_old * (N+1) - y) / N;
		double var = ((var_old + mean_old*mean_old) * (N+1) - y*y) / N - mean * mean;
		setArray(array, i0, i1, mean, var, Math.sqrt(var), nIgn);
	}
	
	/**
	 * Moves spectrum regions and update provided statistical information.
	 * Uses provided structures to decide if given data point should be ignored.
	 * 
	 * @param array [i0, i1, mean, var, std, nIgn] statistical information to be updated
	 * @param x spectrum [2][n]
	 * @param ignore points to be excluded for calculating statistics
	 * @param spurs to-be-replaced points
	 * @param n normalized spectrum (unused)
	 */
	private static void statsMoveRight(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] n) {
		// Adding before removing keeps the counted size from dropping below the window size in
		// between.
		statsAddRight(array, x, ignore, spurs, n);
		statsSubLeft(array, x, ignore, spurs, n);
	}
	
	/**
	 * Helper function to initialize the spectrum averaging, i.e. set proper mean and variance values
	 * 
	 * @param array [i0, i1, mean, var, std, nIgn]
	 * @param x spectrum [2][n]
	 */
	private static void statsInit(double[] array, double[][] x) {
		// Seeds from the current window with no ignores or replacements, whatever the lists hold.
		double[] temp = getMeanStd(x, (int) array[0], (int) array[1], new ArrayList<Integer>(), new HashMap<Integer, double[]>());
		array[2] = temp[0];
		array[3] = temp[1] * temp[1];
		array[4] = temp[1];
	}
	
	/**
	 * Update statistics with given spectrum and configuration
	 * 
	 * @param i running spectrum index for averaging [0, n-1]
	 * @param N range of spectrum (full[0,N-1])
	 * @param nWin half width of the running spectrum averaging window
	 * @param array [i0, i1, mean, var, std, nIgn] statistical information to be updated
	 * @param full full spectrum [][N]
	 * @param ignore points to exclude for averaging
	 * @param spurs points to replace for averaging
	 * @param normalized spectrum with subtracted average spectrum [N]
	 */
	private static void updateStats(int i, int N, int nWin, double[] array, double[][] full, List<Integer> ignore, Map<Integer, double[]> spurs, double[] normalized) {
		// Three phases, valid only with one call per i in ascending order from 0 on a fresh array.
		// Anchored at 0, the window first grows, by two per step once i > 2, so it stays centred
		// on i until its half width reaches nWin. It then slides, and once it touches N-1 it only
		// shrinks from the left. For example, with nWin = 35 it grows until i1 = 70 at i = 35.
		if (array[0] == 0 && (array[1] - array[0]) / 2.0 < nWin) { 
			statsAddRight(array, full, ignore, spurs, normalized);
			if (i > 2) statsAddRight(array, full, ignore, spurs, normalized);
		} else if (array[1] == N - 1) { 
			statsSubLeft(array, full, ignore, spurs, normalized);
		} else { 
			statsMoveRight(array, full, ignore, spurs, normalized);
		}
	}
	
	/**
	 * Calculates mean and standard deviation over {@code in} array in range [i0-i1].
	 * @param in array
	 * @param i0 beginning of range
	 * @param i1 end of range
	 * @return {mean, std}
	 */
	private static double[] getMeanStd(double[][] in, int i0, int i1, List<Integer> ignore, Map<Integer, double[]> spurs) {
		// Population statistics, dividing by the counted points. Ignored indices are skipped, and
		// spurs count with their replacement value. If every index is ignored, the divisor is
		// zero.
		int nNew = i1 - i0 + 1;
		double mean = 0.0;
		double std = 0.0;
		
		for (int k = i0; k <= i1; k++) {
			if (ignore.contains(k))
				nNew -= 1;
			else {
				mean += spurs.containsKey(k) ? spurs.get(k)[0] : in[1][k];
			}
		}
		mean /= nNew;
		
		for (int k = i0; k <= i1; k++) {
			if (!ignore.contains(k)) {
				double value = (spurs.containsKey(k) ? spurs.get(k)[0] : in[1][k]) - mean;
				std += value * value;
			}
		}
		std = Math.sqrt(std / nNew);
		
		return new double[] {mean, std};
	}
	
	/**
	 * Detects spurs in {@code full} spectrum iteratively with different searching window sizes.
	 * Search new spur point only in given Hz range ahead of the last detected point and with amplitude greater threshold.
	 * Each window fits a second degree polynomial with consistent peak definition and calculates the value difference to the mean spectrum.
	 * Failed fits are continuously removed from data ranges and spurs are replaced by the estimated value plus a little noise.
	 * 
	 * @param full [2][n] full spectrum dBc/Hz (RBW = span / xCorr / 2^n / nFFT)
	 */
	private static void createSpurList_old(double[][] full) {		
		int[] Nr = {10, 80, 10, 10, 20, 30};	// window sizes
		int nIterations = Nr.length;			// number of iterations
		double stdFac = ConfigManager.getConfig().spurThreshold;	// standard deviation factor
		ArrayList<Integer> ignoreList = new ArrayList<Integer>();	// points to ignore for estimation but not for replacement
		double nSamp = full[0].length;			// maximum number of points
		double flow = 0.0;						// lower frequency bound of search range
		double nSpace = 0.005;					// offset in log space of lower frequency bound for new point search range
		int currentPointsInd = -1;				// current index for points
		ArrayList<Integer> points = new ArrayList<Integer>();	// list with running spectrum indices
		for (int i = 0; i < nIterations; i++)  {
			int nWin = Nr[i];	// set window size
			points.clear();		// clear points
			currentPointsInd = -1;
			flow = 0.0;			
			spurList.clear();
			
			for (int current = (int) (nWin/2); current < nSamp; current++) {	// point where the spur should be searched
				double x = full[0][current];
				double y = full[1][current];

				while (points.size() < nWin || full[0][points.get(points.size()-1)] / x < x / full[0][points.get(0)]) {		// maintain symmetric index window
					currentPointsInd++;
					if (currentPointsInd >= nSamp) 
						break;
					if (!ignoreList.contains(currentPointsInd) && full[0][currentPointsInd] > flow) {	// only new points within search range
						if (points.size() >= nWin) 
							points.remove(0);
						points.add(currentPointsInd);
						flow = Math.pow(10.0, Math.log10(full[0][currentPointsInd]) + nSpace);	// update search range
					}
				}
				
				double[] c = getRegressionCoefficients2ndOrder(points,full, current);	// get coefficients of best fit
				
				// get standard deviation
				double vStd = 0.0;
				double mean = 0.0;
				for (int p : points) 
					mean += full[1][p];
				mean /= points.size();
				for (int p : points) 
					vStd += (full[1][p] - mean) * (full[1][p] - mean);
				vStd = Math.sqrt(vStd / (points.size()-1));
				
				double v = stdFac * vStd;	// offset for difference detection
				
				// get estimated value
				double yEst = c[0] * x * x + c[1] * x + c[2];	
				
				// detect improper fit
				if (Math.abs(yEst - y) > v) {
					ignoreList.add(current);	// add last analyzed point
					points.remove((Integer) current);
					if (points.get(points.size()-1)+1 < nSamp) 	// add new point on the right, if available
						points.add(points.get(points.size()-1)+1);					
				}
				
				if (y - yEst > v) {
					// get BW
					Config config 		= ConfigManager.getConfig();
					double fS 			= ConnectionManager.getCurrentDevice().getBaseSamplingRate();
					double rbw = 0.0;
					
					if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						rbw = 10 * Math.log10(fS / (512 *  Measurement.getDiv_20G(x, config.offsetFreqMin))); // adapt to APPH20G
						if (rbw > 10) {
							Log.i(rbw);
						}
					} else {
						int stage 				= Measurement.getStage(x);
						int div					= config.xCorr() ? 2 : 1;
						int N 					= Measurement.getNumberOfSamples(config.offsetFreqMin, div);		
						int nFFT 				= Measurement.getFFTSize(N, stage, config.overSampling[5-stage], div, config.offsetFreqMin);
						rbw = 10 * Math.log10(fS / (2*div * Helper.p2(3*stage) * nFFT));
					}
					
					// create spur
					double measuredValue = y + rbw;
					double rbwAdjusted1HzValue = y;
					if (y - yEst > v * (rbw+25) / 25.0 ) {
						spurList.add(new Spur(x, y - yEst, yEst + new Random().nextGaussian()*0.1*vStd, rbwAdjusted1HzValue, measuredValue, current));
					}
				}
			}
		}	// end iteration
	}

	/**
	 * Search for the best fit of a second degree polynomial using the least square method.
	 * Note that the current spectrum index is replaced by its left neighbor, because it is usually the detected spike.
	 * @param points	list of indices
	 * @param data [2][n] data 
	 * @param current current point in points
	 * @return	aVec - vector with coefficients
	 */
	public static final double[] getRegressionCoefficients2ndOrder(List<Integer> points, double[][] data, int current) {
		// select data and store in matrices
		double[] xx		= new double[points.size()];
		double[] yy 	= new double[points.size()];
		
		// At index 0 the point is used as is. Substituting the left neighbour counts that
		// neighbour twice if it is also in points.
		for (int i = 0; i < points.size(); i++) {
			int ind = (int) points.get(i);
			if (ind == current && current != 0) {	// ignore value in middle
				xx[i] = data[0][ind-1];
				yy[i] = data[1][ind-1];
			} else { 
				xx[i] = data[0][ind];
				yy[i] = data[1][ind];
			}
		}
		
		// calculating terms
		double s00 = 0.0, s10 = 0.0, s20 = 0.0, s30 = 0.0, s40 = 0.0;
		double s01 = 0.0, s11 = 0.0, s21 = 0.0;
		for (int i = 0; i < xx.length; i++) {
			double x   = xx[i];
			double y   = yy[i];
			
			s00 += 1.0; 
			s10 += x;
			s20 += x*x;
			s30 += x*x*x;
			s40 += x*x*x*x;
			s01 += y;
			s11 += x*y;
			s21 += x*x*y;
		}
		
		// constructing equation system
		double d			= (s00 *(s20*s40 - s30*s30) - s10 *(s10*s40 - s30*s20) + s20 *(s10*s30 - s20*s20));
		double a			= (s00 *(s20*s21 - s30*s11) - s10 *(s10*s21 - s30*s01) + s20 *(s10*s11 - s20*s01)) / d;
		double b			= (s00 *(s11*s40 - s21*s30) - s10 *(s01*s40 - s21*s20) + s20 *(s01*s30 - s11*s20)) / d;
		double c			= (s01 *(s20*s40 - s30*s30) - s11 *(s10*s40 - s20*s30) + s21 *(s10*s30 - s20*s20)) / d;

		return new double[] {a, b, c};
	}
		
	/**
	 * Cleans up spur list to contain only relevant spurs.
	 * @param full
	 */
	public static void cleanUpSpurList(double[][] full) {
		// full.length counts rows, not points. full[0] needs at least 2 points for the k+1 reads.
		if (full.length < 2) 
			return;
		
		int k = 0;
		int clusterCount 	= 1;
		double binWidth 		= full[0][k+1] / full[0][k];
		// Sentinel at frequency 0. Whatever happens to it, removing it from spurList does nothing.
		Spur lastD	= new Spur(0, 0, 0, 0, 0, 0);
		List<Spur> toRemove = new ArrayList<Spur>();
		
		for (Spur d : spurList) {
			// k only moves forward, so spurList must be sorted by ascending frequency.
			while (k < full[0].length - 2 && full[0][k+1] < d.frequency) {
				k++;
			}
			binWidth = full[0][k+1] - full[0][k];
			
			// Spurs closer than 1.5 local bin widths form a cluster, and the weaker of each pair
			// is removed. When d is the weaker one, it takes over the stronger one's values, so
			// later members are compared against the cluster maximum.
			if (lastD.frequency + 1.5 * binWidth > d.frequency) {
				clusterCount++;
				
				if (lastD.dBcpHz() > d.dBcpHz()) {
					toRemove.add(d);
					d.setValues(lastD.dBcpHz(), lastD.dBc(), lastD.rep());
				} else {
					toRemove.add(lastD);
				}
			} else {
				// When a cluster ends with fewer than 5 members, its last member is removed, so an
				// isolated spur goes too. The final spur in the list never reaches this check.
				if (clusterCount < 5)
					toRemove.add(lastD);
				clusterCount = 1;
			}
			lastD = d;
		}
		spurList.removeAll(toRemove);
	}
	
	/**
	 * Evaluates the spur list. Spurs, which spot harmonics of PLL frequency are sorted out.
	 */
	public static void evaluateSpurs() {
		// For example, setFrequency / prescaler = 1 GHz is doubled to 4 GHz, which lies in (3.9,
		// 4.1] GHz, and is divided by 16 to 250 MHz. Values at or below 400 MHz, or outside the
		// listed bands, stay as they are.
		double freq = setFrequency / ConnectionManager.getPrescaler();
		if (freq > 400e6) {
			while (freq < 3e9) freq *= 2;
			if ((freq > 3e9 && freq < 3.9e9) || (freq > 4.1e9 && freq <= 4.5e9))
				freq /= 12;
			else if (freq > 5.2e9 && freq < 5.4e9)
				freq /= 24;
			else if ((freq > 3.9e9 && freq <= 4.1e9) || (freq > 4.5e9 && freq < 5.2e9) || (freq > 5.4e9 && freq <= 6.1e9))
				freq /= 16;
		}
		
		// Iterates backwards so remove(i) does not shift entries still to be visited.
		for (int i = spurList.size() - 1; i >= 0; i--) {
			double f = spurList.get(i).frequency;
			boolean valid = true;
			for (int k = 1; k < 5 && valid; k++) {
				// k·freq is folded into 0..0.5 GHz. For example, freq = 250 MHz with k = 3 gives
				// 0.75, mirrored to 0.25 GHz.
				double R = k*freq / 1.0e9;
				
				while (R > 1.0)  
					R = R - 1.0;
				if (R > 0.5)
					R = 1.0 - R;
				R *= 1e9;
				
				// A spur within 5% of its own frequency of any listed multiple of |R - freq| is
				// discarded.
				valid = valid && ( Math.abs( Math.abs(R-freq)		- f ) / f > 0.05);
				valid = valid && ( Math.abs(0.5*Math.abs(R-freq)	- f ) / f > 0.05);
				valid = valid && ( Math.abs(1.5*Math.abs(R-freq)	- f ) / f > 0.05);
				valid = valid && ( Math.abs(2.0*Math.abs(R-freq)	- f ) / f > 0.05);
				valid = valid && ( Math.abs(2.5*Math.abs(R-freq)	- f ) / f > 0.05);
				valid = valid && ( Math.abs(3.5*Math.abs(R-freq)	- f ) / f > 0.05);
				for (int j = 3; j < 49 && valid; j++)
					valid = valid && ( Math.abs(j*Math.abs(R-freq) - f) / f > 0.05);				
			}
			if (!valid) Log.i("evaluateSpurs: remove spur at " + f);
			if (!valid) spurList.remove(i);
		}
	}
}
