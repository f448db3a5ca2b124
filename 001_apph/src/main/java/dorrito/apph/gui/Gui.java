/*
 * Runs a Swing window that samples one or two ADC channels through ConnectionManager, turns the
 * raw bytes into time and voltage arrays, and plots them in a JFreeChart line chart. Data flows
 * from doSingleMeasurement to readTimeSamples, then to plotData on the event thread, and ends in
 * updatePlotRange. A background thread repeats measurements while the loop checkbox is on and a
 * device is connected. The volatile flags measureInLoop and measuring are shared by that thread,
 * the event thread and sendCommand. sendCommand uses them to pause sampling while typed commands
 * go to board A and/or B.
 */
package dorrito.apph.gui;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.main.Helper;
import dorrito.apph.main.Log;
import dorrito.apph.main.Main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The main GUI.
 */
public class Gui extends JFrame {

	private static final long serialVersionUID = -1049958103353244632L;


	private JButton selectDeviceButton;
	private JButton measureButton;
	private JLabel selectedDeviceLabel;
	private JComboBox selectPlotRangeComboBox;
	private JComboBox nComboBox;
	private JComboBox divComboBox;
	private JComboBox channelComboBox;

	private ChartPanel chartPanel; // the plot window
	private XYSeries seriesA;
	private XYSeries seriesB;
	private JCheckBox loopCheckBox;
	private JCheckBox sendACheckBox;
	private JCheckBox sendBCheckBox;
	private JTextField cmdTextField;
	private JTextArea statusTextArea;

	/**
	 * Written by the loop checkbox and sendCommand on the event thread and read by the background
	 * loop. It is volatile so the loop sees those writes without locking.
	 */
	protected volatile boolean measureInLoop;
	/**
	 * True while a measurement may be in progress. sendCommand polls it until it turns false
	 * before it sends anything.
	 */
	protected volatile boolean measuring;


	/**
	 * The loop thread is started before connecting, but it only idles until ConnectionManager
	 * reports a connection.
	 */
	public Gui() {
		super("DorriTo ADC Viewer");
		ConnectionManager.registerGui(this);
		initGui();
		showGui();
		startLoop();
		connectToFirstOne();
	}


	private void connectToFirstOne() {
		ConnectionManager.connectToFirst();
	}


