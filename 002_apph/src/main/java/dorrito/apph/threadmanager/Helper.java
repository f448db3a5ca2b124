package dorrito.apph.threadmanager;

import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jfree.data.xy.XYSeries;

public class Helper {
	
	/**
	 * Any exception, including a null string, returns defVal. Double.parseDouble accepts leading
	 * and trailing whitespace.
	 */
	public static double parseDouble(String checkStr, double defVal){
		double retval = defVal;
		try{
			retval = Double.parseDouble(checkStr);
		}
		catch(Exception ex) {
		    //default stays	
		}
		return retval;
	}
	
	/**
	 * Unlike parseDouble, whitespace around the digits makes Integer.parseInt fail, so defVal is
	 * returned.
	 */
	public static int str2Int(String checkStr, int defVal){
		int retval = defVal;
		try{
			retval = Integer.parseInt(checkStr);
		}
		catch(Exception ex) {
		    //default stays	
		}
		return retval;
	}
	/**
	 * returns value in Hz with automatic unit
	 * @param value
	 */
	public static String freq2Str(double value){
		// Uses the default locale, so the decimal separator may be a comma. Examples: 2500 gives
		// "2.5 kHz" and 12345 gives "12 kHz". Negative values fall into the first branch.
		String  outStr = "";
		if (value<1)
			outStr = String.format("%.2f Hz",value);
		else if (value<10)
			outStr = String.format("%.1f Hz",value);
		else if (value<1e3)
			outStr = String.format("%.0f Hz",value);
		else if (value<10e3)
			outStr = String.format("%.1f kHz",value/(1e3));
		else if (value<1e6)
			outStr = String.format("%.0f kHz",value/(1e3));
		else 
			outStr = String.format("%.1f MHz",value/(1e6));
		return outStr;
	}
	public static String freq2Str(double value, int length){
		String  outStr = freq2Str(value);
		// Left-pads with spaces. A longer string is returned untruncated.
		while(outStr.length()<length){
			outStr = " "+outStr;
		}
		return outStr;
	}
	
	/**
	 * short frequency text without unit, e.g. 100e3 gives "100k", 5e6 gives "5M" and 0.5 gives
	 * "0.5"
	 * @param value
	 */
	public static String f2S(double value){
		DecimalFormat df = new DecimalFormat("0.##");
		if (value<1e3)
			return df.format(value);
		else if (value<1e6)
			return df.format(value/1e3)+"k";
		else if (value<1e9)
			return df.format(value/1e6)+"M";
		return df.format(value/1e9)+"G";
	}
	
	/**
	 * returns value in Hz with automatic unit and the given number of decimals, e.g. 1e8 with
	 * precision 6 gives "100.000000 MHz"
	 * @param value
	 * @param precision
	 */
	public static String freq2StrPrec(double value, int precision){
		String fmt = "%."+precision+"f %s";
		if (value<1e3)
			return String.format(fmt, value, "Hz");
		else if (value<1e6)
			return String.format(fmt, value/1e3, "kHz");
		else if (value<1e9)
			return String.format(fmt, value/1e6, "MHz");
		return String.format(fmt, value/1e9, "GHz");
	}
	
	public static double p2(int exp){
		return  Math.pow(2, exp);
	}
	
	/** 
	 * return interger floor(log2(value))
	 * return log base 2 integer for given value
	 * @param value
	 * @return
	 */
	public static int log2(int value){
		if (value <= 0){
			throw(new IllegalArgumentException());
		}
		// Examples: 1 gives 0, 8 gives 3 and 9 gives 3.
		return 31 - Integer.numberOfLeadingZeros(value);
	}
	
	/*algorithm for finding extremes in a 1D array*/
	public static double[] getExtremes(double[] in, int ma){
		// Result is {largest mean, smallest mean, start index of largest, start index of
		// smallest}, taken over windows of ma samples. If in.length <= ma, the sentinels are
		// returned unchanged.
		double[] out =new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, 0d, 0d};
		
