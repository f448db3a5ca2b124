/*
 * Extends a JFreeChart panel with overlays painted after the chart itself: vertical frequency
 * markers, horizontal level lines and, for phase-noise plots only, a stack of information boxes in
 * the top-right corner of the data area plus a timestamp. The marker and spur lists are replaced
 * through setters and read during painting, and both sides lock the same list so that a paint sees
 * either the old or the new contents. Phase-noise panels also host two small Swing control panels,
 * a jitter-range editor and a spur-unit selector, which are positioned by hand during each paint.
 * Those controls write their values to ConfigManager. The paint then reads the jitter range and
 * spur unit back from ConfigManager.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.HorizontalMarker;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

/**
 * This component extends the JFreeChart {@link ChartPanel} by many features and custom
 * rendering methods for the resulting chart.
 *
 */
public class APChartPanel extends ChartPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Level lines drawn across the full plot width; only entries whose position lies inside the
	 * visible range axis are painted.
	 */
	private final List<HorizontalMarker> hMarkers;
	/**
	 * Frequency markers; also the rows of the marker list box, so its size sets that box's height.
	 */
	private final List<Marker> markers;
	/**
	 * Spurs listed in the spur box and numbered on the plot; the box header reports this list's
	 * size as the "strongest" count.
	 */
	private final List<Spur> spurList;
	private boolean showJitter, showBasicInformation;
	/**
	 * jitter is in seconds (it is shown multiplied by 1e12 as ps), pm is shown in degrees and fm
	 * is formatted as a frequency.
	 */
	private double jitter, pm, fm;
	/**
	 * Chooses between the five-line residual-noise readout and the "no dataset selected" message,
	 * and makes getJitterFrequency return -1 when false.
	 */
	private boolean jitterData;
	/**
	 * beatPower is never set by the constructor, so it stays 0.0 and is shown as "0.0 dBm" until
	 * setDataInformation supplies a value; readings at or below -25 are shown as "no power
	 * measurement".
	 */
	private double intPhn, fC, beatPower;

	/**
	 * Base fill colour of every info box, brightened by Helper.brighter before use; starts as
	 * white.
	 */
	private Color c;

	private String dataName;
	/**
	 * Markers drawn with the wide stroke and the larger pointer; filled by setMarkers.
	 */
	private final Set<Marker> selMark;

	private boolean showMarkersList = false;
	private boolean showSpurList;
	private final boolean phaseNoisePlot;
	/**
	 * Receives save requests and jitter-range changes, and supplies the current y unit used to
	 * place spur numbers.
	 */
	private final PlotPanel plotPanel;

	/**
	 * @param phaseNoisePlot Additional data/information will only be drawn if true
	 */
	public APChartPanel(PlotPanel plotPanel, JFreeChart chart, boolean phaseNoisePlot) {
		super(chart);
		this.plotPanel = plotPanel;
		this.phaseNoisePlot = phaseNoisePlot;
		// Synchronized wrappers, because drawAdditionalStuff iterates inside synchronized blocks
		// on these same objects.
		hMarkers = Collections.synchronizedList(new ArrayList<HorizontalMarker>());
		markers = Collections.synchronizedList(new ArrayList<Marker>());
		spurList = Collections.synchronizedList(new ArrayList<Spur>());
		showJitter = false;
		jitterData = false;
		jitter = 0;
		intPhn = 0;
		pm = 0;
		fm = 0;
		fC = 0;
		c = new Color(1.0F, 1.0F, 1.0F);

		dataName = "";
		selMark = new HashSet<Marker>();

		// With a null layout the two control panels get no automatic placement;
		// drawAdditionalStuff sets their bounds on every paint. For other plots both panel fields
		// stay null, which is fine because painting returns before reaching them.
		if (this.phaseNoisePlot) {
			this.setLayout(null);

			jitterRangePanel = new JPanel();
			JLabel lab = new JLabel(" - ");
			JLabel tagLab = new JLabel("Range:");
			lab.setFont(new Font(null, Font.PLAIN, 10));
			tagLab.setFont(lab.getFont());
			lab.setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			tagLab.setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			lab.setOpaque(false);
			lab.setHorizontalAlignment(SwingConstants.CENTER);
			jitterRangePanel.setOpaque(false);
			jitterRangePanel.setLayout(new MigLayout("insets 0", "", ""));
			jitterRangePanel.add(tagLab, "");
			// getJitterRangeFields creates the array on first call and returns the same array
			// afterwards, so both calls refer to the fields of one pair.
			jitterRangePanel.add(getJitterRangeFields()[0], "w 80!");
			jitterRangePanel.add(lab, "");
			jitterRangePanel.add(getJitterRangeFields()[1], "w 80!");

			spurUnitPanel = new JPanel();
			JLabel spurTagLab = new JLabel("Unit");
			spurTagLab.setFont(new Font(null, Font.PLAIN, 10));
			spurTagLab.setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			spurTagLab.setOpaque(false);
			spurTagLab.setHorizontalAlignment(SwingConstants.CENTER);
			spurUnitPanel.setOpaque(false);
			spurUnitPanel.setLayout(new MigLayout("insets 0", "", ""));
			spurUnitPanel.add(spurTagLab, "");
			spurUnitPanel.add(getSpurUnitComboBox(), "");
		}
	}

	/**
	 * @param newMarker
	 * @param selectedMarkers
	 */
	public void setMarkers(ArrayList<Marker> newMarker, Object[] selectedMarkers) {
		// Clearing and refilling under one lock keeps a concurrent paint from seeing a half-filled
		// list.
		synchronized (markers) {
			markers.clear();
			for (Marker m : newMarker)
				markers.add(m);
		}
		// Each selected entry is cast to Marker, so an array holding any other type throws
		// ClassCastException after the marker list has already been replaced.
		selMark.clear();
		for (int i = 0; i < selectedMarkers.length; i++)
			selMark.add((Marker) selectedMarkers[i]);

		this.repaint();
	}

	/**
	 * @param newMarker
	 */
	public void setHMarkers(ArrayList<HorizontalMarker> newMarker) {
		hMarkers.clear();
		for (HorizontalMarker m : newMarker)
			hMarkers.add(m);
		this.repaint();
	}

	/**
	 * @param newMarker
	 */
	public void addHMarkers(ArrayList<HorizontalMarker> newMarker) {
		// Appends without checking for duplicates; the same line can be drawn more than once.
		for (HorizontalMarker m : newMarker)
			hMarkers.add(m);
		this.repaint();
	}

	/**
	 * @param spurs
	 */
	public void setSpurArray(ArrayList<Spur> spurs) {
		synchronized (spurList) {
			spurList.clear();
			// A null argument simply leaves the spur list empty.
			if (spurs != null) {
				spurList.addAll(spurs);
			}
		}
		this.repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jfree.chart.ChartPanel#paintComponent(java.awt.Graphics)
	 */
	@Override
	public void paintComponent(Graphics g) {
		// Any exception from the chart's own painting is discarded so that the overlays are still
		// drawn.
		try {
			super.paintComponent(g);

		} catch (Exception e) {
		}
		drawAdditionalStuff(g);
	}

	/**
	 * @param fC
	 * @param jitter
	 * @param pm
	 * @param fm
	 * @param integralPhaseNoise
	 * @param r
	 * @param c
	 */
	public void setJitter(String dataName, boolean data, double fC, double jitter, double pm, double fm,
			double integralPhaseNoise, Range r, Color c) {
		// The jitter range shown on screen is not taken from the arguments; painting reads it from
		// ConfigManager each time.
		this.dataName = dataName;
		this.c = c;
		this.jitterData = data;
		this.jitter = jitter;
		this.pm = pm;
		this.fm = fm;
		this.intPhn = integralPhaseNoise;
		this.fC = fC;

		// updateUI is overridden below to only repaint.
		updateUI();
	}

	/**
	 * Returns a Jitter object configured by the most recent call of
	 * {@link #setJitter(String, boolean, double, double, double, double, double, Range, Color)}
	 * together with the current jitter range.
	 *
	 * @return
	 */
	public Jitter getJitter() {
		// The range is read from ConfigManager at call time, so it reflects the latest edit even
		// if setJitter was called earlier.
		return new Jitter(fC, jitter, pm, fm, intPhn,
				new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]));
	}

	/**
	 * Plain value holder with public fields; values are copied in and not linked back to the
	 * panel.
	 */
	public class Jitter {
		public double fC, jitter, pm, fm, intPhn;
		public Range range;

		public Jitter(double fC, double jitter, double pm, double fm, double integralPhaseNoise, Range r) {
			this.jitter = jitter;
			this.pm = pm;
			this.fm = fm;
			this.intPhn = integralPhaseNoise;
			this.fC = fC;
			this.range = r;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#updateUI()
	 */
	@Override
	public void updateUI() {
		// Only repaints instead of reinstalling a look-and-feel delegate. JPanel's constructor
		// also calls updateUI, so this runs once before any field of this class is assigned.
		this.repaint();
	}

	/**
	 * @return
	 */
	public double getJitterFrequency() {
		// -1.0 marks that no jitter data is available; otherwise the carrier frequency is
		// returned.
		return jitterData ? fC : -1.0;
	}

	/**
	 * @param show
	 */
	public void setShowJitter(boolean show) {
		showJitter = show;
		try {
			this.updateUI();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * @param show
	 */
	public void setShowBasicInformation(boolean show) {
		showBasicInformation = show;
		try {
			this.updateUI();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Returns a string of a given frequency with a fitting unit (Hz, kHz, MHz, GHz).
	 *
	 * @param f
	 * @return
	 */
	public static String getFreqStr(double f) {
		// Units and decimals are picked by magnitude, e.g. 0.5 gives "0.50Hz", 1500 gives "1.50
		// kHz", 2.5e6 gives "2.500000 MHz" and 3e9 gives "3.000000000 GHz". Negative values fall
		// into the first branch.
		String ret = "";
		if (f < 1)
			ret = String.format("%.2fHz", f);
		else if (f < 1000)
			ret = String.format("%.0f Hz", f);
		else if (f < 10000)
			ret = String.format("%.2f kHz", f / 1000);
		else if (f < 100000)
			ret = String.format("%.1f kHz", f / 1000);
		else if (f < 1000000)
			ret = String.format("%.0f kHz", f / 1000);
		else if (f < 10000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else if (f < 100000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else if (f < 1000000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else
			ret = String.format("%.9f GHz", f / 1000000000);
		return ret;
	}

	/**
	 * @param f
	 * @return
	 */
	public static String getFreqStrPlus(double f) {
		// Same thresholds as getFreqStr with one more decimal below 1 MHz, e.g. 1500 gives "1.500
		// kHz" and 250 gives "250.0 Hz".
		String ret = "";
		if (f < 1)
			ret = String.format("%.3fHz", f);
		else if (f < 1000)
			ret = String.format("%.1f Hz", f);
		else if (f < 10000)
			ret = String.format("%.3f kHz", f / 1000);
		else if (f < 100000)
			ret = String.format("%.2f kHz", f / 1000);
		else if (f < 1000000)
			ret = String.format("%.1f kHz", f / 1000);
		else if (f < 10000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else if (f < 100000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else if (f < 1000000000)
			ret = String.format("%.6f MHz", f / 1000000);
		else
			ret = String.format("%.9f GHz", f / 1000000000);
		return ret;
	}

	/**
	 * @return
	 */
	public boolean isShowJitter() {
		return showJitter;
	}

	/**
	 * @return
	 */
	public boolean isShowBasicInformation() {
		return showBasicInformation;
	}

	/**
	 * @param show
	 */
	public void setShowMarkersList(boolean show) {
		// Does not repaint; the change shows on the next paint.
		showMarkersList = show;
	}

	/**
	 * @return
	 */
	public boolean isShowMarkerList() {
		return showMarkersList;
	}

	/**
	 * @param show
	 */
	public void setShowSpurList(boolean show) {
		showSpurList = show;
	}

	/**
	 * @return
	 */
	public boolean isShowSpurList() {
		return showSpurList;
	}

	/**
	 * Opens the system print dialog with a landscape page; the page is rendered by this panel's
	 * print method, and a printing error is shown in a message dialog. Cancelling the dialog
	 * prints nothing.
	 */
	public void createChartPrintJob() {
		PrinterJob job = PrinterJob.getPrinterJob();

		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.LANDSCAPE);

		job.setPrintable(this, pf);

		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				JOptionPane.showMessageDialog(this, e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jfree.chart.ChartPanel#doSaveAs()
	 */
	@Override
	public void doSaveAs() throws IOException {
		// Phase-noise plots are saved through the owning PlotPanel instead of the chart panel's
		// own save dialog.
		if (phaseNoisePlot)
			plotPanel.userSavePlotToFile();
		else
			super.doSaveAs();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		// Everything is drawn on page index 0; any other index ends the job.
		if (pageIndex != 0)
			return NO_SUCH_PAGE;
		// After printing, the background is set to PlotPanel.chartbgColor, not to whatever paint
		// the chart had before.
		this.getChart().setBackgroundPaint(Color.white);
		Graphics2D g2 = (Graphics2D) g;
		double x = pf.getImageableX();
		double y = pf.getImageableY();
		double w = pf.getImageableWidth();
		double h = pf.getImageableHeight();
		Dimension beforeSize = this.getSize();
		// Resizing the panel to the imageable area makes getScreenDataArea and all overlay
		// positions fit the page; the translate shifts drawing past the page margins.
		this.setSize((int) w, (int) h);
		g2.translate(x, y);
		this.paintComponent(g2);
		this.setSize(beforeSize);
		this.getChart().setBackgroundPaint(PlotPanel.chartbgColor);
		return PAGE_EXISTS;
	}

	private final BasicStroke stroke = new BasicStroke(1.0f);
	private final BasicStroke wideStroke = new BasicStroke(2.0f);

	private JPanel jitterRangePanel;
	private JPanel spurUnitPanel;
	private JComboBox spurUnitComboBox;

	private JTextField[] jitterRangeFields;

	/**
	 * Both fields are parsed with Helper.parseDouble, passing the stored ConfigManager bound as
	 * the second argument. The array then goes through PlotPanel.checkJitterRange before storing,
	 * so whatever that call leaves in d is what ConfigManager and the plot panel receive.
	 */
	private void updateJitterRange() {
		double[] d = new double[] { 0, 0 };
		d[0] = Helper.parseDouble(getJitterRangeFields()[0].getText(), ConfigManager.getJitterRange()[0]);
		d[1] = Helper.parseDouble(getJitterRangeFields()[1].getText(), ConfigManager.getJitterRange()[1]);
		PlotPanel.checkJitterRange(d);
		ConfigManager.setJitterRange(d[0], d[1]);

		plotPanel.setJitterRange(d[0], d[1]);
	}

	/**
	 * On first call builds both fields with shared listeners: losing focus or pressing Enter in
	 * either field commits both values through updateJitterRange.
	 */
	private JTextField[] getJitterRangeFields() {
		if (jitterRangeFields == null) {
			jitterRangeFields = new JTextField[2];
			jitterRangeFields[0] = new JTextField();
			jitterRangeFields[1] = new JTextField();
			jitterRangeFields[0].setHorizontalAlignment(SwingConstants.RIGHT);
			jitterRangeFields[1].setHorizontalAlignment(SwingConstants.RIGHT);
			jitterRangeFields[0].setFont(new Font(null, Font.PLAIN, 10));
			jitterRangeFields[1].setFont(new Font(null, Font.PLAIN, 10));
			jitterRangeFields[0].setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			// Edits to both fields pass through a FrequencyOnlyDocumentFilter.
			jitterRangeFields[1].setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			((AbstractDocument) jitterRangeFields[0].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());
			((AbstractDocument) jitterRangeFields[1].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());

			FocusAdapter fa = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					updateJitterRange();
				}
			};
			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateJitterRange();
				}
			};
			jitterRangeFields[0].addFocusListener(fa);
			jitterRangeFields[1].addFocusListener(fa);
			jitterRangeFields[0].addActionListener(al);
			jitterRangeFields[1].addActionListener(al);
			// Initial text shows the stored range with one decimal, e.g. 10.0 and 1000000.0.
			jitterRangeFields[0].setText(String.format("%.1f", ConfigManager.getJitterRange()[0]));
			jitterRangeFields[1].setText(String.format("%.1f", ConfigManager.getJitterRange()[1]));

			// The fields are handed to ConfigManager, which keeps a reference to them.
			ConfigManager.addJitterRangeList(jitterRangeFields);
		}
		return jitterRangeFields;
	}

	/**
	 * Returns null for panels that are not phase-noise plots, since nothing is created then.
	 */
	private JComboBox getSpurUnitComboBox() {
		if (spurUnitComboBox == null && phaseNoisePlot) {

			spurUnitComboBox = new JComboBox();
			Vector<ISample.eUnit> spurUnitVec = new Vector<>();
			spurUnitVec.add(ISample.eUnit.dBc);
			spurUnitVec.add(ISample.eUnit.dBc_p_Hz);
			DefaultComboBoxModel spurUnitModel = new DefaultComboBoxModel<>(spurUnitVec);
			spurUnitComboBox.setModel(spurUnitModel);
			spurUnitComboBox.setFont(new Font(null, Font.PLAIN, 10));
			spurUnitComboBox.setForeground(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			spurUnitComboBox.setFocusable(false);

			// Swing fires this listener for both the deselected and the selected item on one
			// change; both calls read the current selection, so the same unit is stored and the
			// plot is refreshed twice.
			spurUnitComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					ConfigManager.setCurrentSpurUnit((ISample.eUnit) spurUnitComboBox.getSelectedItem());
					ConfigManager.refreshPlot();
				}
			});
			ConfigManager.addSpurUnitList(spurUnitComboBox);
			// The listener is attached before this call, so if the stored unit differs from the
			// default first entry, selecting it fires the listener and triggers a plot refresh.
			spurUnitComboBox.setSelectedItem(ConfigManager.getCurrentSpurUnit());
		}
		return spurUnitComboBox;
	}

	/**
	 * Paints markers and level lines for every chart, then for phase-noise plots the stacked info
	 * boxes and the timestamp. Each box's height is computed first, because a box's top is the sum
	 * of the heights of the enabled boxes above it.
	 */
	private void drawAdditionalStuff(Graphics g) {
		Rectangle2D plotArea = this.getScreenDataArea();
		XYPlot plot = this.getChart().getXYPlot();
		Range xRange = plot.getDomainAxis().getRange();
		Range yRange = plot.getRangeAxis().getRange();

		g.setFont(new Font(null, Font.PLAIN, 10));
		FontMetrics met = g.getFontMetrics();

		// For a range axis drawn with low values at the bottom, yUp is the bottom pixel row of the
		// data area and yDown the top one; likewise xUp and xDown are the left and right pixel
		// columns.
		int yUp = (int) plot.getRangeAxis().valueToJava2D(yRange.getLowerBound(), plotArea, plot.getRangeAxisEdge());
		int yDown = (int) plot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), plotArea, plot.getRangeAxisEdge());
		int xUp = (int) plot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), plotArea, plot.getDomainAxisEdge());
		int xDown = (int) plot.getDomainAxis().valueToJava2D(xRange.getUpperBound(), plotArea, plot.getDomainAxisEdge());
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		synchronized (markers) {
			for (Marker m : markers) {
				// Inclusive bounds: a marker exactly on an axis limit is still drawn.
				if (m.getFrequency() >= xRange.getLowerBound() && m.getFrequency() <= xRange.getUpperBound())
					this.drawMarker(g, m, yUp, yDown);
			}
		}

		// drawMarker may leave the wide stroke set, so the thin stroke is restored before the
		// level lines.
		g2.setStroke(stroke);
		synchronized (hMarkers) {
			for (HorizontalMarker m : hMarkers) {
				if (m.getPosition() >= yRange.getLowerBound() && m.getPosition() <= yRange.getUpperBound())
					this.drawHMarker(g, m, xUp, xDown);
			}
		}

		if (!phaseNoisePlot)
			return;

		int x = (int) plotArea.getX();
		int y = (int) plotArea.getY();
		int border = 10, margin = 5;
		int boxWidth = 250;
		int width = (int) plotArea.getWidth();
		// The inner condition is always true here, so the box holds two text lines. With border
		// 10, line height 13 and ascent 10 this gives 10 + 16 + 10 + 3 + 10 = 49. Every box is
		// filled with height minus border, leaving a 10 px gap before the next box.
		int hInfo = showBasicInformation ? (border + (showBasicInformation ? 1 : 0) * (met.getHeight() + 3)
				+ met.getAscent() + 3 + border) : 0;
		// Five text rows when data exists, plus 25 px reserved for the jitter range panel at the
		// bottom of the box.
		int hJitt = showJitter ? (border + (jitterData ? 5 : 0) * (met.getHeight() + 3) + 25 + met.getAscent()
				+ 3 + border) : 0;
		// One row per marker or spur below a header row, so the box grows with the list size.
		int hMark = showMarkersList ? (border + markers.size() * (met.getHeight() + 3) + met.getAscent() + 3
				+ border) : 0;
		int hSpur = showSpurList ? (border + spurList.size() * (met.getHeight() + 3) + met.getAscent() + 3
				+ border) : 0;
		// All boxes share one left edge: 250 px wide, right-aligned 10 px inside the data area.
		int xLeft = x + width - border - boxWidth;
		if (showBasicInformation) {
			int yTop = y + border;
			g.setColor(Helper.brighter(c, 0.1));
			g.fillRect(xLeft, yTop, boxWidth, hInfo - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.3f));
			g.drawRect(xLeft, yTop, boxWidth, hInfo - border);

			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			int asc = met.getAscent();
			int height = met.getHeight();
			int xS = xLeft + 5;
			int yS = yTop + 5 + asc;
			int hJ = height + 3;
			g.drawString("Carrier:", xS, yS);
			g.drawString(String.format("%s", getFreqStr(fC)), xS + g.getFontMetrics().stringWidth("Carrier: ") + 10, yS);
			// Uses the same x offset as the carrier value so both readings line up in one column.
			if (beatPower > -25) {
				g.drawString(String.format("%.1f dBm", beatPower),
						xS + g.getFontMetrics().stringWidth("Carrier: ") + 10, yS + hJ);
			} else {
				g.drawString("no power measurement", xS + g.getFontMetrics().stringWidth("Carrier: ") + 10, yS + hJ);
			}
		}

		if (showJitter) {
			// Placed below the info box; hInfo is 0 when that box is hidden, so the jitter box
			// then starts at the top.
			int yTop = y + hInfo + border;
			g.setColor(Helper.brighter(c, 0.1));
			g.fillRect(xLeft, yTop, boxWidth, hJitt - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.3f));
			g.drawRect(xLeft, yTop, boxWidth, hJitt - border);

			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			try {
				int asc = met.getAscent();
				int height = met.getHeight();
				int xS = xLeft + 5;
				int yS = yTop + 5 + asc;
				int tJ = 10;
				int hJ = height + 3;
				if (jitterData) {
					g.drawString(String.format("Residual Noise of '%s'", dataName), xS, yS);
					g.drawString(String.format("Range: [%s - %s] ", getFreqStr(ConfigManager.getJitterRange()[0]),
							getFreqStr(ConfigManager.getJitterRange()[1])), xS, yS + hJ);
					g.drawString(String.format("RMS Jitter: %.4fps", jitter * 1e12), xS + tJ, yS + 2 * hJ);
					g.drawString(String.format("Residual PM: %.4f°", pm), xS + tJ, yS + 3 * hJ);
					g.drawString(String.format("Residual FM: %s", getFreqStrPlus(fm)), xS + tJ, yS + 4 * hJ);
					// The width shown after the slash is the difference of the two range bounds,
					// e.g. 10 Hz to 1 MHz gives "999.99 kHz" from getFreqStr.
					g.drawString(String.format("Integral PhN: %.1fdBc / %s", intPhn,
							getFreqStr(ConfigManager.getJitterRange()[1] - ConfigManager.getJitterRange()[0])), xS + tJ,
							yS + 5 * hJ);
				} else
					g.drawString(String.format("no dataset selected or no data within range"), xS + tJ, yS);
				// With no layout manager these bounds are the only positioning. The panel sits in
				// the last 25 px of the box, and it is added as a child only the first time it is
				// needed.
				jitterRangePanel.setBounds(xS + 10, yTop + hJitt - border - 25, 230, 25);
				if (!Arrays.asList(this.getComponents()).contains(jitterRangePanel)) {
					this.add(jitterRangePanel);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} else
			this.remove(jitterRangePanel);

		if (showMarkersList) {
			// Stacked below the info and jitter boxes, each contributing 0 when hidden.
			int yTop = y + hInfo + hJitt + border;
			int wNumb = 10;
			g.setColor(Helper.brighter(c, 0.1));
			g.fillRect(xLeft, yTop, boxWidth, hMark - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.3f));
			g.drawRect(xLeft, yTop, boxWidth, hMark - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			g.drawString("Markers:", xLeft + 5, yTop + 5 + met.getAscent());
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			synchronized (markers) {
				for (int i = 0; i < markers.size(); i++) {
					int xS = xLeft + 10;
					int yS = yTop + 5 + met.getAscent();
					int hJ = met.getHeight() + 3;
					g.setFont(new Font(null, Font.PLAIN, 9));
					g.setColor(Color.green.darker().darker());
					g.drawString(String.format("%d", markers.get(i).number), xS, yS + (i + 1) * hJ);
					g.setFont(new Font(null, Font.PLAIN, 10));
					g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
					String valueStr = markers.get(i).getPositionString();
					// Position strings are right-aligned to xS + 65 and value strings to xS + 160,
					// so numbers of different widths line up.
					g.drawString(valueStr, xS + 10 + 55 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
					valueStr = markers.get(i).getValueString();
					g.drawString(valueStr, xS + 10 + 150 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
				}
			}
		}

		if (showSpurList) {
			int yTop = y + hInfo + hJitt + hMark + border;
			int wNumb = 10;
			g.setColor(Helper.brighter(c, 0.1));
			g.fillRect(xLeft, yTop, boxWidth, hSpur - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.3f));
			g.drawRect(xLeft, yTop, boxWidth, hSpur - border);
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
			g.drawString(String.format("Spurs (strongest %d):", spurList.size()), xLeft + 5, yTop + 5 + met.getAscent());
			synchronized (spurList) {
				for (int i = 0; i < spurList.size(); i++) {
					Spur currentSpur = spurList.get(i);
					// Two values: one in the user-selected spur unit for the text row, and one in
					// the plot's current y unit so the number lands on the curve.
					double spurValueUnit = currentSpur.getValue(false, ConfigManager.getCurrentSpurUnit());
					double spurValue = currentSpur.getValue(false, plotPanel.getCurrentAxes().yUnit);
					String spurUnitStr = ConfigManager.getCurrentSpurUnit().toString();
					int xS = xLeft + 10;
					int yS = yTop + 5 + met.getAscent();
					int hJ = met.getHeight() + 3;
					g.setFont(new Font(null, Font.PLAIN, 9));
					g.setColor(Color.blue);
					g.drawString(String.format("%d", i + 1), xS, yS + (i + 1) * hJ);
					// Drawn with the 9-point blue font set just above, so the plot labels match
					// the list numbering.
					numberSpur(g, currentSpur.frequency, spurValue, String.format("%d", i + 1));
					g.setFont(new Font(null, Font.PLAIN, 10));
					g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
					String valueStr = freq2Str(currentSpur.frequency);
					g.drawString(valueStr, xS + 10 + 55 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
					valueStr = String.format("%.1f %s", spurValueUnit, spurUnitStr);
					g.drawString(valueStr, xS + 10 + 190 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
				}
			}
			// The unit selector sits in the top-right part of the spur box, on the same line as
			// the header text.
			spurUnitPanel.setBounds((int) (xLeft + 150.0), yTop + 2, 100, 25);
			if (!Arrays.asList(this.getComponents()).contains(spurUnitPanel)) {
				this.add(spurUnitPanel);
			}

		} else
			this.remove(spurUnitPanel);

		g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
		// Default SimpleDateFormat pattern for the current locale, right-aligned 2 px inside the
		// bottom-right corner of the data area; the earlier return means this point is reached
		// only for phase-noise plots.
		String dateStr = new SimpleDateFormat().format(Calendar.getInstance().getTime());
		x = (int) (plotArea.getX() + plotArea.getWidth()) - met.stringWidth(dateStr) - 2;
		y = (int) (plotArea.getY() + plotArea.getHeight()) - 2;
		if (isPhaseNoisePlot())
			g.drawString(dateStr, x, y);
	}

	/**
	 * Shorter labels for the spur list, e.g. 5 gives "5.0 Hz", 2500 gives "2.50 kHz", 250000 gives
	 * "250.0 kHz" and 3e6 gives "3.00 MHz".
	 */
	private static String freq2Str(double value) {
		String outStr = "";
		if (value < 1)
			outStr = String.format("%.2f Hz", value);
		else if (value < 10)
			outStr = String.format("%.1f Hz", value);
		else if (value < 1000)
			outStr = String.format("%.0f Hz", value);
		else if (value < 10000)
			outStr = String.format("%.2f kHz", value / 1000);
		else if (value < 1000000)
			outStr = String.format("%.1f kHz", value / 1000);
		else
			outStr = String.format("%.2f MHz", value / (1000 * 1000));
		return outStr;
	}

	/**
	 * @param g
	 * @param m
	 * @param xUp
	 * @param xDown
	 */
	private void drawHMarker(Graphics g, HorizontalMarker m, int xUp, int xDown) {
		XYPlot plot = this.getChart().getXYPlot();
		Rectangle2D plotArea = this.getScreenDataArea();
		g.setColor(m.getColor());
		// The position is a range-axis value; the line spans the full data-area width at that
		// pixel row.
		int yP = (int) plot.getRangeAxis().valueToJava2D(m.getPosition(), plotArea, plot.getRangeAxisEdge());
		g.drawLine(xDown, yP, xUp, yP);
	}

	/**
	 * Radius of the value dot and half-width of the edge arrowheads, in pixels.
	 */
	private final int MARKERSIZE = 3;

	/**
	 * @param g
	 * @param m
	 * @param yUp
	 * @param yDown
	 */
	private void drawMarker(Graphics g, Marker m, int yUp, int yDown) {
		Graphics2D g2 = (Graphics2D) g;
		XYPlot plot = this.getChart().getXYPlot();
		Rectangle2D plotArea = this.getScreenDataArea();

		g.setColor(new Color(0.4f, 0.4f, 0.4f));
		int xP = (int) plot.getDomainAxis().valueToJava2D(m.getFrequency(), plotArea, plot.getDomainAxisEdge());

		g.setColor(Color.black);
		// Markers with a current value get a dot, larger edge arrowheads and a triangular pointer
		// above the dot; otherwise only small edge ticks and the number are drawn.
		if (m.isInRange()) {
			String numStr = String.format("%d", m.number);
			Font font = g.getFont();
			g.setFont(font.deriveFont(9f));

			g.setColor(Color.green.darker().darker());
			// The number sits just inside the bottom edge, centred on the marker's x position.
			g.drawString(numStr, xP - g.getFontMetrics().stringWidth(numStr) / 2, yUp - 2);
			g.setColor(Color.black);
			g.setFont(font);

			// Font height used to lift the bottom arrowheads above the number label.
			int hNeg = g.getFontMetrics().getHeight();

			int y = (int) plot.getRangeAxis().valueToJava2D(m.getCurrentValue(), plotArea, plot.getRangeAxisEdge());
			g.fillOval(xP - MARKERSIZE, y - MARKERSIZE, 2 * MARKERSIZE, 2 * MARKERSIZE);
			// The stroke stays set on the graphics object after this method returns.
			g2.setStroke(selMark.contains(m) || m.isDrawValue() ? wideStroke : stroke);

			// small arrow heads at the top and bottom edge of the plot
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP - MARKERSIZE, yUp - 1 - MARKERSIZE - hNeg));
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP + MARKERSIZE, yUp - 1 - MARKERSIZE - hNeg));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP - MARKERSIZE, yDown + 1 + MARKERSIZE * 2));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP + MARKERSIZE, yDown + 1 + MARKERSIZE * 2));

			if (m.isDrawValue()) {
				g.drawString(m.toString(), xP + MARKERSIZE * 2, yDown + 17);
			}

			Polygon arrowHead = new Polygon();
			// w is 30 for emphasized markers and 22 otherwise (30 * 0.75 = 22.5 truncated). With
			// the dot at y = 100 and w = 30, the tip is at 92, the base at 62 and the half-width
			// is 10; with w = 22 the base is at 72 and the half-width is 8.
			int w = (int) (30 * (selMark.contains(m) || m.isDrawValue() ? 1d : 0.75));
			arrowHead.addPoint(xP, (int) (y - 5 - w * 0.1));
			arrowHead.addPoint(xP - w * 4 / 11, (int) (y - w * 1.25));
			arrowHead.addPoint(xP + w * 4 / 11, (int) (y - w * 1.25));
			g2.fill(arrowHead);

		} else {
			String numStr = String.format("%d", m.number);
			Font font = g.getFont();
			g.setFont(font.deriveFont(9f));

			g.setColor(Color.green.darker().darker());
			g.drawString(numStr, xP - g.getFontMetrics().stringWidth(numStr) / 2, yUp - 2);
			g.setColor(Color.black);
			g.setFont(font);
			int hNeg = g.getFontMetrics().getHeight();

			g2.setStroke(selMark.contains(m) || m.isDrawValue() ? wideStroke : stroke);
			// Unlike the in-range case, these ticks use a fixed 2 px size instead of MARKERSIZE.
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP - 2, yUp - 3 - hNeg));
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP + 2, yUp - 3 - hNeg));

			g2.draw(new Line2D.Double(xP, yDown + 1, xP - 2, yDown + 5));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP + 2, yDown + 5));
			if (m.isDrawValue()) {
				g.drawString(m.toString(), xP + MARKERSIZE * 2, yDown + 17);
			}
		}
	}

	/**
	 * Draws the spur number above the spur position in the plot.
	 *
	 * @param g
	 * @param f
	 * @param value
	 * @param number
	 */
	private void numberSpur(Graphics g, double f, double value, String number) {

		XYPlot plot = this.getChart().getXYPlot();
		Rectangle2D plotArea = this.getScreenDataArea();
		int xP = (int) plot.getDomainAxis().valueToJava2D(f, plotArea, plot.getDomainAxisEdge());
		int y = (int) plot.getRangeAxis().valueToJava2D(value, plotArea, plot.getRangeAxisEdge());
		// Half the text width, so the label is centred horizontally 5 px above the spur's point.
		int w = g.getFontMetrics().stringWidth(number) / 2;
		g.drawString(number, xP - w, y - 5);
	}

	/**
	 * @return the phaseNoisePlot
	 */
	private boolean isPhaseNoisePlot() {
		return phaseNoisePlot;
	}

	/**
	 * @param frequency
	 * @param beatPower
	 */
	public void setDataInformation(double frequency, double beatPower) {
		// Overwrites the carrier frequency that setJitter also sets; whichever call runs last
		// decides the value shown and returned by getJitterFrequency.
		fC = frequency;
		this.beatPower = beatPower;
		this.repaint();
	}

}