	/**
	 * The thread is never stopped and runs until the JVM exits, which happens through
	 * EXIT_ON_CLOSE. While idle it checks the flags every 500 ms.
	 */
	private void startLoop() {
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					// The flag is raised before the check, so sendCommand, having just cleared
					// measureInLoop, keeps waiting until this pass either goes to sleep or
					// finishes its measurement.
					measuring = true;
					if (!measureInLoop || !ConnectionManager.isConnected()) {
						measuring = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// ignore
						}
						continue;
					}
					// doSingleMeasurement clears measuring in its finally block, and the next pass
					// raises it again.
					doSingleMeasurement();
				}
			}
		}).start();
	}


	private void showGui() {
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		try {
			// The look and feel is set after the components exist, so updateComponentTreeUI
			// reapplies it to them. If it fails, the default look is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			// ignore
		}
		setVisible(true);
	}


	private void initGui() {
		// With MigLayout, "split n" packs n components into one cell and "wrap" ends a row. The
		// chart spans the remaining rows in the second column through "spany".
		setLayout(new MigLayout("insets 10"));

		add(getSelectDeviceButton(), "split 2");
		add(getSelectedDeviceLabel(), "w 170!");
		add(getSelectPlotRangeComboBox(), "pushx, right, w 150!, wrap");

		add(getNComboBox(), "split 5, growx");
		add(getDivComboBox(), "growx");
		add(getChannelComboBox(), "growx");
		add(getLoopCheckBox(), "shrinkx");

		add(getMeasureButton(), "growx");
		add(getPlotPanel(), "spany, pushx, grow, wrap");

		add(getSendACheckBox(), "split 4");
		add(getSendBCheckBox(), "");
		add(getCmdTextField(), "w 230!");
		JLabel lab = new JLabel("enter to send");
		lab.setFont(lab.getFont().deriveFont(9f));
		add(lab, "wrap");

		add(new JScrollPane(getStatusTextArea()), "pushy, grow");
		Icon icon = new ImageIcon(Main.class.getClassLoader().getResource("taskbar_icon.png"));
		setIconImage(((ImageIcon) icon).getImage());
	}


	/**
	 * The A and B checkboxes choose which boards sendCommand addresses. Both start selected.
	 */
	private JCheckBox getSendACheckBox() {
		if (sendACheckBox == null) {
			sendACheckBox = new JCheckBox("A");
			sendACheckBox.setFocusable(false);
			sendACheckBox.setSelected(true);
		}
		return sendACheckBox;
	}


	private JCheckBox getSendBCheckBox() {
		if (sendBCheckBox == null) {
			sendBCheckBox = new JCheckBox("B");
			sendBCheckBox.setFocusable(false);
			sendBCheckBox.setSelected(true);
		}
		return sendBCheckBox;
	}


	private JTextArea getStatusTextArea() {
		if (statusTextArea == null) {
			statusTextArea = new JTextArea();
			statusTextArea.setText("Sent commands:");
			statusTextArea.setFont(new Font("Courier", Font.PLAIN, 11));
			statusTextArea.setLineWrap(false);
			statusTextArea.setMargin(new Insets(2, 2, 2, 2));
			statusTextArea.setEditable(false);
			statusTextArea.setFocusable(false);
		}
		return statusTextArea;
	}


	private JTextField getCmdTextField() {
		if (cmdTextField == null) {
			cmdTextField = new JTextField();
			cmdTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Fires when Enter is pressed in the field.
					sendCommand(getCmdTextField().getText());
				}
			});
		}
		return cmdTextField;
	}


	protected void sendCommand(String cmd) {
		if (!ConnectionManager.isConnected()) {
			printMessage("\nNot connected.");
			return;
		}

		// temporarly disable measuring
		measureInLoop = false;
		// This stops the loop from starting another measurement while commands go out, then waits
		// for the current one to end. The method runs from the text field's action handler, so the
		// window does not respond during this wait. Looping is restored from the checkbox once the
		// commands are sent, not from its earlier value.
		while (measuring) { // wait for the running measurement to finish
			try {Thread.sleep(100);} catch(InterruptedException e) { /* ignore*/ }
		}

		// send commands
		if (getSendACheckBox().isSelected()) {
			// Each user command is preceded by a board-select command. Only the user command's
			// result is checked.
			ConnectionManager.sendRawCommand("CONF:NOIS:BOAR A");
			if (!ConnectionManager.sendRawCommand(cmd))
				printMessage("\nA> Failed to send '" + cmd +"'");
		}
		if (getSendBCheckBox().isSelected()) {
			ConnectionManager.sendRawCommand("CONF:NOIS:BOAR B");
			if (!ConnectionManager.sendRawCommand(cmd))
				printMessage("\nB> Failed to send '" + cmd +"'");
		}
		// If neither board is selected, nothing is sent, but the command is still echoed below.
		measureInLoop = getLoopCheckBox().isSelected();

		// print to status
		boolean sendA = getSendACheckBox().isSelected();
		boolean sendB = getSendBCheckBox().isSelected();
		// Board tag examples: A only gives "A  ", both give "A/B", B only gives "  B", and neither
		// gives three spaces.
		String boardStr = (sendA?"A":" ") + ((sendA && sendB)?"/":" ") + (sendB?"B":" ");

		printMessage("\n"+boardStr+"> " + cmd);

		// try to identify the command for better user messages.
		int ret = isValidCommand(cmd);
		// Only the codes -1, -2 and -3 add a note. Any other return value prints nothing extra.
		if (ret == -1) {
			printMessage(" (invalid command)");
		} else if (ret == -2) {
			printMessage(" (invalid parameter)");
		} else if (ret == -3) {
			printMessage(" (parameter out of range)");
		}
	}


	private void printMessage(String msg) {
		getStatusTextArea().append(msg);
		// Moving the caret to the end makes the scroll pane follow the newest text.
		getStatusTextArea().setCaretPosition(getStatusTextArea().getText().length());
	}


	private int isValidCommand(String cmd) {
		return ConnectionManager.isValidCommand(cmd);
	}


	private JCheckBox getLoopCheckBox() {
		if (loopCheckBox == null) {
			loopCheckBox = new JCheckBox();
			loopCheckBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					measureInLoop = loopCheckBox.isSelected();
					// The button is disabled while looping, so a manual measurement cannot run
					// alongside the loop thread.
					getMeasureButton().setEnabled(!loopCheckBox.isSelected());
				}});
			loopCheckBox.setFocusable(false);
		}
		return loopCheckBox;
	}


	private JButton getMeasureButton() {
		if (measureButton == null) {
			measureButton = new JButton("Measure");
			measureButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
						// Runs on the event thread, so doSingleMeasurement plots directly, and the
						// window is busy until sampling returns.
						doSingleMeasurement();
				}});
			measureButton.setFocusable(false);
		}
		return measureButton;
	}


	protected void doSingleMeasurement() {
		measuring = true;
		try {
			final double[][][] measuredData = readTimeSamples(getN(),getDiv(),getCh());
			// A null result means sampling failed. Nothing is plotted, and finally still clears
			// measuring.
			if (measuredData == null) return;

			// plot in the event dispatching thread
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						plotData(measuredData);
					}});
			} else {
				plotData(measuredData);
			}
		} finally {
			measuring = false;
		}
	}


	/**
	 * Updates the plot. Plots at most maxN evenly spaced data points.
	 * @param measuredData per channel the arrays [time, voltage]
	 */
	private void plotData(double[][][] measuredData) {
		// Downsampling example: n = 1024 gives realN = 256 and step = 4, so indices 0, 4, … 1020
		// are plotted. With n = 16, step = 1 and every point is plotted. Because i < realN,
		// (int)(i*step) stays below n.
		final int n = measuredData[0][0].length;
		final int maxN = (int) Math.pow(2, 8); // plot at most 2^8 data points
		final int realN = Math.min(maxN,  n);
		final double step = n > maxN? n * 1.0/maxN : 1.0;
		seriesA.clear();
		for (int i = 0; i < realN; i++)
			seriesA.add(new XYDataItem(measuredData[0][0][(int)(i*step)], measuredData[0][1][(int)(i*step)]), false);
		// Points are added with notification off, so the chart redraws once here instead of once
		// per point.
		seriesA.fireSeriesChanged();

		// Series B is cleared even in single-channel mode, so old B data vanishes from the plot.
		seriesB.clear();
		if (measuredData.length > 1){ // plot channel B
			for (int i = 0; i < realN; i++)
				seriesB.add(new XYDataItem(measuredData[1][0][(int)(i*step)], measuredData[1][1][(int)(i*step)]), false);
			seriesB.fireSeriesChanged();
		}
		updatePlotRange();
	}


	/**
	 * Returns [channel][0 = time, 1 = voltage][sample], or null if sampling fails. div is raised
	 * to at least channels by doubling. For example, div 1 with 2 channels becomes 2.
	 */
	protected double[][][] readTimeSamples(int samples, int div, int channels) {
		// make div at least the number of channels, doubling it as needed
		if (div < 1) div = 1;
		while(div < channels)
			div *= 2;
		// The time step in seconds equals div / 4.128E06.
		double ds = 1 / (4.128E06 / div); // delta t
		// check restrictions
		if (div > 256) {
			Log.w("Requested div=%d. Going down to div=256.", div);
			div = 256;
		}
		if (samples > Helper.p2(23)) {
			Log.w("Too many samples requested. Going down to 2^23 samples.");
			samples = (int) Helper.p2(23);
		}

		// one entry per channel, each with the arrays [time, voltage]
		double[][][] outData = new double[channels][2][samples];

		// store raw data bytes
		//total sample length = 2*N*CH (2 byte per data point)
		byte[] inData = new byte[2*samples*channels];

		try {
			// The preallocated array is replaced by the returned one. Any exception is printed,
			// and null is returned.
			inData = ConnectionManager.sampleBytes(samples, div, channels);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		if (inData == null) return null;

		// prepare data for plotting
		final double fact = 1d / Math.pow(2, 16);
		// Bytes are interleaved per sample, with each channel taking two bytes, low byte first.
		// For channels = 2, i = 3 and ch = 1, the bytes are at indices 14 and 15.
		for (int i = 0; i < samples; i++){
			for (int ch = 0; ch < channels; ch++) {
				// The & 0xFF removes the sign extension of Java's signed byte, so each value lies
				// in 0..255.
				int ub1 = ((int)inData[i*2*channels + 2*ch+0]) & 0xFF; // LSB
				int ub2 = ((int)inData[i*2*channels + 2*ch+1]) & 0xFF; // MSB
				// the raw 16 bit value is mapped to 0..1 and shifted by -0.5
				outData[channels-1-ch][0][i] = i*ds;
				// Examples: raw 0x8000 = 32768 maps to 0.5 − 0.5 = 0 V. Raw 0xFFFF maps to about
				// 0.49998 × 9.8778 ≈ 4.94 V, and raw 0 maps to about −4.94 V.
				outData[channels-1-ch][1][i] = ((ub2<<8) + ub1) * fact - 0.5;
				outData[channels-1-ch][1][i] *= 9.877777777777776; // scale to volts
			}
		}

		return outData;
	}


	private JComboBox getChannelComboBox() {
		if (channelComboBox == null) {
			// getCh maps index 0 to one channel and any other index to two.
			final String[] optionsChannel = {"A", "A+B"};
			channelComboBox = new JComboBox(optionsChannel);
			channelComboBox.setFocusable(false);
		}
		return channelComboBox;
	}


	private JComboBox getDivComboBox() {
		if (divComboBox == null) {
			// getDiv maps index i to 2^i, so these labels must stay in this order.
			final String divValues[] = {"div 1", "div 2", "div 4", "div 8", "div 16", "div 32", "div 64", "div 128"};
			divComboBox = new JComboBox(divValues);
			divComboBox.setFocusable(false);
		}
		return divComboBox;
	}


	/**
	 * Each entry pairs a combo label with its sample count. getN finds the count by matching the
	 * selected label.
	 */
	private Vector<Object[]> nVec = new Vector<Object[]>();
	private JComboBox getNComboBox() {
		if (nComboBox == null) {
			nVec.clear();
			nVec.add( new Object[] {"N=2^4",  (int)Math.pow(2,  4)} );
			nVec.add( new Object[] {"N=2^6",  (int)Math.pow(2,  6)} );
			nVec.add( new Object[] {"N=2^8",  (int)Math.pow(2,  8)} );
			nVec.add( new Object[] {"N=2^10", (int)Math.pow(2, 10)} );
			nVec.add( new Object[] {"N=2^12", (int)Math.pow(2, 12)} );
			nVec.add( new Object[] {"N=2^14", (int)Math.pow(2, 14)} );
			nVec.add( new Object[] {"N=2^16", (int)Math.pow(2, 16)} );
			nVec.add( new Object[] {"N=2^18", (int)Math.pow(2, 18)} );
			String[] opt = new String[nVec.size()];
			for (int i=0; i<opt.length; i++) {
				opt[i] = (String) nVec.get(i)[0];
			}
			nComboBox = new JComboBox(opt);
			// Index 2 selects 256 samples.
			nComboBox.setSelectedIndex(2); // N=2^8
			nComboBox.setFocusable(false);
		}
		return nComboBox;
	}


	private int getCh() {
		return getChannelComboBox().getSelectedIndex() == 0 ? 1 : 2;
	}


	private int getN() {
		// Labels are compared as strings, so a label here must match its nVec entry exactly.
		for (Object[] op : nVec) {
			if (op[0].equals((String)getNComboBox().getSelectedItem()))
				return (int) op[1];
		}
		// if equals failed, derive the value from the selected index
		return (int) Math.pow(2, 8 + 2*getNComboBox().getSelectedIndex());
	}


	private int getDiv() {
		// Example: index 3 ("div 8") gives 8.
		return (int)Math.pow(2, getDivComboBox().getSelectedIndex());
	}


	private ChartPanel getPlotPanel() {
		if (chartPanel == null) {
			seriesA = new XYSeries("Channel A");
			seriesB = new XYSeries("Channel B");
			final XYSeriesCollection dataset = new XYSeriesCollection();
			dataset.addSeries(seriesA);
			dataset.addSeries(seriesB);

			final JFreeChart chart = ChartFactory.createXYLineChart(
					"",      // chart title
					"time [s]",                      // x axis label
					"voltage [V]",                      // y axis label
					dataset,                  // data series
					PlotOrientation.VERTICAL,
					true,                     // include legend
					false,                     // tooltips
					false                     // urls
					);
			chartPanel = new ChartPanel(chart);

			// adjust LAF to the ChartPanel
			refreshLAF();
			UIDefaults uidefs = UIManager.getLookAndFeelDefaults();
			Color chartbgColor = uidefs.getColor("Label.background");
			Color plotbgColor = Color.white;
			Color gridColor = Color.black;
			chart.setBackgroundPaint(chartbgColor);
			chart.getXYPlot().setBackgroundPaint(plotbgColor);
			chart.getXYPlot().setDomainGridlinePaint(gridColor);
			chart.getXYPlot().setRangeGridlinePaint(gridColor);
		}
		return chartPanel;
	}


	private void refreshLAF() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) { /*ignore*/}
	}


	private JButton getSelectDeviceButton() {
		if (selectDeviceButton == null) {
			selectDeviceButton = new JButton("Select Device");
			selectDeviceButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ConnectionManager.userSelectDevice();
				}
			});
			selectDeviceButton.setFocusable(false);
		}
		return selectDeviceButton;
	}


	private JLabel getSelectedDeviceLabel() {
		if (selectedDeviceLabel == null) {
			selectedDeviceLabel = new JLabel("no device connected");
		}
		return selectedDeviceLabel;
	}


	/**
	 * Each entry holds a label, a lower bound and an upper bound in volts. "auto" uses equal
	 * bounds, which updatePlotRange treats as auto-ranging.
	 */
	private Vector<Object[]> rangeVec = new Vector<Object[]>();
	private JComboBox getSelectPlotRangeComboBox() {
		if (selectPlotRangeComboBox == null) {
			rangeVec.add( new Object[] {"auto",    0.0,  0.0});
			rangeVec.add( new Object[] {"±0.02V", -0.02, 0.02});
			rangeVec.add( new Object[] {"±0.25V", -0.25, 0.25});
			rangeVec.add( new Object[] {"±1V",    -1.0,  1.0});
			rangeVec.add( new Object[] {"±5V",    -5.0,  5.0});
			String[] opt = new String[rangeVec.size()];
			for (int i=0; i<opt.length; i++) {
				opt[i] = (String) rangeVec.get(i)[0];
			}
			selectPlotRangeComboBox = new JComboBox(opt);
			selectPlotRangeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updatePlotRange();
				}
			});
			selectPlotRangeComboBox.setFocusable(false);
		}
		return selectPlotRangeComboBox;
	}


	/**
	 * Called after each plot and on each range selection. It uses chartPanel directly, so
	 * getPlotPanel must have run first, as initGui ensures.
	 */
	protected void updatePlotRange() {
		for (Object[] op : rangeVec) {
			if (!op[0].equals((String)getSelectPlotRangeComboBox().getSelectedItem()))
				continue;
			double low = (Double) op[1];
			double high = (Double) op[2];
			// A lower bound not below the upper bound, as in the "auto" entry (0.0, 0.0), switches
			// the y axis to auto-range.
			if (low >= high)
				chartPanel.getChart().getXYPlot().getRangeAxis().setAutoRange(true);
			else {
				chartPanel.getChart().getXYPlot().getRangeAxis().setAutoRange(false);
				chartPanel.getChart().getXYPlot().getRangeAxis().setRange(low, high);
			}
			return;
		}
		// if equals failed, nothing happens
	}


	public void setCurrentDevice(APDevice currentDevice) {
		// currentDevice is dereferenced only when a connection exists. Otherwise the placeholder
		// text is shown.
		if (ConnectionManager.isConnected())
			getSelectedDeviceLabel().setText(String.format("%s", currentDevice.toString()));
		else
			getSelectedDeviceLabel().setText("no device connected");
	}


}
