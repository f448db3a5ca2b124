/*
 * Writes plot datasets to a MATLAB MAT-file. Each dataset becomes a 2-row double matrix named
 * data01, data02 and so on, with row 1 holding x and row 2 holding y of its spurious series.
 * Alongside these go char arrays dataInfo and dataLegend, an N-by-3 dataColor matrix, and a readme
 * char array of MATLAB commands that plot everything. Dataset contents are copied while holding
 * the list's lock, and the file is written afterwards outside it.
 */
package dorrito.apph.data;

import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

public class MatlabSaver {

	/**
	 * Returns false only when the writer throws IOException; other exceptions propagate to the
	 * caller.
	 */
	public static boolean saveAsMat(File file, List<PlotDataset> dataset) {
		int N;
		List<String> varNameList = new ArrayList<String>();
		List<String> legendList = new ArrayList<String>();
		List<String> infoList = new ArrayList<String>();
		double[][] colorList;
		List<double[][]> dataList = new ArrayList<double[][]>();
		double[][] d;
		// Locks the list itself, so only code that also synchronizes on this list is kept out
		// while sizes and values are copied.
		synchronized (dataset) {
			N = dataset.size();
			colorList = new double[N][3];
			for (int i = 0; i < N; i++) {
				PlotDataset data = dataset.get(i);
				// Names are one-based with two digits, so index 0 gives data01 and index 11 gives
				// data12; the readme lines use the same numbering.
				varNameList.add(String.format("data%02d", (i + 1)));
				legendList.add(data.getName());
				infoList.add(String.format("f=%s", Helper
						.freq2Str(data.getPlotInfo().fC)));
				// MATLAB takes colours as fractions, so each 0-255 channel is divided by 255. For
				// example, red 255, green 128, blue 0 becomes 1.0, about 0.502 and 0.
				colorList[i][0] = data.getColor().getRed() / 255d;
				colorList[i][1] = data.getColor().getGreen() / 255d;
				colorList[i][2] = data.getColor().getBlue() / 255d;
				XYSeries s = data.getSpuriousData();
				d = new double[2][s.getItemCount()];
				for (int k = 0; k < d[0].length; k++) {
					d[0][k] = s.getX(k).doubleValue();
					d[1][k] = s.getY(k).doubleValue();
				}
				dataList.add(d);
			}
		}
		List<MLArray> list = new ArrayList<MLArray>();
		List<String> readmeList = new ArrayList<String>();
		readmeList
				.add("% The following code will plot all the data contained in this mat file:");
		readmeList.add("");
		// Only the first plot line appends hold on, so later semilogx calls draw into the same
		// axes instead of replacing the earlier lines.
		for (int i = 0; i < N; i++) {
			readmeList
					.add(String
							.format("semilogx(data%02d(1,:), data%02d(2,:), 'Color', dataColor(%d,:)); %s",
									(i + 1), (i + 1), (i + 1), i == 0 ? "hold on;"
											: ""));
		}
		readmeList.add(String.format("hTitle = title('%s - Measurement');",
				OEMManager.getDeviceFullName()));
		readmeList.add("legend(dataLegend);");
		readmeList.add("xlabel('Offset Frequency [Hz]'); ylabel('SSB Phase Noise [dBc/Hz]');");
		readmeList
				.add("set(hTitle, 'FontSize', 12, 'FontWeight', 'bold');");
		readmeList
				.add("set(gca, 'TickDir', 'out', 'XGrid', 'on', 'YGrid', 'on', 'XColor', [.3 .3 .3], 'YColor', [.3 .3 .3]);");

		MLChar readme = new MLChar("readme", readmeList.toArray(new String[0]));
		MLChar matChar = new MLChar("dataInfo",
				infoList.toArray(new String[0]));
		MLChar legend = new MLChar("dataLegend", legendList
				.toArray(new String[0]));
		MLDouble color = new MLDouble("dataColor", colorList);
		list.add(matChar);
		list.add(legend);
		list.add(color);
		list.add(readme);
		for (int i = 0; i < dataList.size(); i++) {
			MLDouble matDouble = new MLDouble(varNameList.get(i).trim().replace(
					" ", "_"), dataList.get(i));
			list.add(matDouble);
		}
		try {
			new MatFileWriter(file.getAbsolutePath(), list);
		} catch (IOException e) {
			Log.exception(e);
			return false;
		}
		return true;
	}

}
