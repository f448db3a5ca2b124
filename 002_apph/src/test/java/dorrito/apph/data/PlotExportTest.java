package dorrito.apph.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.TabTest;
import dorrito.apph.gui.component.APChartPanel;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.dialog.ChooseDialog;
import dorrito.apph.gui.dialog.DialogResultTest;
import dorrito.apph.gui.dialog.EditPlotDatasetDialog;
import dorrito.apph.gui.tabs.PhaseNTab;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Traces saved as the plot panel saves them (.apph, CSV, Matlab, Excel, PNG, PDF report, Allan
 * CSV) and read back.
 */
public class PlotExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		sets.get(0).getSpurList().add(new Spur(1e3, 10, -125, -134.1, -146.1, 0));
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

		PlotPanel panel = ProgramUnderTest.onEdt(() -> new PhaseNTab(null)).getPlotPanel();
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
		// spur values (dBc/Hz, dBc) come back as saved
		assertEquals(sets.get(0).getSpurList().toString(), d.getSpurList().toString());

		List<Marker> m = panel.getMarkers();
		assertEquals(2, m.size());
		assertEquals(1e3, m.get(0).getFrequency(), 0);
		assertEquals(2, m.get(0).number);
		assertEquals(false, m.get(0).isDrawValue());
		assertEquals(1e5, m.get(1).getFrequency(), 0);
		assertEquals(1, m.get(1).number);
		assertEquals(true, m.get(1).isDrawValue());
	}

	private JFrame frame;
	private String home, lastDir;

	/** A measurement tab on screen with two stored traces, the first one selected (as the pipe's "start" leaves it). */
	private PlotPanel shownTraces() throws Exception {
		home = System.getProperty("user.home");
		lastDir = ConfigManager.getConfig().lastDir;
		// the export remembers its format and delimiter in the settings folder
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ConfigManager.getConfig().lastDir = tmp.getRoot().getPath();
		File f = new File(tmp.getRoot(), "two.apph");
		PlotPanel.savePlotToFile_apph(f, Arrays.asList(trace("A", Color.red), trace("B", Color.blue)),
				ConfigManager.getConfig().phn.plot, "title", new ArrayList<Marker>());
		return ProgramUnderTest.onEdt(() -> {
			PhaseNTab tab = new PhaseNTab(null);
			frame = new JFrame();
			frame.add(tab);
			frame.setSize(1200, 800);
			frame.setVisible(true);
			tab.getPlotPanel().loadPlotFromFile(f);
			return tab.getPlotPanel();
		});
	}

	@After
	public void hide() throws Exception {
		if (frame == null)
			return;
		System.setProperty("user.home", home);
		ConfigManager.getConfig().lastDir = lastDir;
		ProgramUnderTest.onEdt(() -> { frame.dispose(); return null; });
	}

	/** Answers the file chooser of the next save: the file type whose description starts with type, and the file. */
	private static void choose(String type, File file) {
		DialogResultTest.whenShown(JFileChooser.class, fc -> {
			for (FileFilter ff : fc.getChoosableFileFilters())
				if (ff.getDescription().startsWith(type))
					fc.setFileFilter(ff);
			fc.setSelectedFile(file);
			fc.approveSelection();
			// a CSV file asks for its delimiter
			if (type.startsWith("Comma"))
				DialogResultTest.whenShown(ChooseDialog.class, d -> {
					DialogResultTest.click(d, ", (Comma)");
					DialogResultTest.click(d, "Ok");
				});
		});
	}

	private static List<String[]> csvRows(File f) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String l : Files.readAllLines(f.toPath()))
			if (!l.startsWith("#") && !l.isEmpty())
				rows.add(l.split(","));
		return rows;
	}

	/** A live trace "live" at 10 Hz and 1 kHz, as a measurement hands it to the panel. */
	private static void liveTrace(PlotPanel panel) throws Exception {
		PlotInfo info = trace("live", Color.red).getPlotInfo();
		info.name = "live";
		panel.setTraceData(new double[][] {{10, 1e3}, {-90.5, -130.25}}, info, null);
		ProgramUnderTest.onEdt(() -> null);
	}

	/** Plot > Save Trace(s) as CSV (no row selected: the live trace), Matlab, Excel and PNG: the selected trace, read back. */
	@Test(timeout = 60000)
	public void savedTracesReadBack() throws Exception {
		PlotPanel panel = shownTraces();
		liveTrace(panel);
		File live = new File(tmp.getRoot(), "live.csv");
		choose("Comma", live);
		panel.userSavePlotToFile();
		assertTrue(Files.readAllLines(live.toPath()).contains("# traces: 'live [dBc/Hz]'"));
		assertEquals(-130.25, Double.parseDouble(csvRows(live).get(1)[1]), 0.01);

		panel.selectFirstTrace();
		String first = panel.getPlots().get(0).getName();

		File csv = new File(tmp.getRoot(), "t.csv");
		choose("Comma", csv);
		panel.userSavePlotToFile();
		assertTrue(Files.readAllLines(csv.toPath()).contains("# traces: '" + first + " [dBc/Hz]'"));
		List<String[]> rows = csvRows(csv);
		assertEquals(3, rows.size());
		assertEquals(1e3, Double.parseDouble(rows.get(1)[0]), 0);
		assertEquals(-120.25, Double.parseDouble(rows.get(1)[1]), 0.01);

		File mat = new File(tmp.getRoot(), "t.mat");
		choose("Matlab", new File(tmp.getRoot(), "t"));
		panel.userSavePlotToFile();
		MLDouble d = (MLDouble) new MatFileReader().read(mat, MatFileReader.HEAP_BYTE_BUFFER).get("data01");
		assertEquals(1e6, d.get(0, 2), 0);
		assertEquals(-160.0, d.get(1, 2), 0);

		File xls = new File(tmp.getRoot(), "t.xls");
		choose("Microsoft", xls);
		panel.userSavePlotToFile();
		Workbook w = Workbook.getWorkbook(xls);
		Sheet sheet = w.getSheet(0);
		assertEquals(first, sheet.getCell(0, 0).getContents());
		assertEquals("dBc/Hz", sheet.getCell(1, 1).getContents());
		assertEquals(-120.25, ((NumberCell) sheet.getCell(1, 3)).getValue(), 0);
		assertEquals(2, sheet.getColumns());
		w.close();

		File png = new File(tmp.getRoot(), "t.png");
		choose("Portable Network", png);
		panel.userSavePlotToFile();
		BufferedImage img = ImageIO.read(png);
		// the chart below a 60 pixel band with logo and device name
		assertEquals(panel.getWidth() + 2, img.getWidth());
		assertEquals(panel.getHeight() + 62, img.getHeight());
	}

	/** Plot > Save PDF Report for the selected trace. */
	@Test(timeout = 60000)
	public void pdfReportIsWritten() throws Exception {
		PlotPanel panel = shownTraces();
		panel.selectFirstTrace();
		File pdf = new File(tmp.getRoot(), "report.pdf");
		choose("Portable Document", new File(tmp.getRoot(), "report"));
		panel.userSaveReport();
		PdfReader r = new PdfReader(pdf.getPath());
		assertTrue(r.getNumberOfPages() >= 2);
		assertTrue(PdfTextExtractor.getTextFromPage(r, 1).contains("100"));
		r.close();
	}

	/** Statistics > Export Allan variance plot: tau and sigma(tau) of the selected trace. */
	@Test(timeout = 60000)
	public void allanDeviationExportsAsCsv() throws Exception {
		PlotPanel panel = shownTraces();
		panel.selectFirstTrace();
		ProgramUnderTest.onEdt(() -> { panel.refreshStatisticsTab(false); return null; });
		File csv = new File(tmp.getRoot(), "allan.csv");
		choose("Comma", csv);
		DialogResultTest.click(panel.getStatisticsPanel(), "Export Allan variance plot");
		List<String[]> rows = csvRows(csv);
		// tau from 1/1 MHz to 1/10 Hz in steps of 1.1
		assertEquals(121, rows.size());
		assertEquals(1e-6, Double.parseDouble(rows.get(0)[0]), 1e-12);
		for (String[] row : rows)
			assertTrue(Double.parseDouble(row[1]) > 0);
	}

	/** Plot list "Edit" on two traces with different smoothing, closed by its window button; and the dialog built for a list of plots. */
	@Test(timeout = 60000)
	public void editDialogWritesOnlyWhatTheUserChanges() throws Exception {
		PlotPanel panel = shownTraces();
		PlotDataset a = panel.getPlots().get(0), b = panel.getPlots().get(1);
		b.setSmoothing(0.02);
		JTable table = DialogResultTest.find(panel.getPlotConfigurationPanel(), JTable.class).get(0);
		EditPlotDatasetDialog d = ProgramUnderTest.onEdt(() -> {
			table.setRowSelectionInterval(1, 1);
			JButton edit = null;
			for (JButton k : DialogResultTest.find(panel.getPlotConfigurationPanel(), JButton.class))
				if (k.getText().equals("Edit"))
					edit = k;
			edit.doClick();
			for (Window w : Window.getWindows())
				if (w instanceof EditPlotDatasetDialog && w.isShowing())
					return (EditPlotDatasetDialog) w;
			return null;
		});
		// the dialog reloads the selection every 500 ms and shows the first selected trace's values
		ProgramUnderTest.onEdt(() -> { table.setRowSelectionInterval(0, 1); return null; });
		Thread.sleep(1200);
		assertEquals(0.02, b.getSmoothingAperture(), 0);
		ProgramUnderTest.onEdt(() -> { DialogResultTest.find(d, APSlider.class).get(1).setValue(1); return null; });
		assertEquals(0.005, a.getSmoothingAperture(), 0);
		assertEquals(0.005, b.getSmoothingAperture(), 0);
		ProgramUnderTest.onEdt(() -> { d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)); return null; });
		java.lang.reflect.Field timer = EditPlotDatasetDialog.class.getDeclaredField("updaterTimer");
		timer.setAccessible(true);
		assertFalse(((Timer) timer.get(d)).isRunning());

		EditPlotDatasetDialog list = ProgramUnderTest.onEdt(() -> new EditPlotDatasetDialog(null, Arrays.asList(a, b)));
		ProgramUnderTest.onEdt(() -> {
			list.showSettingsDialog(panel);
			DialogResultTest.find(list, APSlider.class).get(1).setValue(3);
			list.dispose();
			return null;
		});
		assertEquals(0.02, a.getSmoothingAperture(), 0);
		assertEquals(0.02, b.getSmoothingAperture(), 0);
	}

	/** Chart "Print...": the print system asks for page 1 after page 0; the chart on screen keeps its background. */
	@Test(timeout = 60000)
	public void printingKeepsTheChartBackground() throws Exception {
		APChartPanel chart = shownTraces().getChartPanel();
		BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		ProgramUnderTest.onEdt(() -> {
			assertEquals(Printable.PAGE_EXISTS, chart.print(page.createGraphics(), new PageFormat(), 0));
			assertEquals(Printable.NO_SUCH_PAGE, chart.print(page.createGraphics(), new PageFormat(), 1));
			return null;
		});
		assertEquals(PlotPanel.chartbgColor, chart.getChart().getBackgroundPaint());
	}

	/** Plot list "Copy" of the second row: the copy goes on top, the selection stays on the copied row. */
	@Test(timeout = 60000)
	public void copyKeepsTheSelectionOnTheCopiedRow() throws Exception {
		PlotPanel panel = shownTraces();
		JTable table = DialogResultTest.find(panel.getPlotConfigurationPanel(), JTable.class).get(0);
		String second = panel.getPlots().get(1).getName();
		ProgramUnderTest.onEdt(() -> {
			table.setRowSelectionInterval(1, 1);
			DialogResultTest.click(panel.getPlotConfigurationPanel(), "Copy");
			return null;
		});
		assertEquals(3, panel.getPlots().size());
		assertEquals(second, panel.getPlots().get(0).getName());
		assertArrayEquals(new int[] {2}, table.getSelectedRows());
	}

	/** The pipe's "-p" without "-o": the measured trace, imported and selected, saved as CSV into a folder not made yet. */
	@Test(timeout = 60000)
	public void pipeSavesIntoAFolderNotMadeYet() throws Exception {
		Gui gui = ProgramUnderTest.onEdt(Gui::new);
		ConfigManager.setGui(gui);
		try {
			liveTrace(gui.getSelectedTab().getPlotPanel());
			ConfigManager.importTraceToPlots();
			ConfigManager.selectFirstTrace();
			File csv = new File(tmp.getRoot(), "saved_plots/default.csv");
			ConfigManager.savePlotToCSV(csv.getPath());
			assertEquals(2, csvRows(csv).size());
		} finally {
			ConfigManager.setGui(null);
			Gui.gui = null;
			Gui.frame = null;
			ProgramUnderTest.onEdt(() -> { gui.dispose(); return null; });
		}
	}
}
