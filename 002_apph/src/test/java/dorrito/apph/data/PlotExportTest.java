package dorrito.apph.data;

import static org.junit.Assert.assertEquals;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.TabTest;
import dorrito.apph.gui.tabs.PhaseNTab;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Traces with markers written as .apph and read back through PlotFormatReader, and as .xls read
 * back with jxl.
 */
public class PlotExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static PlotDataset trace(String name, Color color) {
		XYSeries s = new XYSeries(name);
		s.add(10.0, -80.5);
		s.add(1e3, -120.25);
		s.add(1e6, -160.0);
		PlotInfo info = new PlotInfo(1e3, 100e6, 0.0, 3, 5, new APAxes("Offset Frequency", "SSB Phase Noise",
				eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, new Range(0.09, 3e6), new Range(-200, 0)));
		PlotDataset d = new PlotDataset(name, info, s, color, true, false);
		d.setSmoothing(0);
		return d;
	}

	@Test
	public void apphKeepsTracesAndMarkersInFrequencyOrder() throws Exception {
		Config.PlotConfig c = ConfigManager.getConfig().phn.plot;
		List<PlotDataset> sets = new ArrayList<PlotDataset>(Arrays.asList(trace("DUT 1", new Color(10, 20, 30))));
		Marker high = new Marker(1e5, 0, eUnit.dBc_p_Hz, true);
		high.number = 1;
		Marker low = new Marker(1e3, 0, eUnit.dBc_p_Hz, false);
		low.number = 2;
		File f = new File(tmp.getRoot(), "plot.apph");
		c.yAutoRange = false;
		c.yRangeMin = -150;
		c.yRangeMax = -50;
		PlotPanel.savePlotToFile_apph(f, sets, c, "title", new ArrayList<Marker>(Arrays.asList(high, low)));
		// loaded into a session on auto range
		c.yAutoRange = true;

		PlotPanel panel = TabTest.onEdt(() -> new PhaseNTab(null)).getPlotPanel();
		// Built as on screen; this also creates the panel's marker list.
		panel.getPlotConfigurationPanel();
		PlotFormatReader.loadPlotFromFile(f, c, panel, new HashSet<Color>(), panel.getPlots());

		// the chart shows the loaded title and the file's fixed y range
		assertEquals("title", panel.getPlotTitle());
		assertEquals(new Range(-150, -50), c.yRange());
		c.yAutoRange = true;
		assertEquals(1, panel.getPlots().size());
		PlotDataset d = panel.getPlots().get(0);
		assertEquals("DUT 1", d.getName());
		assertEquals(new Color(10, 20, 30), d.getColor());
		XYSeries s = d.getRawData();
		assertEquals(3, s.getItemCount());
		assertEquals(1e3, s.getX(1).doubleValue(), 0);
		assertEquals(-120.25, s.getY(1).doubleValue(), 0);

		List<Marker> m = panel.getMarkers();
		assertEquals(2, m.size());
		assertEquals(1e3, m.get(0).getFrequency(), 0);
		assertEquals(2, m.get(0).number);
		assertEquals(false, m.get(0).isDrawValue());
		assertEquals(1e5, m.get(1).getFrequency(), 0);
		assertEquals(1, m.get(1).number);
		assertEquals(true, m.get(1).isDrawValue());
	}

	@Test
	public void xlsKeepsNamesAndPoints() throws Exception {
		File f = new File(tmp.getRoot(), "plot.xls");
		ExcelSave save = new ExcelSave();
		save.setOutputFile(f.getPath());
		save.write(new PlotDataset[] { trace("A", Color.red), trace("B", Color.blue) });

		Workbook w = Workbook.getWorkbook(f);
		Sheet sheet = w.getSheet(0);
		assertEquals("A", sheet.getCell(0, 0).getContents());
		assertEquals("B", sheet.getCell(2, 0).getContents());
		assertEquals("dBc/Hz", sheet.getCell(3, 1).getContents());
		assertEquals(1e6, ((NumberCell) sheet.getCell(2, 4)).getValue(), 0);
		assertEquals(-120.25, ((NumberCell) sheet.getCell(1, 3)).getValue(), 0);
		w.close();
	}

	@Test
	public void markersSortByFrequencyAndStayDistinct() {
		Marker a = new Marker(5e3, 0, eUnit.dBc_p_Hz, false);
		Marker b = new Marker(20.0, 0, eUnit.dBc_p_Hz, false);
		Marker c = new Marker(5e3, 0, eUnit.dBc_p_Hz, false);
		List<Marker> l = new ArrayList<Marker>(Arrays.asList(a, b, c));
		Collections.sort(l);
		assertEquals(Arrays.asList(b, a, c), l);
		// Two markers at one frequency are still two markers (the chart keeps selections in a set).
		assertEquals(2, new HashSet<Marker>(Arrays.asList(a, c)).size());
	}

}
