package dorrito.apph.data;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.threadmanager.Helper;

/**
 * Holds one detected spur. getValue keeps a one-entry cache keyed by the requested unit, shiftdB
 * and the configured spur unit, and a change in any of the three forces a recompute.
 */
public class Spur {
	public int originalIndex;
	public final double frequency;
	public final double threshold;
	private double replacementValue;
	private double dBcValue;
	private double dBcpHzValue;
	public double shiftdB;
	
	private double cachedValue;
	private double cachedReplacementValue;
	private eUnit lastUnit;
	private double lastShift;
	private eUnit lastUnitSelection;
	
	/**
	 * Constructor of a spur instance.
	 * @param freq frequency of spur
	 * @param thresh deviation in dB of spur to average (neighbor) spectrum
	 * @param repValue replacement value for a possibly measured spur in low frequency regions
	 * @param dBcVal spur value in dBc (with RBW = span /xCorr / 2^n / nFFT)
	 * @param dBcpHzVal spur value in dBc/Hz (with RBW = span /xCorr / 2^n / nFFT)
	 * @param origInd original point index of fullspectrum 
	 */
	public Spur(double freq, double thresh, double repValue, double dBcVal, double dBcpHzVal, int origInd) {
		frequency = freq;
		threshold = thresh;
		replacementValue = repValue;
		dBcValue = dBcVal;
		dBcpHzValue = dBcpHzVal;
		originalIndex = origInd;
		shiftdB = 0.0;
		
		// Primes the cache as if dBc/Hz had been requested with no shift under a dBc/Hz selection,
		// so that first request is answered without computing.
		lastUnit = eUnit.dBc_p_Hz;
		lastShift = shiftdB;
		lastUnitSelection = eUnit.dBc_p_Hz;
		cachedValue = dBcpHzValue;
		cachedReplacementValue = replacementValue;
	}
	
	/**
	 * Copy constructor.
	 * @param toCopy spur to copy
	 */
	public Spur(Spur toCopy) {
		frequency = toCopy.frequency;
		threshold = toCopy.threshold;
		replacementValue = toCopy.replacementValue;
		dBcValue = toCopy.dBcValue;
		dBcpHzValue = toCopy.dBcpHzValue;
		originalIndex = toCopy.originalIndex;
		shiftdB = toCopy.shiftdB;
		
		lastUnit = toCopy.lastUnit;
		lastShift = toCopy.lastShift;
		lastUnitSelection = toCopy.lastUnitSelection;
		cachedValue = toCopy.cachedValue;
		cachedReplacementValue = toCopy.cachedReplacementValue;
	}
	
	@Override
	public String toString() {
		return String.format("{f=%s, %.1f dBc/Hz = %.1f dBc, replace = %.0f dBc/Hz (threshold = %.0f dB)}", Helper.freq2Str(frequency), dBcpHzValue, dBcValue, replacementValue, threshold);
	}
	
	/**
	 * Getter for current measured or replaced spur value in desired unit.
	 * @param replacement true if replacement value should be returned
	 * @param requestedUnit unit of value
	 * @return current spur value
	 */
	public double getValue(boolean replacement, eUnit requestedUnit) {		
		// current unit available
		if (requestedUnit == lastUnit && shiftdB == lastShift && ConfigManager.getCurrentSpurUnit() == lastUnitSelection) 
			return replacement ? cachedReplacementValue : cachedValue;
		
		// sum parts
		double val = shiftdB + (ConfigManager.getCurrentSpurUnit() == eUnit.dBc ? dBcValue : dBcpHzValue);
		// The replacement value ignores the configured spur unit and only gets the shift added.
		double repVal = shiftdB + replacementValue;
		
		// Log units pass through unchanged and leave the cache key as it was.
		if (requestedUnit == eUnit.dBc_p_Hz || requestedUnit == eUnit.dBV_p_Hz || requestedUnit == eUnit.dBc) {
			// return without caching
			return replacement ? repVal : val;
		} else if (requestedUnit == eUnit.nV_p_sqrt_Hz) {
			// Converts dB to a power ratio, takes the square root for amplitude, then scales to
			// nano. For example, -160 gives 10^-16, then 1e-8, then 10 nV/√Hz.
			cachedValue 			= Math.sqrt(Math.pow(10.0, val / 10.0))   * 1e9;		
			cachedReplacementValue 	= Math.sqrt(Math.pow(10.0, repVal / 10.0)) * 1e9;
		} else {
			cachedValue = val; cachedReplacementValue = repVal;
		}
		lastUnit		= requestedUnit;	
		lastShift 		= shiftdB;
		lastUnitSelection = ConfigManager.getCurrentSpurUnit();
		
		return replacement ? cachedReplacementValue : cachedValue;
	}
	
	/**
	 * Sets the scaling factor applied to the current values. 
	 * New scaling factor has to be relative to the replacement or the initially measured value!
	 * scaleFactor=0dB means no spur level change after scaling
	 * @param scaleFactorInDB new scaling factor
	 */
	public void setScaleFactor(double scaleFactorInDB) {
		// The shift is absolute, not cumulative, and the changed value misses the cache on the
		// next getValue.
		shiftdB = scaleFactorInDB;
	}

	/**
	 * Sets new spur values and invalidates the cached value.
	 * @param dBcpHzVal spur value in dBc/Hz
	 * @param dBcVal spur value in dBc
	 * @param repVal replacement value
	 */
	public void setValues(double dBcpHzVal, double dBcVal, double repVal) {
		dBcpHzValue = dBcpHzVal;
		dBcValue = dBcVal;
		replacementValue = repVal;
		
		// Any requested unit now misses the cache and picks up the new values.
		lastShift = Double.NaN;
	}
	
	/**
	 * Getter for replacement spur value.
	 * Replacement spur value is to be used for spurs, which are in the low frequency noise floor.
	 * @return replacement Spur value in dBc/Hz (normalized by BW = span / xCorr / 2^n / nFFT)
	 */
	public double rep()   { return replacementValue; }
	
	/**
	 * Getter for spur value in dBc (ignoring replacement).
	 * @return spur value in dBc (normalized by BW = span / xCorr / 2^n / nFFT)
	 */
	public double dBc()   { return dBcValue; }
	
	/**
	 * Getter for initially measured spur value in dBc/Hz (ignoring replacement).
	 * @return initially measured spur value in dBc/Hz (normalized by BW = span / xCorr / 2^n / nFFT)
	 */
	public double dBcpHz() { return dBcpHzValue; }
	
}
