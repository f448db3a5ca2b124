/*
 * Shows measured spectra on a JFreeChart line chart: one live trace held in traceDataset and any
 * number of stored plots in plotDataset, with markers, a spur list, a jitter readout, and lazily
 * built side panels for a time chart, frequency/power/tune charts, a numeric data table and
 * Allan-deviation statistics. Producers hand data in through setTraceData, setTimeTrace,
 * setFreqTrace, setShadowTraceData and setSpecLine, which queue their work on the Swing event
 * thread. Each redraw goes through refreshRenderer, which rebuilds the series collection with
 * trace series first and stored plots after, then builds a renderer whose series indices follow
 * that same order. Both dataset lists are synchronized lists that are also locked explicitly while
 * iterated, and the colorSet pool hands out and takes back colors as plots are added and removed.
 * The settings come from whichever Config.PlotConfig parentPlotConfig picks for the owning tab,
 * and plots can be saved as .apph, .mat, .csv, .xls or .png.
 */
package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.ExcelSave;
import dorrito.apph.data.HorizontalMarker;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.Marker;
import dorrito.apph.data.MatlabSaver;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotFormatReader;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.ReportSaver;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.component.APChartPanel;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.APPHLogAxis;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.gui.component.MarkerListRenderer;
import dorrito.apph.gui.component.table.APTableModel;
import dorrito.apph.gui.component.table.ColorEditor;
import dorrito.apph.gui.component.table.ColorRenderer;
import dorrito.apph.gui.component.table.DatasetRenderer;
import dorrito.apph.gui.component.table.StringRenderer;
import dorrito.apph.gui.dialog.ChooseDialog;
import dorrito.apph.gui.dialog.EditPlotDatasetDialog;
import dorrito.apph.gui.dialog.PlotConfigDialog;
import dorrito.apph.gui.tabs.AMTab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.BBTab;
import dorrito.apph.gui.tabs.GainCalTab;
import dorrito.apph.gui.tabs.PhaseNTab;
import dorrito.apph.gui.tabs.TestTab;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;

import jxl.write.WriteException;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.FilesystemFilter;

/**
 * Most child components and charts are created lazily by their getX methods, so a getter must have
 * run before any code that uses the chart or series it creates.
 */
public class PlotPanel extends JPanel {
	private static final long serialVersionUID = 1477029634959293502L;
	
	// Maximum number of plotted data points.
	// Used to downsample large data sets.
	private static final int MAXDATAPOINTS = 3072;
	
	/**
	 * Written as the first int of every .apph file by savePlotToFile_apph.
	 */
	public static final int ACCEPTABLE_APPH_FORMAT_VERSION = 21;
	
	/**
	 * Selection background shared by the marker list and the plot table, so both lists highlight
	 * in the same way.
	 */
	private static final Color listSelectionColor = new Color(215, 232, 255);
	
	/**
	 * Decides which plot config parentPlotConfig returns and whether TestTab legend names apply;
	 * its plot tabbed pane decides whether the data and statistics views refresh.
	 */
	private Tab parent = null;
	
	/**
	 * Holds the live trace at index 0; setTraceData removes index 0 before inserting, so that path
	 * never leaves more than one entry.
	 */
	private List<PlotDataset> traceDataset;
	/**
	 * Stored plots, in the same order as the rows of plotDataTable; the table model is given this
	 * same list in getModel.
	 */
	private List<PlotDataset> plotDataset;
	/**
	 * Rebuilt by refreshPlot with one XYSeries per trace dataset that entered the collection;
	 * refreshRenderer indexes traceDataset in parallel with it.
	 */
	private ArrayList<XYSeries> traceSeries;
	private ArrayList<XYSeries> plotSeries;
	
	/**
	 * Created in getMarkerList, not in the constructor, so it stays null until that getter first
	 * runs; refreshMarkerList checks for this.
	 */
	private ArrayList<Marker> markers;
	
	private JFreeChart chart;
	private JFreeChart timeChart;
	private JFreeChart allanChart;
	private JFreeChart phnChart;
	private JFreeChart freqChart;
	/**
	 * Dataset of the main chart; refreshPlot empties it and adds the trace series first, then the
	 * stored plot series, which fixes the renderer index of each series.
	 */
	private XYSeriesCollection collection;
	private XYSeriesCollection timeData;
	private XYSeriesCollection allanData;
	private XYSeriesCollection freqData;
	private XYSeries timeASeries;
	private XYSeries timeBSeries;
	private XYSeries allanSeries;
	private XYSeries statPhNSeries;
	private XYSeries freqSeries;
	private XYSeries powerSeries;
	private XYSeries freqLowSeries;
	private XYSeries freqHighSeries;
	
	/**
	 * Current labels, units, scales and ranges of the main chart; setAxisUnit compares its yUnit
	 * with the requested unit to decide whether data must be converted.
	 */
	private APAxes currentAxes;
	
	private JPanel plotConfigPanel;
	private JPanel timePanel;
	private JPanel statisticsInformationPanel;
	private JPanel tablePanel;
	private JPanel statPanel;
	private JPanel jitterRangePanel;
	private JPanel freqPanel;
	
	private JButton[] markerListButtonArray;
	private JButton[] plotListButtonArray;
	private JButton exportAllanButton;
	
	private JTextArea statisticsTextArea;
	private JList markerList;
	
	private APChartPanel chartPanel;
	private APChartPanel timeChartPanel;
	private ChartPanel allanChartPanel;
	private ChartPanel freqChartPanel;
	
	private ValueAxis timeXAxis;
	private ValueAxis timeYAxis;
	private ValueAxis allanXAxis;
	private ValueAxis allanYAxis;
	private Range timeRange;
	
	/**
	 * Static, so every PlotPanel shares it and each construction overwrites it with the
	 * look-and-feel label background.
	 */
	public static Color chartbgColor;
	
	/**
	 * Pool of colors not yet given to a stored plot; importing or copying takes one out, deleting
	 * a plot whose color is in initColorSet puts it back.
	 */
	private final Set<Color> colorSet = new HashSet<Color>();
	/**
	 * Fixed set of default plot colors, used only to decide which colors go back to the pool when
	 * a plot is removed.
	 */
	private final Set<Color> initColorSet = new HashSet<Color>();
	private Marker currentlySelectedMarker;
	/**
	 * True from the marker New button until a click places a marker or Escape is pressed; while
	 * true, mouse motion previews a marker and dragging markers is off.
	 */
	private boolean markerMode = false;
	
	private boolean showLegend;
	
	/**
	 * Backs the simple table in the data panel; refreshDataTable replaces both its rows and column
	 * headers.
	 */
	private DefaultTableModel model;
	/**
	 * Backs plotDataTable; it is handed plotDataset itself, so table rows follow that list
	 * directly.
	 */
	private APTableModel apmodel;
	private JTable plotDataTable;
	
	private XYSeries tuneSeries1;
	private XYSeries tuneSeries2;
	private XYSeriesCollection tuneData;
	private JFreeChart tuneChart;
	private ChartPanel tuneChartPanel;
	
	private XYSeriesCollection powerData;
	private JFreeChart powerChart;
	private ChartPanel powerChartPanel;
	
	/**
	 * Lower and upper jitter integration limits in Hz; index 0 is the lower limit, index 1 the
	 * upper.
	 */
	private JTextField[] jitterRangeFields;

	private JLabel traceListWarningLabel;
	
	/**
	 * Legend names for the two time-domain series; refreshLegends replaces both for a TestTab
	 * parent and refreshTimeLegend reads them.
	 */
	public String timeSeriesALegendStr = "Channel 1";
	public String timeSeriesBLegendStr = "Channel 2";
	
	
	/**
	 * Kept here because refreshTimeRenderer creates a fresh renderer each time and must add every
	 * constraint annotation again.
	 */
	private final List<Constraint> timePanelConstraints = new ArrayList<Constraint>(); 
	
	/**
	 * initComponents runs before refreshLegends, which only changes the time legend strings; those
	 * are read later when getTimePanel builds the time chart.
	 */
	public PlotPanel(Tab _parent) {
		super();
		
		parent = _parent;
		initComponents();
		
		refreshLegends();
	}
	
	private void refreshLegends() {
		if( parent instanceof TestTab ) {
			timeSeriesALegendStr = "Sensitivity";
			timeSeriesBLegendStr = "Detector Deviation";
		}
	}
	
	public List<PlotDataset> getPlots() {
		return plotDataset;
	}

	/**
	 * The setTraceData call below is only queued on the event thread, so the empty default trace
	 * and its axis labels take effect after construction returns.
	 */
	private void initComponents() {
		
		ConfigManager.refreshLAF();
		UIDefaults uidefs = UIManager.getLookAndFeelDefaults();
		chartbgColor = uidefs.getColor("Label.background");
		
		// Nine fixed colors; as a HashSet the order in which the pool hands them out follows hash
		// order, not this listing order.
		initColorSet.add(Color.blue);
		initColorSet.add(new Color(18, 154, 47));
		initColorSet.add(new Color(50, 149, 186));
		initColorSet.add(new Color(112, 219, 147));
		initColorSet.add(new Color( 0, 100,   0));
		initColorSet.add(new Color( 79,  79, 47));
		initColorSet.add(new Color(139, 37,   0));
		initColorSet.add(new Color(153, 50, 204));
		initColorSet.add(new Color(139, 101, 8  ));
		
		// colorSet starts as a copy of all default colors, so the first nine imported or copied
		// plots get distinct default colors before random ones are made.
		for( Color c : initColorSet )
			colorSet.add(c);
		
		
		collection = new XYSeriesCollection();
	
		// The legend flag is on, but refreshLegend later installs fixed legend items that replace
		// the automatic per-series entries.
		chart = ChartFactory.createXYLineChart("", "t", "y", collection, PlotOrientation.VERTICAL, true, false, false);
		chart.setBackgroundPaint(chartbgColor);
		chart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
		chart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
		chart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
		
		// Synchronized wrappers guard single calls; loops elsewhere still lock on the list object
		// itself, because iterating such a list needs that explicit lock.
		plotDataset = Collections.synchronizedList(new ArrayList<PlotDataset>());
		traceDataset = Collections.synchronizedList(new ArrayList<PlotDataset>());
		plotSeries = new ArrayList<XYSeries>();
		traceSeries = new ArrayList<XYSeries>();
		// Placeholder axes; refreshAxes later copies units, scales, ranges and labels from the
		// plot config into this object.
		currentAxes = new APAxes("", "", eUnit.Hz, eUnit.dBc_p_Hz, eScale.DEFAULT, eScale.DEFAULT, null, null);
		
		// Unit suffixes are turned on in the tab's config for every new panel, overriding any
		// saved choice.
		parentPlotConfig().showUnits = true;
		
		// A BBTab parent gets voltage-noise-density axes with log scales on both axes; other tabs
		// get phase-noise axes, log in x and linear in y. The empty arrays add no points and only
		// set labels and plot info.
		if( parent instanceof BBTab )
			setTraceData(new double[][] {new double[]{}, new double[]{}}, 
				new PlotInfo(0.0, 1e8, 0.0, 1, 1, new APAxes("Frequency", "Voltage Noise Density", eUnit.Hz, eUnit.nV_p_sqrt_Hz, eScale.LOG, eScale.LOG, new Range(0.09, 3e6), new Range(0.01, 10))), null);
		else
			setTraceData(new double[][] {new double[]{}, new double[]{}}, 
					new PlotInfo(0.0, 1e8, 0.0, 1, 1, new APAxes("Offset Frequency", "SSB Phase Noise", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, new Range(0.09, 3e6), new Range(-200, 0))), null);

		// getChartPanel switches the mouse wheel on while building the panel; it is switched off
		// again right after, so wheel zoom stays disabled.
		setLayout(new BorderLayout());
		add(getChartPanel(), BorderLayout.CENTER);
		getChartPanel().setMouseWheelEnabled(false);
		
		refreshLegend();
	}
	

