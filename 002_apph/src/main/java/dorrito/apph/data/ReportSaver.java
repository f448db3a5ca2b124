/*
 * Builds PDF documents with iText: a landscape three-page measurement report from the plot panel's
 * selected dataset, and a portrait two-page calibration certificate. Each page is a single
 * PdfPTable that starts with getHeaderTable's title row. The page builders fill that table through
 * the shared row helpers addTitle, addFirstPageLine, addDataLineHeader and addDataLine, each of
 * which creates a fresh cell in the shared field and appends it. On the report path, the plot
 * panel first writes its plot and Allan images into the temporary folder, and the first and second
 * pages then load those files back. A NullPointerException raised while building report pages
 * leads to a warning page.
 */
package dorrito.apph.data;

import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.APChartPanel;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jfree.data.xy.XYDataItem;

public class ReportSaver {
	/**
	 * Both image paths are fixed once, when the class loads, so the plot panel writes and
	 * loadImage reads the same files.
	 */
	private static final String PLOT_FILENAME = String.format("%s/plot.png", OEMManager.getTemporaryFolder());
	private static final String ALLAN_FILENAME = String.format("%s/allan.png", OEMManager.getTemporaryFolder());

	private static final BaseColor WHITE = BaseColor.WHITE;
	private static final BaseColor DGRAY = BaseColor.DARK_GRAY;
	private static final BaseColor LGRAY = BaseColor.LIGHT_GRAY;
	private static final Font FONT_BIG_N = new Font(Font.FontFamily.HELVETICA, 20f, Font.BOLD, DGRAY);
	private static final Font FONT_NORM_N = new Font(Font.FontFamily.HELVETICA, 12f, Font.NORMAL, DGRAY);
	private static final Font FONT_NORM_BI = new Font(Font.FontFamily.HELVETICA, 12f, Font.BOLDITALIC, DGRAY);
	private static final Font FONT_SMALL_N = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL, DGRAY);

	/**
	 * Scratch cell used by every row helper: each one assigns a new PdfPCell here, configures it
	 * and adds it to a table, so the value left between calls has no meaning.
	 */
	private PdfPCell cell;

	/**
	 * Runs only the certificate export, which needs no plot panel.
	 */
	public static void main(String[] args) {
		new ReportSaver().userSaveCalibrationCertificatePDF();
	}

	// ###################### CERTIFICATE ###################
	public String userSaveCalibrationCertificatePDF() {
		// If the PDF writer cannot be created, the error is logged and null returned. Otherwise
		// the document is closed and the file name returned, even when a page failed.
		final File selFile = new File("C:/Users/jdoe/Desktop/test.pdf");
		
		final Document doc = new Document(PageSize.A4);

		try {
			// getInstance binds the writer to the document, so it has to run before open for any
			// content to be written.
			PdfWriter.getInstance(doc, new FileOutputStream(selFile));
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}

		doc.open();
		doc.addCreationDate();
		doc.addAuthor(OEMManager.getCompanyName());
		final String title = "Calibration Certificate";
		try {
			doc.add(cert_getFirstPage(title));
			// newPage between the two tables makes each table start on its own sheet.
			doc.newPage();
			doc.add(cert_getSecondPage(title));
		} catch (DocumentException e) {
			Log.exception(e);
		} catch (NullPointerException e) {
			JOptionPane.showMessageDialog(Gui.gui, "title", "warning, not working", JOptionPane.ERROR_MESSAGE);
		}

		doc.close();

		// remove images
		new File(PLOT_FILENAME).delete();
		// Both temporary image paths are deleted afterwards; File.delete returns false rather than
		// throwing when a file is absent.
		new File(ALLAN_FILENAME).delete();

		return selFile.getName();
	}

	// ###################### REPORT ###################
	public String userSaveReportPDF(File selFile, PlotPanel plotPanel) {
		// The images are written before any page is built, because report_getFirstPage and
		// report_getSecondPage read them back from these paths; the statistics refresh sits
		// between the two saves in this order.
		plotPanel.savePlotForReport(new File(PLOT_FILENAME));
		plotPanel.refreshStatisticsTab(false);
		plotPanel.saveAllanForReport(new File(ALLAN_FILENAME));

		// Rotating A4 gives a landscape page, which leaves room for the 20-column data table on
		// the third page.
		final Document doc = new Document(PageSize.A4.rotate());
		try {
			PdfWriter.getInstance(doc, new FileOutputStream(selFile));
		} catch (BadElementException e) {
			Log.exception(e);
			return null;
		} catch (IOException e) {
			Log.exception(e);
			return null;
		} catch (DocumentException e) {
			Log.exception(e);
			return null;
		}
		doc.open();
		doc.addCreationDate();
		doc.addAuthor(OEMManager.getCompanyName());
		final String title = OEMManager.getMeasurementTitle() + " Report";
		try {
			doc.add(report_getFirstPage(plotPanel, title));
			doc.newPage();
			doc.add(report_getSecondPage(plotPanel, title));
			doc.newPage();
			doc.add(report_getThirdPage(plotPanel, title));
		} catch (DocumentException e) {
			Log.exception(e);
		} catch (NullPointerException e) {
			// A null selected dataset or an image that failed to load surfaces here as a
			// NullPointerException. Pages already added stay in the document, a warning page is
			// appended, and the document still closes normally.
			try {
				doc.add(report_getWarningPage(title));
			} catch (DocumentException ee) {
				Log.exception(ee);
			}
		}

		doc.close();

		// Returns only the file name, not its path.
		return selFile.getName();
	}

	// ###################### PAGES ###################
	public PdfPTable cert_getFirstPage(String title) throws NullPointerException {
		// Two equal columns: the header row spans both, followed by a title, three label/value
		// rows with fixed text and a 30-point borderless spacer.
		final PdfPTable table = getHeaderTable(new float[] { 0.5f, 0.5f }, title);

		addTitle(table, "First Page", 2);

		// first preset info
		addFirstPageLine(table, "Selected Trace", "asdf", WHITE, WHITE);
		addFirstPageLine(table, "DUT Frequency", "asdf", WHITE, WHITE);
		addFirstPageLine(table, "DUT Power", "asdf", WHITE, WHITE);

		cell = new PdfPCell(new Paragraph(""));
		cell.setBorderColor(WHITE);
		cell.setMinimumHeight(30);
		cell.setColspan(2);
		table.addCell(cell);

		return table;
	}

	/**
	 * The second certificate page holds only the header row and its title.
	 */
	public PdfPTable cert_getSecondPage(String title) throws NullPointerException {
		final PdfPTable table = getHeaderTable(new float[] { 0.5f, 0.5f }, title);

		addTitle(table, "Second Page", 2);

		return table;
	}

	/**
	 * Appended after any report pages already added; it reads no dataset, so it cannot throw the
	 * way the data pages do.
	 */
	public PdfPTable report_getWarningPage(String title) {
		final PdfPTable table = getHeaderTable(new float[] { 0.5f, 0.5f }, title);

		addTitle(table, "Warning - no valid dataset selected", 2);

		return table;
	}

	/**
	 * The dataset is read first; if it is null, getName throws after the header row is built but
	 * before any data row is added. Frequency is formatted by Helper with precision 6, power with
	 * one decimal in dBm.
	 */
	public PdfPTable report_getFirstPage(PlotPanel plotPanel, String title) throws NullPointerException {
		final PlotDataset dataset = plotPanel.getSelectedDataset();

		final PdfPTable table = getHeaderTable(new float[] { 0.5f, 0.5f }, title);

		addFirstPageLine(table, "Selected Trace", dataset.getName(), WHITE, WHITE);
		addFirstPageLine(table, "DUT Frequency", Helper.freq2StrPrec(dataset.getPlotInfo().fC, 6), WHITE, WHITE);
		addFirstPageLine(table, "DUT Power", String.format("%.1f dBm", dataset.getPlotInfo().power), WHITE, WHITE);

		cell = new PdfPCell(new Paragraph(""));
		cell.setBorderColor(WHITE);
		cell.setMinimumHeight(30);
		cell.setColspan(2);
		table.addCell(cell);

		// loadImage returns null when the file is missing or unreadable; a null image makes this
		// page throw a NullPointerException, at the latest on setScaleToFitLineWhenOverflow.
		final Image plotImage = loadImage(PLOT_FILENAME);
		cell = new PdfPCell(plotImage);
		cell.setBorderColor(WHITE);
		// Scaling lets the plot shrink to the cell width instead of overflowing the page.
		plotImage.setScaleToFitLineWhenOverflow(true);
		cell.setColspan(2);
		table.addCell(cell);

		return table;
	}

	public PdfPTable report_getSecondPage(PlotPanel plotPanel, String title) throws NullPointerException {
		// Three columns with widths 0.15, 0.15 and 0.7: the marker and spur tables each span two
		// rows on the left, while the right column holds the statistics table in the first row and
		// the Allan image in the second.
		final PdfPTable table = getHeaderTable(new float[] { 0.15f, 0.15f, 0.7f }, title);

		addTitle(table, "Statistics", 3);

		// markers
		cell = new PdfPCell(report_getMarkerTable(plotPanel));
		cell.setPadding(10);
		cell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		// Rowspan 2 on both left cells is what lets the Allan image, the fourth cell, fall into
		// the right column of the next row instead of starting a new row under the markers.
		cell.setRowspan(2);
		table.addCell(cell);

		// spurs
		cell = new PdfPCell(report_getSpurTable(plotPanel));
		cell.setPadding(10);
		cell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		cell.setRowspan(2);
		table.addCell(cell);

		// statistics
		cell = new PdfPCell(report_getStatTable(plotPanel));
		cell.setPadding(10);
		cell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		table.addCell(cell);

		// allan sigma
		final Image allanImage = loadImage(ALLAN_FILENAME);
		cell = new PdfPCell(allanImage);
		cell.setBorderColor(WHITE);
		allanImage.setScaleToFitLineWhenOverflow(true);
		table.addCell(cell);
		return table;
	}

	public PdfPTable report_getThirdPage(PlotPanel plotPanel, String title) throws NullPointerException {
		final int nCol = 7; // number of offset columns

		// two columns per offset range plus a spacer column between ranges
		final float[] cols = new float[3 * nCol - 1];
		for (int i = 0; i < nCol; i++) {
			if (i != 0)
				cols[3 * i - 1] = 0.1f;
			cols[3 * i] = 1f;
			cols[3 * i + 1] = 0.8f;
		}
		final PdfPTable table = getHeaderTable(cols, title);

		// 20 equals 3 * nCol - 1, so the title spans the whole row.
		addTitle(table, "Phase Noise Measurement Data Table", 20);

		final PlotDataset dataset = plotPanel.getSelectedDataset();
		final List<XYDataItem> dat = new ArrayList<XYDataItem>();
		// The smoothed series items are copied into a typed list so their x and y values can be
		// read without casts below.
		for (final Object o : dataset.getSmoothedData().getItems()) {
			dat.add((XYDataItem) o);
		}

		List<List<double[]>> dataList = new ArrayList<List<double[]>>();
		for (int i = 0; i < nCol; i++) {
			dataList.add(new ArrayList<>());
		}

		// upper frequency limit for each list
		final double[] lim = { 50, 500, 5e3, 50e3, 500e3, 5e6, 50e6 };

		// Each point goes into the first range whose limit it is below and whose previous limit it
		// is above; points at or above 50e6 match no range and are not printed.
		for (final XYDataItem d : dat) {
			for (int k = 0; k < lim.length; k++) {
				if (d.getXValue() < lim[k] && (k == 0 || d.getXValue() > lim[k - 1])) {
					dataList.get(k).add(new double[] { d.getXValue(), d.getYValue() });
					break;
				}
			}
		}

		int maxSize = 0;
		for (List<double[]> list : dataList) {
			if (list.size() > maxSize) {
				maxSize = list.size();
			}
		}

		// At most 30 data rows are printed, fewer when the largest range holds fewer points.
		int nLines = 30;
		if (maxSize < nLines) {
			nLines = maxSize;
		}
		// One step is shared by all ranges. With maxSize 90, nLines is 30 and step 3, so a
		// 90-point range yields indices 0, 3, ..., 87 (30 rows) and a 40-point range yields 0, 3,
		// ..., 39 (14 rows). With maxSize 0 the step is 0.0 / 0 = NaN, but then every list is
		// empty and the loop below never reads it.
		final double step = maxSize * 1.0 / (nLines);

		List<List<double[]>> outputList = new ArrayList<List<double[]>>();
		for (int i = 0; i < nCol; i++) {
			final List<double[]> decade = new ArrayList<double[]>();
			// Because nLines never exceeds maxSize, step is at least 1. Truncating the index
			// therefore picks each point at most once and never more than nLines points; e.g. 31
			// points give step 31/30 and keep 30 of them.
			for (double index = 0; index < dataList.get(i).size(); index += step) {
				final double[] line = dataList.get(i).get((int) index);
				decade.add(line);
			}
			outputList.add(decade);
		}

		// Ranges with no sampled points get null labels and unit strings, so the helpers draw
		// those columns as blank white cells while the row still adds 20 cells.
		final String[] labels = new String[] { "0.1 - 50", "50 - 500", "500 - 5k", "5k - 50k", "50k - 500k", "500k - 5M", "5M - 50M" };
		final String[] freqStr = new String[nCol];
		final String[] valStr = new String[nCol];
		for (int i = 0; i < nCol; i++) {
			if (outputList.get(i).isEmpty()) {
				labels[i] = null;
				valStr[i] = null;
				freqStr[i] = null;
			} else {
				freqStr[i] = "Hz";
				valStr[i] = "dBc/Hz";
			}
		}
		// In iText an alignment value of 1 means centred.
		addDataLineHeader(table, 1, labels, WHITE);
		addDataLine(table, 1, 1, freqStr, valStr, LGRAY, DGRAY);

		// Each data row fills only the ranges that still have an i-th sampled point; the other
		// entries stay null and become blank cells in addDataLine.
		for (int i = 0; i < nLines; i++) {
			final String[] fStr = new String[nCol];
			final String[] vStr = new String[nCol];
			for (int k = 0; k < nCol; k++) {
				if (outputList.get(k).size() > i) {
					fStr[k] = String.format("%.0f", outputList.get(k).get(i)[0]);
					vStr[k] = String.format("%.1f", outputList.get(k).get(i)[1]);
				}
			}
			addDataLine(table, 2, 1, fStr, vStr, WHITE, DGRAY);
		}

		return table;
	}

	// ###################### PAGE ELEMENTS ###################

	public PdfPTable report_getMarkerTable(PlotPanel plotPanel) {
		// Two-column marker table: a centred title, a light grey unit row, one row per marker for
		// at most the first 28, then a blank row.
		final List<Marker> markers = plotPanel.getMarkers();

		final PdfPTable table = new PdfPTable(new float[] { 0.5f, 0.4f });
		table.setWidthPercentage(100);

		// set title
		cell = new PdfPCell(new Paragraph(new Chunk("Markers", FONT_NORM_N)));
		cell.setColspan(2);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		cell.setPadding(10);
		table.addCell(cell);

		// units
		addDataLine(table, 1, 1, new String[] { "Hz" }, new String[] { "dBc/Hz" }, LGRAY, DGRAY);

		// fill table
		int count = 0;
		for (final Marker m : markers) {
			// count keeps rising past 28, but continue skips those markers, so at most 28 rows are
			// drawn.
			if (++count > 28)
				continue;
			final String str1 = String.format("%.0f", m.getFrequency());
			final String str2 = String.format("%.1f", m.getCurrentValue());
			addDataLine(table, 2, 1, new String[] { str1 }, new String[] { str2 }, WHITE, DGRAY);
		}
		// The single null entry makes addDataLine draw two borderless white cells, a spacer row
		// under the list.
		addDataLine(table, 2, 1, new String[1], new String[1], WHITE, DGRAY);

		return table;
	}

	public PdfPTable report_getSpurTable(PlotPanel plotPanel) {
		final List<Spur> spurs = new ArrayList<Spur>();
		// Sorting and trimming act on this new list, so the dataset's own list keeps its order and
		// length.
		spurs.addAll(plotPanel.getSelectedDataset().getSpurList());

		// only display 28 lines
		Collections.sort(spurs, new Comparator<Spur>() {
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.threshold == e2.threshold)
					return 0;
				else
					return (e1.threshold < e2.threshold) ? 1 : -1;
			}

		});
		// The trimmed list is re-sorted below, so which spurs survive depends on thresholds while
		// the printed order depends on frequency.
		while (spurs.size() > 28)
			spurs.remove(spurs.size() - 1);

		// then display sorted by frequency
		Collections.sort(spurs, new Comparator<Spur>() {
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.frequency == e2.frequency)
					return 0;
				else
					return (e1.frequency > e2.frequency) ? 1 : -1;
			}

		});

		final PdfPTable table = new PdfPTable(new float[] { 0.5f, 0.4f });
		table.setWidthPercentage(100);

		// set title
		cell = new PdfPCell(new Paragraph(new Chunk("Spurs", FONT_NORM_N)));
		cell.setColspan(2);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		cell.setPadding(10);
		table.addCell(cell);

		// units
		addDataLine(table, 1, 1, new String[] { "Hz" }, new String[] { ISample.eUnit.dBc_p_Hz.toString() }, LGRAY, DGRAY);

		// fill table
		int count = 0;
		for (final Spur s : spurs) {
			if (++count > 28)
				continue;
			final String str1 = String.format("%.0f", s.frequency);
			// Each spur value is taken in dBc/Hz, the same unit as the header row above.
			final String str2 = String.format("%.1f", s.getValue(false, ISample.eUnit.dBc_p_Hz));
			addDataLine(table, 2, 1, new String[] { str1 }, new String[] { str2 }, WHITE, DGRAY);
		}
		addDataLine(table, 2, 1, new String[1], new String[1], WHITE, DGRAY);

		return table;
	}

	/**
	 * Label/value table with widths 0.3 and 0.8 showing jitter figures from the chart panel.
	 * Jitter is stored in seconds and multiplied by 1e12 for picoseconds, so 1.5e-13 s prints
	 * "0.1500 ps".
	 */
	public PdfPTable report_getStatTable(PlotPanel plotPanel) {
		final APChartPanel.Jitter jitter = plotPanel.getChartPanel().getJitter();

		final PdfPTable table = new PdfPTable(new float[] { 0.3f, 0.8f });
		table.setWidthPercentage(100);

		// set title
		cell = new PdfPCell(new Paragraph(new Chunk("Residual Noise", FONT_NORM_N)));
		cell.setColspan(2);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setBackgroundColor(WHITE);
		cell.setBorderColor(WHITE);
		cell.setPadding(10);
		table.addCell(cell);

		addFirstPageLine(table, "Range", String.format("%s - %s", APChartPanel.getFreqStr(jitter.range.getLowerBound()), APChartPanel.getFreqStr(jitter.range.getUpperBound())), WHITE, WHITE);
		addFirstPageLine(table, "RMS Jitter", String.format("%.4f ps", jitter.jitter * 1e12), WHITE, WHITE);
		addFirstPageLine(table, "Residual PM", String.format("%.4f °", jitter.pm), WHITE, WHITE);
		addFirstPageLine(table, "Residual FM", String.format("%s", APChartPanel.getFreqStr(jitter.fm)), WHITE, WHITE);
		// The integral phase noise is labelled with the width of the range, upper minus lower
		// bound; a range of 10 Hz to 1 MHz passes 999990 Hz to getFreqStr.
		addFirstPageLine(table, "Integral PhN", String.format("%.1f dBc / %s", jitter.intPhn, APChartPanel.getFreqStr(jitter.range.getUpperBound() - jitter.range.getLowerBound())), WHITE, WHITE);
		return table;
	}

	/**
	 * Returns null instead of throwing when the file cannot be read or parsed, so callers must
	 * handle a null image.
	 */
	public Image loadImage(String file) {
		Image image = null;
		try {
			image = Image.getInstance(file);
		} catch (IOException e) {
			Log.exception(e);
		} catch (BadElementException e) {
			Log.exception(e);
		}
		return image;
	}

	/**
	 * Every page table starts with this row. The title spans all columns, sits bottom-right in
	 * bold italic and keeps only its bottom border, which underlines it. The table is set to the
	 * full page width.
	 */
	public PdfPTable getHeaderTable(float[] colRelWidth, String title) {
		final PdfPTable table = new PdfPTable(colRelWidth);
		table.setWidthPercentage(100);

		// set title
		cell = new PdfPCell(new Paragraph(new Chunk(title, FONT_NORM_BI)));
		cell.setColspan(colRelWidth.length);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setBackgroundColor(WHITE);
		cell.setPadding(10);
		cell.disableBorderSide(Rectangle.TOP);
		cell.disableBorderSide(Rectangle.LEFT);
		cell.disableBorderSide(Rectangle.RIGHT);
		table.addCell(cell);

		return table;
	}

	/**
	 * Adds one header row in which each label takes a two-column cell, and every label after the
	 * first is preceded by a one-column white spacer; n labels therefore fill 3n - 1 columns, e.g.
	 * 7 labels fill 20.
	 */
	public void addDataLineHeader(PdfPTable table, int align1, String[] labels, BaseColor col) {
		final int n = labels.length;
		for (int i = 0; i < n; i++) {
			// blank line between labels
			if (i != 0) {
				cell = new PdfPCell(new Paragraph(""));
				cell.setBackgroundColor(WHITE);
				cell.setBorderColor(WHITE);
				table.addCell(cell);
			}

			boolean empty = labels[i] == null;
			if (empty)
				labels[i] = "";

			// label
			cell = new PdfPCell(new Paragraph(new Chunk(labels[i], FONT_NORM_N)));
			cell.setColspan(2);
			cell.setPaddingBottom(10);
			cell.setBorderColor(WHITE);
			cell.setHorizontalAlignment(align1);
			cell.setBackgroundColor(empty ? WHITE : col);
			table.addCell(cell);
		}
	}

	/**
	 * Same layout as the header row: each entry becomes a frequency cell and a value cell, and
	 * every entry after the first is preceded by a borderless spacer, so n entries fill 3n - 1
	 * columns.
	 */
	public void addDataLine(PdfPTable table, int align1, int align2, String[] freqStr, String[] valStr, BaseColor col, BaseColor colBorder) {
		final int n = freqStr.length;
		for (int i = 0; i < n; i++) {
			// blank line between labels
			if (i != 0) {
				cell = new PdfPCell(new Paragraph(""));
				cell.setBackgroundColor(WHITE);
				cell.disableBorderSide(Rectangle.LEFT);
				cell.disableBorderSide(Rectangle.BOTTOM);
				cell.disableBorderSide(Rectangle.TOP);
				cell.disableBorderSide(Rectangle.RIGHT);
				table.addCell(cell);
			}

			boolean emtpy = freqStr[i] == null;
			if (emtpy) {
				// A null frequency marks the whole entry as blank. Both strings are set to "" in
				// the caller's arrays, and both cells are drawn white with no borders.
				valStr[i] = "";
				freqStr[i] = "";
			}
			// frequency
			cell = new PdfPCell(new Paragraph(new Chunk(freqStr[i], FONT_SMALL_N)));
			cell.setHorizontalAlignment(align1);
			cell.setBackgroundColor(emtpy ? WHITE : col);
			cell.setBorderColor(colBorder);
			if (emtpy) {
				cell.disableBorderSide(Rectangle.LEFT);
				cell.disableBorderSide(Rectangle.BOTTOM);
				cell.disableBorderSide(Rectangle.TOP);
				cell.disableBorderSide(Rectangle.RIGHT);
			}
			table.addCell(cell);

			// value
			cell = new PdfPCell(new Paragraph(new Chunk(valStr[i], FONT_SMALL_N)));
			cell.setHorizontalAlignment(align2);
			cell.setBackgroundColor(emtpy ? WHITE : col);
			cell.setBorderColor(colBorder);
			if (emtpy) {
				cell.disableBorderSide(Rectangle.LEFT);
				cell.disableBorderSide(Rectangle.BOTTOM);
				cell.disableBorderSide(Rectangle.TOP);
				cell.disableBorderSide(Rectangle.RIGHT);
			}
			table.addCell(cell);
		}
	}

	/**
	 * Adds one label/value row to a two-column table: the label is right-aligned with right
	 * padding and the value left-aligned with left padding, so the two meet at the column
	 * boundary.
	 */
	public void addFirstPageLine(PdfPTable table, String str1, String str2, BaseColor col, BaseColor borderCol) {
		cell = new PdfPCell(new Paragraph(new Chunk(str1, FONT_NORM_N)));
		cell.setPaddingRight(10);
		cell.setBorderColor(borderCol);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cell.setBackgroundColor(col);
		table.addCell(cell);

		cell = new PdfPCell(new Paragraph(new Chunk(str2, FONT_NORM_N)));
		cell.setPaddingLeft(10);
		cell.setBorderColor(borderCol);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setBackgroundColor(col);
		table.addCell(cell);
	}

	/**
	 * Large bold centred title spanning numberOfCols columns, keeping only its top border, with
	 * extra padding above to set it apart from the header row.
	 */
	public void addTitle(PdfPTable table, String titleStr, int numberOfCols) {
		cell = new PdfPCell(new Paragraph(new Chunk(titleStr, FONT_BIG_N)));
		cell.disableBorderSide(Rectangle.BOTTOM);
		cell.disableBorderSide(Rectangle.RIGHT);
		cell.disableBorderSide(Rectangle.LEFT);
		cell.setColspan(numberOfCols);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setBackgroundColor(WHITE);
		cell.setPaddingTop(20);
		cell.setPaddingBottom(10);
		table.addCell(cell);
	}
}
