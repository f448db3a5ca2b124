package dorrito.apph.config.meas;

import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class Calibration {

	public enum Content {
		EMPTY, DEFAULT
	}

	private List<double[]> gainCalibration = null;
	private List<double[]> powerCalibration = null;
	private double[] singleCalibration = null;
	private long dateCreation = 0;

	public String getCreationDateStr() {
		if (this.dateCreation == 0)
			return "none";
		return humanReadableDateFormat.format(new Date(this.dateCreation));
	}
	// gain stages in [dB]
	private ArrayList<String> gainStages = new ArrayList<String>();
	// path count
	private int nPaths = 0;

	public static final String MARKER_GAIN = "33000";
	public static final String MARKER_SINGLEVAL = "33001";
	public static final String MARKER_POWER = "33002";
	public static final String MARKER_DATES = "33003";

	public Calibration() {
		this.initDates();
		this.gainCalibration = new ArrayList<double[]>();
		this.powerCalibration = new ArrayList<double[]>();
		this.singleCalibration = new double[10];
		// The path is relative to the working directory. A missing file leaves empty tables and
		// default single values.
		this.loadFromFile(new File("ressources/calibration.txt"));
	}

	/**
	 * EMPTY leaves the creation date at 0, shown as "none".
	 */
	public Calibration(Content cont) {
		this.initGainCalibration();
		this.initPowerCalibration();
		this.initSingleCalibration();
		if (cont == Content.DEFAULT) {
			this.loadFromFile(new File("ressources/calibration.txt"));
		}
	}

	public void initDates() {
		this.dateCreation = Calendar.getInstance().getTimeInMillis();
	}

	public void initGainCalibration() {
		if (this.gainCalibration == null)
			this.gainCalibration = new ArrayList<double[]>();
		else
			this.gainCalibration.clear();
	}

	public void initPowerCalibration() {
		if (this.powerCalibration == null)
			this.powerCalibration = new ArrayList<double[]>();
		else
			this.powerCalibration.clear();
	}

	public void initSingleCalibration() {
		if (this.singleCalibration == null)
			this.singleCalibration = new double[10];
		// Index 7 is the ppm default that setFromString falls back to; 8 and 9 match its 200
		// fallbacks.
		this.singleCalibration[0] = 0.0;
		this.singleCalibration[1] = 0.0;
		this.singleCalibration[2] = 1.0;
		this.singleCalibration[3] = 1.0;
		this.singleCalibration[4] = 1.0;
		this.singleCalibration[5] = 1.0;
		this.singleCalibration[6] = 1.0;
		this.singleCalibration[7] = 0.0;
		this.singleCalibration[8] = 200.0;
		this.singleCalibration[9] = 200.0;
	}

	public Calibration(String str) {
		this.initDates();
		this.setFromString(str);
	}

	public Calibration(File file) {
		this.initDates();
		this.loadFromFile(file);
		Log.d("creation date: " + this.getCreationDateStr());
		Calibrator.resetCreationDates(this.getCreationDate());
	}

	public boolean loadFromFile(File file) {
		String loadString = "";
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// Reads with the platform default charset. Collapsing the line breaks also drops blank
			// lines.
			loadString = IOUtils.toString(inputStream);
			// replace multiple CR/LFs with a single LF
			loadString = loadString.replaceAll("[\\r\\n]+", "\n");
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ioe) {
				// A failing close also reports false, even though the content was read.
				return false;
			}
		}
		return this.setFromString(loadString);
	}

	/** Returns false when the file cannot be written or closed. The device table is not merged in here. */
	public boolean saveToFile(File file) {
		String saveString = this.convertToString(false);
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(file));
			out.write(saveString);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ioe) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies gain calibration to the signal with gain setting gain, obtained
	 * along the nominal path usedPath and at vector of frequencies f which have
	 * observed values values. <br>
	 * The calibration will perform a linear interpolation for the calculation
	 * of the gain corrections within the respective bands.
	 * 
	 * @param gain
	 *            : gain setting which was used (in the list 0,20,26,52)
	 * @param usedPath
	 *            : path setting which was used
	 * @param f
	 *            : vector of frequencies of the respective measurements
	 * @param values
	 *            : vector of the values which will be modified
	 */
	public void calibrateGain(double gain, int usedPath, double[][] values) {
		this.calibrateGain(gain, usedPath, values[0], values[1]);
	}

	public void calibrateGain(double gain, int usedPath, double[] f, double[] values) {
		if (f.length != values.length)
			return;

		if (f.length < 1)
			return;
		if ((this.gainCalibration == null) || (this.gainCalibration.size() < 1))
			return;
		int path = usedPath;
		// The path is clamped into 0..nPaths-1 instead of being rejected.
		if (usedPath < 0)
			path = 0;
		else if (usedPath > this.nPaths - 1)
			path = this.nPaths - 1;

		double[] gainSt = new double[this.gainStages.size()];
		for (int i = 0; i < gainSt.length; i++)
			gainSt[i] = Double.parseDouble(this.gainStages.get(i));

		int nGainStages = this.gainStages.size();
		int g = 0;
		// Picks the stage nearest to gain; on a tie the earlier stage stays, so 23 dB with stages
		// 0, 20, 26, 52 uses 20.
		for (int eGain = 0; eGain < gainSt.length; eGain++)
			if (Math.abs(gainSt[g] - gain) > Math.abs(gainSt[eGain] - gain))
				g = eGain;

		// count only moves forward, so f must be ascending and the table sorted by frequency. A
		// lower frequency after a higher one runs to the end and gets the last point's correction.
		int count = 0;
		for (int i = 0; i < f.length; i++) {
			// frequencies below minimum of calibration
			if (f[i] <= this.gainCalibration.get(0)[0]) {
				// Column 1 + path*nGainStages + g holds the correction and column 0 the frequency;
				// with four stages, path 1 and stage 2 read column 7.
				values[i] -= this.gainCalibration.get(0)[1 + (path * nGainStages) + g];

			} else {
				// find nearest frequency
				while (((count + 1) < this.gainCalibration.size())
						&& (!(this.gainCalibration.get(count)[0] <= f[i]) || !(f[i] <= this.gainCalibration.get(count + 1)[0])))
					count++;
				if ((count + 1) < this.gainCalibration.size()) {
					double f1 = this.gainCalibration.get(count)[0];
					double f2 = this.gainCalibration.get(count + 1)[0];
					double y1 = this.gainCalibration.get(count)[1 + (path * nGainStages) + g];
					double y2 = this.gainCalibration.get(count + 1)[1 + (path * nGainStages) + g];
					// Linear interpolation between the bracketing points: f1=100, f2=200, y1=1,
					// y2=3 at f=150 gives (3*50+1*50)/100 = 2.
					values[i] -= (y2 * (f[i] - f1) + y1 * (f2 - f[i])) / (f2 - f1);
				} else {
					// frequencies above the maximum of the calibration
					values[i] -= this.gainCalibration.get(count)[1 + (path * nGainStages) + g];

				}
			}
		}
	}

	/**
	 * Frequency counter calibration; currently returns the frequency unchanged.
	 * 
	 * @param freq
	 *            frequency in Hz
	 * @return the frequency
	 */
	public double calibrateFrequencyCounter(final double freq) {
		return freq;
	}

	/**
	 * Frequency counter decalibration; currently returns the frequency unchanged.
	 * 
	 * @param freq
	 *            frequency in Hz
	 * @return the frequency
	 */
	public double decalibrateFrequencyCounter(final double freq) {
		return freq;
	}

	/**
	 * Retrieves the gain correction for a single value <code>value</code> measured at gain setting <code>gain</code> and path <code>usedPath</code>.<br>
	 * The calibration is obtained by linear interpolation.
	 * @param gain
	 * @param usedPath
	 * @param f
	 * @param value
	 * @return
	 */
	public double getSingleGainCalibration(double gain, int usedPath, double f, double value) {
		// Returns the correction, not a corrected value; the row, column and gain-stage rules are
		// those of calibrateGain.
		int path = usedPath;
		if (path < 0)
			path = 0;
		else if (path > this.nPaths - 1)
			path = this.nPaths - 1;
		if ((this.gainCalibration == null) || (this.gainCalibration.size() < 1))
			return 0;
		int nGainStages = this.gainStages.size();
		double[] gainSt = new double[nGainStages];
		for (int i = 0; i < nGainStages; i++)
			gainSt[i] = Double.parseDouble(this.gainStages.get(i));
		int g = 0;
		for (int eGain = 0; eGain < nGainStages; eGain++)
			if (Math.abs(gainSt[g] - gain) > Math.abs(gainSt[eGain] - gain))
				g = eGain;

		int count = 0;
		// frequencies below minimum of calibration
		if (f <= this.gainCalibration.get(0)[0])
			return this.gainCalibration.get(0)[1 + (path * nGainStages) + g];

		// find nearest frequency
		while (((count + 1) < this.gainCalibration.size())
				&& (!(this.gainCalibration.get(count)[0] <= f) || !(f <= this.gainCalibration.get(count + 1)[0])))
			count++;
		if ((count + 1) < this.gainCalibration.size()) {
			double f1 = this.gainCalibration.get(count)[0];
			double f2 = this.gainCalibration.get(count + 1)[0];
			double y1 = this.gainCalibration.get(count)[1 + (path * nGainStages) + g];
			double y2 = this.gainCalibration.get(count + 1)[1 + (path * nGainStages) + g];
			return (y2 * (f - f1) + y1 * (f2 - f)) / (f2 - f1);
		} else {
			// frequencies above the maximum of the calibration
			return this.gainCalibration.get(count)[1 + (path * nGainStages) + g];

		}
	}

	/**
	 * Applies power calibration to a single data value value at frequency
	 * frequency.
	 * 
	 * @param frequency
	 *            : frequency in Hz
	 * @param gainPathSelected
	 *            True = gain setting was 0dB, otherwise not 0dB
	 * @param value
	 *            the power value in dBm which should be calibrated.
	 */
	public double calibratePower(double frequency, boolean gainPathSelected,double value){
		
		// At or above this firmware the value comes back unchanged. A current device must be
		// connected on every call.
		boolean calibrationNeeded = !APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(),"0.4.20beta1");
		
		if (!calibrationNeeded){
			//Choose for no additional calibration if controller has own
			return value;
		}
		
		
		if ((this.powerCalibration == null) || (this.powerCalibration.size() == 0))
			return value;
		int sel = 1;
		if (this.powerCalibration.get(0)[0] >= frequency) {
			// Column 1 is subtracted as an offset and column 2 multiplies the value. Outside the
			// table range the end point is used without extrapolation.
			return value * this.powerCalibration.get(0)[2] - this.powerCalibration.get(0)[1];
		}
		if (this.powerCalibration.get(this.powerCalibration.size() - 1)[0] <= frequency)
			return value * this.powerCalibration.get(this.powerCalibration.size() - 1)[2]
					- this.powerCalibration.get(this.powerCalibration.size() - 1)[1];

		for (int i = 0; i < this.powerCalibration.size() - 1; i++)
			if ((this.powerCalibration.get(i)[0] <= frequency) && (frequency <= this.powerCalibration.get(i + 1)[0])) {
				double f1 = this.powerCalibration.get(i)[0];
				double f2 = this.powerCalibration.get(i + 1)[0];
				double y1 = this.powerCalibration.get(i)[sel];
				double y2 = this.powerCalibration.get(i + 1)[sel];
				// Only the offset is interpolated; the factor comes from the lower point of the
				// segment.
				return value * this.powerCalibration.get(i)[2]
						- (y2 * (frequency - f1) + y1 * (f2 - frequency)) / (f2 - f1);

			}
		return value;
	}

	public List<double[]> getGainCal() {
		return gainCalibration;
	}

	public void setGainCal(List<double[]> gainCal) {
		this.gainCalibration = gainCal;
		
		// update the gain and path settings
		if((gainCal==null)||(gainCal.isEmpty()))
			return;
		
		int n = gainCal.get(0).length;
		// If the row width differs from the frequency column plus nPaths times the stage count,
		// the layout falls back to stages 0, 20, 26, 52 and three paths. The list is stored, not
		// copied, and is sorted in place. Mended slips: the frequency column counts (without it
		// every table lost its own layout), and the three-path fallback is the 20G family's; any
		// other device takes its own layout, as setFromString does (its table had been rewritten
		// into the 20G layout).
		if(n != 1 + (this.nPaths*this.gainStages.size())) {
			this.gainStages.clear();
			this.gainStages.add("0");
			this.gainStages.add("20");
			this.gainStages.add("26");
			this.gainStages.add("52");
			nPaths = 3;
			if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				this.gainStages.clear();
				nPaths = identifyGainStages(null, 0, this.gainStages);
			}
		}
		// Lookups walk the rows in order and need ascending frequency.
		sortGainCalibration();
	}
	
	public double[] getGainStages(){
		// Returns the connected device's stages, not the ones held by this object.
		return ConnectionManager.getGainStages();
	}

	public List<double[]> getPowerCal() {
		return this.powerCalibration;
	}

	public void setPowerCal(List<double[]> powerCal) {
		this.powerCalibration = powerCal;
		sortPowerCalibration();
	}
	
	private void sortPowerCalibration(){
		if(powerCalibration != null){
			Collections.sort(powerCalibration, new Comparator<double[]>() {
			    @Override
			    public int compare(double[] o1, double[] o2) {
			        return o1[0] < o2[0] ? -1 : o1[0] > o2[0] ? 1 : 0;
			    }
			});
		}
	}
	
	private void sortGainCalibration(){
		if(gainCalibration != null){
			Collections.sort(gainCalibration, new Comparator<double[]>() {
			    @Override
			    public int compare(double[] o1, double[] o2) {
			        return o1[0] < o2[0] ? -1 : o1[0] > o2[0] ? 1 : 0;
			    }
			});
		}
	}

	public double[] getSingleCal() {
		return singleCalibration;
	}

	public void setSingleCal(double[] singleCal) {
		this.singleCalibration = singleCal;
	}

	public String convertToString() {
		return this.convertToString(true);
	}

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy;MM;dd;HH;mm", Locale.ENGLISH);
	public static final SimpleDateFormat humanReadableDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public String convertToString(boolean addDeviceCalibration) {
		String freqs = "";
		String alphas = "";
		String betas = "";

		StringBuffer str = new StringBuffer();

		// Converting stamps a zero creation date with the current time, so getCreationDateStr no
		// longer shows "none" afterwards.
		if (this.dateCreation == 0)
			this.dateCreation = Calendar.getInstance().getTime().getTime();
		if (this.dateCreation != 0) {
			str.append(MARKER_DATES);
			str.append(";");
			str.append(dateFormat.format(new Date(this.dateCreation)));
			str.append("\n");
		}

		if (this.singleCalibration != null) {
			str.append(MARKER_SINGLEVAL);
			// Always eleven fields; positions past the array end are written as 0. The parser
			// reads fields 1 to 10 only.
			for (int i = 0; i < 11; i++) {
				if (this.singleCalibration.length > i)
					str.append(String.format(";%.3f", this.singleCalibration[i]));
				else
					str.append(";0");
			}
			str.append("\n");
		}

		if (this.powerCalibration != null) {
			for (double[] corr : this.powerCalibration) {
				// Frequencies are written without decimals and factors with two, so a save and
				// reload rounds them.
				freqs += String.format("%.0f;", corr[0]);
				alphas += String.format("%.2f;", corr[1]);
				betas += String.format("%.2f;", corr[2]);
			}
			// cleaning
			freqs = freqs.endsWith(";") ? freqs.substring(0, freqs.length() - 1)
					: freqs;
			alphas = alphas.endsWith(";") ? alphas.substring(0, alphas.length() - 1) : alphas;
			betas = betas.endsWith(";") ? betas.substring(0, betas.length() - 1) : betas;
			
			// Continuation lines start with "0;" so getMergedCalString and setFromString treat
			// them as part of the block above.
			str.append(String.format("%s;%s\n0;%s\n0;%s\n", MARKER_POWER, freqs, alphas, betas));
		}

		if (this.gainCalibration != null) {
			Log.d("gainStages: %s    nPaths: %d", gainStages, nPaths);
			// The second field is a placeholder; setFromString reads frequencies from index 2 on.
			str.append(MARKER_GAIN + ";0");
			// write all frequencies in the first row, all with the same precision
			for (double[] corr : this.gainCalibration)
				str.append(String.format(";%.2f", corr[0]));

			// parse the gain stages
			double[] gain = new double[this.gainStages.size()];
			int nGainStages = this.gainStages.size();
			for (int i = 0; i < nGainStages; i++){
				gain[i] = Double.parseDouble(this.gainStages.get(i));
			}
				

			// concatenate the gain lines and create corresponding temporal strings
			String[] pathStr = new String[nPaths];
			// Outer loop over stages, inner over paths: the line order setFromString expects.
			for (int g = 0; g < nGainStages; g++) {
				for (int p = 0; p < nPaths; p++) {
					// gain and path information in first two columns
					pathStr[p] = String.format("\n0;%.0f", gain[g]);
					// write the gain correction row
					for (double[] corr : this.gainCalibration)
						pathStr[p] += String.format(";%.1f", corr[1 + (p * nGainStages) + g]);

					str.append(pathStr[p]);
				}
			}
		}
		str.append("\n");
		
		String retStr = "";
		if(addDeviceCalibration){
			// merge the existing calibration with the current one in order to keep the other information
			retStr = cleanUpString(getMergedCalString(ConnectionManager.getCalibrationTable(true), str.toString()));
		}else{
			retStr = cleanUpString(str.toString());
		}
		return retStr;
	}
	
	/**
	 * remove all spaces and all unwanted lines
	 * @param str
	 * @return
	 */
	private String cleanUpString(String str){
		// Strips every space and empties whitespace-only lines.
		return str.replaceAll("[ ]", "").replaceAll("(?m)^\\s+$", "");
	}

	/**
	 * @param oldString
	 * @param newString
	 *            contains the new configs
	 * @return
	 */
	public static String getMergedCalString(String oldString, String newString) {
		// A line whose first field is not "0" starts a block, and the following "0;" or blank
		// lines belong to it.
		newString = newString.trim() + "\n";

		if (oldString == null)
			return newString;

		// create set of new markers
		Set<String> newMarkerSet = new HashSet<String>();
		String[] newLines = newString.split("[\\r\\n]");
		for (String line : newLines) {
			if (!line.split(";")[0].trim().equals("0"))
				newMarkerSet.add(line.split(";")[0].trim());
		}

		Set<String> markerSet = new HashSet<String>();
		String newTable = newString;
		String[] lines = oldString.split("[\\r\\n]");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().isEmpty())
				continue;
			String[] entries = lines[i].split(";");
			if (entries[0].trim().equals("0"))
				continue;
			// Old blocks whose marker is in the new string are skipped whole. The i-- leaves i on
			// the last skipped line so the for loop's i++ lands on the next marker.
			if (newMarkerSet.contains(entries[0].trim())) {
				do {
					i++;
				} while ((i < lines.length)
						&& ((lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty())));
				i--;
				continue;
			}
			// Only the first old block per marker survives.
			if (markerSet.contains(entries[0].trim())) {
				do {
					i++;
				} while ((i < lines.length)
						&& ((lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty())));
				i--;
				continue;
			}
			markerSet.add(entries[0].trim());
			do {
				if (!lines[i].trim().isEmpty()) {
					newTable += lines[i] + "\n";
				}
				i++;
			} while ((i < lines.length)
					&& ((lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty())));
			i--;
		}
		// Old blocks end up after the new ones. A null old string returns the new one with a
		// trailing newline; otherwise the result is trimmed.
		return newTable.trim();
	}

	public boolean setFromString(String str) {
		String[] lines = str.split("[\\r\\n]+");
		boolean singleCalib = false;
		boolean powerCalib = false;
		boolean gainCalib = false;

		// Every table is reset first; any section missing from the string ends up null below.
		initSingleCalibration();
		initPowerCalibration();
		initGainCalibration();

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().isEmpty())
				continue;
			if (line.startsWith(Calibration.MARKER_DATES)) {
				Log.d("found DATES");
				String[] v = line.split(";");
				// Fields 1 to 5 are year, month, day, hour and minute, as written by dateFormat.
				// On a parse error the previous date stays.
				String creationDate = String.format("%s,%s,%s,%s,%s", v[1], v[2], v[3], v[4], v[5]);
				try {
					this.dateCreation = new SimpleDateFormat("yyyy,MM,dd,HH,mm", Locale.ENGLISH).parse(creationDate)
							.getTime();
					Log.d("date found: %s", humanReadableDateFormat.format(new Date(dateCreation)));
				} catch (ParseException e) {
					Log.exception(e);
				}
			} else if (line.startsWith(Calibration.MARKER_SINGLEVAL)) {
				Log.d("found SINGLEVAL");
				try {
					String[] values = line.split(";");
					double val0 = Double.parseDouble(values[1].trim());
					double val1 = Double.parseDouble(values[2].trim());
					double val2 = Double.parseDouble(values[3].trim());
					double val3 = Double.parseDouble(values[4].trim());
					double val4 = Double.parseDouble(values[5].trim());
					double val5 = Double.parseDouble(values[6].trim());
					double val6 = Double.parseDouble(values[7].trim());
					// Fields 8 to 10 are optional: ppm falls back to the default from
					// initSingleCalibration and the last two to 200. Fewer than eight fields
					// throws, resets to defaults, and the section still counts as missing.
					double ppm = (values.length >= 9) ? Helper.parseDouble(values[8], this.singleCalibration[7])
							: this.singleCalibration[7];
					double sa = (values.length >= 10) ? Helper.parseDouble(values[9], 200) : 200;
					double sb = (values.length >= 11) ? Helper.parseDouble(values[10], 200) : 200;
					this.singleCalibration[0] = val0;
					this.singleCalibration[1] = val1;
					this.singleCalibration[2] = val2;
					this.singleCalibration[3] = val3;
					this.singleCalibration[4] = val4;
					this.singleCalibration[5] = val5;
					this.singleCalibration[6] = val6;
					this.singleCalibration[7] = ppm;
					this.singleCalibration[8] = sa;
					this.singleCalibration[9] = sb;
					singleCalib = true;
					i += 0;
				} catch (Exception e) {
					Log.e("singleval readout failed: %s", e.getMessage());
					this.initSingleCalibration();
				}
			} else if (line.startsWith(Calibration.MARKER_POWER)){
				Log.d("found POWERCAL");
				try {
					// Needs the marker line and two more, otherwise the section is skipped. N is
					// the shortest of the three lines minus the marker column.
					if((i + 3) > lines.length)
						continue;
					String[] values1 = line.split(";");
					String[] values2 = lines[i + 1].split(";");
					String[] values3 = lines[i + 2].split(";");
					int N = Math.min(values1.length, Math.min(values2.length, values3.length)) - 1;
					double[] f = new double[N];
					double[] alpha = new double[N];
					double[] beta = new double[N];
					for (int k = 1; k <= N; k++) {
						f[k - 1] = Double.parseDouble(values1[k]);
						alpha[k - 1] = Double.parseDouble(values2[k]);
						beta[k - 1] = Double.parseDouble(values3[k]);
					}
					for (int k = 0; k < N; k++)
						this.powerCalibration.add(new double[] { f[k], alpha[k], beta[k]});
					powerCalib = true;
					// Skips the alpha and beta lines already consumed.
					i += 2;
				} catch (Exception e) {
					Log.e("powercal readout failed: %s", e.getMessage());
					this.initPowerCalibration();
				}
				this.sortPowerCalibration();
			} else if (line.startsWith(Calibration.MARKER_GAIN)) {

				Log.d("found CALTABLE");
				// Stages and paths come from the connected device, not from the file, so the file
				// must match its layout.
				this.gainStages = new ArrayList<String>();
				this.nPaths = identifyGainStages(lines, i, this.gainStages);
				try {
					// check array range
					int nGainStages = this.gainStages.size();
					// Needs nPaths * nGainStages correction lines after the marker, e.g. 3 * 4 =
					// 12.
					if ((i + (this.nPaths * nGainStages)) > (lines.length - 1))
						continue;
					String[] freqStr = line.split(";");
					double[] f = new double[freqStr.length - 2];
					double[][][] corr = new double[nPaths][nGainStages][freqStr.length - 2];
					for (int k = 2; k < freqStr.length; k++) {
						f[k - 2] = Double.parseDouble(freqStr[k]);
						for (int g = 0; g < nGainStages; g++)
							for (int p = 0; p < nPaths; p++)
								corr[p][g][k - 2] = Double.parseDouble(lines[(i + 1) + (g * nPaths) + p].split(";")[k]);
					}
					for (int k = 0; k < f.length; k++) {
						// generate rows
						double[] row = new double[1 + (nPaths * nGainStages)];
						row[0] = f[k];
						for (int p = 0; p < nPaths; p++)
							for (int g = 0; g < nGainStages; g++)
								row[1 + (p * nGainStages) + g] = corr[p][g][k];
						this.gainCalibration.add(row);
					}
					gainCalib = true;
					// increment the loop counter by the number of lines we
					// just read
					i += nPaths * nGainStages;
				} catch (Exception e) {
					Log.e("gaincal readout failed: %s", e.getMessage());
					this.initGainCalibration();
				}
				this.sortGainCalibration();
			}
		}
		if (!singleCalib)
			this.singleCalibration = null;
		if (!powerCalib)
			this.powerCalibration = null;
		if (!gainCalib)
			this.gainCalibration = null;

		Log.d("converted string to calibration: [%s %s %s]", singleCalib ? "sing" : "X", powerCalib ? "power" : "X",
				gainCalib ? "gain" : "X");
		// Always true once parsing ends, even with no sections; false comes only from I/O errors
		// in loadFromFile.
		return true;
	}

	/**
	 * fills gainStages with the gain stages of the current device and returns
	 * the number of paths of the current device
	 */
	private int identifyGainStages(String[] lines, int i, ArrayList<String> gainStages) {
		double[] gs = ConnectionManager.getGainStages();
		for (double d : gs) {
			// Stages are stored as text such as "20.0" and parsed back with Double.parseDouble
			// wherever they are used.
			gainStages.add(String.format("%s", d));
		}

		List<String> paths = null;
		paths = new ArrayList<String>();
		// Path count is 3 for the APPH20G family and 2 otherwise, the same as in clearCalibration.
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			paths.add("5MHz");
			paths.add("20MHz");
			paths.add("50MHz");
		} else {
			paths.add("1");
			paths.add("2");
		}

		return paths.size();
	}

	public static boolean isValidCalibrationFile(File selFile) {
		// The default constructor reads ressources/calibration.txt before selFile is tried.
		Calibration cal = new Calibration();
		return cal.loadFromFile(selFile)
				&& (cal.getSingleCal() != null || cal.getPowerCal() != null || cal.getGainCal() != null);
	}

	public void clearCalibration() {
		this.initGainCalibration();
		// Two zero-correction points give the lookup one segment. Thirteen columns fit 1 + 3 paths
		// * 4 stages; with two paths the last four stay unused.
		this.gainCalibration.add(new double[]{100,0,0,0,0,0,0,0,0,0,0,0,0});
		this.gainCalibration.add(new double[]{6e7,0,0,0,0,0,0,0,0,0,0,0,0});

		this.nPaths = ConnectionManager.getCurrentDevice().isAPPH20GFamily() ? 3 : 2;
		this.gainStages.clear();
		this.gainStages.add("0");
		this.gainStages.add("20");
		this.gainStages.add("26");
		this.gainStages.add("52");
		this.initSingleCalibration();
		this.initPowerCalibration();
	}

	/**
	 * @return a clone of this calibration object
	 */
	public Calibration cloneCalibration() {
		Calibration cal = new Calibration(Content.EMPTY);
		// The lists are new but the double[] rows are shared with this object, so editing a row in
		// either changes both.
		cal.setGainCal(this.gainCalibration == null ? new ArrayList<double[]>() : new ArrayList<double[]>(
				this.gainCalibration));
		// A missing power part stays missing: an empty list would be written as an empty 33002
		// block and clear the device's power calibration when merged.
		cal.setPowerCal(this.powerCalibration == null ? null : new ArrayList<double[]>(
				this.powerCalibration));
		cal.setSingleCal(this.singleCalibration == null ? null : this.singleCalibration.clone());
		cal.setCreationDate(this.dateCreation);
		// Set after setGainCal so these values replace any fallback layout it applied.
		cal.gainStages = new ArrayList<String>(this.gainStages);
		cal.nPaths = this.nPaths;
		return cal;
	}

	public void setCreationDate(long dateCreation) {
		this.dateCreation = dateCreation;
	}

	public boolean isComplete() {
		// Gain and power each need at least three points. A partial calibration counts as neither
		// complete nor empty.
		boolean gain = (this.gainCalibration != null) && this.gainCalibration.size() > 2;
		boolean single = this.singleCalibration != null;
		boolean power = (this.powerCalibration != null) && this.powerCalibration.size() > 2;
		if (gain && single && power)
			return true;
		return false;
	}

	public boolean isEmpty() {
		boolean gain = (this.gainCalibration != null) && this.gainCalibration.size() > 2;
		boolean single = this.singleCalibration != null;
		boolean power = (this.powerCalibration != null) && this.powerCalibration.size() > 2;
		if (!gain && !single && !power)
			return true;
		return false;
	}

	public long getCreationDate() {
		return this.dateCreation;
	}

}