	/**
	 * Lazily builds the main chart panel and installs every mouse handler for markers, trace
	 * selection and zoom control; later calls return the same panel.
	 */
	public APChartPanel getChartPanel() {
		if (chartPanel == null) {
			chartPanel = new APChartPanel(this, chart, true) {
				private static final long serialVersionUID = -7052073420854062059L;

				// Overridden so the chart panel's auto-bounds action re-applies the configured
				// axes through refreshAxes instead of JFreeChart's own auto range.
				public void restoreAutoBounds() {
					PlotPanel.this.refreshAxes();
				}
			};
			chartPanel.setMaximumDrawHeight(5000);
			chartPanel.setMaximumDrawWidth(5000);
			chartPanel.setMinimumDrawWidth(10);
			chartPanel.setMinimumDrawHeight(10);
			chartPanel.setMouseWheelEnabled(true);
			chartPanel.setAutoscrolls(true);
		
			// Pixel tolerances: a press within 15 px horizontally of a marker grabs it, and a
			// position within 10 px of a snap frequency jumps onto it.
			final int SNAP_TO_POINT_DISTANCE = 15;
			final int SNAP_TO_GRID_DISTANCE = 10;
			
			// Mouse motion handles the marker preview while placing a marker and the dragging of
			// an existing marker otherwise.
			chartPanel.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// The preview marker goes into a temporary list only; markers itself changes
					// only when the click handler commits a marker.
					if (markerMode) {
						Point2D p = e.getPoint();
						Rectangle2D plotArea = chartPanel.getScreenDataArea();
						XYPlot plot = (XYPlot) chart.getPlot();
						
						ArrayList<Marker> temp = new ArrayList<Marker>();
						
						// Converts the mouse x pixel into a chart frequency using the current
						// domain axis, which handles both linear and log scales.
						double chartX = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
						// snap to 1000, 10000, 100000, ...
						double snapX = snapFreq(chartX);
						// snapFreq proposes a decade value; it is used only if it also lies within
						// 10 px on screen, so snapping stays local at any zoom level.
						if( Math.abs( p.getX() - plot.getDomainAxis().valueToJava2D(snapX, plotArea, plot.getDomainAxisEdge()) ) < SNAP_TO_GRID_DISTANCE )
							chartX = snapX;
						
						Marker newM = new Marker(chartX, 0, parentPlotConfig().yUnit, true);
						
						// Finds the lowest marker number not in use: candidates run from 1 to
						// size+1, so one is always free. With markers numbered 1 and 3, candidates
						// 1,2,3 lose 1 and 3, giving 2.
						ArrayList<Integer> intList = new ArrayList<Integer>();
						for( int i=1; i<=markers.size()+1; i++ )
							intList.add(i);
						
						// remove is called with an Integer object, so it removes that value and
						// not the element at that index.
						for( Marker m : markers )
							intList.remove(new Integer(m.number));
						
						newM.number = intList.get(0);
						
						temp.add(newM);
						
						for (Marker m : markers)
							temp.add(m);
						
						// Interpolates the curve value at every marker in the temporary list, the
						// preview included, and pushes them to the chart panel.
						refreshMarkerValues(temp);
						
						// Draws the preview together with the committed markers while keeping the
						// list selection highlighted.
						chartPanel.setMarkers(temp, getMarkerList().getSelectedValues());
						return;					
					}
				}
				
				// Dragging moves only a marker grabbed by mousePressed; outside marker mode with
				// nothing grabbed, the drag is left to the chart panel for zooming.
				@Override
				public void mouseDragged(MouseEvent e) {
					if (!markerMode) {
						if (currentlySelectedMarker != null) {
							Point2D p = e.getPoint();
							Rectangle2D plotArea = chartPanel.getScreenDataArea();
							XYPlot plot = (XYPlot) chart.getPlot();

							double chartX = plot.getDomainAxis().java2DToValue(
									p.getX(), plotArea, plot.getDomainAxisEdge());
							
							// snap to 1000, 10000, 100000, ...
							double snapX = snapFreq(chartX);
							if( Math.abs( p.getX() - plot.getDomainAxis().valueToJava2D(snapX, plotArea, plot.getDomainAxisEdge()) ) < SNAP_TO_GRID_DISTANCE )
								chartX = snapX;
							
							// The same grid snap as elsewhere applies while dragging, so a dragged
							// marker can land exactly on a decade frequency.
							currentlySelectedMarker.setPosition(chartX);
							// The dragged marker shows its value while moving; mouseReleased
							// clears this flag on every marker.
							currentlySelectedMarker.setDraw(true);
							refreshMarkerList();
						}
					}
				}
			});

			// A double click selects the nearest visible stored plot; in marker mode any click
			// also commits a new marker.
			chartPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					Point2D p = e.getPoint();
					Rectangle2D plotArea = chartPanel.getScreenDataArea();
					XYPlot plot = (XYPlot) chart.getPlot();
					ValueAxis domain = plot.getDomainAxis();
					ValueAxis range = plot.getRangeAxis();
					
					double chartX = domain.java2DToValue(p.getX(), plotArea,
							plot.getDomainAxisEdge());
					
					// Only double clicks search for a plot; single clicks fall through to the
					// marker placement below.
					if( e.getClickCount() == 2 ) {
						
						// Without Ctrl the previous table selection is cleared first; with Ctrl
						// the new row is added to it.
						if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != InputEvent.CTRL_DOWN_MASK )
							clearSelection();
						
						// The 12-pixel click radius is turned into Hz at the click position, so on
						// a log axis the same radius covers more Hz at higher frequencies.
						int clickRadius = 12;
						double f = domain.java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
						double radiusHz = domain.java2DToValue(p.getX() + clickRadius, plotArea, plot.getDomainAxisEdge()) - f;
						
						// For each visible plot, finds its point nearest in x within the radius,
						// then keeps the plot whose point is closest to the click in screen y; on
						// a tie the later plot wins because of the <= test.
						synchronized (plotDataset) {
							int minInd = 0;
							double minDelta = Double.MAX_VALUE;
							for( int i=0; i<plotDataset.size(); i++ ) {
								PlotDataset data = plotDataset.get(i);
								if( !data.isVisible() )
									continue;
								XYSeries s = data.getData();
								int ind = Helper.findClosestXInXYSeries(s, f, 0, s.getItemCount(), radiusHz);
								if( ind < 0 || ind > s.getItemCount() )
									continue;
								double yS = range.valueToJava2D(s.getY(ind).doubleValue(), plotArea, plot.getRangeAxisEdge());
								if( Math.abs(yS - p.getY()) <= minDelta ) {
									minDelta = Math.abs(yS - p.getY());
									minInd = i;
								}
							}
							// The chosen row is added to the selection; the table's selection
							// listener then marks the dataset selected and redraws.
							getPlotDataTable().getSelectionModel().addSelectionInterval(minInd, minInd);
						}
					}
					
					// snap to 1000, 10000, 100000, ...
					double snapX = snapFreq(chartX);
					// Snapping is applied after the double-click search, which used the raw click
					// frequency.
					if( Math.abs( p.getX() - plot.getDomainAxis().valueToJava2D(snapX, plotArea, plot.getDomainAxisEdge()) ) < SNAP_TO_GRID_DISTANCE )
						chartX = snapX;
					
					// The committed marker starts with its value hidden, gets the lowest free
					// number, and resetMarker ends marker mode, so each New press places one
					// marker.
					if (markerMode) {
						Marker newM = new Marker(chartX, 0, parentPlotConfig().yUnit, true);
						
						ArrayList<Integer> intList = new ArrayList<Integer>();
						for( int i=1; i<=markers.size()+1; i++ )
							intList.add(i);
						
						for( Marker m : markers )
							intList.remove(new Integer(m.number));
						
						newM.number = intList.get(0);
						newM.setDraw(false);
						
						markers.add(newM);
						refreshMarkerList();
						resetMarker();
						
						return;
					}
					
					
				}
				
				// A press near a marker grabs it and turns zooming off so the following drag moves
				// the marker instead of drawing a zoom rectangle.
				@Override
				public void mousePressed(MouseEvent e) {
					if (!markerMode) {
						Point2D p = e.getPoint();
						Rectangle2D plotArea = chartPanel.getScreenDataArea();
						XYPlot plot = (XYPlot) chart.getPlot();

						double chartX = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
						
						// snap to 1000, 10000, 100000, ...
						double snapX = snapFreq(chartX);
						if( Math.abs( p.getX() - plot.getDomainAxis().valueToJava2D(snapX, plotArea, plot.getDomainAxisEdge()) ) < SNAP_TO_GRID_DISTANCE )
							chartX = snapX;
						
						// Cleared on every press, so a drag that starts away from all markers does
						// not move one grabbed earlier.
						currentlySelectedMarker = null;
						
						// Markers are checked in list order and the first within 15 px wins; it is
						// moved to the press position at once.
						for (Marker m : markers) {
							double x = plot.getDomainAxis().valueToJava2D(m.getFrequency(), plotArea, plot.getDomainAxisEdge());
							// catch a marker within SNAP_TO_POINT_DISTANCE pixels of the chart marker position
							if (p.getX() > x - SNAP_TO_POINT_DISTANCE
									&& p.getX() < x + SNAP_TO_POINT_DISTANCE) {
								chartPanel.setDomainZoomable(false);
								chartPanel.setRangeZoomable(false);
								
								m.setPosition(chartX);
								currentlySelectedMarker = m;
								return;
							}
						}
					}
				}
				
				// Zooming is switched back on after every release, undoing what mousePressed
				// switched off.
				@Override
				public void mouseReleased(MouseEvent e) {
					chartPanel.setDomainZoomable(true);
					chartPanel.setRangeZoomable(true);
			
					// reset the draw flag of all markers
					for (Marker m : markers)
						m.setDraw(false);
					// Redraws the list and chart so the cleared value flags and any moved marker
					// show.
					refreshMarkerList();
				}
			});
		}
		return chartPanel;
	}

	/**
	 * Returns the power of ten, or 20 MHz or 50 MHz, lying within 0.1 decade of chartX, else
	 * chartX unchanged. For example 1150 Hz gives log 3.061, which is within 0.1 of 3, so 1000;
	 * 1500 Hz gives 3.176 and is kept.
	 */
	private double snapFreq(double chartX) {
		// Exponents -1 to 7 give snap points from 0.1 Hz to 10 MHz.
		List<Double> snapFreqsPows = new ArrayList<Double>();
		for( int i=-1; i<8; i++ )
			snapFreqsPows.add((double)i);
		
		// near 20MHz and 50MHz. all the other are easily covered
		snapFreqsPows.add(Math.log10(20e6));
		// The candidates are at least 0.3 decade apart, so with a 0.1-decade window at most one of
		// them can match.
		snapFreqsPows.add(Math.log10(50e6));
		
		// for one decade: 0.1
		double snapP = 0.1;
		
		// For zero or negative input the log is infinite or NaN, every comparison fails, and the
		// input comes back unchanged.
		double freqPow = Math.log10(chartX);
		for( double p : snapFreqsPows ) {
			if( Math.abs(freqPow - p) < snapP )
				return Math.pow(10, p);
		}

		// No candidate within 0.1 decade, so the exact frequency is kept.
		return chartX;
	}

	/**
	 * Empties the marker list and passes the chart panel a fresh empty list, not the markers list
	 * itself.
	 */
	public void clearMarkers() {
		markers.clear();
		getChartPanel().setMarkers(new ArrayList<Marker>(), getMarkerList().getSelectedValues());
	}
	

	/**
	 * Public entry for adding a ready-made marker; unlike the New button it adds the marker at
	 * once and computes its value.
	 */
	public void addMarker(Marker mark) {
		markers.add(mark);
		refreshMarkerValues();
		getChartPanel().setMarkers(markers, getMarkerList().getSelectedValues());
	}

	/**
	 * Lazily builds three stacked time charts for frequency, power and tune voltage; setFreqTrace
	 * needs this to have run, because the series are created here.
	 */
	public JPanel getFreqPanel() {
		if (freqPanel == null) {
			freqPanel = new JPanel();
	
			// Only the frequency and power series get one series each; the frequency chart also
			// holds low and high series drawn in black around it.
			freqSeries = new XYSeries("DUT frequency vs. time");
			freqLowSeries = new XYSeries("low");
			freqHighSeries = new XYSeries("high");
			powerSeries = new XYSeries("DUT power vs. time");
			tuneSeries1 = new XYSeries("Channel A");
			tuneSeries2 = new XYSeries("Channel B");
			
			// Series order low, frequency, high gives renderer indices 0, 1 and 2, which the paint
			// and visibility calls below rely on.
			freqData = new XYSeriesCollection();
			freqData.addSeries(freqLowSeries);
			freqData.addSeries(freqSeries);
			freqData.addSeries(freqHighSeries);
			
			powerData = new XYSeriesCollection();
			powerData.addSeries(powerSeries);
			
			tuneData = new XYSeriesCollection();
			tuneData.addSeries(tuneSeries1);
			tuneData.addSeries(tuneSeries2);
			
			freqChart = ChartFactory.createXYLineChart("", "", "",
					freqData, PlotOrientation.VERTICAL, false, false, false);
			tuneChart = ChartFactory.createXYLineChart("", "", "",
					tuneData, PlotOrientation.VERTICAL, false, false, false);
			powerChart = ChartFactory.createXYLineChart("", "", "",
					powerData, PlotOrientation.VERTICAL, false, false, false);
			
				
			// All series start hidden; setFreqTrace makes them visible once data arrives, so an
			// empty chart shows no lines.
			XYPlot plot = freqChart.getXYPlot();
			plot.getRenderer().setSeriesPaint(0, new Color(0, 0, 0));
			plot.getRenderer().setSeriesPaint(1, Color.blue);
			plot.getRenderer().setSeriesPaint(2, new Color(0, 0, 0));
			plot.getRenderer().setSeriesVisible(0, false);
			plot.getRenderer().setSeriesVisible(1, false);
			plot.getRenderer().setSeriesVisible(2, false);
			freqChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			NumberAxis xAxis = new NumberAxis("Time [s]");
			// A fixed window from -30 s to 0 s; only the y axis auto-ranges.
			xAxis.setRange(-30, 0);
			NumberAxis yAxis = new NumberAxis("Freq [MHz]");
			yAxis.setAutoRange(true);
			// Zero is left out of the auto range so small changes around a large value such as a
			// carrier frequency stay visible.
			yAxis.setAutoRangeIncludesZero(false);
			plot.setDomainMinorGridlinesVisible(true);
			plot.setDomainAxis(xAxis);
			plot.setRangeAxis(yAxis);
			
			plot = tuneChart.getXYPlot();
			plot.getRenderer().setSeriesPaint(0, Color.blue);
			plot.getRenderer().setSeriesVisible(0, false);
			tuneChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			xAxis = new NumberAxis("Time [s]");
			xAxis.setRange(-30, 0);
			yAxis = new NumberAxis("Ref Tune [V]");
			yAxis.setAutoRange(true);
			yAxis.setAutoRangeIncludesZero(false);
			plot.setDomainMinorGridlinesVisible(true);
			plot.setDomainAxis(xAxis);
			plot.setRangeAxis(yAxis);
			
			plot = powerChart.getXYPlot();
			plot.getRenderer().setSeriesPaint(0, Color.blue);
			plot.getRenderer().setSeriesVisible(0, false);
			powerChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			xAxis = new NumberAxis("Time [s]");
			xAxis.setRange(-30, 0);
			yAxis = new NumberAxis("Power [dBm]");
			yAxis.setAutoRange(true);
			yAxis.setAutoRangeIncludesZero(false);
			plot.setDomainMinorGridlinesVisible(true);
			plot.setDomainAxis(xAxis);
			plot.setRangeAxis(yAxis);
			
			freqChartPanel = new ChartPanel(freqChart);
			freqChartPanel.setMaximumDrawHeight(5000);
			freqChartPanel.setMaximumDrawWidth(5000);
			freqChartPanel.setMinimumDrawWidth(10);
			freqChartPanel.setMinimumDrawHeight(10);
			freqChartPanel.setMouseWheelEnabled(true);
			freqChartPanel.setAutoscrolls(true);
			freqChartPanel.updateUI();
			freqChartPanel.setDomainZoomable(true);
			freqChartPanel.setRangeZoomable(true);
			// The wheel is enabled above and disabled here, so the final state is off while drag
			// zoom stays available.
			freqChartPanel.setMouseWheelEnabled(false);
			
			powerChartPanel = new ChartPanel(powerChart);
			powerChartPanel.setMaximumDrawHeight(5000);
			powerChartPanel.setMaximumDrawWidth(5000);
			powerChartPanel.setMinimumDrawWidth(10);
			powerChartPanel.setMinimumDrawHeight(10);
			powerChartPanel.setMouseWheelEnabled(true);
			powerChartPanel.setAutoscrolls(true);
			powerChartPanel.updateUI();
			powerChartPanel.setDomainZoomable(true);
			powerChartPanel.setRangeZoomable(true);
			powerChartPanel.setMouseWheelEnabled(false);
			
			tuneChartPanel = new ChartPanel(tuneChart);
			tuneChartPanel.setMaximumDrawHeight(5000);
			tuneChartPanel.setMaximumDrawWidth(5000);
			tuneChartPanel.setMinimumDrawWidth(10);
			tuneChartPanel.setMinimumDrawHeight(10);
			tuneChartPanel.setMouseWheelEnabled(true);
			tuneChartPanel.setAutoscrolls(true);
			tuneChartPanel.updateUI();
			tuneChartPanel.setDomainZoomable(true);
			tuneChartPanel.setRangeZoomable(true);
			tuneChartPanel.setMouseWheelEnabled(false);
			
			
			// Each chart grows and wraps to its own row, splitting the panel height between the
			// three.
			freqPanel.setLayout(new MigLayout("insets 10", ""));
			freqPanel.add(freqChartPanel, "grow, push, wrap");
			freqPanel.add(powerChartPanel, "grow, push, wrap");
			freqPanel.add(tuneChartPanel, "grow, push, wrap");
		}
		return freqPanel;
	}
	
	/**
	 * Lazily builds the two-channel time chart; setTimeTrace, the horizontal line methods and
	 * refreshTimeLegend all need it to have run first.
	 */
	public JPanel getTimePanel() {
		if (timePanel == null) {
			timePanel = new JPanel();
			
			timeRange = new Range(-1, 1);
			
			timeASeries = new XYSeries("Time Series 1");
			// Each series keeps at most 3072 items and drops the oldest beyond that, matching the
			// cap applied by convert.
			timeASeries.setMaximumItemCount(MAXDATAPOINTS);
			timeBSeries = new XYSeries("Time Series 2");
			timeBSeries.setMaximumItemCount(MAXDATAPOINTS);
			
			timeData = new XYSeriesCollection();
			
			// addSeries throws on a duplicate key; the two keys differ, so the catch only logs.
			try {
				timeData.addSeries(timeASeries);
				timeData.addSeries(timeBSeries);
				
			} catch( Exception e ) { e.printStackTrace(); }
			
			timeChart = ChartFactory.createXYLineChart("", "", "",
					timeData, PlotOrientation.VERTICAL, true, true, false);
			
			XYPlot plot = timeChart.getXYPlot();
			// Both channels start hidden; setTimeTrace shows a channel once it has data.
			plot.getRenderer().setSeriesVisible(0, false);
			plot.getRenderer().setSeriesVisible(1, false);
			timeChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			timeXAxis = new NumberAxis("Time [s]");
			// timeXAxis must be assigned before this call, since setTimeXRange works on that
			// field.
			setTimeXRange(new Range(0, 1.5e-2));
			timeYAxis = new NumberAxis("Voltage [V]");
			timeYAxis.setAutoRange(true);
			plot.setDomainAxis(timeXAxis);
			plot.setRangeAxis(timeYAxis);
			plot.setDomainMinorGridlinesVisible(true);
			
			// Built without the marker handlers of the main chart panel; this instance is the
			// target of the horizontal line methods.
			timeChartPanel = new APChartPanel(this, timeChart, false);
			
			timePanel.setLayout(new BorderLayout());
			timePanel.add(timeChartPanel, BorderLayout.CENTER);
			timeChartPanel.setMouseWheelEnabled(true);
			timeChartPanel.setAutoscrolls(true);
			timeChartPanel.updateUI();
			timeChartPanel.setDomainZoomable(true);
			timeChartPanel.setRangeZoomable(true);
			timeChartPanel.setMouseWheelEnabled(false);
			
			// Replaces the default renderer with the red and blue styled one, then builds the
			// legend; both use timeChart, which now exists.
			refreshTimeRenderer();
			refreshTimeLegend();
		}
		
		return timePanel;
	}
	
	/**
	 * Builds fixed legend items only for channels the renderer currently shows, colored red and
	 * blue to match refreshTimeRenderer; call it after any visibility change.
	 */
	public void refreshTimeLegend() {
		LegendItemCollection legenditemcollection = new LegendItemCollection();
		LegendItem legenditem = null;
		
		legenditem = new LegendItem(timeSeriesALegendStr, "-", null, null, new Rectangle(6,6), Color.RED);
		// Visibility is read from the renderer currently installed, so a fresh renderer from
		// refreshTimeRenderer leaves both items out until setTimeTrace shows a channel.
		if( timeChart.getXYPlot().getRenderer().isSeriesVisible(0) )
			legenditemcollection.add(legenditem);
		
		legenditem = new LegendItem(timeSeriesBLegendStr, "-", null, null, new Rectangle(6,6), Color.BLUE);
		if( timeChart.getXYPlot().getRenderer().isSeriesVisible(1) )
			legenditemcollection.add(legenditem);
		
		timeChart.getXYPlot().setFixedLegendItems(legenditemcollection);
	}
	
	/**
	 * Every constraint change rebuilds the renderer, because annotations belong to the renderer
	 * instance.
	 */
	public void clearTimePanelConstraints() {
		timePanelConstraints.clear();
		refreshTimeRenderer();
	}
	
	public void addTimePanelConstraints(Constraint constraint) {
		timePanelConstraints.add(constraint);
		refreshTimeRenderer();
	}
	
	/**
	 * Creates a new renderer on each call; both series start hidden again, so after this call
	 * curves reappear only once setTimeTrace runs.
	 */
	public void refreshTimeRenderer() {
		APXYLineAndShapeRenderer r = new APXYLineAndShapeRenderer();
		Stroke stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		r.setSeriesStroke(0, stroke);
		// A zero-size shape means only lines are drawn, with no point symbols.
		r.setSeriesShape(0, new Rectangle(new Dimension(0,0)));
		r.setSeriesPaint(0, Color.RED);
		r.setSeriesVisible(0, false);
		
		
		r.setSeriesStroke(1, stroke);
		r.setSeriesShape(1, new Rectangle(new Dimension(0,0)));
		r.setSeriesPaint(1, Color.BLUE);
		r.setSeriesVisible(1, false);
		

		// Adds the annotation of every stored constraint in list order onto the new renderer.
		for( Constraint c : timePanelConstraints )
			r.addAnnotation(c.getAnnotation());
		
		timeChart.getXYPlot().setRenderer(r);
		
		
		// These tooltip settings are global to the Swing UI: tooltips appear at once and never
		// close by timeout in the whole application.
		UIManager.put ("ToolTip.background", new Color( .9f, .9f, .9f) );
		UIManager.put ("ToolTip.font", null);
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		ToolTipManager.sharedInstance().setInitialDelay(0);
	}
	
	/**
	 * Lazily builds the numeric data view; refreshDataTable fills it only while this panel is the
	 * selected tab.
	 */
	public JPanel getDataPanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel();
			tablePanel.setLayout(new MigLayout("insets 0", "", ""));
			
			String[] col = new String[] { "f", "V" };
			
			model = new DefaultTableModel(col, 0);
			// Read-only, but single cells can still be selected so values can be marked and
			// copied.
			JTable dataTable = new JTable(model) {
				private static final long serialVersionUID = 2857498864613063813L;

				@Override
				public boolean isCellEditable(int rowIndex, int colIndex) {
					return false;
				}
			};
			dataTable.setGridColor(Color.lightGray);
			dataTable.setColumnSelectionAllowed(false);
			dataTable.setRowSelectionAllowed(false);
			dataTable.setCellSelectionEnabled(true);
			
			JScrollPane sp = new JScrollPane(dataTable);
			// set speed of wheel-scroll
			sp.getVerticalScrollBar().setUnitIncrement(50);
			tablePanel.add(sp, "w 80%, right, pushy, growy");
		}
		
		return tablePanel;
	}
	
	
	private void clearDataTable() {
	}
	
	
	/**
	 * Builds a string table with one row per distinct frequency across the chosen series; the
	 * header row comes back through col[0]. With selected rows the plot series are used, otherwise
	 * the first trace. For example series A at 1,2,3 Hz and B at 2,4 Hz give rows 1,2,3,4, with
	 * blanks where a series has no point.
	 */
	private String[][] getDataTableArray(String[][] col, int freqPrecision, int valuePrecision) {
		XYSeries[] series;
		String[] header;
		
		// Selected rows index plotSeries and plotDataset alike, which relies on refreshPlot adding
		// one series per dataset in table order.
		int[] sel = getPlotDataTable().getSelectedRows();
		int nSel = sel.length;
		series = new XYSeries[nSel];
		header = new String[nSel];

		if( nSel != 0) {
			for( int i=0; i<nSel; i++ ) {
				series[i] = plotSeries.get(sel[i]);
				header[i] = plotDataset.get(sel[i]).getName() + " [" + plotDataset.get(sel[i]).getyUnit() + "]";
			}
		// use the first trace
		} else {
			// With no selection and an empty trace, nSel stays 0, so the result has only the
			// frequency header and no rows.
			if( traceDataset.size() == 0 || traceDataset.get(0).getData().isEmpty() ) {
				clearDataTable();
			} else {
				series = new XYSeries[] { traceDataset.get(0).getData() }; 
				header = new String[] { traceDataset.get(0).getName() + " [" + traceDataset.get(0).getyUnit() + "]" }; 
				nSel = 1;
			}				
		}
		
		// col is an out-parameter: callers pass a one-element array and read the header row from
		// col[0] afterwards.
		col[0] = new String[nSel+1];
		col[0][0] = "f [Hz]";
		for( int i=0; i<nSel; i++ )
			col[0][i+1] = header[i];
		
		// The TreeSet sorts ascending and merges x values that are exactly equal, giving the
		// shared frequency column.
		SortedSet<Double> freqSet = new TreeSet<Double>();
		for( int i=0; i<nSel; i++ )
			for( int k=0; k<series[i].getItemCount(); k++ )
				freqSet.add(series[i].getX(k).doubleValue());
		
		// The sorted set is turned into a list so the fill loop below can read it by index.
		List<Double> freqList = new ArrayList<Double>(freqSet);
		
		
		// Builds format strings such as "%.2f" from the precision; "%%" gives a literal percent
		// sign.
		String freqPrecStr = String.format("%%.%df", freqPrecision);
		String valuePrecStr = String.format("%%.%df", valuePrecision);
		
		String[][] nDat = new String[freqList.size()][nSel+1];
		for( int k=0; k<freqList.size(); k++ )
			nDat[k][0] = String.format(freqPrecStr, freqList.get(k));
		
		// Walks each series and the frequency list together, moving index forward only, which
		// relies on each series holding x values in ascending order.
		for( int i=0; i<nSel; i++ ) {
			int index = 0;
			for( int k=0; k<freqList.size(); k++ ) {
				double freq = freqList.get(k).doubleValue();
				// Advances index to the first point whose x is not below freq.
				while( true ) {
					if( (index < series[i].getItemCount()) && (freq > series[i].getX(index).doubleValue()) )
						index++;
					else break;
				}
				// Clamps to the last point when freq is past the series end; the equality test
				// below then fails and the cell stays blank.
				if( index >= series[i].getItemCount() )
					index = series[i].getItemCount() - 1;
				// Only an exact x match gives a value; frequencies that belong to other series
				// leave this cell empty.
				if( freq == series[i].getX(index).doubleValue() )
					nDat[k][i+1] = String.format(valuePrecStr, series[i].getY(index).doubleValue());
				else
					nDat[k][i+1] = "";
			}
		}
		return nDat;
	}

	
	/**
	 * Shows frequencies with 2 decimals and values with 1; the CSV export uses 6 and 2 instead.
	 */
	private void refreshDataTable() {
		// do not refresh if the plot panel is not visible
		if (parent.getPlotTabbedPane().getSelectedComponent() != getDataPanel())
			return;
		
		String[][] col = new String[1][1];
		String[][] nDat = getDataTableArray(col, 2, 1);
		
		// setDataVector replaces both the rows and the column headers, so the column count follows
		// the number of traces.
		model.setDataVector(nDat, col[0]);
		model.fireTableDataChanged();
	}

	/**
	 * Lazily builds the statistics view: a small phase noise chart and the jitter text on top, and
	 * the Allan deviation chart below; refreshStatisticsTab fills both series.
	 */
	public JPanel getStatisticsPanel() {
		if (statPanel == null) {
			statPanel = new JPanel();
			
			allanSeries = new XYSeries("Allan Deviation");
			
			allanData = new XYSeriesCollection();
			allanData.addSeries(allanSeries);
			
			allanChart = ChartFactory.createXYLineChart("",
					"", "", allanData, PlotOrientation.VERTICAL, false, false,
					false);
			
			XYPlot plot = allanChart.getXYPlot();
			
			allanChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			
			allanXAxis = new APPHLogAxis("\u03c4 [s]");
			// The y axis of the Allan chart holds its own scale factor; setAllanData sets it and
			// the CSV export divides values back by it.
			allanYAxis = new APPHSmallLogAxis("\u03c3(\u03c4)", 1e10);
			allanChart.setTitle("Allan Deviation (ADEV)");
			allanChart.getTitle().setFont(allanChart.getTitle().getFont().deriveFont(14f));
			allanChart.getTitle().setPadding(0, 0, 0, 0);
			plot.setDomainAxis(allanXAxis);
			plot.setRangeAxis(allanYAxis);
			plot.setDomainMinorGridlinesVisible(true);
			
			// phase noise plot in the statistics tab
			
			statPhNSeries = new XYSeries("Phase Noise");
			
			// The phase noise chart's dataset is local; only statPhNSeries is kept, and
			// refreshStatisticsTab copies points into it.
			XYSeriesCollection phnData = new XYSeriesCollection();
			phnData.addSeries(statPhNSeries);
			
			phnChart = ChartFactory.createXYLineChart("",
					"", "", phnData, PlotOrientation.VERTICAL, false, false,
					false);
			plot = phnChart.getXYPlot();
			
			phnChart.setBackgroundPaint(chartbgColor);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
			plot.setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
			plot.setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
			
			ValueAxis tempXAxis = new APPHLogAxis("f [Hz]");
			ValueAxis tempYAxis = new NumberAxis("Measurement");
			((NumberAxis) tempYAxis).setAutoRangeIncludesZero(false);
			plot.setDomainAxis(tempXAxis);
			plot.setRangeAxis(tempYAxis);
			plot.setDomainMinorGridlinesVisible(true);
			
			
			allanChartPanel = new ChartPanel(allanChart);
			ChartPanel phnChartPanel = new ChartPanel(phnChart);
			
			allanChartPanel.setMaximumDrawHeight(5000);
			allanChartPanel.setMaximumDrawWidth(5000);
			allanChartPanel.setMinimumDrawWidth(10);
			allanChartPanel.setMinimumDrawHeight(10);
			
			phnChartPanel.setMaximumDrawHeight(5000);
			phnChartPanel.setMaximumDrawWidth(5000);
			phnChartPanel.setMinimumDrawWidth(10);
			phnChartPanel.setMinimumDrawHeight(10);
			
			// The small phase noise chart has a fixed 160 px height and 300 px width; the Allan
			// chart spans the full width and takes the remaining height.
			statPanel.setLayout(new MigLayout("insets 0", "", ""));
			statPanel.add(phnChartPanel, "h 160!, w 300!");
			statPanel.add(getStatisticsInformationPanel(), "w 400!, wrap");
			statPanel.add(allanChartPanel, "span, grow, pushy");
			allanChartPanel.setMouseWheelEnabled(false);
			allanChartPanel.setAutoscrolls(true);
			allanChartPanel.updateUI();
			
		}
		return statPanel;
	}

	/**
	 * Lazily stacks the jitter text, the Allan export button and the jitter range editor in one
	 * column.
	 */
	private JPanel getStatisticsInformationPanel() {
		if( statisticsInformationPanel == null ) {
			statisticsInformationPanel = new JPanel();
			statisticsInformationPanel.setLayout(new MigLayout("insets 2"));
			statisticsInformationPanel.setBackground(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			statisticsInformationPanel.setOpaque(true);
			
			statisticsInformationPanel.add(getStatisticsTextArea(), "w 200!, wrap");
			statisticsInformationPanel.add(getExportAllanButton(), "gapleft 20, pushx, left, wrap");
			statisticsInformationPanel.add(getJitterRangePanel(), "spanx, growx");
		}
		return statisticsInformationPanel;
	}

	private JButton getExportAllanButton() {
		if( exportAllanButton == null ) {
			exportAllanButton = new JButton("Export Allan variance plot");
			exportAllanButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userSaveAllanVarianceCSV();
				}
			});
		}
		return exportAllanButton;
	}

	/**
	 * Writes the Allan series as text: the target comes from a save dialog starting in the last
	 * folder, then the user picks a delimiter. It returns without writing data if the dialog or
	 * the delimiter choice is cancelled, or the series is empty.
	 */
	protected void userSaveAllanVarianceCSV() {
		String name = "allanVariance";
		String ext = "csv";
		
		String fileName = "";
		String fullFileName = "";

		try {

			String lastDir = ConfigManager.getConfig().lastDir;					
			// The literal string "null" is treated like a missing folder, as is a blank one.
			if (lastDir == null || lastDir.equals("null")
					|| lastDir.trim().isEmpty())
				lastDir = "saved_plots";	
			
			File dirFile = new File(lastDir);
			// A last path part that contains a dot is taken as a file name and replaced by its
			// folder, so a folder name with a dot is cut too.
			if (dirFile.getName().contains("."))
				dirFile = dirFile.getParentFile();
			lastDir = dirFile.getAbsolutePath();
			// If the folder cannot be created, the relative folder "saved_plots" is used instead.
			boolean exists = Helper.createFolders(dirFile);
			if (!exists)
				lastDir = "saved_plots";
			
			fullFileName = String.format("%s/%s.%s", lastDir, name, ext);  
			File file = new File(fullFileName);
			fileName = file.getAbsolutePath();			
			
			JFileChooser fc = new JFileChooser();
			// The suggestion drops the extension, so the chooser shows only the base name.
			fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
			
			FileFilter filter2 = new FilesystemFilter(".csv", "Comma Separated Values (*.csv)");
			fc.setFileFilter(filter2);

			int retval = fc.showSaveDialog(this);
			File selFile = null;
			if (retval == JFileChooser.APPROVE_OPTION)
				selFile = fc.getSelectedFile();
			else
				return;
			
			fullFileName = selFile.getAbsolutePath();
			if (!fullFileName.endsWith(".csv")) {
				fullFileName = fullFileName + ".csv";				
				fileName += ".csv";
			}
			
			selFile = new File(fullFileName);
			// Any existing file at the target is deleted before a new FileWriter creates it again.
			selFile.delete();
			FileWriter writer = null;
			try {
				
				// The file is opened before the empty check and the delimiter dialog, so those
				// early returns still leave the file created.
				writer = new FileWriter(selFile);
				
				XYSeries dataWrite;

				dataWrite = allanSeries;
				
				// Nothing is written for an empty series; the finally block closes the writer.
				if (dataWrite.isEmpty())
					return;
				
				int n = dataWrite.getItemCount();
				
				String[] delimiters = new String[] { ",", ";", "\t", " " };
				String[] delimitersShow = new String[] { ", (Comma)", "; (Semicolon)", "\\t (Tab)",	"  (Space)" };
				ChooseDialog delimChoose = new ChooseDialog(Gui.gui, "Choose delimiter", delimiters, delimitersShow);
				int ans = delimChoose.showChooseDialog();
				// cancelled or closed
				if (ans == ChooseDialog.CANCEL || ans == ChooseDialog.NONE)
					return;
				String delim = delimChoose.getSelectedItem();
				
				writer.append("# " + OEMManager.getMeasurementTitle() + ": Allan variance" + "\n"
						+ "# title 'Allan variance'" + "\n"
						+ "# n " + n + "\n"
						+ "# xUnit s\n"
						+ "# yUnit \n"
						+ "# Format: " + "\n"
						+ "# x[0]" + delim + "y[0]\n"
						+ "# x[1]" + delim + "y[1]\n"
						+ "# ...\n"
						+ "# x[n]" + delim + "y[n]\n"
						+ "\n");
				
				for (int i = 0; i < n; i++) {
					// allanSeries holds values multiplied by the axis factor from setAllanData, so
					// dividing by the factor writes the true deviation; both numbers use 20
					// decimals.
					writer.append(String.format("%.20f%s%.20f\n", dataWrite.getDataItem(i).getXValue(), delim, dataWrite.getDataItem(i).getYValue() / ((APPHSmallLogAxis) allanYAxis).getFactor()));
				}
				writer.flush();
				writer.close();
				Log.i("Saved file to " + selFile.getAbsolutePath());
				return;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing again after the close in the try block has no effect, since closing a
				// closed Writer does nothing.
				if (writer != null)
					writer.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * One row: label, lower field, dash, upper field and a Hz label, all fixed widths except the
	 * last.
	 */
	private JPanel getJitterRangePanel() {
		if( jitterRangePanel == null ) {
			jitterRangePanel = new JPanel();
			jitterRangePanel.setLayout(new MigLayout());
			jitterRangePanel.add(new JLabel("Range"), "w 60!");
			jitterRangePanel.add(getJitterRangeFields()[0], "w 120!");
			jitterRangePanel.add(new JLabel("-"), "w 5!");
			jitterRangePanel.add(getJitterRangeFields()[1], "w 120!");
			jitterRangePanel.add(new JLabel("Hz"), "left, pushx");
		}
		return jitterRangePanel;
	}

	/**
	 * Clamps a jitter range in place to at least 0.1 Hz, at most 5e7 Hz, with lower below upper.
	 * An inverted range gets lower = upper/10. For example 0.01 and 0.05 become 0.1 and 1.0: the
	 * lower bound is raised to 0.1, which reaches the upper bound, so the upper bound becomes ten
	 * times the lower.
	 */
	public static void checkJitterRange(double[] range) {
		if( range[0] >= range[1] )
			range[0] = 0.1*range[1];
		if( range[0] < 0.1 )
			range[0] = 0.1;
		if( range[1] > 5e7 )
			range[1] = 5e7;
		if( range[0] >= range[1] )
			range[1] = range[0] * 10;
	}
	
	/**
	 * Text that cannot be parsed falls back to the stored limit, so a bad entry keeps the old
	 * value instead of failing.
	 */
	private void updateJitterRange() {
		double[] d = new double[2];
		d[0] = Helper.parseDouble(getJitterRangeFields()[0].getText(), ConfigManager.getJitterRange()[0]);
		d[1] = Helper.parseDouble(getJitterRangeFields()[1].getText(), ConfigManager.getJitterRange()[1]);
		
		// The range is clamped before it is stored, so ConfigManager always gets a valid range.
		checkJitterRange(d);
		
		ConfigManager.setJitterRange(d[0], d[1]);
		refreshJitter();
	}

	/**
	 * Lazily creates the two limit fields; the document filter restricts typing, and both Enter
	 * and focus loss commit through updateJitterRange.
	 */
	private JTextField[] getJitterRangeFields() {
		if( jitterRangeFields == null ) {
			jitterRangeFields = new JTextField[2];
			
			jitterRangeFields[0] = new JTextField();
			jitterRangeFields[1] = new JTextField();
			
			(( AbstractDocument ) jitterRangeFields[0].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());
			(( AbstractDocument ) jitterRangeFields[1].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());

			// One focus listener and one action listener serve both fields, since
			// updateJitterRange always reads both.
			FocusAdapter fa = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					updateJitterRange();
				}
			};
			
			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateJitterRange();					
				}
			};
			
			jitterRangeFields[0].addFocusListener(fa);
			jitterRangeFields[1].addFocusListener(fa);
			jitterRangeFields[0].addActionListener(al);
			jitterRangeFields[1].addActionListener(al);
			
			// Initial text shows the stored limits with one decimal, for example 1000 as "1000.0".
			jitterRangeFields[0].setText(String.format("%.1f", ConfigManager.getJitterRange()[0]));
			jitterRangeFields[1].setText(String.format("%.1f", ConfigManager.getJitterRange()[1]));
			
			// The fields are registered with ConfigManager, which can then reach these text fields
			// directly.
			ConfigManager.addJitterRangeList(jitterRangeFields);
		}
		return jitterRangeFields;
	}

	private JTextArea getStatisticsTextArea() {
		if (statisticsTextArea == null) {
			statisticsTextArea = new JTextArea();
			statisticsTextArea.setOpaque(false);
			statisticsTextArea.setText("");
			statisticsTextArea.setEditable(false);
			statisticsTextArea.setMargin(new Insets(0, 20, 0, 20));
			Font textFont = new Font(null, Font.PLAIN, 12);
			statisticsTextArea.setFont(textFont);
		}
		return statisticsTextArea;
	}

	/**
	 * Opens the plot settings dialog filled from the tab's config and the chart panel's current
	 * show flags.
	 */
	public void userPlotConfigDialog() {
		// Axes are refreshed first so that getCurrentAxes passes the dialog values that match the
		// config.
		parent.getPlotPanel().refreshAxes();
		Config.PlotConfig c = parentPlotConfig();
		PlotConfigDialog dialog = new PlotConfigDialog(Gui.frame, c);
		// Places the dialog 108 px right of and 200 px below the main frame's top-left corner.
		Point p = new Point((int)Gui.frame.getLocation().getX() + 108, (int)Gui.frame.getLocation().getY() + 200);
		dialog.setLocation(p);
		dialog.setInitialValues(c.title, getChartPanel().isShowSpurList(), getChartPanel().isShowMarkerList(), c.showUnits, c.showLegend, getChartPanel().isShowJitter(), getChartPanel().isShowBasicInformation(), getCurrentAxes(), c.xRange(), c.yRange(), c.smoothingAperture);
		dialog.showSettingsDialog(this);
	}
	

	private JLabel getTraceListWarningLabel() {
		if( traceListWarningLabel == null ) {
			traceListWarningLabel = new JLabel(new ImageIcon("ressources/images/icons/warning.png", ""));
			traceListWarningLabel.setVisible(false);
			traceListWarningLabel.setToolTipText("<html>There are many traces in this list.<br />This might slow down the application.</html>");
		}
		return traceListWarningLabel;
	}

	/**
	 * Lazily builds the marker and trace lists with their button rows and wires every button once;
	 * the Settings button (plot button index 3) sits in the header row instead of the lower strip.
	 */
	public JPanel getPlotConfigurationPanel() {
		if (plotConfigPanel == null) {
			plotConfigPanel = new JPanel();
			plotConfigPanel.setLayout(new MigLayout(String.format("insets 0, gap 5! 0!, hidemode 1"), "", ""));
			plotConfigPanel.setBorder(BorderFactory.createTitledBorder(null, "Plot", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			// top labels
			plotConfigPanel.add(new JLabel("Markers"), "");
			// An empty 5 px label spanning three rows acts as a gap between the marker and trace
			// columns.
			plotConfigPanel.add(new JLabel(), "w 5!, spany 3, grow, align 50%");
			plotConfigPanel.add(new JLabel("Traces"), "split 2");
			plotConfigPanel.add(getTraceListWarningLabel(), "h 20!");
			// Index 3 of the plot buttons is Settings; the loop below skips that index so the
			// button appears only once.
			plotConfigPanel.add(getPlotListButtonArray()[3], "right, wrap");


			// marker/trace's panes
			plotConfigPanel.add(new JScrollPane(getMarkerList()), "w 240!, h 130!, grow");
			plotConfigPanel.add(new JScrollPane(getPlotDataTable()),
					"spanx 2, w 490!, h 130!, grow, wrap");

			// marker/trace's panels
			int height = 25;
			JPanel markerPanel = new JPanel(new GridLayout(1, 0));
			for (int i = 0; i < getMarkerListButtonArray().length; i++)
				markerPanel.add(getMarkerListButtonArray()[i]);
			plotConfigPanel.add(markerPanel, String.format("h %d!, growx", height));
			JPanel tracePanel = new JPanel(new GridLayout(1, 0));
			// Plot button indices are 0 Up, 1 Down, 2 Edit, 3 Settings, 4 Clear, 5 Del, 6 Add, 7
			// Copy; the listeners below depend on this order.
			for (int i = 0; i < getPlotListButtonArray().length; i++)
				if( i != 3 ) tracePanel.add(getPlotListButtonArray()[i]);
			plotConfigPanel.add(tracePanel, String.format("spanx 2, h %d!, growx", height));
			
			
			// Marker button indices are 0 New, 1 Edit, 2 Del.
			getMarkerListButtonArray()[0].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addMarker();
				}
			});
			
			getMarkerListButtonArray()[1].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editMarker();
				}
			});

			getMarkerListButtonArray()[2].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteSelectedMarker();
				}
			});
			
			// A click in the marker list re-sends the markers with the new selection so the chart
			// highlights the chosen ones.
			getMarkerList().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					getChartPanel().setMarkers(markers, getMarkerList().getSelectedValues());
				}
			});
			
			getMarkerList().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if( e.getKeyCode() == KeyEvent.VK_DELETE )
						deleteSelectedMarker();
				}
			});
			
			getPlotDataTable().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if( e.getKeyCode() == KeyEvent.VK_DELETE )
						deleteSelected();
				}
			});
			

			getPlotListButtonArray()[0].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveSeries(true);
				}
			});

			getPlotListButtonArray()[1].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveSeries(false);
				}
			});
			
			getPlotListButtonArray()[2].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editSeries();
				}
			});
			
			getPlotListButtonArray()[3].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Delegates to the parent's p member for the plot settings.
					parent.p.userPlotConfig();
				}
			});

			getPlotListButtonArray()[4].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Clear only drops the table selection; with no selection, views that read the
					// selection fall back to the live trace.
					clearSelection();
				}
			});

			getPlotListButtonArray()[5].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteSelected();
				}
			});

			getPlotListButtonArray()[6].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Add moves the live trace into the stored plots; see importDataFromTrace.
					importDataFromTrace();
				}
			});

			getPlotListButtonArray()[7].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copySelected();
				}
			});
			
		}
		return plotConfigPanel;
	}

	/**
	 * The dialog gets the table and both dataset lists so it can edit the selected plots or the
	 * trace.
	 */
	protected void editSeries() {
		EditPlotDatasetDialog dialog = new EditPlotDatasetDialog(Gui.frame, plotDataTable, plotDataset, traceDataset);
		dialog.showSettingsDialog(this);
	}

	protected void clearSelection() {
		getPlotDataTable().clearSelection();
	}

	/**
	 * Asks for a target and format and dispatches to the save routine for that format; returns the
	 * written file name, or an empty string if the dialog is cancelled. The chosen format is
	 * written to the second line of the delimiter file so the next dialog preselects it.
	 */
	public String userSavePlotToFile() {
		String name = "plot";
		String ext = "apph";
		
		String fileName = "";
		String fullFileName = "";
		
		try {

		String lastDir = ConfigManager.getConfig().lastDir;					
		if (lastDir == null || lastDir.equals("null")
				|| lastDir.trim().isEmpty())
			lastDir = "saved_plots";
		
		File dirFile = new File(lastDir);
		if (dirFile.getName().contains("."))
			dirFile = dirFile.getParentFile();
		lastDir = dirFile.getAbsolutePath();
		boolean exists = Helper.createFolders(dirFile);
		if (!exists)
			lastDir = "saved_plots";
		
		fullFileName = String.format("%s/%s.%s", lastDir, name, ext);  
		File file = new File(fullFileName);
		fileName = file.getAbsolutePath();
		
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
		
		FileFilter filterAPPH = new FilesystemFilter(".apph", "Plot Data (*.apph)");
		FileFilter filterMAT = new FilesystemFilter(".mat", "Matlab file (*.mat)");
		FileFilter filterCSV = new FilesystemFilter(".csv", "Comma Separated Values (*.csv)");
		FileFilter filterXLS = new FilesystemFilter(".xls", "Microsoft Excel (*.xls)");
		FileFilter filterPNG = new FilesystemFilter(".png", "Portable Network Graphics (*.png)");
		fc.addChoosableFileFilter(filterPNG);
		fc.addChoosableFileFilter(filterMAT);
		fc.addChoosableFileFilter(filterXLS);
		fc.addChoosableFileFilter(filterCSV);
		fc.addChoosableFileFilter(filterAPPH);
		fc.setFileFilter(filterAPPH);
		
		BufferedReader reader = null;
		String delim = "";
		
		try {
			// The first line is skipped and only the second is read; a missing file or missing
			// line throws, is ignored, and leaves .apph preselected.
			reader = new BufferedReader(new FileReader(ConfigManager.getDelimiterFile()));
			// Later checks override earlier ones, so text holding several format names ends with
			// the last match, for example xls over csv.
			reader.readLine();
			String format = reader.readLine();
			if( format.contains("apph") )
				fc.setFileFilter(filterAPPH);
			if( format.contains("mat") )
				fc.setFileFilter(filterMAT);
			if( format.contains("csv") )
				fc.setFileFilter(filterCSV);
			if( format.contains("png") )
				fc.setFileFilter(filterPNG);
			if( format.contains("xls") )
				fc.setFileFilter(filterXLS);
			
		} catch( Exception e ) {
		} finally { if( reader != null ) reader.close(); }
			
		
		int retval = fc.showSaveDialog(this);
		File selFile = null;
		if (retval == JFileChooser.APPROVE_OPTION)
			selFile = fc.getSelectedFile();
		else
			return "";
		
		// Deletes the chosen path as picked; the save routines may append an extension and then
		// write a different path.
		selFile.delete();
		
		FileWriter writer = null;
		try {
			// The file is rewritten as an empty first line followed by the format name.
			writer = new FileWriter(ConfigManager.getDelimiterFile());
			if( fc.getFileFilter() == filterAPPH )
				writer.write(String.format("%s\n%s", "", "apph"));
			if( fc.getFileFilter() == filterMAT )
				writer.write(String.format("%s\n%s", "", "mat"));
			else if( fc.getFileFilter() == filterCSV )
				writer.write(String.format("%s\n%s", "", "csv"));
			else if( fc.getFileFilter() == filterXLS )
				writer.write(String.format("%s\n%s", "", "xls"));
			else if( fc.getFileFilter() == filterPNG )
				writer.write(String.format("%s\n%s", "", "png"));
		} catch( Exception e ) {
		} finally { if( writer != null ) writer.close(); writer = null; }
		
		// The filters are distinct objects, so at most one of these branches runs even though the
		// first test is a separate if.
		if( fc.getFileFilter() == filterAPPH )
			fileName = savePlotToFile_apph(selFile);
		if( fc.getFileFilter() == filterMAT )
			fileName = savePlotToFile_mat(selFile);
		else if( fc.getFileFilter() == filterCSV )
			fileName = savePlotToFile_csv(selFile, null);
		else if( fc.getFileFilter() == filterXLS )
			fileName = savePlotToFile_xls(selFile);
		else if( fc.getFileFilter() == filterPNG )
			fileName = savePlotToFile_png(selFile);

		// The folder is remembered for the next save or load dialog.
		ConfigManager.getConfig().lastDir = selFile.getParentFile().getAbsolutePath(); 
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Writes only the selected plot rows to an Excel file; with no selection the array of sets is
	 * empty. Write errors are printed and the name is still returned.
	 */
	private String savePlotToFile_xls(File selFile) {
		int[] select = getPlotDataTable().getSelectedRows();
		int n = getPlotDataTable().getSelectedRowCount();

		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if (!fullFileName.endsWith(".xls")) {
			fullFileName = fullFileName + ".xls";
			fileName += ".xls";
		}
		selFile = new File(fullFileName);

		PlotDataset[] sets = new PlotDataset[n];
		for( int i=0; i<n; i++ )
			sets[ i ] = plotDataset.get(select[i]);
		
		ExcelSave test = new ExcelSave(); 
		test.setOutputFile(fullFileName); 
		try {
			test.write(sets);
		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Exports the same merged table as the data view, with 6 decimals for frequency and 2 for
	 * values. A null delim asks the user, preselecting the last one used, and returns null on
	 * cancel. Errors are logged and the file name is returned anyway.
	 */
	public String savePlotToFile_csv(File selFile, String delim) throws IOException {
		String[][] col = new String[1][1];

		// The header row comes back through col, which the comment lines below use for the trace
		// names.
		String[][] nDat = getDataTableArray(col, 6, 2);

		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if( ! fullFileName.endsWith(".csv") ) {
			fullFileName = fullFileName + ".csv";
			fileName += ".csv";
		}
		selFile = new File(fullFileName);
		
		FileWriter writer = null;
		try {
			
			// The file is created before the delimiter dialog, so cancelling leaves an empty file
			// behind.
			writer = new FileWriter(selFile);
			
			Config.PlotConfig c = parentPlotConfig();
			
			// if no delimiter specified, ask the user
			if( delim == null ) {
			
				String[] delimiters = new String[] { ",", ";", "\t", " " };
				String[] delimitersShow = new String[] { ", (Comma)", "; (Semicolon)", "\\t (Tab)",	"  (Space)" };
				ChooseDialog delimChoose = new ChooseDialog(Gui.gui, "Choose delimiter", delimiters, delimitersShow);
				
				String lastDelimiter = ConfigManager.readLastDelimiter();
				delimChoose.setSelected(lastDelimiter);
				int ans = delimChoose.showChooseDialog();
				// cancelled or closed
				if (ans == ChooseDialog.CANCEL || ans == ChooseDialog.NONE)
					return null;
				delim = delimChoose.getSelectedItem();
				ConfigManager.writeLastDelimiter(delim);
				
			}
			
			// The column count comes from the header: the frequency column plus one column per
			// trace.
			int nSel = col[0].length-1;
			int n = nDat.length;
			
			String traceStr = "traces:";
			for( int i=0; i<nSel; i++ )
				traceStr += String.format(" '%s'", col[0][1 + i]);
			
			// For two traces the format lines read "x[0], y0[0], y1[0]" and "x[n-1], y0[n-1],
			// y1[n-1]".
			String format1Str = "x[0]";
			String format2Str = "x[n-1]";
			for( int i=0; i<nSel; i++ ) {
				format1Str += String.format(", y%d[0]", i);
				format2Str += String.format(", y%d[n-1]", i);
			}
			
			// Every header line starts with '#', followed by a blank line, so readers can skip the
			// header by its prefix.
			writer.append("# " + OEMManager.getMeasurementTitle() + "\n"
					+ "# " + traceStr + "\n"
					+ "# n " + n + "\n"
					+ "# domain-unit " + c.xUnit.getName() + "\n"
					+ "# range-unit " + c.yUnit.getName() + "\n"
					+ "# Format: " + "\n"
					+ "# " + format1Str + "\n"
					+ "# ...\n"
					+ "# " + format2Str + "\n"
					+ "\n");
			
			// The rows are built in one buffer and written with a single append.
			StringBuffer dataBuffer = new StringBuffer();
			for( int i=0; i<n; i++ ) {
				dataBuffer.append(String.format("%s", nDat[i][0]));
				for(int k=0; k<nSel; k++ )
					dataBuffer.append(String.format("%s%s", delim, nDat[i][1 + k]));
				dataBuffer.append("\n");
			}
			
			writer.append(dataBuffer.toString());
			
			Log.i("Saved file to " + selFile.getAbsolutePath());
			return fileName;
		
		} catch (Exception e ) { 
			// Errors are logged but the file name is still returned, so callers cannot tell a
			// failed export from a good one by the return value.
			e.printStackTrace();
			Log.exception(e);
			return fileName;
		} finally { if( writer != null ) writer.close(); }
	}

	/**
	 * Saves all stored plots with this tab's config, the chart title and the current markers.
	 */
	public String savePlotToFile_apph(File selFile) throws IOException {
		return savePlotToFile_apph(selFile, plotDataset, parentPlotConfig(), chart.getTitle().getText(), markers);
	}
	
	/**
	 * Passes the same inputs as the .apph save; the static overload hands only the datasets to
	 * MatlabSaver.
	 */
	public String savePlotToFile_mat(File selFile) throws IOException {
		return savePlotToFile_mat(selFile, plotDataset, parentPlotConfig(), chart.getTitle().getText(), markers);
	}

	/** Saves the given plot data set with the given plot config to a 
	 * file.
	 * @param dataset The plot data set.
	 * @param c The selected plot config.
	 * @throws IOException
	 */
	public static String savePlotToFile_apph(File selFile, List<PlotDataset> dataset, Config.PlotConfig c, String title, ArrayList<Marker> marks) throws IOException {
		
		// Writes the binary .apph layout: version, count, config header, markers, then one block
		// per dataset; a reader must take the fields in exactly this order. Strings are written as
		// an int length followed by 2-byte chars. An IOException from opening or writing goes to
		// the caller, and the stream is always closed.
		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if (!fullFileName.endsWith(".apph")) {
			fullFileName = fullFileName + ".apph";
			fileName += ".apph";
		}
		selFile = new File(fullFileName);

		// A missing or unwritable path is printed and rethrown to the caller.
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(selFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			throw e1;
		}
		try {
		// iterate over PlotDatasets
		int N = dataset.size();				// number of plot datasets
		// Names, colors, visibility flags and counts are copied under the list lock before the
		// header is written.
		int[] Nd = new int[N];				// array of length of the single plot data arrays
		String[] dataName = new String[N];	// contains all names
		Color[] dataColor = new Color[N];	// contains all colors
		boolean[] dataPlot = new boolean[N];// contains all visibility flags
		// Holding the list lock keeps other threads from changing the list while the snapshot is
		// taken.
		synchronized (dataset) {
			for( int i=0; i< N; i++ ) {
				Nd[i] = dataset.get(i).getData().getItemCount();
				dataName[i] = dataset.get(i).getName();
				dataPlot[i] = dataset.get(i).isVisible();
				dataColor[i] = dataset.get(i).getColor();
			}
		}
		
		// Version marker first, then the dataset count and the unit codes, each as a 4-byte int.
		out.writeInt(ACCEPTABLE_APPH_FORMAT_VERSION); // format version
		out.writeInt(N);
		out.writeInt(c.xUnit.getInt());
		out.writeInt(c.yUnit.getInt());
		// Title as its length followed by one 2-byte char per character, the same layout used for
		// labels and names below.
		out.writeInt(title.length());
		for (int i = 0; i < title.length(); i++)
			out.writeChar(title.charAt(i));
		out.writeBoolean(c.showUnits);
		out.writeBoolean(c.showLegend);
		out.writeBoolean(c.showFreqInLeg);
		out.writeBoolean(c.showMarkerList);
		out.writeBoolean(c.showSpurList);
		out.writeBoolean(c.showResidual);
		out.writeBoolean(c.showBasicInfo);
		out.writeInt(c.xLabel.length());
		for (int i = 0; i < c.xLabel.length(); i++)
			out.writeChar(c.xLabel.charAt(i));
		out.writeInt(c.yLabel.length());
		for (int i = 0; i < c.yLabel.length(); i++)
			out.writeChar(c.yLabel.charAt(i));
		out.writeInt(c.xScale.getInt());
		out.writeInt(c.yScale.getInt());
		// A null range is written as a true flag plus placeholder bounds (0.1 to 3e6 for x, -200
		// to 0 for y), so every record has the same size.
		out.writeBoolean(c.xRange() == null);
		out.writeDouble(c.xRange() == null ? 0.1 : c.xRange().getLowerBound());
		out.writeDouble(c.xRange() == null ? 3e6 : c.xRange().getUpperBound());
		out.writeBoolean(c.yRange() == null);
		out.writeDouble(c.yRange() == null ? -200 : c.yRange().getLowerBound());
		out.writeDouble(c.yRange() == null ? 0 : c.yRange().getUpperBound());
		// Marker count first, then per marker its number, frequency, unit code and value-visible
		// flag.
		out.writeInt(c.getSpurUnit().getInt());
		
		out.writeInt(marks.size());		
		for( Marker m : marks ) {
			out.writeInt(m.number);
			out.writeDouble(m.getFrequency());
			out.writeInt(m.getUnit().getInt());
			out.writeBoolean(m.isDrawValue());
		}
		
		
		
		// The list is locked again for the per-dataset blocks, since each block reads the live
		// datasets and not only the snapshot.
		synchronized (dataset) {
			
			for (int ch = 0; ch < N; ch++) {
				
				// Each block starts with the name, then RGB as three ints; alpha is not written.
				out.writeInt(dataName[ch].length());
				for (int i = 0; i < dataName[ch].length(); i++)
					out.writeChar(dataName[ch].charAt(i));
				
				out.writeInt(dataColor[ch].getRed());
				out.writeInt(dataColor[ch].getGreen());
				out.writeInt(dataColor[ch].getBlue());
				
				// Carrier frequency, power and bandwidth from the plot info, then the axis units
				// as modified-UTF strings.
				out.writeDouble(dataset.get(ch).getPlotInfo().fC);
				out.writeDouble(dataset.get(ch).getPlotInfo().power);
				out.writeDouble(dataset.get(ch).getPlotInfo().fBW);
				out.writeUTF(dataset.get(ch).getPlotInfo().axes.xUnit.toEnumString());
				out.writeUTF(dataset.get(ch).getPlotInfo().axes.yUnit.toEnumString());
	
				// Iteration and maximum iteration as two ints.
				out.writeInt(dataset.get(ch).getIteration());
				out.writeInt(dataset.get(ch).getMaxIteration());
				
				out.writeBoolean(dataset.get(ch).isShowSpur());
				out.writeDouble(dataset.get(ch).getSpurMargin());
				out.writeDouble(dataset.get(ch).getSmoothingAperture());
				out.writeDouble(dataset.get(ch).getScaleFactor());
				// The plot info timestamp's getTime() value is written as a long.
				out.writeLong(dataset.get(ch).getPlotInfo().timeStamp.getTime());
				
				out.writeBoolean(dataPlot[ch]);
				
				// writing out data ------------------------------------------------------------------------------------------
				XYSeries tempDat = dataset.get(ch).getRawData();
				// The count written here comes from getData() in the snapshot, and the loop below
				// writes the x,y pairs of getRawData().
				out.writeInt(Nd[ch]);
				for (int j = 0; j < tempDat.getItemCount(); j++) {
					out.writeDouble(tempDat.getDataItem(j).getXValue());
					out.writeDouble(tempDat.getDataItem(j).getYValue());
				}
				// SPURS
				out.writeInt(dataset.get(ch).getSpurList().size());
				// Spur count, then per spur a unit tag and five doubles.
				for( int j=0; j<dataset.get(ch).getSpurList().size(); j++ ) {
					// Every spur is tagged with the dBc/Hz unit string.
					out.writeUTF(eUnit.dBc_p_Hz.toEnumString());
					out.writeDouble(dataset.get(ch).getSpurList().get(j).frequency);
					out.writeDouble(dataset.get(ch).getSpurList().get(j).threshold);
					out.writeDouble(dataset.get(ch).getSpurList().get(j).rep());
					out.writeDouble(dataset.get(ch).getSpurList().get(j).dBcpHz());
					out.writeDouble(dataset.get(ch).getSpurList().get(j).dBc());
				}
			} 
		}
		
		// Flushes the buffered output before the finally block closes the stream.
		out.flush();
		} finally {
			// The stream is closed even when writing fails; the exception still reaches the
			// caller.
			out.close();
		}
		
		Log.i("Saved file to " + selFile.getAbsolutePath());
		return fileName;
		
	}

	/**
	 * Appends .mat if needed and hands the datasets to MatlabSaver; failure is only logged and the
	 * file name is returned either way.
	 */
	public static String savePlotToFile_mat(File selFile, List<PlotDataset> dataset, Config.PlotConfig c, String title, ArrayList<Marker> marks) throws IOException {
		
		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if (!fullFileName.endsWith(".mat")) {
			fullFileName = fullFileName + ".mat";
			fileName += ".mat";
		}
		selFile = new File(fullFileName);
		
		// Only the dataset list reaches MatlabSaver; config, title and markers are not passed on.
		boolean success = MatlabSaver.saveAsMat(selFile, dataset);
		if ( success )
			Log.i("Saved file to " + selFile.getAbsolutePath());
		else
			Log.e("Saving file to %s failed.", selFile.getAbsolutePath());
		return fileName;
		
	}
	
	/**
	 * Produces a PDF report for the selected trace through ReportSaver, after the user picks a
	 * file.
	 */
	public void userSaveReport() {
		// getSelectedDataset never returns null; without a selected visible row it returns the
		// trace or an empty placeholder, and this check stops the report unless that result is
		// marked selected.
		if (!getSelectedDataset().isSelected()) {
			JOptionPane.showMessageDialog(getPlotDataTable(), "Please first select a trace from the list.", "No trace selected", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String name = "Report";
		String ext = "pdf";
		String fileName = "";
		String fullFileName = "";
		
		String lastDir = ConfigManager.getConfig().lastDir;					
		if (lastDir == null || lastDir.equals("null")
				|| lastDir.trim().isEmpty())
			lastDir = "saved_plots";
		
		File dirFile = new File(lastDir);
		if (dirFile.getName().contains("."))
			dirFile = dirFile.getParentFile();
		lastDir = dirFile.getAbsolutePath();
		boolean exists = Helper.createFolders(dirFile);
		if (!exists)
			lastDir = "saved_plots";
		
		fullFileName = String.format("%s/%s.%s", lastDir, name, ext);  
		File file = new File(fullFileName);
		fileName = file.getAbsolutePath();
		
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
		
		FileFilter filterPDF = new FilesystemFilter(".pdf", "Portable Document Format (*.pdf)");

		fc.addChoosableFileFilter(filterPDF);
		fc.setFileFilter(filterPDF);
		
		int retval = fc.showSaveDialog(this);
		File selFile = null;
		// A .pdf extension is appended when missing, so the delete and the report below use the
		// final name.
		if (retval == JFileChooser.APPROVE_OPTION) {
			selFile = fc.getSelectedFile();
			if (!selFile.getName().endsWith(".pdf"))
				selFile = new File(selFile.getAbsolutePath() + ".pdf");
		}
		else {
			JOptionPane.showMessageDialog(this, "No valid file chosen.", "Invalid file", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The old file is deleted first; ReportSaver gets this panel so it can call the report
		// image methods here.
		selFile.delete();
		// Report errors are left to ReportSaver; this method reports nothing back.
		new ReportSaver().userSaveReportPDF(selFile, this);
		return;
		

	}
	

	/**
	 * Renders the Allan chart to a 750x375 PNG inside a 1 px white border and returns the file
	 * name, or null if the file cannot be created. It sets fixed show flags in the phase noise
	 * plot config, refreshes, draws, then restores the saved flags.
	 */
	public String saveAllanForReport(File selFile) {
		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if( ! fullFileName.endsWith(".png") ) {
			fullFileName = fullFileName + ".png";
			fileName += ".png";
		}
		
		selFile = new File(fullFileName);
		
		String ext = "png";
		// Fixed size, independent of the on-screen panel.
		final Dimension size = new Dimension(750, 375);
		
		Config c = ConfigManager.getConfig();

		try {
			// Missing parent folders are created before the empty file.
			if (!selFile.exists()) {
				if (!selFile.getParentFile().exists())
					selFile.getParentFile().mkdirs();
				selFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// temporarily save current values for certain settings and switch off
		boolean tempShowBasicInfo = c.phn.plot.showBasicInfo;
		// The flags are saved before being forced, and the same values are written back after
		// drawing.
		boolean tempShowLegend = c.phn.plot.showLegend;
		boolean tempShowMarkerList = c.phn.plot.showMarkerList;
		boolean tempShowResidual = c.phn.plot.showResidual;
		boolean tempShowSpurList = c.phn.plot.showSpurList;
		c.phn.plot.showBasicInfo = false;
		c.phn.plot.showLegend = true;
		c.phn.plot.showMarkerList = true;
		c.phn.plot.showResidual = false;
		c.phn.plot.showSpurList = false;
		// refreshShows applies the temporary flags through parentPlotConfig before drawing.
		refreshShows();
		
		// Print the chart at original chart size
		BufferedImage image = (BufferedImage) this.createImage(size.width + 2, size.height + 2);
		// createImage needs a displayable component; the 2 px extra leaves room for the 1 px
		// border on each side.
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width + 2, size.height + 2);
		
		// The imageable area starts at (1,1) and has exactly the target size, so ChartPanel.print
		// draws the chart inside the white border.
		PageFormat pf = new PageFormat() {
			@Override
			public double getImageableX() {
				return 1;
			}

			@Override
			public double getImageableY() {
				return 1;
			}

			@Override
			public double getImageableWidth() {
				return size.width;
			}

			@Override
			public double getImageableHeight() {
				return size.height;
			}
		};

		// Page index 0 is the only page ChartPanel prints.
		allanChartPanel.print(g, pf, 0);
		g.dispose();
		
		// A write error is ignored; the flags are still restored below.
		try {
			ImageIO.write(image, ext, selFile);
		} catch( IOException e ) { }
		
		// restore values after saving
		c.phn.plot.showBasicInfo = tempShowBasicInfo;
		// Restores the remaining flags, then refreshShows redraws with the user's settings.
		c.phn.plot.showLegend = tempShowLegend;
		c.phn.plot.showMarkerList = tempShowMarkerList;
		c.phn.plot.showResidual = tempShowResidual;
		c.phn.plot.showSpurList = tempShowSpurList;
		refreshShows();
		
		return fileName; 
	}
	
	/**
	 * Same steps as saveAllanForReport but for the main chart at 1000x500.
	 */
	public String savePlotForReport(File selFile) {
		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if( ! fullFileName.endsWith(".png") ) {
			fullFileName = fullFileName + ".png";
			fileName += ".png";
		}
		
		selFile = new File(fullFileName);
		
		String ext = "png";
		// Fixed report size, independent of the on-screen panel.
		final Dimension size = new Dimension(1000, 500);
		
		Config c = ConfigManager.getConfig();

		try {
			if (!selFile.exists()) {
				if (!selFile.getParentFile().exists())
					selFile.getParentFile().mkdirs();
				selFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// temporarily save current values for certain settings and switch off
		boolean tempShowBasicInfo = c.phn.plot.showBasicInfo;
		boolean tempShowLegend = c.phn.plot.showLegend;
		boolean tempShowMarkerList = c.phn.plot.showMarkerList;
		boolean tempShowResidual = c.phn.plot.showResidual;
		boolean tempShowSpurList = c.phn.plot.showSpurList;
		c.phn.plot.showBasicInfo = false;
		c.phn.plot.showLegend = true;
		c.phn.plot.showMarkerList = true;
		c.phn.plot.showResidual = false;
		c.phn.plot.showSpurList = false;
		refreshShows();
		
		// Print the chart at original chart size
		BufferedImage image = (BufferedImage) this.createImage(size.width + 2, size.height + 2);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width + 2, size.height + 2);
		
		PageFormat pf = new PageFormat() {
			@Override
			public double getImageableX() {
				return 1;
			}

			@Override
			public double getImageableY() {
				return 1;
			}

			@Override
			public double getImageableWidth() {
				return size.width;
			}

			@Override
			public double getImageableHeight() {
				return size.height;
			}
		};

		// Draws the main chart with the temporary flags in effect; the flags are restored after
		// the file is written.
		getChartPanel().print(g, pf, 0);
		g.dispose();
		
		try {
			ImageIO.write(image, ext, selFile);
		} catch( IOException e ) { }
		
		// restore values after saving
		c.phn.plot.showBasicInfo = tempShowBasicInfo;
		c.phn.plot.showLegend = tempShowLegend;
		c.phn.plot.showMarkerList = tempShowMarkerList;
		c.phn.plot.showResidual = tempShowResidual;
		c.phn.plot.showSpurList = tempShowSpurList;
		refreshShows();
		
		return fileName; 
	}

	/**
	 * Saves the main chart at the panel's current size below a 60 px header with the logo and
	 * device name; returns the file name, or null on failure.
	 */
	public String savePlotToFile_png(File selFile) {
		
		
		String fullFileName = selFile.getPath();
		String fileName = selFile.getName();
		if( ! fullFileName.endsWith(".png") ) {
			fullFileName = fullFileName + ".png";
			fileName += ".png";
		}
		
		selFile = new File(fullFileName);
		
		String ext = "png";
		// Uses the size of this whole panel, so the image matches what is on screen.
		final Dimension size = getSize();
		
		try {
			if (!selFile.exists()) {
				if (!selFile.getParentFile().exists())
					selFile.getParentFile().mkdirs();
				selFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// A logo that cannot be read leaves logoImage null and the header is drawn without it.
		BufferedImage logoImage = null;
		try {
			logoImage = ImageIO.read(ConfigManager.getLogoSmallFile());
		} catch (IOException e) { }
		
		// Example: an 800x400 panel gives an 802x462 image with the chart drawn at (1,61) and
		// sized 800x400.
		final int imgW = size.width;
		final int imgH = size.height + 60;
		// Print the chart at original chart size
		BufferedImage image = (BufferedImage) this.createImage(imgW + 2, imgH + 2);
		// createImage needs this panel to be displayable.
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, imgW + 2, imgH + 2);
		// black background below the header
		g.setColor(Color.black);
		// Everything below y = 60 is filled black; the area above stays white for the header.
		g.fillRect(0, 60, imgW + 2, imgH - 60 + 2);
		//draw logo to image graphic
		g.drawImage(logoImage, 80, 10, null);
		// add device type
		g.setColor(Color.black);
		g.setFont(g.getFont().deriveFont(Font.BOLD, 25f));
		int x = 180;
		// Device name in 25 pt bold at x = 180, right of the logo drawn at x = 80, with its
		// baseline at y = 42.
		g.drawString(OEMManager.getDeviceFullName(), x, 42);
		
		PageFormat pf = new PageFormat() {
			@Override
			public double getImageableX() {
				// imgW equals size.width, so x is 1; y is 61, just below the header.
				return (imgW - size.width)/2 + 1;
			}

			@Override
			public double getImageableY() {
				return (imgH - size.height) + 1;			
			}

			@Override
			public double getImageableWidth() {
				return size.width;
			}

			@Override
			public double getImageableHeight() {
				return size.height;
			}
		};

		// ChartPanel.print places the chart inside the imageable area defined above.
		getChartPanel().print(g, pf, 0);
		g.dispose();
		
		try {
			ImageIO.write(image, ext, selFile);
		} catch( IOException e ) { Log.exception(e); return null; }
		
		Log.i("Saved file to " + selFile.getAbsolutePath());
		return fileName;
	}
	
	
	/**
	 * Saves the time chart at the time panel's current size; Helper.createFile may ask the user,
	 * and a refusal returns null.
	 */
	public String saveTimePlotToFile_png(File selFile) {
		if( ! selFile.getPath().endsWith(".png") )
			selFile = new File(selFile.getPath() + ".png");
		
		// With ASK, whether an existing file is replaced depends on the user's answer inside
		// Helper.createFile.
		if( ! Helper.createFile(selFile, Helper.FileCreation.ASK, false) )
			return null;
		
		try {
			// A write failure is logged; the success log and the return below still run.
			ChartUtilities.saveChartAsPNG(selFile, timeChart, getTimePanel().getSize().width, getTimePanel().getSize().height);
		} catch( IOException e ) { Log.exception(e); }
		
		Log.d("Saved file to " + selFile.getAbsolutePath());
		return selFile.getName();
	}
	
	/**
	 * Saves any given chart at an explicit size, using the same file checks as
	 * saveTimePlotToFile_png.
	 */
	public void saveChartToFile_png(File selFile, JFreeChart chart, Dimension dim) {
		if( ! selFile.getPath().endsWith(".png") )
			selFile = new File(selFile.getPath() + ".png");
		
		if( ! Helper.createFile(selFile, Helper.FileCreation.ASK, false) )
			return;
		
		try {
			ChartUtilities.saveChartAsPNG(selFile, chart, dim.width, dim.height);
		} catch( IOException e ) { Log.exception(e); }
		
		Log.d("Saved file to " + selFile.getAbsolutePath());
	}
	
	/**
	 * Hands printing to the chart panel's own print dialog.
	 */
	protected void userPrintPlot() {
		getChartPanel().createChartPrintJob();
	}


	/**
	 * Sets the plots title.
	 * 
	 * @param title
	 */
	public void setPlotTitle(String title) {
		// The config keeps the title as well, because refreshShows later sets the chart title from
		// the config.
		chart.setTitle(title);
		parentPlotConfig().title = title;
	}

	/** Returns Config.PlotConfig c of the parent tab.
	 * @return c The parent plot config.
	 */
	public Config.PlotConfig parentPlotConfig() {
		// load plot config of selected tab
		Config.PlotConfig c = ConfigManager.getSelectedPlotConfig();
		// overwrite plot config if in a subtab!
		if( parent instanceof PhaseNTab ) 			c = ConfigManager.getConfig().phn.plot;
		else if( parent instanceof AMTab ) 			c = ConfigManager.getConfig().amp.plot;
		else if( parent instanceof BBTab )			c = ConfigManager.getConfig().bbn.plot;
		else if( parent instanceof AdditivePhNTab )	c = ConfigManager.getConfig().rpn.plot;
		else if( parent instanceof GainCalTab )		c = ConfigManager.getConfig().cal.plot;
		else if( parent instanceof TestTab )		c = ConfigManager.getConfig().test.plot;
		// The tab type is checked in a fixed order and the first match wins; any other tab keeps
		// the currently selected plot config, so the result can change with the selected tab.
		return c;
	}

	/**
	 * Loads the given file into the plot.
	 * 
	 * @param file
	 */
	public void loadPlotFromFile(File file) {
		// The reader gets colorSet so it can take colors from the same pool, and appends to
		// plotDataset.
		PlotFormatReader.loadPlotFromFile(file, parentPlotConfig(), this, colorSet, plotDataset);
	}


	/**
	 * A null range means auto range, applied by refreshTimeAxes.
	 */
	public void setTimeYRange(Range range) {
		timeRange = range;
		refreshTimeAxes();
	}
	
	/**
	 * Turns off the include-zero rule first, so a later auto range fits the data only.
	 */
	private void setTimeXRange(Range range) {
		if( timeXAxis instanceof NumberAxis )
			((NumberAxis)timeXAxis).setAutoRangeIncludesZero(false);
		// null switches auto range on; otherwise the given range is fixed.
		if (range == null)
			timeXAxis.setAutoRange(true);
		else
			timeXAxis.setRange(range);
	}

	/**
	 * Replaces a time axis only when its scale type changes, so ranges and labels survive repeated
	 * calls; a new axis starts with an empty label.
	 */
	private void setTimeScale(eScale xScale, eScale yScale) {
		// New log axes get base 10 with 10 minor ticks per decade.
		if( ! (timeXAxis instanceof APLogAxis) && xScale == eScale.LOG ) {
			timeXAxis = new APLogAxis("");
			((APLogAxis)timeXAxis).setMinorTickCount(10);
			((APLogAxis)timeXAxis).setMinorTickMarksVisible(true);
			((APLogAxis)timeXAxis).setBase(10d);
			timeChart.getXYPlot().setDomainAxis(timeXAxis);
		}
		else if( ! ( timeXAxis instanceof NumberAxis ) && xScale == eScale.LIN ) {
			timeXAxis = new NumberAxis("");
			timeChart.getXYPlot().setDomainAxis(timeXAxis);
		}
			
		if( ! (timeYAxis instanceof APLogAxis) && yScale == eScale.LOG ) {
			timeYAxis = new APLogAxis("");
			((APLogAxis)timeYAxis).setMinorTickCount(10);
			((APLogAxis)timeYAxis).setMinorTickMarksVisible(true);
			((APLogAxis)timeYAxis).setBase(10d);
			timeChart.getXYPlot().setRangeAxis(timeYAxis);
		}
		else if( ! (timeYAxis instanceof NumberAxis) && yScale == eScale.LIN ) {
			timeYAxis = new NumberAxis("");
			timeChart.getXYPlot().setRangeAxis(timeYAxis);
		}
	}
	
	/**
	 * Applies timeRange to the y axis; null means auto range. Null or index errors during the
	 * update are ignored.
	 */
	private void refreshTimeAxes() {
		if (timeYAxis != null) {
			try {
				if (timeRange != null)
					timeYAxis.setRange(timeRange);
				else
					timeYAxis.setAutoRange(true);
				// The axis is installed on the plot again after the range change.
				if (timeChart != null && timeChart.getXYPlot() != null)
					timeChart.getXYPlot().setRangeAxis(timeYAxis);
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}
	
	


	/**
	 * Lets the user pick an .apph file and choose to overwrite or append to the stored plots, then
	 * loads it and refreshes the axes; it always returns null.
	 */
	public String userLoadPlotFromFile() {
		JPanel panel = new JPanel(new MigLayout("insets 10 10 10 20"));
		panel.setBorder(BorderFactory.createTitledBorder(null, "Existing plots", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

		// Overwrite is preselected; the radio buttons sit in the chooser's accessory panel.
		JRadioButton[] buttons = new JRadioButton[] {
				new JRadioButton("Overwrite"),
				new JRadioButton("Append")
		};
		ButtonGroup gr = new ButtonGroup();
		for( int i=0; i<buttons.length; i++ ) {
			buttons[i].setFont(buttons[i].getFont().deriveFont(10f));
			buttons[i].setFocusable(false);
			gr.add(buttons[i]);
			panel.add(buttons[i], "h 15!, wrap");
		}
		buttons[0].setSelected(true);
		
		
		JFileChooser fc = new JFileChooser();
		fc.setAccessory(panel);
		String lastDir = ConfigManager.getConfig().lastDir;					
		// Unlike the save dialogs, only null or empty is checked here, and the folder is not
		// created.
		if( lastDir == null || lastDir.isEmpty() )
			lastDir = "saved_plots";
		
		FileFilter filter = new FilesystemFilter(".apph", "Plot Data (*.apph)");
		fc.setFileFilter(filter);
		
		fc.setCurrentDirectory(new File(lastDir));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			// overwrite
			if( buttons[0].isSelected() ) {
				// delete all
				synchronized (plotDataset) {
					// Overwrite clears the list and tells the table before loading, under the list
					// lock.
					plotDataset.clear();
					getModel().fireTableDataChanged();
				}
				// Redraws at once so the cleared plots disappear before the file is read.
				refreshRenderer();
			}
			
			File file = fc.getSelectedFile();
			// Appends the file's plots to plotDataset through PlotFormatReader.
			loadPlotFromFile(file);

			ConfigManager.getConfig().lastDir = file.getParentFile().getAbsolutePath();

		} else {
			// A cancelled dialog also ends here and is logged as an error.
			Log.e("something went wrong!");
		}
		// Runs in both cases, so axes follow the config even after a cancel.
		refreshAxes();
		return null;
	}
	
	
	
	
	/**
	 * Registered only while in marker mode; Escape leaves the mode, and returning false lets the
	 * key event continue to normal dispatch.
	 */
	KeyEventDispatcher ked = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
				resetMarker();
			return false;
		}
	};

	/**
	 * Flat polygon coordinates x0,y0,x1,y1,... for the gray shadow area, built by
	 * setShadowTraceData.
	 */
	private double[] shadowData;

	/**
	 * Flat polygon coordinates for the red spec area, built by setSpecLine.
	 */
	private double[] specLineData; 

	
	
	/**
	 * Enters marker mode; the next click on the chart places a marker.
	 */
	private void addMarker() {
		markerMode = true;
		// Removing before adding keeps the dispatcher registered once even if New is pressed
		// twice.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(ked);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(ked);
	}
	
	
	/**
	 * Leaves marker mode and redraws only the committed markers, dropping any preview.
	 */
	private void resetMarker() {
		markerMode = false;
		// Uses the chartPanel field directly, so getChartPanel must already have run.
		chartPanel.setMarkers(markers, getMarkerList().getSelectedValues());
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(ked);
	}
	
	
	
	/**
	 * Edits the frequency of the first selected marker through an input dialog; cancel changes
	 * nothing.
	 */
	private void editMarker() {
		int[] selM = getMarkerList().getSelectedIndices();
		if( selM.length < 1 )
			return;
		int sel = selM[0];
		
		// The dialog starts with the current frequency in plain decimal form.
		String s = (String) JOptionPane.showInputDialog(this, "Marker Frequency [Hz]", "Edit Marker", JOptionPane.PLAIN_MESSAGE, null, null, String.format("%f", markers.get(sel).getFrequency()));
		if( s == null )
			return;
		boolean valid = true;
		double f = 0;
		try {
			f = Double.parseDouble(s);
		} catch( NumberFormatException e ) { valid = false; }
		
		// Zero and negative frequencies are rejected, which also suits log axes.
		if( f <= 0 ) valid = false;

		if( valid ) {
			// The marker moves; refreshMarkerList then sorts the list, after which the index is
			// selected again.
			markers.get(sel).setPosition(f);
			refreshMarkerList();
			getMarkerList().setSelectedIndex(sel);
		} else JOptionPane.showMessageDialog(this, "Invalid Frequency format.\nValid format examples: 100.3E6, 100300000", "Invalid format", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Removes all selected markers and refreshes the list and chart.
	 */
	private void deleteSelectedMarker() {
		int[] sel = getMarkerList().getSelectedIndices();
		// Removal runs from the highest index down so earlier removals do not shift indices still
		// to be removed; for selection [1,3], index 3 goes first.
		for (int i = sel.length - 1; i >= 0; i--)
			markers.remove(sel[i]);
		getMarkerList().clearSelection();
		refreshMarkerList();
	}
	
	/**
	 * Recomputes marker values, sorts markers, redraws them, and refills the JList while keeping
	 * selected positions, then updates jitter and basic info.
	 */
	public void refreshMarkerList() {
		if( markers == null )
			return;
		// Values are computed before sorting, so each marker's value comes from its own frequency.
		refreshMarkerValues();
		// Sorting keeps list index equal to JList index, which deleteSelectedMarker and editMarker
		// rely on.
		Collections.sort(markers);
		getChartPanel().setMarkers(markers, getMarkerList().getSelectedValues());
		// Selection is restored by index, not by marker, so after sorting the same positions stay
		// selected.
		int[] sel = getMarkerList().getSelectedIndices();
		getMarkerList().setListData(markers.toArray());
		// setListData would drop the selection, so the saved indices are applied again.
		getMarkerList().setSelectedIndices(sel);
		refreshJitter();
		refreshBasicInformation();
	}

	private void refreshMarkerValues() { refreshMarkerValues(markers); }

	/**
	 * Sets each marker's value by linear interpolation on the smoothed data of the selected
	 * dataset; a marker outside the data's x span, or any marker when there is no data, is flagged
	 * out of range.
	 */
	private void refreshMarkerValues(ArrayList<Marker> mV) {
		
		XYSeries s = getSelectedDataset().getSmoothedData();
		
		// Markers are flagged in range first; the checks below can clear the flag again.
		for (Marker m : mV) {
			m.setInRange(true);
			double x = m.getFrequency();
			// no data: marker is out of range
			if( s.isEmpty() ) {
				m.setInRange(false);
				continue;
			}
				
			// first: get distances to points
			double minLess = 1e15;
			// A full scan finds the nearest point at or above the marker and the nearest at or
			// below it; 1e15 serves as "none found yet".
			double minMore = 1e15;
			int minLessI = -1;
			int minMoreI = -1;
			// Scans every point without assuming sorted x. A point exactly at the marker matches
			// both tests at distance 0.
			for( int i=0; i<s.getItemCount(); i++ ) {
				double xM = s.getX(i).doubleValue();

				if( x <= xM ) {
					double dm = xM - x;
					if (dm < minMore) {
						minMore = dm;
						minMoreI = i;
					}
				}
				if( x >= xM ) {
					double dm = x - xM;
					if (dm < minLess) {
						minLess = dm;
						minLessI = i;
					}
				}
			}
			
			// A marker below the first point or above the last has no neighbour on one side.
			if( minMoreI == -1 || minLessI == -1 ) {
				m.setInRange(false);
				continue;
			}
				
			m.setInRange(true);
			
			double x1 = s.getX(minLessI).doubleValue();
			double x2 = s.getX(minMoreI).doubleValue();

			// x not between the neighbouring points: marker is out of range
			if( x1 > x || x2 < x ) {
				m.setInRange(false);
				continue;
			}
			
			double y1 = s.getY(minLessI).doubleValue();
			double y2 = s.getY(minMoreI).doubleValue();
			
			// get value of linear interpolation between point1 and point2
			double y = y1 + (y2 - y1) * (x - x1) / (x2 - x1);
			// Example: points (100,-90) and (1000,-110) with a marker at 400 give -90 +
			// (-20)(300/900) = -96.67. When both neighbours are the same point, y1 is used and
			// division by zero is avoided. The value is stored in the current y unit.
			m.setCurrentValue((minLessI == minMoreI) ? y1 : y, currentAxes.yUnit);
		}

		getChartPanel().setMarkers(mV, getMarkerList().getSelectedValues());
	}
	
	
	/**
	 * Shows carrier frequency and power of the selected dataset in the chart panel's info box.
	 */
	public void refreshBasicInformation() {
		PlotDataset data = getSelectedDataset();
		if( data != null && data.getPlotInfo() != null )
			getChartPanel().setDataInformation(data.getPlotInfo().fC, data.getPlotInfo().power);
	}
	
	/**
	 * Computes residual jitter, PM, FM and integrated phase noise of the selected dataset over the
	 * jitter range, then shows them in the chart and statistics text. Outside the measured data
	 * the curve is held constant at the end values, and power is integrated with the trapezoid
	 * rule.
	 */
	public void refreshJitter() {
		// Rebuilds the plot series first, so the dataset read below matches what is on screen.
		refreshPlot();
		
		// jitter calculation
		
		String dataName = "";
		double fC = ConfigManager.getConfig().frequency;
		Color c = new Color(0.9f, 0.9f, 0.9f);
		// The stored jitter range, already clamped by checkJitterRange.
		Range range = new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]);
		
		PlotDataset dataset = getSelectedDataset();
		// Uses the uncorrected spurious data of the selected dataset as the source.
		XYSeries series = dataset.getSpuriousDataUncorrected();
		XYSeries s = new XYSeries("full");
		
		// An invisible dataset turns the readout off, with the placeholder range 1 to 2.
		if( ! dataset.isVisible() ) {
			getChartPanel().setJitter(dataName, false, fC, 0, 0, 0, 0, new Range(1, 2), c);
			return;
		}

		// filter series for jitter range
		for (int i = 0; i < series.getItemCount(); i++) {
			// Only points inside the jitter range, bounds included, are kept.
			XYDataItem dat = series.getDataItem(i);
			if (dat.getXValue() >= range.getLowerBound()
					&& dat.getXValue() <= range.getUpperBound())
				s.add(dat, false);
		}
		
		// The dataset's own carrier and color replace the config frequency and gray default.
		fC = dataset.getPlotInfo().fC;
		c = dataset.getColor();
		
		dataName = dataset.getName();
		
		s.fireSeriesChanged();
		
		// No points in range, or no positive carrier, turns the readout off, since jitter divides
		// by the carrier frequency.
		if( s.isEmpty() || fC <= 0 ) {
			getChartPanel().setJitter(dataName, false, fC, 0, 0, 0, 0, new Range(1, 2), c);
			return;
		}
		

		// Data in any unit other than dBc/Hz goes through convertFrom_nVpSqrt_to_dBcpHz before
		// integration.
		XYSeries sConverted = s;
		if( getCurrentAxes().yUnit != eUnit.dBc_p_Hz )
			sConverted = convertFrom_nVpSqrt_to_dBcpHz(s, getCurrentAxes().yUnit, eUnit.dBc_p_Hz);
		
		// extrapolate data to jitter range
		// sExtr = jitter series with constant extrapolated values beyond original data
		s = null;
		// The new XYSeries sorts by x and allows duplicates, so points added out of order still
		// end up in frequency order.
		XYSeries sExtr = new XYSeries("extrapolated");
		for( int i=0; i<sConverted.getItemCount(); i++)
				sExtr.add(sConverted.getDataItem(i), false);
		
		// Steps of 0.005 decade, a factor of about 1.0116, across the whole jitter range.
		double fact = Math.pow(10, 0.005);
		// Frequencies inside the data span jump to its end, so only the parts below and above the
		// data get extrapolated points.
		for( double f=range.getLowerBound(); f<=range.getUpperBound(); f*=fact ) {
			
			// skip the range already covered by the data
			if( f >= sConverted.getMinX() && f < sConverted.getMaxX() )
				f = sConverted.getMaxX();
			
			// Holds the nearest measured value; at the data's maximum this adds a duplicate x with
			// zero width, which adds nothing to the integral.
			double yValue = extrapolateJitterData(sConverted, f);
			sExtr.add(new XYDataItem(f, yValue), false);
		}
		// Multiplicative steps can stop short of the upper limit, so a final point is added
		// exactly at it.
		if( sExtr.getMaxX() < range.getUpperBound() ) {
			double yValue = extrapolateJitterData(sConverted, range.getUpperBound());
			sExtr.add(new XYDataItem(range.getUpperBound(), yValue), false);
		}
			
		sExtr.fireSeriesChanged();
		sConverted = null;
		
		
		// calculate jitter
		// Trapezoidal rule for summing
		double integ1 = 0;	// for PhN integration
		// integ2 weights each trapezoid by the square of its midpoint frequency for the FM value.
		double integ2 = 0;	// for FM calculation
		// dB values become linear power with 10^(y/10) before integration.
		double x2 = sExtr.getX(0).doubleValue();
		double y2 = Math.pow(10, sExtr.getY(0).doubleValue() / 10d);
		// Example: flat -100 dBc/Hz from 1 kHz to 1 MHz gives integ1 = 1e-10 x 999000, about 1e-4.
		for( int i=0; i<sExtr.getItemCount()-1; i++ ) {
			double x1 = x2;
			double y1 = y2;
			x2 = sExtr.getX(i+1).doubleValue();
			y2 = Math.pow(10, sExtr.getY(i+1).doubleValue() / 10d);
			
			// Midpoint frequency of the trapezoid, used only for the FM weighting.
			double f = (x1 + x2) / 2;
			integ1 += 0.5*(y1 + y2) * Math.abs(x2 - x1);
			integ2 += 0.5*(y1 + y2) * Math.abs(x2 - x1) * f*f;
		}

		// For the example, 10 x log10(1e-4) is about -40 dBc.
		double integralPhaseNoise = 10 * Math.log10(integ1);
		// RMS phase in radians, sqrt(2 x integ1); the example gives about 0.0141 rad, or 0.81
		// degrees.
		double pm = Math.sqrt( 2 * integ1 ); 		// in rad
		// Phase turned into time at the carrier; 0.0141 rad at 100 MHz gives about 22.5 ps.
		double jitter = pm / (2 * Math.PI * fC);	// in s
		// RMS frequency deviation in Hz from the f-squared weighted integral.
		double fm = Math.sqrt( 2 * integ2 );
		// The range shown is the plot's configured x range, or the extrapolated data span when
		// there is none, not the jitter range itself.
		Range r = parentPlotConfig().xRange();
		if( r == null )
			r = new Range(sExtr.getMinX(), sExtr.getMaxX());
		getChartPanel().setJitter(dataName, true, fC, jitter, pm * 360 / (2 * Math.PI), fm, integralPhaseNoise, r, c);
		
		
		// jitter information display in statistics tab
		String jitterStr = "";
		// The text is rebuilt from scratch on each call and replaces the statistics text area.
		jitterStr += String.format("Residual Noise of '%s'\n", dataName);
		jitterStr += String.format("Range: [%s - %s] @ fC=%s\n", getFreqStr(r.getLowerBound()), getFreqStr(r.getUpperBound()), getFreqStr(fC));
		jitterStr += String.format("   RMS Jitter: %.4fps\n", jitter * 1e12);
		jitterStr += String.format("   Residual PM: %.4f\u00B0\n", pm * 360 / (2 * Math.PI));
		jitterStr += String.format("   Residual FM: %s\n", getFreqStrPlus(fm));
		jitterStr += String.format("   Integral PhN: %.1fdBc / %s\n", integralPhaseNoise, getFreqStr(r.getUpperBound() - r.getLowerBound()));
		
		getStatisticsTextArea().setText(jitterStr);
	}

	/**
	 * Converts each y value from nV/sqrt(Hz) to dB relative to one milliwatt in 50 ohms, keeping
	 * x. Example: 10 nV gives v = 1e-8, v squared over 50 is 2e-18, so about -147.0.
	 */
	private XYSeries convertFrom_nVpSqrt_to_dBcpHz(XYSeries sCut, eUnit yUnit, eUnit dbcPHz) {
		XYSeries converted = new XYSeries(sCut.getKey());
		for( int i=0; i<sCut.getItemCount(); i++ ) {
			// Divides by 1e9 to turn nanovolts into volts.
			double v = sCut.getDataItem(i).getYValue() / 1e9;
			double f = sCut.getDataItem(i).getXValue();
			// Adding 30 turns dB relative to one watt into dB relative to one milliwatt.
			double dbc = 30 + Math.log10(v*v / 50) * 10;
			converted.add(f, dbc);
		}
		return converted;
	}

	/**
	 * Returns the y of the data point nearest to f, holding the first or last value outside the
	 * data span; it does not interpolate. An index error returns -180.
	 */
	private double extrapolateJitterData(XYSeries sCut, double f) {
		try {
			// Above the data span the last value is held.
			if( sCut.getMaxX() < f )
				return (Double) sCut.getY(sCut.getItemCount() - 1);
			if( sCut.getMinX() > f )
				return (Double) sCut.getY(0);
			
			// Stops at the first point whose x is not below f, or at the end of the series.
			int i = -1;
			while( (++i < sCut.getItemCount()) && sCut.getDataItem(i).getXValue() < f ) {}
			// Reaching the last point means f lies at or near the top end, so the last value is
			// used.
			if( i >= sCut.getItemCount() - 1 )
				return (Double) sCut.getY(sCut.getItemCount() - 1);
			if( i <= 0 )
				return (Double) sCut.getY(0);
			
			// Picks the closer of the two points around f; on a tie the lower one wins.
			if( Math.abs(sCut.getDataItem(i).getXValue() - f) < Math.abs(sCut.getDataItem(i-1).getXValue() - f) )
				return (Double) sCut.getY(i);
			else
				return (Double) sCut.getY(i-1);
			
		} catch (ArrayIndexOutOfBoundsException e ) {
			// Fallback value in the series' y unit when indexing fails.
			return -180;
		}
	}

	/**
	 * The no-argument form refreshes only while the statistics tab is showing.
	 */
	protected void refreshStatisticsTab() { refreshStatisticsTab(true); }
	/**
	 * Fills the statistics phase noise chart and computes Allan deviation versus tau from the
	 * first selected plot, the first stored plot, or the live trace, in that order.
	 */
	public void refreshStatisticsTab(boolean onlyIfVisible) {
		// do not refresh if the statistics panel is not visible
		if (onlyIfVisible && parent.getPlotTabbedPane().getSelectedComponent() != getStatisticsPanel())
			return;
		
		// Only the first selected row is used.
		int[] selected = getPlotDataTable().getSelectedRows();
		// Without a selection the first stored plot is used, and the trace only when there are no
		// stored plots.
		int sel = (plotDataset.isEmpty()) ? -1 : 0;
		if( selected.length > 0 )
			sel = selected[0];
		PlotDataset selectedSet = null;
		XYSeries spurDataSeries = null;

		// use the selected (or first) plot dataset
		if( sel >= 0 ) {
			selectedSet = plotDataset.get(sel);
		// try to take the traces, because no dataset is selected
		} else {
			if( traceDataset.size() <= 0 )
				return;
			selectedSet = traceDataset.get(0);
		}
		
		// get selected set
		spurDataSeries = selectedSet.getSpuriousDataUncorrected();
		// do not calculate when there are no data points to calculate from
		if (spurDataSeries.isEmpty())
			return;
		// copy phase noise for phase noise statistics plot
		statPhNSeries.clear();
		// Copies points with notifications off and fires a single change event afterwards.
		for( int i=0; i<spurDataSeries.getItemCount(); i++ )
			statPhNSeries.add(spurDataSeries.getDataItem(i), false);
		statPhNSeries.fireSeriesChanged();
		
		
		// Tau runs from 1/fh to 1/fl, so the frequency span decides which averaging times are
		// covered.
		double fl = spurDataSeries.getMinX();
		double fh = spurDataSeries.getMaxX();
		// do not calculate when there are no data points to calculate from
		if( fh == 0 || fl == 0 )
			return;
		
		ArrayList<double[]> dataList = new ArrayList<double[]>();
		// Example: data from 1 Hz to 1 MHz gives tau from 1 microsecond to 1 second.
		double tauL = 1 / fh;
		double tauH = 1 / fl;
		double fact = 1.1;
		// Tau grows by a factor of 1.1 per step; the example range gives 145 values.
		ArrayList<Double> tauV = new ArrayList<Double>();
		for( double tau=tauL; tau<=tauH; tau*=fact )
			tauV.add(tau);

		// v is the carrier frequency of the chosen dataset; the formula divides by it.
		double v = selectedSet.getPlotInfo().fC;
		// should not happen!
		if( v == 0 )
			return;
		
		// For each tau, sums 4 x S(f) x sin^4(pi f tau) / (pi v tau)^2 x df over the spectrum,
		// with S converted from dB to linear, then takes the square root.
		for( int k=0; k<tauV.size(); k++ ) {
			double tau = tauV.get(k);
			double variance = 0;
			for( int i=0; i<spurDataSeries.getItemCount() - 1; i++ ) {
				double f = spurDataSeries.getDataItem(i).getXValue();
				// Turns the dB value into linear power before it is weighted.
				double S = Math.pow(10, spurDataSeries.getDataItem(i).getYValue() / 10);
				
				// sin^4(pi f tau) weights each frequency for this averaging time.
				double sin4 = Math.pow(Math.sin(Math.PI * f * tau), 4);
				sin4 /= Math.pow(Math.PI * v * tau, 2);
				
				double df = spurDataSeries.getDataItem(i + 1).getXValue() - f;
				// df is the gap to the next point, so the last point only closes the final
				// interval and is not summed.
				variance += 4 * sin4 * S * df;
			}			
			// Each entry holds tau and sigma.
			dataList.add(new double[] { tau, Math.sqrt(variance) });
		}

		setAllanData(dataList);
		allanSeries.fireSeriesChanged();
	}

	/**
	 * Scales all sigma values by a power of ten so the smallest lies between 1 and 10, and passes
	 * the factor to the y axis. For example a smallest value of 3.2e-12 gives floor(-11.49) = -12
	 * and a factor of 1e12, so it plots as 3.2.
	 */
	public void setAllanData(ArrayList<double[]> dataList) {
		double min = Double.MAX_VALUE;
		for (double[] d : dataList)
			if( min > d[1] )
				min = d[1];
		// FACTOR = 10^(-floor(log10(min))).
		double FACTOR = Math.pow(10, -Math.floor(Math.log10(min)));

		((APPHSmallLogAxis)allanYAxis).setFactor(FACTOR);
		// Old points are removed; new points are added without events, and one change event fires
		// afterwards.
		allanSeries.clear();
		for( double[] d : dataList )
			allanSeries.add(d[0], d[1] * FACTOR, false);
		allanSeries.fireSeriesChanged();
	}
	
	/**
	 * Formats a frequency with about three significant digits and a unit prefix, for example 2500
	 * as "2.50kHz", 25000 as "25.0kHz", 250000 as "250kHz" and 1.2e9 as "1.2GHz".
	 */
	private String getFreqStr(double f) {
		String ret = "";
		if( f < 1 ) ret = String.format("%.2fHz", f);
		else if( f < 1e3 )	ret = String.format("%.0fHz", f);
		else if( f < 1e4 )	ret = String.format("%.2fkHz", f / 1e3);
		else if( f < 1e5 )	ret = String.format("%.1fkHz", f / 1e3);
		else if( f < 1e6 )	ret = String.format("%.0fkHz", f / 1e3);
		else if( f < 1e7 )	ret = String.format("%.2fMHz", f / 1e6);
		else if( f < 1e8 )	ret = String.format("%.1fMHz", f / 1e6);
		else if( f < 1e9 )	ret = String.format("%.0fMHz", f / 1e6);
		else ret = String.format("%.1fGHz", f / 1e9);
		return ret;
	}
	
	/**
	 * Like getFreqStr but with one more decimal in each band, for example 2500 as "2.500kHz".
	 */
	private String getFreqStrPlus(double f) {
		String ret = "";
		if( f < 1 ) ret = String.format("%.3fHz", f);
		else if( f < 1e3 )	ret = String.format("%.1fHz", f);
		else if( f < 1e4 )	ret = String.format("%.3fkHz", f / 1e3);
		else if( f < 1e5 )	ret = String.format("%.2fkHz", f / 1e3);
		else if( f < 1e6 )	ret = String.format("%.1fkHz", f / 1e3);
		else if( f < 1e7 )	ret = String.format("%.3fMHz", f / 1e6);
		else if( f < 1e8 )	ret = String.format("%.2fMHz", f / 1e6);
		else if( f < 1e9 )	ret = String.format("%.1fMHz", f / 1e6);
		else ret = String.format("%.2fGHz", f / 1e9);
		return ret;
	}

	/**
	 * Returns the live list, not a copy; it is null until getMarkerList has run.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Creates both the JList and the markers list on first call, so markers does not exist before
	 * this getter runs.
	 */
	private JList getMarkerList() {
		if (markerList == null) {
			// The JList gets an array snapshot, and refreshMarkerList refills it after every
			// change.
			markers = new ArrayList<Marker>();
			markerList = new JList(markers.toArray());
			markerList.setCellRenderer(new MarkerListRenderer());
			markerList.setSelectionBackground(listSelectionColor);
		}
		return markerList;
	}
	
	/**
	 * Swaps the selected plot with its neighbour above or below, moves the selection with it, and
	 * redraws; nothing happens at the list edges or without a selection.
	 */
	public void moveSeries(boolean up) {
		int sel = getPlotDataTable().getSelectedRow();

		if( sel == -1 )
			return;

		boolean swapped = false;
		if (up) {
			if (sel - 1 >= 0) {
				synchronized(plotDataset) {
					// The swap happens under the list lock; the table reads the same list through
					// its model.
					Collections.swap(plotDataset, sel, sel-1);
				}
				// Moving the selection also triggers the table listener, which updates selected
				// flags and redraws.
				getPlotDataTable().getSelectionModel().setSelectionInterval(sel-1, sel-1);
				getModel().fireTableRowsUpdated(sel-1, sel);
				swapped = true;
			}
		} else {
			if (sel + 1 < plotDataset.size()) {
				synchronized(plotDataset) {
					Collections.swap(plotDataset, sel, sel+1);
				}
				getPlotDataTable().getSelectionModel().setSelectionInterval(sel+1, sel+1);
				getModel().fireTableRowsUpdated(sel, sel+1);
				swapped = true;
			}
		}
		
		if (swapped){
			refreshRenderer();
		}
	}
	

	/**
	 * Deletes the selected plots after confirmation; with no selection it clears the live trace
	 * instead, without asking.
	 */
	private void deleteSelected() {
		int[] sel = getPlotDataTable().getSelectedRows();
		
		// The no-selection case goes to clearTrace.
		if (sel == null || sel.length == 0) {
			clearTrace();
			return;
		}
		
		// OK is the default, so the deletion runs whenever the dialog is skipped.
		int ret = JOptionPane.OK_OPTION;
		// While the named pipe is active, no confirmation dialog is shown and ret stays OK.
		if( ! NamedPipe.PIPE_ACTIVE )
			ret = JOptionPane.showConfirmDialog(parent, "Delete all selected datasets?", "Delete datasets", JOptionPane.OK_CANCEL_OPTION);			
			
		// cancelled
		if( ret != JOptionPane.OK_OPTION )
			return;
		
		synchronized(plotDataset) {
			// Removes from the highest row down so earlier removals do not shift rows still to be
			// removed.
			for (int i = sel.length - 1; i >= 0; i--) {
				// Only default colors go back to the pool; random colors are dropped.
				Color c = plotDataset.get(sel[i]).getColor();
				if (initColorSet.contains(c))
					colorSet.add(c);
				plotDataset.remove(sel[i]);
				// Each removal notifies the table, and each table event triggers refreshRenderer
				// through the model listener.
				getModel().fireTableRowsDeleted(sel[i], sel[i]);
			}
		}
		refreshRenderer();
	}
	
	

	
	
	/**
	 * Duplicates the selected plots to the top of the list, or, with no selection, copies the live
	 * trace into the stored plots with a new color.
	 */
	private void copySelected() {
		
		int[] sel = getPlotDataTable().getSelectedRows();
		
		// if selection, copy them
		if (sel != null && sel.length != 0) {
			synchronized(plotDataset) {
				List<PlotDataset> list = new ArrayList<PlotDataset>();
				// Copies are made from the last selected row up and each is inserted at index 0,
				// so the copies end up in their original order; selection [1,3] ends as copy of 1,
				// copy of 3.
				for (int i = sel.length - 1; i >= 0; i--) {
					PlotDataset data = plotDataset.get(sel[i]).copy();
					list.add(data);
				}
				for( PlotDataset d : list )
					plotDataset.add(0, d);
				// Tells the table that rows 0 to n-1 are new; the copies keep the colors of their
				// sources.
				getModel().fireTableRowsInserted(0, sel.length - 1);
			}
			
		// else copy trace
		} else {
			// An empty trace is not copied.
			if( traceDataset.isEmpty() || traceDataset.get(0).getData().isEmpty() )
				return;
		
			// The trace itself stays in place; only its copy joins the stored plots.
			PlotDataset data = traceDataset.get(0).copy();
			
			if( data.getName().isEmpty() )
				data.setName("copy of trace");
			
			// Takes a color from the pool, or makes a random one with each channel between 50 and
			// 199 once the pool is empty.
			Color randCol;
			if (colorSet.isEmpty())
				randCol = new Color(
						(int) (50 + Math.random() * 150), 
						(int) (50 + Math.random() * 150), 
						(int) (50 + Math.random() * 150));
			else {
				// Takes the pool's first color in iteration order and removes it, so no other plot
				// can get it.
				randCol = colorSet.iterator().next();
				colorSet.remove(randCol);
			}
			
			data.setColor(randCol);
			
			synchronized(plotDataset) {
				plotDataset.add(0, data);
			}
			getModel().fireTableRowsInserted(0, 0);
		}
		
		refreshRenderer();
	}

	/**
	 * Drops the live trace and its series, then redraws.
	 */
	public void clearTrace() {
		synchronized (traceDataset) { traceDataset.clear(); }
		traceSeries.clear();
		refreshRenderer();
	}
	
	
	/**
	 * Lazily builds the stored-plot table with custom renderers and fixed widths for columns 0, 1,
	 * 2, 3 and 5; column 4 has no width limits.
	 */
	private JTable getPlotDataTable() {
		if( plotDataTable == null ) {
			plotDataTable = new JTable(getModel());
			plotDataTable.setFont(plotDataTable.getFont().deriveFont(14f));
			plotDataTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
			plotDataTable.setFillsViewportHeight(true);
			plotDataTable.setTableHeader(null);
			plotDataTable.setShowVerticalLines(false);
			plotDataTable.setIntercellSpacing(new Dimension(1, 1));
			plotDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			plotDataTable.setSelectionBackground(listSelectionColor);
			plotDataTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
			plotDataTable.setDefaultRenderer(PlotDataset.class, new DatasetRenderer(true));
			plotDataTable.setDefaultRenderer(String.class, new StringRenderer(plotDataset));
			plotDataTable.setDefaultEditor(Color.class, new ColorEditor());
			plotDataTable.setDefaultEditor(PlotDataset.class, new DefaultCellEditor(new JTextField()));
			plotDataTable.setRowHeight(25);
			
			// Widths in pixels for the checkbox (0), name (1), frequency (2), iteration (3) and
			// color (5) columns.
			int colorWidth = 25;
			int checkboxWidth = 20;
			int nameWidth = 155;
			int freqWidth = 95;
			int iterationWidth = 70;
			
			plotDataTable.getColumnModel().getColumn(0).setPreferredWidth(checkboxWidth);
			plotDataTable.getColumnModel().getColumn(0).setMinWidth(checkboxWidth);
			plotDataTable.getColumnModel().getColumn(0).setMaxWidth(checkboxWidth);
			plotDataTable.getColumnModel().getColumn(1).setPreferredWidth(nameWidth);
			plotDataTable.getColumnModel().getColumn(1).setMinWidth(nameWidth);
			plotDataTable.getColumnModel().getColumn(1).setMaxWidth(nameWidth);
			plotDataTable.getColumnModel().getColumn(2).setPreferredWidth(freqWidth);
			plotDataTable.getColumnModel().getColumn(2).setMinWidth(freqWidth);
			plotDataTable.getColumnModel().getColumn(2).setMaxWidth(freqWidth);
			plotDataTable.getColumnModel().getColumn(3).setPreferredWidth(iterationWidth);
			plotDataTable.getColumnModel().getColumn(3).setMinWidth(iterationWidth);
			plotDataTable.getColumnModel().getColumn(3).setMaxWidth(iterationWidth);
			plotDataTable.getColumnModel().getColumn(5).setPreferredWidth(colorWidth);
			plotDataTable.getColumnModel().getColumn(5).setMinWidth(colorWidth);
			plotDataTable.getColumnModel().getColumn(5).setMaxWidth(colorWidth);
			
			// Copies the table selection into each dataset's selected flag, which refreshRenderer
			// uses to draw selected plots with a thicker line.
			plotDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					synchronized (plotDataset) {
						for( int i=0; i<plotDataset.size(); i++ )
							plotDataset.get(i).setSelected(plotDataTable.isCellSelected(i, 0));
					}
					
					refreshRenderer();
				}
			});
			
		}
		return plotDataTable;
	}

	/**
	 * Lazily creates the model backed by plotDataset; every table change event triggers a full
	 * refreshRenderer.
	 */
	public APTableModel getModel() {
		if( apmodel == null ) {
			apmodel = new APTableModel();
			apmodel.setDataSet(plotDataset);
			// Because of this listener, fireTable calls anywhere in the class also redraw the
			// chart.
			apmodel.addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					refreshRenderer();	
				}
			});
		}
		return apmodel;
	}

	/**
	 * Marker buttons are created once; getPlotConfigurationPanel attaches their actions.
	 */
	private JButton[] getMarkerListButtonArray() {
		if (markerListButtonArray == null) {
			markerListButtonArray = new JButton[]{new JButton("New"), new JButton("Edit"), new JButton("Del")};
			for( int i=0; i<markerListButtonArray.length; i++ )
				markerListButtonArray[i].setFocusPainted(false);
		}
		return markerListButtonArray;
	}
	
	/**
	 * The index of each button is fixed by this array; the listeners and layout in
	 * getPlotConfigurationPanel use these indices.
	 */
	private JButton[] getPlotListButtonArray() {
		if (plotListButtonArray == null) {
			plotListButtonArray = new JButton[] {
					new JButton("Up"), new JButton("Down"),
					new JButton("Edit"), new JButton("Settings"),
					new JButton("Clear"), new JButton("Del"), new JButton("Add"), new JButton("Copy")
			};
			for( int i=0; i<plotListButtonArray.length; i++ )
				plotListButtonArray[i].setFocusPainted(false);
		}
		return plotListButtonArray;
	}

	/**
	 * Empties and refills the chart collection from the datasets, trace first and stored plots
	 * after; a series whose key is already present is skipped.
	 */
	public void refreshPlot() {
		plotSeries.clear();
		traceSeries.clear();
		collection.removeAllSeries();
		
		// Each list is locked while it is iterated.
		synchronized (traceDataset) {
			for (PlotDataset dataset : traceDataset) {
				XYSeries s = dataset.getSpuriousData();
				try {
					// addSeries throws IllegalArgumentException for a key already in the
					// collection, which the catch below absorbs.
					collection.addSeries(s);
					traceSeries.add(s);
				} catch (IllegalArgumentException e) {
					// dont do anything if duplicate key found
				}
			}
		}
		
		// Stored plots come after the trace, so their renderer indices start after the trace
		// count.
		synchronized (plotDataset) {
			for (PlotDataset dataset : plotDataset) {
				XYSeries s = dataset.getSpuriousData();
				try {
					collection.addSeries(s);
					plotSeries.add(s);
				} catch (IllegalArgumentException e) {
					// dont do anything if duplicate key found
				}
			}
		}
	}

	/**
	 * Central redraw: refreshes markers, show flags and series, then builds a new renderer with
	 * the annotation polygons and per-series style, and refreshes the data or statistics view if
	 * showing.
	 */
	public void refreshRenderer() {
		refreshMarkerList();
		refreshShows();
		// refreshShows already rebuilt the series through refreshJitter; this call rebuilds them
		// again right before the renderer is made.
		refreshPlot();
		
		// The spec area (translucent red) is added before the shadow area (translucent gray).
		APXYLineAndShapeRenderer r = new APXYLineAndShapeRenderer();
		// A null polygon array means that area is not drawn.
		if( specLineData != null )
			r.addAnnotation(new XYPolygonAnnotation(specLineData, null, null, new Color(1f, 0.5f, 0.5f, 0.2f)));
		if( shadowData != null )
			r.addAnnotation(new XYPolygonAnnotation(shadowData, null, null, new Color(0.5f, 0.5f, 0.5f, 0.2f)));
		int index = 0;

		BasicStroke thinStroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke thickStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		
		synchronized(traceDataset) {
			// Loops by traceSeries size but reads traceDataset at the same index, which needs the
			// two lists to have equal length.
			for( int ch=0; ch<traceSeries.size(); ch++ ) {
				Stroke stroke = null;
				// Selected datasets get a 2 px line, others 1 px.
				if( traceDataset.get(ch).isSelected() )
					stroke = thickStroke;
				else
					stroke = thinStroke;
				// index carries on from the trace loop into the plot loop, matching refreshPlot's
				// order.
				r.setSeriesStroke(index, stroke);
				r.setBaseShapesVisible(false);
				r.setSeriesPaint(index, traceDataset.get(ch).getColor());
				r.setSeriesVisible(index, traceDataset.get(ch).isVisible());
				index++;
			}
		}
		synchronized(plotDataset) {
			for( int ch=0; ch<plotDataset.size(); ch++ ) {
				Stroke stroke = null;
				if( plotDataset.get(ch).isSelected() )
					stroke = thickStroke;
				else
					stroke = thinStroke;
				r.setSeriesStroke(index, stroke);
				r.setBaseShapesVisible(false);
				r.setSeriesPaint(index, plotDataset.get(ch).getColor());
				r.setSeriesVisible(index, plotDataset.get(ch).isVisible());
				index++;
			}
		}
		// Any error while installing the renderer is ignored and the old renderer stays.
		try {
			chart.getXYPlot().setRenderer(r);
		} catch( Exception e ) {}

		// Only the view currently showing is recomputed; a missing tabbed pane is ignored.
		try {
			if (parent.getPlotTabbedPane().getSelectedComponent() == getDataPanel())
				refreshDataTable();
			if (parent.getPlotTabbedPane().getSelectedComponent() == getStatisticsPanel())
				refreshStatisticsTab();
		} catch( NullPointerException e ) {}
		
		// More than ten stored plots shows the warning icon.
		if( plotDataset.size() > 10 )
			getTraceListWarningLabel().setVisible(true);
		else
			getTraceListWarningLabel().setVisible(false);
	}

	/**
	 * Updates the spur list shown in the chart panel.
	 */
	private void refreshSpurList() {
		// Shows at most five spurs of the selected dataset: the five with the highest threshold,
		// dropping any below the dataset's spur margin, then sorted by frequency. Example:
		// thresholds 30,25,20,15,10,5 with margin 18 keep 30,25,20.
		ArrayList<Spur> outSpur = new ArrayList<Spur>();
		PlotDataset set = getSelectedDataset();
		
		
		ArrayList<Spur> spurList;
		if( set == null )
			spurList = new ArrayList<Spur>();
		else
			spurList = set.getSpurList();
		
		outSpur.addAll(spurList);
		// Spurs are hidden when the dataset's show-spur flag is off.
		if( set != null && ! set.isShowSpur() )
			outSpur.clear();

		// sort by descending threshold
		Collections.sort(outSpur, new Comparator<Spur>() {
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.threshold == e2.threshold)
					return 0;
				// A higher threshold sorts first.
				return (e1.threshold < e2.threshold) ? 1 : -1;
			}
		});
		// take the five strongest spurs
		while( outSpur.size() > 5 )
			outSpur.remove(outSpur.size() - 1);
		// delete spurs too small
		while( outSpur.size() > 0 && set != null && set.getSpurMargin() > outSpur.get(outSpur.size() - 1).threshold)
			outSpur.remove(outSpur.size() - 1);
		// ascending order by frequency 
		Collections.sort(outSpur, new Comparator<Spur>() {
			// Final order by ascending frequency for display.
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.frequency == e2.frequency)
					return 0;
				return (e1.frequency < e2.frequency) ? -1 : 1;
			}
		});

		// Also copies the config's spur list flag to the chart panel.
		getChartPanel().setSpurArray(outSpur);
		getChartPanel().setShowSpurList(parentPlotConfig().showSpurList);
	}

	public void importDataFromTrace(int max) {
		importDataFromTrace();
	}
	
	/**
	 * On the event thread, moves the live trace object itself, not a copy, to the top of the
	 * stored plots with a new color, then clears the trace slot.
	 */
	public void importDataFromTrace() {
		// Queued, so the move happens after the caller returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (traceDataset) {
					
					Log.d("traceDataset: %s", Arrays.toString(traceDataset.toArray()));
					
					// Nothing happens when there is no trace or it has no points.
					if( traceDataset.isEmpty() || traceDataset.get(0).getData().isEmpty() )
						return;
			
					// An unnamed trace is named by the next plot number; with two stored plots it
					// becomes "trace 3".
					if( traceDataset.get(0).getName().isEmpty() )
						traceDataset.get(0).setName("trace " + (plotDataset.size() + 1));
				
					// Same color choice as copySelected: pool first, then a random mid-range
					// color.
					Color randCol;
					if (colorSet.isEmpty())
						randCol = new Color(
								(int) (50 + Math.random() * 150), 
								(int) (50 + Math.random() * 150), 
								(int) (50 + Math.random() * 150));
					else {
						randCol = colorSet.iterator().next();
						colorSet.remove(randCol);
					}
					
					traceDataset.get(0).setColor(randCol);
					
					synchronized(plotDataset) {
						// Lock order is traceDataset then plotDataset.
						plotDataset.add(0, traceDataset.get(0));	
					}
					// The trace slot is empty until setTraceData delivers new data.
					traceDataset.clear();
				}
				
				// Redraws before the table insert event, which triggers another redraw through the
				// model listener.
				refreshRenderer();
				getModel().fireTableRowsInserted(0, 0);
			}
		});
	}

	/**
	 * Replaces the live trace on the event thread; at most 3072 points are kept by stride
	 * sampling, with the last point added if sampling missed it. A null array clears the trace.
	 */
	public void setTraceData(final double[][] traceData, final PlotInfo info, final List<Spur> spurList) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A null traceData removes the trace and its series without a redraw.
				if (traceData == null) {
					synchronized (traceDataset) {
						traceDataset.clear();
						traceSeries.clear();
					}
					return;
				}

				// The new series sorts by x and allows duplicate x.
				XYSeries xyData = new XYSeries("Trace");
				
				// sub is the sampling stride; below 1 all points are kept. Example: 10000 points
				// gives about 3.255, so indices 0,3,6,9,13,... up to 9996.
				double sub = (double) traceData[0].length / MAXDATAPOINTS;
				int n = MAXDATAPOINTS;
				// A stride below 1 is raised to 1 and n drops to the array length, so short arrays
				// are copied whole.
				if (sub < 1) {
					sub = 1;
					n = traceData[0].length;
				}
				if( n > 0 ) {
					// Index of the original last point, added below if sampling skipped it.
					int last = traceData[0].length - 1;
					for (int i = 0; i < n; i++)
						xyData.add(traceData[0][(int) (i * sub)], traceData[1][(int) (i * sub)], false);
					// adjust last point if lost during downscaling
					if (xyData.getMaxX() != traceData[0][last])
						xyData.add(traceData[0][last], traceData[1][last]);
				}
				
				// The plot info is cloned so the dataset does not share the caller's object.
				PlotInfo useThis = info.createClone();
				synchronized (traceDataset) {
					// Replaces the old trace at index 0 instead of adding a new one.
					if (traceDataset.size() > 0)
						traceDataset.remove(0);
					
					PlotDataset trace = new PlotDataset(useThis.name, useThis, xyData, Color.red, true, false);
					trace.setSpurHandling(parentPlotConfig().showSpurs, parentPlotConfig().spurMargin);
					trace.setSmoothing(parentPlotConfig().smoothingAperture);
					// Passes the spur list with the data; null is passed through as given.
					trace.setData(xyData, useThis, spurList);
					// The trace is converted to the chart's current y unit before it is shown.
					Helper.convertYUnitPlotDataset(trace, getCurrentAxes().yUnit);
					traceDataset.add(0, trace);
					
				}
				
				// The axis labels follow the plot info of each new trace.
				setAxisLabel(useThis.axes.xLabel, useThis.axes.yLabel);
				refreshPlot();
				refreshRenderer();
			}
		});
	}

	/**
	 * Builds a closed polygon from the shadow curve down to y = -500 and redraws on the event
	 * thread; null removes it. Two points (10,-80) and (100,-90) give 10,-500, 10,-80, 100,-90,
	 * 100,-500.
	 */
	public void setShadowTraceData(final double[][] shadowPlotData, final eUnit shadowUnit) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if( shadowPlotData != null ) {
					// Length 2n + 4: n points plus two corners at y = -500, one at each end.
					shadowData = new double[2 * shadowPlotData[0].length + 4];
					shadowData[0] = shadowPlotData[0][0];
					shadowData[shadowData.length-2] = shadowPlotData[0][shadowPlotData[0].length-1];
					// Both corner y values are set in one chained assignment.
					shadowData[shadowData.length-1] = shadowData[1] = -500;
					for( int i=1; i<=shadowPlotData[0].length; i++ ) {
						shadowData[i*2] = shadowPlotData[0][i-1];
						shadowData[i*2+1] = shadowPlotData[1][i-1];
					}
				} else
					shadowData = null;
				// The polygon is converted from shadowUnit to the chart's y unit.
				Helper.convertYUnitAnnotationData(shadowData, shadowUnit, currentAxes.yUnit);
			
				refreshRenderer();
			}
		});
	}
	

	/**
	 * Builds a polygon from the spec points up to y = +500 so the area above the spec line is
	 * shaded; an empty list removes it. Runs on the event thread.
	 */
	public void setSpecLine(final List<double[]> specLineList, final eUnit specUnit) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		// Each list entry is an {x, y} pair.
		if( ! specLineList.isEmpty() ) {
			specLineData = new double[2 * specLineList.size() + 4];
			specLineData[0] = specLineList.get(0)[0];
			specLineData[specLineData.length-2] = specLineList.get(specLineList.size()-1)[0];
			// The two corner y values are set to the ceiling in one chained assignment.
			specLineData[specLineData.length-1] = specLineData[1] = 500;
			for( int i=1; i<=specLineList.size(); i++ ) {
				specLineData[i*2] = specLineList.get(i-1)[0];
				specLineData[i*2+1] = specLineList.get(i-1)[1];
			}
		} else
			specLineData = null;
		// The polygon is converted from specUnit to the chart's y unit.
		Helper.convertYUnitAnnotationData(specLineData, specUnit, currentAxes.yUnit);
	
		refreshRenderer();
			}
		});
	}

	/**
	 * Pairs row 0 as x with row index as y; from 3072 points up it takes every step-th point to
	 * return exactly 3072 items. Null or too-short input gives a single (0,0) point.
	 */
	private XYDataItem[] convert(double[][] in, int index) {
		XYDataItem[] out = null;
		if (in != null && in.length > index) {
			int nIn = in[0].length;
			// Below the cap every point is copied.
			if( nIn < MAXDATAPOINTS ) {
				out = new XYDataItem[nIn];
				for (int i = 0; i < in[0].length; i++)
					out[i] = new XYDataItem(in[0][i], in[index][i]);
				return out;
			} else {
				out = new XYDataItem[MAXDATAPOINTS];
				// Example: 6144 points give step 2, so the even indices are taken.
				double step = (double)nIn / MAXDATAPOINTS;
				for( int i=0; i<MAXDATAPOINTS; i++ ) {
					int ind = (int)(step*i);
					out[i] = new XYDataItem(in[0][ind], in[index][ind]);
				}
				return out;
			}
		} else {
			// A single (0,0) point stands for missing data.
			out = new XYDataItem[1];
			out[0] = new XYDataItem(0, 0);
			return out;
		}
	}

	/**
	 * Shows traceData in the time chart on the event thread; index 1 fills channel A, 2 fills B, 3
	 * fills both with the same data. A null array hides the chosen channels.
	 */
	public void setTimeTrace(final double[][] traceData, final APAxes axes, final double ymin, final double ymax, final int index) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Any other index updates no channel but still sets axes and ranges.
				boolean chA = (index == 1 || index == 3);
				boolean chB = (index == 2 || index == 3);
				
				
				// A null array hides the chosen channels and leaves all else unchanged.
				if (traceData == null) {			
					if( chA )
						timeChart.getXYPlot().getRenderer().setSeriesVisible(0, false); 
					if( chB )
						timeChart.getXYPlot().getRenderer().setSeriesVisible(1, false);
					return;
				}

					
				// Swaps axis types only if the scale changed; the labels are set right after,
				// since new axes start empty.
				setTimeScale(axes.xScale, axes.yScale);
				
				timeXAxis.setLabel(axes.xLabel + " [" + axes.xUnit.getName() + "]");
				timeYAxis.setLabel(axes.yLabel + " [" + axes.yUnit.getName() + "]");
				
				// Both channels take their y values from row 1.
				XYDataItem[] dataSave = convert(traceData, 1);
					
					
				if( chA ) {
					timeASeries.clear();
					for (int i = 0; i < dataSave.length; i++)
						timeASeries.add(dataSave[i], false);
					
					timeASeries.fireSeriesChanged();
					timeChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
				}
				
				// Channel B gets the same points as channel A.
				if( chB ) {
					timeBSeries.clear();
					for (int i = 0; i < dataSave.length; i++)
						timeBSeries.add(dataSave[i], false);
					
					timeBSeries.fireSeriesChanged();
					timeChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
				}
				

				// A null x range means auto range.
				setTimeXRange(axes.xRange);
				// Explicit y limits are used only when ymin < ymax, otherwise the axes range, and
				// null there means auto range.
				setTimeYRange(ymin < ymax ? new Range(ymin, ymax) : axes.yRange);
				
				refreshTimeLegend();
			}
		});
	}

	/**
	 * Updates the frequency, power and tune charts on the event thread; each null array leaves its
	 * chart unchanged. getFreqPanel must have run so the series exist.
	 */
	public void setFreqTrace(final double[][] freqData, final double[][] powerData, final double[][] tuneData, final double low, final double high) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				XYDataItem[] data;
				// The frequency series gets row 1 against row 0, and all three series are made
				// visible.
				if( freqData != null ) {
					data = convert(freqData, 1);
					freqSeries.clear();
					for( XYDataItem item : data )
						freqSeries.add(item, false);
					freqSeries.fireSeriesChanged();
					freqChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(2, true);
					
					XYPlot plot = freqChart.getXYPlot();
					plot.getRangeAxis().setAutoRange(true);
					
					freqChart.getXYPlot().getRangeAxis().setAutoRange(true);
				}
				
				if( powerData != null ) {
					data = convert(powerData, 1);
					powerSeries.clear();
					for( XYDataItem item : data )
						powerSeries.add(item, false);
					powerSeries.fireSeriesChanged();
					powerChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					
					powerChart.getXYPlot().getRangeAxis().setAutoRange(true);
				}
			
				if( tuneData != null ) {
					XYDataItem[] data1;
					XYDataItem[] data2;
					// The two tune channels come from rows 1 and 2 and share row 0 as x.
					data1 = convert(tuneData, 1);
					data2 = convert(tuneData, 2);
					tuneSeries1.clear();
					tuneSeries2.clear();
					for( XYDataItem item : data1 )
						tuneSeries1.add(item, false);
					for( XYDataItem item : data2 )
						tuneSeries2.add(item, false);
					
					Log.j("set tuneseries: %s", Arrays.toString(data1));
					
					tuneSeries1.fireSeriesChanged();
					tuneSeries2.fireSeriesChanged();
					
					tuneChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					tuneChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
					
					tuneChart.getXYPlot().getRangeAxis().setAutoRange(true);
				}
			}
		});
	}

	/**
	 * Adds the unit in square brackets when the config shows units.
	 */
	private String getXLabel() {
		return parentPlotConfig().xLabel + (parentPlotConfig().showUnits ? String.format(" [%s]", currentAxes.xUnit) : "");
	}

	private String getYLabel() {
		return parentPlotConfig().yLabel + (parentPlotConfig().showUnits ? String.format(" [%s]", currentAxes.yUnit) : "");
	}
	
	/**
	 * Stores the labels in both currentAxes and the config, then updates the chart labels.
	 */
	public void setAxisLabel(String xLabel, String yLabel) {
		currentAxes.xLabel = xLabel;
		currentAxes.yLabel = yLabel;
		parentPlotConfig().xLabel = xLabel;
		parentPlotConfig().yLabel = yLabel;
		
		String xLab = getXLabel();
		String yLab = getYLabel();
		// A label is set only when it differs, since setting it fires a chart change event.
		if( ! chart.getXYPlot().getDomainAxis().getLabel().equals(xLab) )
			chart.getXYPlot().getDomainAxis().setLabel(xLab);
		if( ! chart.getXYPlot().getRangeAxis().getLabel().equals(yLab) )
			chart.getXYPlot().getRangeAxis().setLabel(yLab);
	}

	/**
	 * Swaps the x or y axis only when its scale type changes, then re-applies range and auto-range
	 * from the config when they differ from the axis.
	 */
	public void setAxisScale(eScale xScale, eScale yScale) {

		// Range and auto-range are always read from the config, even if the scale is unchanged.
		currentAxes.xRange = parentPlotConfig().xRange();
		currentAxes.xAutorange = parentPlotConfig().xAutoRange;
		
		// A new axis loses any zoom state, so it is only built on a real scale change.
		if( currentAxes.xScale != xScale ) {
			currentAxes.xScale = xScale;
			parentPlotConfig().xScale = xScale;
			
			ValueAxis xAxis = null;
			if( currentAxes.xScale == eScale.LIN ) {
				xAxis = new NumberAxis(getXLabel());
				((NumberAxis)xAxis).setAutoRangeIncludesZero(false);
			} else {
				xAxis = new APLogAxis(getXLabel());
				((APLogAxis)xAxis).setMinorTickCount(10);
				((APLogAxis)xAxis).setMinorTickMarksVisible(true);
				((APLogAxis)xAxis).setBase(10d);
			}
			
			// 2 percent margins on x; the y axis gets 6 percent.
			xAxis.setLowerMargin(0.02);
			xAxis.setUpperMargin(0.02);
			chart.getXYPlot().setDomainAxis(xAxis);
		}
		// The range is re-applied when the auto flag or either bound differs from the config.
		if (chart.getXYPlot().getDomainAxis().isAutoRange() != currentAxes.xAutorange
				|| (currentAxes.xRange != null && (
						chart.getXYPlot().getDomainAxis().getRange().getUpperBound() != currentAxes.xRange.getUpperBound()
						|| chart.getXYPlot().getDomainAxis().getRange().getLowerBound() != currentAxes.xRange.getLowerBound()))) {
			// Setting a range turns auto range off, so auto range is set afterwards to the
			// configured state.
			if( currentAxes.xRange != null )
				chart.getXYPlot().getDomainAxis().setRange(currentAxes.xRange);
			chart.getXYPlot().getDomainAxis().setAutoRange(currentAxes.xAutorange);			
		}
		
		
		currentAxes.yRange = parentPlotConfig().yRange();
		currentAxes.yAutorange = parentPlotConfig().yAutoRange;

		if( currentAxes.yScale != yScale ) {
			currentAxes.yScale = yScale;
			parentPlotConfig().yScale = yScale;
			
			ValueAxis yAxis = null;
			if( currentAxes.yScale == eScale.LIN ) {
				yAxis = new NumberAxis(getYLabel());
				((NumberAxis)yAxis).setAutoRangeIncludesZero(false);
			} else {
				yAxis = new APLogAxis(getYLabel());
				((APLogAxis)yAxis).setMinorTickCount(10);
				((APLogAxis)yAxis).setMinorTickMarksVisible(true);
				((APLogAxis)yAxis).setBase(10d);
			}
			
			yAxis.setLowerMargin(0.06);
			yAxis.setUpperMargin(0.06);
			chart.getXYPlot().setRangeAxis(yAxis);
		}
		if( chart.getXYPlot().getRangeAxis().isAutoRange() != currentAxes.yAutorange
				|| (currentAxes.yRange != null && (
						chart.getXYPlot().getRangeAxis().getRange().getUpperBound() != currentAxes.yRange.getUpperBound()
						|| chart.getXYPlot().getRangeAxis().getRange().getLowerBound() != currentAxes.yRange.getLowerBound()))) {
			if( currentAxes.yRange != null )
				chart.getXYPlot().getRangeAxis().setRange(currentAxes.yRange);
			chart.getXYPlot().getRangeAxis().setAutoRange(currentAxes.yAutorange);
		}
		
	}

	/**
	 * Converts all datasets and annotation polygons when the y unit changes, records the new
	 * units, then refreshes everything.
	 */
	public void setAxisUnit(eUnit xUnit, eUnit yUnit) {
		// The current yUnit must still be the old unit here, since the polygons are converted from
		// it.
		if( currentAxes.yUnit != yUnit ) {
			synchronized(plotDataset) {
				for( PlotDataset p : plotDataset )
					Helper.convertYUnitPlotDataset(p, yUnit);
			}
			synchronized(traceDataset) {
				for( PlotDataset p : traceDataset )
					Helper.convertYUnitPlotDataset(p, yUnit);
			}
			// Shadow and spec polygons are converted from the old to the new y unit.
			Helper.convertYUnitAnnotationData(shadowData, currentAxes.yUnit, yUnit);
			Helper.convertYUnitAnnotationData(specLineData, currentAxes.yUnit, yUnit);
		}
		
		// The new units are recorded only after conversion.
		currentAxes.xUnit = xUnit;
		currentAxes.yUnit = yUnit;
		
		refreshAxes();
		refreshShows();
		refreshPlot();
		refreshRenderer();
	}


	/**
	 * Static re-entrancy guard shared by all panels: while one refreshAxes is running, calls from
	 * any panel do nothing.
	 */
	private static boolean refreshingAxis = false;
	/**
	 * Applies config units, then scales, then labels; setAxisUnit leads back here through
	 * refreshRenderer and refreshShows, which the guard stops.
	 */
	public void refreshAxes() {
		if( ! refreshingAxis ) {
			refreshingAxis = true;
			setAxisUnit(parentPlotConfig().xUnit, parentPlotConfig().yUnit);
			setAxisScale(parentPlotConfig().xScale, parentPlotConfig().yScale);
			setAxisLabel(parentPlotConfig().xLabel, parentPlotConfig().yLabel);
			refreshingAxis = false;
		}
	}

	
	/**
	 * Asks the parent tab to refresh its look and lay out again.
	 */
	public void updateTab() {
		parent.updateUI();
		parent.invalidate();
	}

	/**
	 * Copies the show flags, title, labels and legend setting from the config to the chart, then
	 * refreshes spurs, jitter and basic info.
	 */
	public void refreshShows() {
		Config.PlotConfig c = parentPlotConfig();
		
		getChartPanel().setShowJitter(c.showResidual);
		getChartPanel().setShowBasicInformation(c.showBasicInfo);
		getChartPanel().setShowMarkersList(c.showMarkerList);

		chart.setTitle(c.title);
		setAxisLabel(c.xLabel, c.yLabel);
		setShowLegend(c.showLegend);

		refreshSpurList();
		refreshJitter();
		refreshBasicInformation();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		refreshLegend();
	}
	
	/**
	 * Fixed legend items replace the automatic ones, so the legend lists only visible stored plots
	 * and never the trace; an empty collection shows no items.
	 */
	public void refreshLegend() {
		if( showLegend )
			chart.getXYPlot().setFixedLegendItems(createLegendItems());
		else
			chart.getXYPlot().setFixedLegendItems(new LegendItemCollection());
	}
	
	/**
	 * Each entry shows either the carrier frequency text or the name, depending on the config,
	 * with the plot's color.
	 */
	private LegendItemCollection createLegendItems() {
		LegendItemCollection legenditemcollection = new LegendItemCollection();
		synchronized(plotDataset) {
			for( int ch=0; ch<plotDataset.size(); ch++ ) {
				if( plotDataset.get(ch).isVisible() ) {
					// The config is read again for each visible plot.
					if( parentPlotConfig().showFreqInLeg )
						legenditemcollection.add(new LegendItem(plotDataset.get(ch).getPlotInfo().getDUTFreqStr(), "-", null, null, new Rectangle(6,6), plotDataset.get(ch).getColor()));
					else
						legenditemcollection.add(new LegendItem(plotDataset.get(ch).getName(), "-", null, null, new Rectangle(6,6), plotDataset.get(ch).getColor()));
				}
			}
		}
		return legenditemcollection;
	}


	public String getPlotTitle() {
		return chart.getTitle().getText();
	}

	public APAxes getCurrentAxes() {
		return currentAxes;
	}

	/**
	 * Adds horizontal lines to those already on the time chart; getTimePanel must have run, since
	 * timeChartPanel is created there.
	 */
	public void addHorizontalLines(Color col, double ... d) {
		int n = d.length;
		ArrayList<HorizontalMarker> hMark = new ArrayList<HorizontalMarker>();
		for( int i=0; i<n; i++ )
			hMark.add(new HorizontalMarker(d[i], eUnit.s, true, col));
		timeChartPanel.addHMarkers(hMark);
		timeChartPanel.repaint();
	}

	/**
	 * Like addHorizontalLines, but replaces all existing lines.
	 */
	public void setHorizontalTimeLines(Color col, double ... d) {
		int n = d.length;
		ArrayList<HorizontalMarker> hMark = new ArrayList<HorizontalMarker>();
		for( int i=0; i<n; i++ )
			hMark.add(new HorizontalMarker(d[i], eUnit.s, true, col));
		timeChartPanel.setHMarkers(hMark);
		timeChartPanel.repaint();
	}

	/**
	 * Replaces the main chart's horizontal markers with one black line at the given level in the
	 * config's y unit.
	 */
	public void setHorizontalMarkers(double expectedLevel) {
		ArrayList<HorizontalMarker> newMarker = new ArrayList<HorizontalMarker>();
		newMarker.add(new HorizontalMarker(expectedLevel, parentPlotConfig().yUnit, false, Color.black));
		getChartPanel().setHMarkers(newMarker);
		getChartPanel().repaint();
	}


	/**
	 * Re-applies background and grid colors to the main, Allan, phase noise and time charts; the
	 * statistics and time panels must have been built first.
	 */
	public void refreshPlotColors() {
		chart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
		chart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
		chart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
		allanChart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
		allanChart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
		allanChart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
		phnChart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
		phnChart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
		phnChart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
		timeChart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().plotBgColor);
		timeChart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().plotGridColor);
		timeChart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().plotGridColor);
	}

	/**
	 * Removes every stored plot from the front, returning default colors to the pool, then redraws
	 * once.
	 */
	public void clearPlots() {
		synchronized (plotDataset) {
			// Each removal fires a table event, which also triggers refreshRenderer through the
			// model listener.
			while( plotDataset.size() > 0 ) {
				Color c = plotDataset.get(0).getColor();
				if (initColorSet.contains(c))
					colorSet.add(c);
				plotDataset.remove(0);
				getModel().fireTableRowsDeleted(0, 0);
			}
		}
		refreshRenderer();
	}

	/**
	 * Shows the given limits with one decimal, rewriting each field only when its text differs,
	 * and recomputes jitter; ConfigManager itself is not updated here.
	 */
	public void setJitterRange(double lowerValueDouble, double upperValueDouble) {
		String str0 = String.format("%.1f", lowerValueDouble);
		String str1 = String.format("%.1f", upperValueDouble);

		if( ! str0.equals(getJitterRangeFields()[0].getText()) )
			getJitterRangeFields()[0].setText(str0);
		if( ! str1.equals(getJitterRangeFields()[1].getText()) )
			getJitterRangeFields()[1].setText(str1);

		refreshJitter();
	}

	/**
	 * Returns the first selected stored plot if visible and non-empty, else the live trace under
	 * the same test, else an empty placeholder dataset; never null.
	 */
	public PlotDataset getSelectedDataset() {
		int sel = getPlotDataTable().getSelectedRow();
		PlotDataset dataset = null;

		// The bound check guards against a selected row beyond the list.
		if( sel >= 0 && plotDataset.size() > sel ) {
			PlotDataset pd = plotDataset.get(sel);
			if( pd.isVisible() && ! pd.getData().isEmpty() )
				dataset = pd;
			else
				sel = -1;
		}
		
		// sel is -1 here either because nothing was selected or because the selected plot was
		// hidden or empty.
		if( sel < 0 ) {
			if( ! traceDataset.isEmpty() ) {
				PlotDataset pd = traceDataset.get(0);
				if( pd.isVisible() && ! pd.getData().isEmpty() )
					dataset = pd;
			}
		}
		
		// The placeholder lets callers use the result without a null check.
		if( dataset == null )
			dataset = new PlotDataset("", null, null, null, false, false);
		
		return dataset;
	}

	/**
	 * Returns the visible, non-empty datasets among the selected rows, or the live trace when
	 * nothing is selected; the list may be empty.
	 */
	public List<PlotDataset> getSelectedDatasets() {
		int[] sel = getPlotDataTable().getSelectedRows();
		List<PlotDataset> list = new ArrayList<PlotDataset>();
		
		// no selection: use the trace
		if( sel == null || sel.length == 0 ) {
			// Only index 0 is used, where setTraceData keeps the trace.
			if( traceDataset.size() > 0 ) {
				PlotDataset pd = traceDataset.get(0);
				if( pd.isVisible() && ! pd.getData().isEmpty() )
					list.add(pd);
			}
			return list;
		}
		
		// else, there was a selection on the dataTable
		
		for( int s : sel ) {
			// Hidden or empty plots are left out even when selected.
			PlotDataset pd = plotDataset.get(s);
			if( pd.isVisible() && ! pd.getData().isEmpty() )
				list.add(pd);
		}
		
		return list;
	}

	/**
	 * Blocks the calling thread for 100 ms, then selects row 0 of the plot table.
	 */
	public void selectFirstTrace() {
		ThreadManager.sleepMs(100);
		getPlotDataTable().getSelectionModel().setSelectionInterval(0, 0);
	}
		
}