		for (int i = 0; i < in.length - ma; i++) {
			double av = 0;
			for (int k = 0; k < ma; k++) {
				av += in[i+k];
			}
			av/=ma;
			if (out[0] < av){
				out[0] = av;
				out[2] = i;
			}
			if (out[1] > av){
				out[1] = av;
				out[3] = i;
			}
		}
		return out;
	}
	
	/**
	 * finds the elements of in falling in the [min, max] range
	 * @param in
	 * @param min
	 * @param max
	 * @return if all elements are in the range returns true is false otherwise.
	 */
	public static boolean isInsideRange(double[] in, double min, double max){
		// Bounds are inclusive, and an empty array returns true. NaN fails both comparisons, so it
		// counts as inside.
		for (int i = 0; i < in.length; i++) {
			if (in[i]<min || in[i]>max)
				return false;
		}
		return true;
	}

	public static int findNearestIndex(double[] in, double value){
		int ind = -1;
		double delta = Double.MAX_VALUE;
		for (int i = 0; i < in.length; i++) {
			// Strict < keeps the first of equally near elements. An empty array returns -1.
			if (Math.abs(value - in[i]) < delta){
				delta = Math.abs(value - in[i]);
				ind = i;
			}
		}
		return ind;
	}
	
	/**
	 * in[0] X , in[1] Y
	 * @param in
	 * @param high
	 * @param low
	 * @return
	 */
	public static int findMaxInRange(double[][] in, double low, double high){
		int ind = -1;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < in[0].length; i++) {
			// Bounds are exclusive and the first maximum wins. -1 means no X lies in (low, high).
			if (low < in[0][i] && in[0][i] < high && max<in[1][i]){
				max = in[1][i];
				ind = i;
			}
		}
		return ind;
	}
	/**
	 * position of the first zero crossing after index
	 * @param in signal to test
	 * @param d start index
	 * @return -1 if not found
	 */
	public static int findFirstZeroCrossing(double[] in, int d){
		int ind = -1;
		double sign = Math.signum(in[d]);
		// d is both the start index and the number of samples left unscanned at the end. signum(0)
		// is 0, so leaving or reaching an exact zero counts as a crossing.
		for (int i = d; i < in.length - d; i++) {
			if (sign != Math.signum(in[i]))
				return i;
		}
		return ind;
	}
	
	/**
	 * Finds all zero crossings of the input signal. To remove 
	 * noise issues from the algorithm the inData signal must 
	 * completely cross zero before another crossing is verified
	 * @param in
	 * @param d index where the routine start
	 * @return a vector with all zero crossings of the given input
	 * 		 signal. size will be zero if 0 crossing
	 */
	public static int[] findAllZeroCrossings(double[] in, int d){
		ArrayList<Integer> ind = new ArrayList<Integer>();
		double sign = Math.signum(in[d]);
		for (int i = d; i < in.length - d; i++) {
			// Exact zeros never register, so 1, 0, -1 records one crossing, at the -1.
			if (sign != Math.signum(in[i]) && in[i]!= 0){
				ind.add(i);
				sign = Math.signum(in[i]);
				// Together with the loop increment, the next sample checked is i+d+1: with d=3, a
				// crossing at 10 resumes at 14.
				i+=d; //with this you stay distant from pulse noise
			}
		}
		int[] out = new int[ind.size()];
		for (int i = 0; i < ind.size(); i++) {
			out[i] = ind.get(i);
		}
		return out;
	}
	
	/**
	 * Finds all zero crossings of the input signal. To remove 
	 * noise issues from the algorithm the inData signal must 
	 * completely cross the hysteresis band (above ptresh or below ntresh)
	 * before another crossing is verified
	 * @param in
	 * @param d index where the routine start
	 * @return a vector with all zero crossings of the given input
	 * 		 signal. size will be zero if 0 crossing
	 */
	public static int[] findAllZeroCrossings_hyst(double[] in, int d, double ntresh, double ptresh){
		ArrayList<Integer> ind = new ArrayList<Integer>();
		double gain  = 1;
		double sign = 1;
		// A start value at or below ptresh starts in the negative state.
		if (in[d]>ptresh) sign = 1;
		else sign = -1;
		for (int i = d; i < in.length - d; i++) {
			// Inside [ntresh, ptresh] the previous sign is held, so only a move past the opposite
			// threshold counts.
			if (in[i] > ptresh) gain = 1;
			else if (in[i] < ntresh) gain = -1;
			else gain = sign;
			if (sign != gain && in[i]!= 0){
				ind.add(i);
				sign = gain;
				i+=d; //with this you stay distant from pulse noise
			}
		}
		int[] out = new int[ind.size()];
		for (int i = 0; i < ind.size(); i++) {
			out[i] = ind.get(i);
		}
		return out;
	}
	
	
	/**
	 * deep copy of the array passed by reference
	 * @param in
	 * @return
	 */
	public static double[] cloneArray(double[] in){
		if (in == null) return in;
		double[] out = new double[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = in[i];
		}
		return out;
	}
	
	/**
	 * deep copy of the array passed by reference
	 * @return double[][]
	 */
	public static double[][] cloneArray(double[][] in) {
		if (in == null || in.length == 0) return in;
		// Assumes rectangular input: every row must hold in[0].length values. Empty input is
		// returned as the same reference, not a copy.
		double[][] out = new double[in.length][in[0].length];
		for (int i = 0; i < in.length; i++) {
			for (int j = 0; j < in[0].length; j++) {
				out[i][j] = in[i][j];
			}
		}
		return out;
	}
	/**
	 * deep copy of the array passed by reference
	 * @return double[][][]
	 */
	public static double[][][] cloneArray(double[][][] in){
		if (in == null || in.length == 0 || in[0].length == 0) return in;
		// The shape is taken from in[0] and in[0][0], so all sub-arrays must match it.
		double[][][] out = new double[in.length][in[0].length][in[0][0].length];
		for (int i = 0; i < in.length; i++) {
			for (int j = 0; j < in[i].length; j++) {
				for (int k = 0; k < in[i][j].length; k++) {
					out[i][j][k] = in[i][j][k];
				}
			}
		}
		return out;
	}
	
	/**
	 * Subtracts the mean in place and returns the mean removed.
	 */
	public static double removeOffset(double[] in){
		double avg = 0;
		for (int i = 0; i < in.length; i++) {
			avg+=in[i];
		}
		// Works in place. An empty array leaves nothing to change.
		avg/=in.length;
		for (int i = 0; i < in.length; i++) {
			in[i] -= avg;
		}
		return avg;
	}

	public static double[] getMeanVar(double[] in){
		int n = in.length;
		double mean = Helper.getMean(in);
		double var = 0;
		for (int i = 0; i < n; i++) {
			var += (in[i]-mean)*(in[i]-mean);
		}
		// The second element is the square root of the n-1 sample variance, so n=1 yields NaN.
		var = Math.sqrt(var/(n-1));
		return new double[]{mean, var};
	}
	
	public static double getMean(double[] in){
		double mean = 0;
		int n = in.length;
		for (int i = 0; i < n; i++) {
			mean += in[i];
		}
		// An empty array gives 0/0 = NaN.
		mean/=n;
		return mean;
	}
			
	public static void convertFromdBcTonVpHz(double[][] inData){
		// Anything other than a two-row array is left untouched.
		if (inData == null || inData.length!=2 ) return;
		int N =  inData[0].length;
		for (int i = 0; i < N; i++) {
			// Each value is read as power in dB relative to 1 mW, turned into RMS volts across 50
			// ohms and scaled to nV. For example, 0 gives sqrt(1e-3*50) = 0.2236 V, which is
			// 2.236e8.
			inData[1][i]  =  Math.sqrt(Math.pow(10,inData[1][i]/10.d)/1000.d *50)*1e9;
		}
	}
	
	public static double getWindowMean(double[] data, int i, int windowSize){
		// Away from the ends, even sizes span windowSize+1 samples: i=5 with windowSize=4 averages
		// indices 3 to 7.
		int start = i-windowSize/2;
		int stop = i+windowSize/2;
		if (start < 0){
			stop += start;
			start = 0;
		}
		if (stop >= data.length){
			start = Math.max(0, start + (data.length-1) - stop);
			stop = data.length-1;
		}
		double mean = 0;
		for (int k = start; k <= stop; k++) {
			mean+=data[k];
		}
		return mean/(stop-start+1);
	}
	
	public static byte[] get4ByteFromInt(int val){
		// Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		return new byte[]{
			(byte)((val & 0xFF)),
			(byte)((val & 0xFF00) >>> 8),
			(byte)((val & 0xFF0000) >>> 16),
			(byte)((val & 0xFF000000) >>> 24)
		};
	}
	
	public static boolean createFolders(File file){
		String dir = file.getPath();
		// A regular file at the path fails, and an existing directory succeeds without changes.
		if (file.isFile()){
			Log.i("Directory : %s is a file", dir);
			return false;
		}
		if (file.exists()){
			Log.i("Directory : %s already exists", dir);
			return true;
		}
		boolean retval = file.mkdirs();
		if (retval){
			Log.i("Directory : %s created succesfully", dir);
		}
		else {
			Log.i("Directory : %s creation failed", dir);
		}
		return retval;
	}
	/**
	 * coeff = 1 color unchanged. Coeff > 1 closer to white coeff < 1 closer to black
	 * @param in
	 * @param f
	 * @return
	 */
	public static Color brighter(Color in, double f){
		if (in == null) return null;
		// Scales the distance from white by f and clamps to 0..255. Channel 100 gives 177 with
		// f=0.5 and 0 with f=2. Alpha is not kept.
		int r = (int)(255 - f*(255-in.getRed()));
		if (r>255 ) r = 255;
		if (r<0) r = 0;
		int g = (int)(255 - f*(255-in.getGreen()));
		if (g>255 ) g = 255;
		if (g<0) g = 0;
		int b = (int)(255 - f*(255-in.getBlue()));
		if (b>255 ) b=255;
		if (b<0) b=0;
		return new Color(r,g,b);
	}
	
	public static Color darker(Color in, double f){
		if (in ==null) return null;
		// Scales each channel by f, clamped to 0..255. Alpha is not kept.
		int r = (int)(f *in.getRed());
		if (r > 255) r = 255;
		if (r < 0) r= 0;
		int g = (int)(f *in.getGreen());
		if (g> 255) g = 255;
		if (g < 0) g= 0;
		int b = (int)(f *in.getBlue());
		if (b> 255) b = 255;
		if (b < 0) b= 0;
		return new Color(r,g,b);
	}
	
	public static void setIntArray(int value, int[] array){
		Arrays.fill(array, value);
	}
	
	public static void setDoubleArray(double value, double[]... arrays){
		for (double[] array : arrays) {
			Arrays.fill(array, value);
		}
	}
	
	/**
	 * inverse of convertFromdBcTonVpHz: nV/sqrt(Hz) across 50 ohms back to dB
	 */
	public static double convertFromnVpHzTodBc(double value){
		return 10*Math.log10(Math.pow(value*1e-9, 2)/50.d*1000.d);
	}
	
	/**
	 * Only a change between nV/sqrt(Hz) and a dB unit changes the numbers; between two dB units
	 * the values stay.
	 */
	private static double convertYUnit(double value, eUnit from, eUnit to){
		if (from == to)
			return value;
		if (to == eUnit.nV_p_sqrt_Hz)
			return Math.sqrt(Math.pow(10,value/10.d)/1000.d *50)*1e9;
		if (from == eUnit.nV_p_sqrt_Hz)
			return convertFromnVpHzTodBc(value);
		return value;
	}
	
	/**
	 * converts the y data of the dataset into the unit yUnit and sets the dataset's unit
	 */
	public static void convertYUnitPlotDataset(PlotDataset p, eUnit yUnit){
		eUnit from = p.getyUnit();
		if (from == yUnit)
			return;
		XYSeries s = p.getRawData();
		for (int i = 0; i < s.getItemCount(); i++) {
			s.updateByIndex(i, convertYUnit(s.getY(i).doubleValue(), from, yUnit));
		}
		// setData clears the dataset's spur list before copying the given one, so a copy is
		// passed.
		p.setData(s, p.getPlotInfo(), new ArrayList<Spur>(p.getSpurList()));
		p.setUnit(p.getxUnit(), yUnit);
	}
	
	/**
	 * converts the y values (odd indices) of an x,y polygon in place; null is left as it is
	 */
	public static void convertYUnitAnnotationData(double[] xy, eUnit from, eUnit to){
		if (xy == null)
			return;
		for (int i = 1; i < xy.length; i+=2) {
			xy[i] = convertYUnit(xy[i], from, to);
		}
	}
	
	/**
	 * first-order low pass, each output moves 10 percent of the way towards the input
	 */
	public static double[] lowPass10Percent(double[] in){
		double[] out = new double[in.length];
		double y = 0;
		for (int i = 0; i < in.length; i++) {
			y = (i == 0) ? in[0] : y + 0.1*(in[i]-y);
			out[i] = y;
		}
		return out;
	}
	
	/**
	 * index in [from, to) of the item whose x is nearest to x and not farther than radius, the
	 * first one on a tie
	 * @return -1 if none
	 */
	public static int findClosestXInXYSeries(XYSeries s, double x, int from, int to, double radius){
		int ind = -1;
		double delta = Double.MAX_VALUE;
		for (int i = from; i < to; i++) {
			double d = Math.abs(s.getX(i).doubleValue() - x);
			if (d <= radius && d < delta){
				delta = d;
				ind = i;
			}
		}
		return ind;
	}
	
	/**
	 * @return the date string in format to, or defStr if it can't be parsed with format from
	 */
	public static String changeDateFormat(String dateStr, DateFormat from, DateFormat to, String defStr){
		try {
			return to.format(from.parse(dateStr));
		} catch (Exception e) {
			return defStr;
		}
	}
	
	public enum FileCreation {
		/** an existing file is only replaced if the user agrees */
		ASK,
		/** an existing file is kept as it is */
		DONT_OVERWRITE,
		/** an existing file is replaced by an empty one */
		OVERWRITE
	}
	
	/**
	 * Creates file (empty), and its missing parent folders, unless it exists and mode keeps it.
	 * @param showError a failure is also shown to the user, not only logged
	 * @return true if the file exists afterwards and may be written
	 */
	public static boolean createFile(File file, FileCreation mode, boolean showError){
		if (file.getAbsoluteFile().getParentFile() != null)
			createFolders(file.getAbsoluteFile().getParentFile());
		if (file.exists()) {
			if (mode == FileCreation.DONT_OVERWRITE)
				return true;
			if (mode == FileCreation.ASK) {
				int ret = JOptionPane.showConfirmDialog(Gui.gui, String.format("The file %s already exists. Do you want to overwrite it?", file.getAbsolutePath()),
						"File exists", JOptionPane.YES_NO_OPTION);
				if (ret != JOptionPane.YES_OPTION)
					return false;
			}
			if (!file.delete())
				return fileError(file, "could not be replaced", showError);
		}
		try {
			return file.createNewFile() || fileError(file, "could not be created", showError);
		} catch (IOException e) {
			return fileError(file, "could not be created (" + e.getMessage() + ")", showError);
		}
	}

	private static boolean fileError(File file, String what, boolean show) {
		Log.e("File : %s %s", file.getAbsolutePath(), what);
		if (show)
			JOptionPane.showMessageDialog(Gui.gui, String.format("The file %s %s.", file.getAbsolutePath(), what), "File error", JOptionPane.ERROR_MESSAGE);
		return false;
	}
	
	/**
	 * Downloads url into file. Without progress dialog it returns when done; with it, the download
	 * runs in its own thread and onFinish (may be null) runs on the event thread after a
	 * successful download. Errors are logged.
	 */
	public static void downloadFromURL(final String title, final URL url, final File file, boolean showProgress, final Runnable onFinish){
		if (!showProgress) {
			download(url, file, null);
			return;
		}
		final JDialog dialog = new JDialog(Gui.gui, title);
		dialog.setLayout(new MigLayout());
		dialog.add(new JLabel(title), "wrap");
		final JProgressBar pb = new JProgressBar(0, 100);
		pb.setStringPainted(true);
		dialog.add(pb, "pushx, growx");
		dialog.pack();
		dialog.setLocationRelativeTo(Gui.gui);
		dialog.setVisible(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(url, file, pb);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dialog.dispose();
						if (!ok)
							JOptionPane.showMessageDialog(Gui.gui, String.format("Download of %s failed.", url), title, JOptionPane.ERROR_MESSAGE);
						else if (onFinish != null)
							onFinish.run();
					}
				});
			}
		}, "download").start();
	}
	
	private static boolean download(URL url, File file, final JProgressBar pb){
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection con = url.openConnection();
			long length = con.getContentLengthLong();
			in = con.getInputStream();
			out = FileUtils.openOutputStream(file);
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				total += n;
				if (pb != null && length > 0) {
					final int percent = (int) (100*total/length);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							pb.setValue(percent);
						}
					});
				}
			}
			Log.i("Downloaded %s to %s (%d bytes)", url, file.getAbsolutePath(), total);
			return true;
		} catch (IOException e) {
			Log.e("Download of %s failed: %s", url, e.toString());
			return false;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Message dialog with message (HTML) followed by linkText as a link that opens file, or its
	 * folder if the file doesn't exist, and extra.
	 */
	public static void showHyperlinkDialog(String title, String message, String linkText, String extra, final File file){
		JEditorPane pane = new JEditorPane("text/html", String.format("<html>%s<a href=\"%s\">%s</a>%s</html>",
				message, file.toURI(), linkText, extra));
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setFont(new JLabel().getFont());
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				try {
					Desktop.getDesktop().open(file.exists() ? file : file.getAbsoluteFile().getParentFile());
				} catch (Exception ex) {
					Log.exception(ex);
				}
			}
		});
		JOptionPane.showMessageDialog(Gui.gui, pane, title, JOptionPane.WARNING_MESSAGE);
	}
}
