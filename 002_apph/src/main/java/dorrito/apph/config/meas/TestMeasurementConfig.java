/*
 * Keeps one shared, static list of number pairs and lets the user save it to, or load it from, a
 * text file picked in a Swing file dialog opened at the configured test path. Each line of the
 * file holds one pair. Loading appends the new pairs to the existing list and then re-sorts it, so
 * pairs from several files build up in one list.
 */
package dorrito.apph.config.meas;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.gui.Gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JFileChooser;

public class TestMeasurementConfig {
	
	/**
	 * Each entry is a two-element array. Loading adds to this list and never clears it.
	 */
	public static ArrayList<double[]> data = new ArrayList<>();
	
	public static void userSave() {
		
		JFileChooser fc = new JFileChooser(ConfigManager.getTestPath());
		
		int ret = fc.showSaveDialog(Gui.gui);
		// If the dialog is cancelled or closed, the method returns before any file is touched.
		if(ret != JFileChooser.APPROVE_OPTION) return;
		
		File file = fc.getSelectedFile();
		
		PrintWriter pw = null;
		try {
			
			if(!file.exists())
				file.createNewFile();

			pw = new PrintWriter(file);

			// The first value is rounded to a whole number and the second to two decimals. For
			// example, {1500.4, 3.14159} is written as "1500;3.14".
			for(double[] d : data)
				pw.append(String.format("%.0f;%.2f\n", d[0], d[1]));

		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			if(pw != null)
				pw.close();
		}
	}
	
	public static void userLoad() {
		
		JFileChooser fc = new JFileChooser(ConfigManager.getTestPath());
		
		int ret = fc.showOpenDialog(Gui.gui);
		if(ret != JFileChooser.APPROVE_OPTION) return;
		
		File file = fc.getSelectedFile();
		
		BufferedReader br = null;
		
		try {

			br = new BufferedReader(new FileReader(file));

			String line = br.readLine();
			ArrayList<double[]> rows = new ArrayList<>();
			
			while(line != null) {
				// Either ';' or ',' is accepted as the separator, and only the first two fields
				// are read.
				String[] pair = line.split("[;,]");
				rows.add(new double[] {Double.parseDouble(pair[0].trim()), Double.parseDouble(pair[1].trim())});
				line = br.readLine();
			}
			// All lines are parsed before anything is added, so an IOException partway through the
			// file leaves data unchanged.
			data.addAll(rows);
			sort();

		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			if(br != null) try { br.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Sorts ascending by the first value, breaking ties by the second. For example, {2,5}, {1,9},
	 * {1,3} becomes {1,3}, {1,9}, {2,5}.
	 */
	public static void sort() {
		Collections.sort(data, new Comparator<double[]>() {
			public int compare(double[] o1, double[] o2) {
				if(o1[0] - o2[0] < 0) return -1;
				if(o1[0] - o2[0] > 0) return +1;
				if(o1[1] - o2[1] < 0) return -1;
				if(o1[1] - o2[1] > 0) return +1;
				return 0;
			};
		});
	}
}
