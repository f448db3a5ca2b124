/*
 * Builds and runs the application's single main window: a tabbed frame whose measurement tabs, and
 * in debug mode calibration tabs behind a disabled spacer, sit above a two-label status bar and a
 * menu bar driven by one shared listener. The tab pane's selected index is mirrored into
 * currentTab by a change listener, and that index reads allTabs directly, so the array order must
 * match the order tabs are added to the pane. Most public methods forward plot, trace and status
 * calls to that selected tab. Device operations set ThreadManager.periodicMeasurementsBlocked for
 * their duration and clear it in a finally block; uploads and calibration saving also queue a STOP
 * request and poll until no measurement is running. The constructor builds the window; startGui
 * then restores its location, shows it and installs the fullscreen keys.
 */
package dorrito.apph.gui;

import static dorrito.apph.conn.ConnectionManager.Cmd.SET_SERIAL;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.ConfigManager.MeasurementType;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.ConnectionType;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.component.APGlassPane;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.dialog.ActivateDebugDialog;
import dorrito.apph.gui.dialog.DeviceInfoDialog;
import dorrito.apph.gui.dialog.NetworkConfigDialog;
import dorrito.apph.gui.dialog.PowerCalibrationDialog;
import dorrito.apph.gui.dialog.SensitivityCalibrationDialog;
import dorrito.apph.gui.dialog.SetSerialNumberDialog;
import dorrito.apph.gui.dialog.SingleValueCalibrationDialog;
import dorrito.apph.gui.dialog.SpecLineDialog;
import dorrito.apph.gui.tabs.AMTab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.BBTab;
import dorrito.apph.gui.tabs.FinalCalTab;
import dorrito.apph.gui.tabs.GainCalTab;
import dorrito.apph.gui.tabs.PhaseNTab;
import dorrito.apph.gui.tabs.PowerCalTab;
import dorrito.apph.gui.tabs.SensitivityCalTab;
import dorrito.apph.gui.tabs.TestTab;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import net.miginfocom.swing.MigLayout;

import org.jfree.ui.FilesystemFilter;

public class Gui extends JFrame {

	/**
	 * The one instance, assigned at the start of the constructor; the firmware upload thread and
	 * the update dialogs use it as their parent window.
	 */
	public static Gui gui;
	private static final long serialVersionUID = -1049958103353244632L;
	public static final boolean CHANGE_PLOT_TABS = false;

	/**
	 * Holds the same object as gui, but is only set after initGui has finished.
	 */
	public static JFrame frame;
	private JMenuBar menuBar;
	private JTabbedPane tabbedPane;
	/**
	 * Indexed exactly like the tab pane: 0 absolute phase noise, 1 additive, 2 amplitude, 3 FFT, 4
	 * null for the spacer, 5 to 9 the calibration and test tabs. It always has ten slots, even
	 * when only the first four tabs are in the pane.
	 */
	private Tab[] allTabs;
	private Tab phnTab;
	private Tab phnTestTab;
	private Tab amTab;
	private Tab amTestTab;
	private Tab bbTab;
	private Tab rphnTab;
	private Tab gainCalTab;
	private Tab powerCalTab;
	private Tab sensitivityCalTab;
	private Tab finalCalTab;
	private JLabel status1Label;
	private JLabel status2Label;
	/**
	 * Set by disableAll and enableAll and applied to the tab pane and the selected tab by
	 * refreshEnableState.
	 */
	public boolean enableGui = true;
	/**
	 * Created on first call to getDebugMenu and shared statically, so code elsewhere can reach it
	 * before or after the menu bar exists.
	 */
	private static JMenu debugMenu;
	/**
	 * Starts at 0, which selects phnTab, and is changed only by the tab pane's change listener.
	 */
	private int currentTab;
	private APGlassPane glassPane;
	private JPanel betweenTab;

	/**
	 * Creates the main window and initializes the GUI.
	 */
	public Gui() {
		// Set before initGui so the static reference is already valid while the tabs and the menu
		// bar are being constructed.
		gui = this;
		initGui();
		setFocusable(true);
		frame = this;
	}

	/**
	 * Creates the menu hidden; the menu bar later sets its visibility from
	 * APVersionControl.debugVersion and adds the debug items to it.
	 */
	public static JMenu getDebugMenu() {
		if (debugMenu == null) {
			debugMenu = new JMenu("DEBUG");
			debugMenu.setVisible(false);
		}
		return debugMenu;
	}

	/**
	 * Updates the Graphical User Interface with the current configuration
	 */
	@SuppressWarnings("deprecation")
	public void refreshGui(Config config, GuiUpdate param) {
		// The setTitle override below also writes this text into the left status label, so the
		// status bar shows the same connection state as the title.
		if (param == GuiUpdate.DEVICE || param == GuiUpdate.ALL) {
			this.setTitle(ConnectionManager.getCurrentDevice()
					.getEDeviceName() == DeviceName.NONE ? "no device connected" : String.format("connected to %s",
					ConnectionManager.getCurrentDevice()));
		}

		// This branch runs only for TAB_AVAILABILITY, not for ALL, which is why setCurrentDevice
		// issues both updates. Index 2 is the amplitude noise tab. On the listed boards it is
		// disabled, given a tooltip and renamed, and on any other board it is re-enabled with the
		// tooltip cleared.
		if (param == GuiUpdate.TAB_AVAILABILITY) {
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F
					|| ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				getTabsPane().setEnabledAt(2, false);
				getTabsPane().setToolTipTextAt(2, "Not supported with current firmware.");
				getTabsPane().setTitleAt(2, "Time Domain Analyzer");
			} else {
				getTabsPane().setEnabledAt(2, true);
				getTabsPane().setToolTipTextAt(2, null);
				getTabsPane().setTitleAt(2, "Amplitude Noise");
			}
		}

		// The flag stays set while every tab refreshes, so each tab's reference update is held off
		// until all tabs hold the new configuration. The null spacer slot is skipped.
		Tab.blockReferenceUpdate = true;
		for (Tab t : allTabs) {
			if (t != null) {
				t.refreshGUI(config, param);
			}
		}
		Tab.blockReferenceUpdate = false;
	}

	/**
	 * This method initializes tabbedPane
	 */
	private final JTabbedPane getTabsPane() {
		// Created lazily, because initGui, refreshGui and setDebugMode all reach the pane through
		// this getter. The tab inset default is put into UIManager once, when the pane is first
		// created.
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.setFont(tabbedPane.getFont().deriveFont(15.0f));
			UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
		}
		return tabbedPane;
	}

	/**
	 * Updates the Configuration with the current Graphical User Interface.
	 * @param config
	 * @param updateParam
	 */
	public void updateConfiguration(Config config, GuiUpdate updateParam) {
		// Only the selected tab writes its controls into config; the other tabs' state is not
		// collected by this call.
		getSelectedTab().refreshConfig(config, updateParam);
	}

	/**
	 * Set Global UI font
	 * @param f
	 */
	public static void setUIFont(final FontUIResource f) {
		// Every default whose current value is a FontUIResource is replaced, so components created
		// afterwards pick up the new font. Fonts set directly on components or stored as other
		// types are left alone.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}
	
	public static void setUIColor(final String str , final Color col) {
		// Matches by substring of the key's string form. For example "foreground" hits keys such
		// as "Label.foreground" and "Button.foreground". The new value is a plain Color, not a
		// ColorUIResource.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if(key.toString().contains(str))
				UIManager.put(key, col);
		}
	}

	private void initGui() {
		// UI manager
		setUIFont(new FontUIResource(new JLabel().getFont().deriveFont(15f).deriveFont(Font.PLAIN)));
		setUIColor("foreground", new Color(20,20,20));
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		defaults.put("Button.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		defaults.put("CheckBox.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		defaults.put("Slider.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		// create tabs
		phnTab = new PhaseNTab(this);
		phnTestTab = new TestTab(this);
		amTab = new AMTab(this);
		bbTab = new BBTab(this);
		rphnTab = new AdditivePhNTab(this);

		betweenTab = new JPanel();
		gainCalTab = new GainCalTab(this);
		powerCalTab = new PowerCalTab(this);
		sensitivityCalTab = new SensitivityCalTab(this);
		finalCalTab = new FinalCalTab(this);

		// index 4 matches the disabled spacer tab between the measurement and the calibration tabs
		allTabs = new Tab[] {
				phnTab, rphnTab, amTab, bbTab, null,
				sensitivityCalTab, powerCalTab, gainCalTab, finalCalTab, phnTestTab };
		// add tabs to the GUI
		getTabsPane().add("Absolute Phase Noise", phnTab);
		getTabsPane().add("Additive Phase Noise", rphnTab);
		getTabsPane().add("Amplitude Noise", amTab);
		getTabsPane().add("FFT Analyzer", bbTab);
		// Without debug mode only the four measurement tabs enter the pane, while allTabs keeps
		// its ten slots. Pane indices 0 to 3 still line up with the array.
		if (APVersionControl.debugVersion) {
			getTabsPane().add("    ", betweenTab);
			getTabsPane().setEnabledAt(getTabsPane().getTabCount() - 1, false);
			getTabsPane().add("1. Cal:Sens", sensitivityCalTab);
			getTabsPane().add("2. Cal:Power", powerCalTab);
			getTabsPane().add("3. Cal:Gain", gainCalTab);
			getTabsPane().add("4. Cal:FINAL", finalCalTab);
			getTabsPane().add("Test:RF-Sens", phnTestTab);
		}

		// The glass pane is installed on the frame, and the following call leaves it hidden.
		setGlassPane(getAPGlassPane());
		setEnableGlassPane(true);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(getTabsPane(), BorderLayout.CENTER);
		// Status Panel
		JPanel statusPanel = new JPanel();
		contentPane.add(statusPanel, BorderLayout.SOUTH);
		// The status bar gets a fixed preferred height of 18 pixels; its width comes from the
		// layout.
		statusPanel.setPreferredSize(new Dimension(this.getWidth(), 18));
		statusPanel.setLayout(new MigLayout("insets 2 0 0 0", "", ""));
		status1Label = new JLabel("");
		status1Label.setHorizontalAlignment(JLabel.LEFT);
		status1Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
		status2Label = new JLabel(" ");
		status2Label.setHorizontalAlignment(JLabel.LEFT);
		status2Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
		// Each label grows with the window, starting from 30 percent and 35 percent width, and has
		// a fixed height of 15 pixels.
		statusPanel.add(status1Label, "pushx, growx, w 30%, h 15!");
		statusPanel.add(status2Label, "pushx, growx, w 35%, h 15!");

		setContentPane(contentPane);

		getTabsPane().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// A frequency refresh is requested before currentTab changes. Every getSelectedTab
				// call after the next line then refers to the newly selected tab.
				ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
				currentTab = tabbedPane.getSelectedIndex();
				// The calibrating flag is true only while the gain calibration tab is shown. Each
				// tab switch also queues a STOP, so a measurement started on one tab does not keep
				// running behind another.
				CalibManager.setCalibrating(getSelectedTab() instanceof GainCalTab);
				ThreadManager.addMeasRequest(eMeasRequest.STOP);

				// Only the additive phase noise tab and the final calibration tab get an
				// enterPanel call on entry.
				if (Gui.this.getSelectedTab() instanceof AdditivePhNTab) {
					((AdditivePhNTab) Gui.this.getSelectedTab()).enterPanel();
				}
				if (Gui.this.getSelectedTab() instanceof FinalCalTab) {
					((FinalCalTab) Gui.this.getSelectedTab()).enterPanel();
				}
				// The newly shown tab then reloads its plot colors, enable state, reference
				// selection and measurement selection, in that order.
				getSelectedTab().getPlotPanel().refreshPlotColors();
				getSelectedTab().refreshEnableState();
				getSelectedTab().updateReferenceSelection();
				getSelectedTab().refreshMeasurementSelection();
			}
		});
		// The menu bar is built last, after the tabs and the listener exist.
		this.setJMenuBar(getAPMenuBar());
	}
	
	
	public void setEnableGlassPane(boolean b) {
		if (b) {
			getAPGlassPane().setVisible(false);
		} else {
			getAPGlassPane().setVisible(false);
		}
	}

	/**
	 * The pane is created non-opaque so the tabs show through it. It starts visible, but initGui
	 * hides it right after installing it.
	 */
	private APGlassPane getAPGlassPane() {
		if (glassPane == null) {
			glassPane = new APGlassPane();
			glassPane.setOpaque(false);
			glassPane.setVisible(true);
		}
		return glassPane;
	}

	public void startGui() {
		// The settings folder is prepared before the look and feel is refreshed and before the
		// saved frame location is loaded.
		ConfigManager.initializeSettingsFolder();
		ConfigManager.refreshLAF();
		// Closing the window goes through closeApplication, so the configuration and plots are
		// saved before the process exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				closeApplication();
			}
		});

		setIconImages(ConfigManager.getIconList());
		ConfigManager.loadFrameLocation(this);
		setVisible(true);

		ConfigManager.printMessage(eStat.READY, Board.NONE);

		// add fullscreen handler
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only key releases are inspected, and returning true consumes the event. Escape
				// is consumed only while in fullscreen; Ctrl+F always toggles. The Ctrl+F menu
				// accelerator can also react to the same keystroke, and toggleFullscreen ignores a
				// second call that comes within 500 ms.
				if (e.getID() != KeyEvent.KEY_RELEASED) {
					return false;
				}
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					if (fullScreen) {
						toggleFullscreen();
						return true;
					}
				} else if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
					toggleFullscreen();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Refreshes the whole window for the device, tab availability included, as the start-up does
	 * after the device selection. ConnectionManager calls this whenever its current device changes.
	 */
	public void setCurrentDevice(APDevice device) {
		ConfigManager.refreshGui(GuiUpdate.ALL);
		ConfigManager.refreshGui(GuiUpdate.TAB_AVAILABILITY);
	}

	@Override
	public void setTitle(String title) {
		// The left status label gets the bare text, and the frame title gets it in parentheses
		// after the GUI name from OEMManager.
		status1Label.setText(title);
		super.setTitle(OEMManager.getGUIName() + " (" + title + ")");
	};

	public final JMenuBar getAPMenuBar() {
		// The menu bar is built once and cached. Items are locals captured by the anonymous
		// listener, which compares the event source by identity with each item and returns on the
		// first match.
		if (menuBar == null) {

			// the menu bar
			menuBar = new JMenuBar();
			// main menus
			JMenu fileMenu = new JMenu("File");

			// File submenus
			JMenu fileSettingsMenu = new JMenu("Settings");
			JMenuItem fileSettingsSaveItem = new JMenuItem("Save");
			JMenuItem fileSettingsLoadItem = new JMenuItem("Load");
			JMenuItem fileSettingsResetItem = new JMenuItem("Reset");
			JMenuItem fileExitItem = new JMenuItem("Exit");
			fileExitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
			// Main menu 2: Device
			JMenu deviceMenu = new JMenu("Device");

			// Device Submenus
			JMenuItem deviceConnectItem = new JMenuItem("Connect");
			KeyStroke fKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK);
			deviceConnectItem.setAccelerator(fKey);
			JMenuItem deviceDisconnectItem = new JMenuItem("Disconnect");
			JMenuItem deviceNetworkItem = new JMenuItem("Network Configuration");
			JMenuItem deviceUploadCalItem = new JMenuItem("Upload Calibration File");
			JMenuItem deviceUpdateItem = new JMenuItem("Update Firmware");
			// The check box takes its initial state and label from the static
			// ConnectionManager.ENABLE_GPIB when the bar is built; clicking it writes the new
			// state back and relabels it.
			final JCheckBoxMenuItem deviceGPIBItem = new JCheckBoxMenuItem(ConnectionManager.ENABLE_GPIB ? "GPIB enabled" : "GPIB disabled",
					ConnectionManager.ENABLE_GPIB);
			JMenuItem deviceInfoItem = new JMenuItem("Info");
			fKey = KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK);
			deviceInfoItem.setAccelerator(fKey);

			// Main menu 3: Plot
			JMenu plotMenu = new JMenu("Plot");
			// Plot Settings Submenu
			JMenuItem plotSaveReportItem = new JMenuItem("Save PDF Report");
			JMenuItem plotSaveItem = new JMenuItem("Save Trace(s)");
			fKey = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK);
			plotSaveItem.setAccelerator(fKey);
			JMenuItem plotLoadItem = new JMenuItem("Load Trace(s)");
			JMenuItem plotPrintItem = new JMenuItem("Print");
			// Plot Settings clear traces
			JMenuItem plotClearTraceItem = new JMenuItem("Delete Current Trace");

			// Plot spec line
			JMenuItem plotSetSpecLine = new JMenuItem("Set Spec Line");
			JMenuItem plotClearSpecLine = new JMenuItem("Delete Spec Line");

			// Plot Configuration Dialog
			JMenuItem plotConfigItem = new JMenuItem("Settings");
			fKey = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK);
			plotConfigItem.setAccelerator(fKey);

			// View set submenu for Fullscreen
			JMenu viewMenu = new JMenu("View");

			JMenuItem viewToggleFullscreenItem = new JMenuItem("Toggle Fullscreen");
			fKey = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK);
			viewToggleFullscreenItem.setAccelerator(fKey);
			// Help Menu
			JMenu helpMenu = new JMenu("Help");
			JMenuItem helpActivateDebugItem = new JMenuItem("Activate Extended Mode");
			JCheckBoxMenuItem helpActivateLogFileMenuItem = new JCheckBoxMenuItem("Activate Logging");
			JMenuItem helpUpdateCheckItem = new JMenuItem("Check for GUI Update");
			JMenuItem helpAboutItem = new JMenuItem("About");

			// Debug Menu
			getDebugMenu();
			JMenuItem debugSensCalibrationItem = new JMenuItem("Sensitivity Calibration");
			JMenuItem debugAMCalibrationItem = new JMenuItem("AM & Loop Calibration");
			JMenuItem debugPowerCalibrationItem = new JMenuItem("Power Calibration");
			JMenuItem debugSaveCalibrationItem = new JMenuItem("Save Current Calibration File");
			JMenuItem debugSerialItem = new JMenuItem("Set Serial Number");
			JMenuItem debugDeactivateDebugItem = new JMenuItem("Deactivate Extended Mode");
			JMenuItem debugADCViewerItem = new JMenuItem("Start ADC Viewer");
			// Starts unchecked; only clicking it copies its state into
			// ConfigManager.forceNoPrescaler.
			JCheckBoxMenuItem debugEnablePrescalerItem = new JCheckBoxMenuItem("Force 'no prescaler' during measurement");

			// Add Menu items
			ActionListener menuListener = new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The settings submenu is also registered with this listener. Since it is a
					// JMenu, and so a JMenuItem, the cast succeeds, but no branch matches it and
					// nothing happens.
					JMenuItem menuItem = (JMenuItem) e.getSource();
					if (menuItem.equals(fileExitItem)) {
						closeApplication();
						return;
					}
					// HELP MENU BUTTONS
					// about button pressed
					if (menuItem == helpAboutItem) {
						APDialogFactory.showAboutDialog(Gui.this);
						return;
					}
					if (menuItem == helpUpdateCheckItem) {
						performOnlineGuiUpdate();
						return;
					}

					// DEVICE AND SETTINGS MENU BUTTONS
					if (menuItem == deviceConnectItem) {
						ConnectionManager.userSelectDevice();
						return;
					}
					if (menuItem == deviceDisconnectItem) {
						ThreadManager.addMeasRequest(eMeasRequest.DISCONNECT);
						return;
					}
					if (menuItem == deviceInfoItem) {
						showDeviceInfo();
						return;
					}
					if (menuItem == deviceNetworkItem) {
						userConfigIP();
						return;
					}

					if (menuItem == deviceUpdateItem) {
						userUploadFirmware();
						return;
					}
					if (menuItem == deviceUploadCalItem) {
						userUploadCalibrationFile();
						return;
					}
					if (menuItem == deviceGPIBItem) {
						ConnectionManager.ENABLE_GPIB = deviceGPIBItem.isSelected();
						deviceGPIBItem.setText(ConnectionManager.ENABLE_GPIB ? "GPIB enabled" : "GPIB disabled");
						return;
					}
					if (menuItem == fileSettingsLoadItem) {
						userLoadSettings();
						return;
					}
					if (menuItem == fileSettingsSaveItem) {
						userSaveSettings();
						return;
					}
					if (menuItem == fileSettingsResetItem) {
						ConfigManager.loadFromXML(ConfigManager.getResetFile());
						return;
					}

					// VIEW MENU BUTTONS
					if (menuItem == viewToggleFullscreenItem) {
						toggleFullscreen();
						return;
					}

					// DEBUG MENU BUTTONS
					if (menuItem == debugSensCalibrationItem) {
						userCalibrateSensitivity();
						return;
					}
					if (menuItem == debugAMCalibrationItem) {
						userCalibrateSingle();
						return;
					}
					if (menuItem == debugPowerCalibrationItem) {
						userCalibratePower();
						return;
					}
					if (menuItem == debugSaveCalibrationItem) {
						userSaveCalibration();
						return;
					}
					if (menuItem == debugSerialItem) {
						userConfigSN();
						return;
					}
					// The activation dialog opens only when debug mode is not already on;
					// otherwise the click is ignored.
					if (menuItem == helpActivateDebugItem) {
						if (!APVersionControl.debugVersion) {
							userActivateDebugMode();
						}
						return;
					}
					if (menuItem == helpActivateLogFileMenuItem) {
						// Each click sets file logging to the check box state and then calls
						// Log.startCrypto, whether logging was turned on or off.
						Log.FILE_OUTPUT = helpActivateLogFileMenuItem.isSelected();
						Log.startCrypto();
						return;
					}
					if (menuItem == debugDeactivateDebugItem) {
						APVersionControl.setDebugVersion(false, true);
						return;
					}
					if (menuItem == debugADCViewerItem) {
						startADCViewer();
						return;
					}

					if (menuItem == debugEnablePrescalerItem) {
						ConfigManager.forceNoPrescaler = debugEnablePrescalerItem.isSelected();
						return;
					}

					// Plot Settings buttons
					if (menuItem == plotSaveItem) {
						userSavePlot();
						return;
					}
					if (menuItem == plotSaveReportItem) {
						userSaveReport();
						return;
					}
					if (menuItem == plotLoadItem) {
						userLoadPlot();
						return;
					}
					if (menuItem == plotPrintItem) {
						userPrintPlot();
						return;
					}
					if (menuItem == plotClearTraceItem) {
						userClearTrace();
						return;
					}
					if (menuItem == plotSetSpecLine) {
						userSetSpecLine();
						return;
					}
					if (menuItem == plotClearSpecLine) {
						userClearSpecLine();
						return;
					}
					if (menuItem == plotConfigItem) {
						userPlotConfig();
						return;
					}
				}
			};
			// Add ActionListeners
			fileSettingsMenu.addActionListener(menuListener);
			fileSettingsSaveItem.addActionListener(menuListener);
			fileSettingsLoadItem.addActionListener(menuListener);
			fileSettingsResetItem.addActionListener(menuListener);
			fileExitItem.addActionListener(menuListener);

			deviceConnectItem.addActionListener(menuListener);
			deviceDisconnectItem.addActionListener(menuListener);
			deviceInfoItem.addActionListener(menuListener);
			deviceNetworkItem.addActionListener(menuListener);
			deviceUploadCalItem.addActionListener(menuListener);
			deviceUpdateItem.addActionListener(menuListener);
			deviceGPIBItem.addActionListener(menuListener);

			plotSaveItem.addActionListener(menuListener);
			plotSaveReportItem.addActionListener(menuListener);
			plotLoadItem.addActionListener(menuListener);
			plotPrintItem.addActionListener(menuListener);

			plotClearTraceItem.addActionListener(menuListener);
			plotSetSpecLine.addActionListener(menuListener);
			plotClearSpecLine.addActionListener(menuListener);
			plotConfigItem.addActionListener(menuListener);

			viewToggleFullscreenItem.addActionListener(menuListener);
			helpActivateDebugItem.addActionListener(menuListener);
			helpActivateLogFileMenuItem.addActionListener(menuListener);
			helpAboutItem.addActionListener(menuListener);
			helpUpdateCheckItem.addActionListener(menuListener);

			debugSensCalibrationItem.addActionListener(menuListener);
			debugAMCalibrationItem.addActionListener(menuListener);
			debugPowerCalibrationItem.addActionListener(menuListener);
			debugSaveCalibrationItem.addActionListener(menuListener);
			debugSerialItem.addActionListener(menuListener);
			debugDeactivateDebugItem.addActionListener(menuListener);
			debugADCViewerItem.addActionListener(menuListener);

			debugEnablePrescalerItem.addActionListener(menuListener);

			// add to menus
			int spaceX = 15, spaceY = 4;
			fileMenu.add(fileSettingsMenu);

			fileSettingsMenu.add(fileSettingsSaveItem);
			fileSettingsMenu.add(fileSettingsLoadItem);
			fileSettingsMenu.add(fileSettingsResetItem);

			fileMenu.add(new JSeparator());
			fileMenu.add(fileExitItem);
			menuBar.add(fileMenu);
			fileMenu.setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			deviceMenu.add(deviceConnectItem);
			deviceMenu.add(deviceDisconnectItem);
			deviceMenu.add(new JSeparator());

			deviceMenu.add(deviceNetworkItem);
			deviceMenu.add(deviceUploadCalItem);
			deviceMenu.add(deviceUpdateItem);
			deviceMenu.add(new JSeparator());
			deviceMenu.add(deviceInfoItem);
			menuBar.add(deviceMenu);
			deviceMenu.setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			plotMenu.add(plotSaveItem);
			plotMenu.add(plotSaveReportItem);
			plotMenu.add(plotLoadItem);
			plotMenu.add(plotPrintItem);
			plotMenu.add(new JSeparator());
			plotMenu.add(plotClearTraceItem);
			plotMenu.add(new JSeparator());
			plotMenu.add(plotSetSpecLine);
			plotMenu.add(plotClearSpecLine);

			plotMenu.add(new JSeparator());
			plotMenu.add(plotConfigItem);
			menuBar.add(plotMenu);
			plotMenu.setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			viewMenu.add(viewToggleFullscreenItem);
			menuBar.add(viewMenu);
			viewMenu.setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			helpMenu.add(helpActivateDebugItem);
			helpMenu.add(helpActivateLogFileMenuItem);
			helpMenu.add(helpUpdateCheckItem);
			helpMenu.add(helpAboutItem);
			menuBar.add(helpMenu);

			helpMenu.setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			// The debug menu is always added to the bar but shown only in the debug version.
			// setDebugVersion can then reveal or hide it without rebuilding the bar.
			getDebugMenu().setVisible(APVersionControl.debugVersion);
			getDebugMenu().add(debugSensCalibrationItem);
			getDebugMenu().add(debugAMCalibrationItem);
			getDebugMenu().add(debugPowerCalibrationItem);
			getDebugMenu().add(debugSaveCalibrationItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(debugSerialItem);
			getDebugMenu().add(debugADCViewerItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(debugEnablePrescalerItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(debugDeactivateDebugItem);
			menuBar.add(getDebugMenu());

			getDebugMenu().setBorder(BorderFactory.createEmptyBorder(spaceY, spaceX, spaceY, spaceX));

			final JButton updateButton = new JButton("Update available");
			updateButton.setFocusable(false);
			updateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					performOnlineGuiUpdate();
				}
			});

			// The update button is added only if a newer version is reported online when the bar
			// is built; later checks do not add it.
			if (APVersionControl.isNewerVersionOnline()) {
				menuBar.add(updateButton);
			}

			int margin = 5;
			// getMenu returns null for components that are not menus, such as the update button,
			// and those are skipped. The walk goes one submenu level deep, enough for File >
			// Settings, and gives 5 pixels of vertical margin to each item.
			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				JMenu menu = menuBar.getMenu(i);
				if (menu == null) {
					continue;
				}
				for (int k = 0; k < menu.getMenuComponentCount(); k++) {
					Component c = menu.getMenuComponent(k);
					if (c instanceof JMenuItem) {
						((JMenuItem) c).setMargin(new Insets(margin, 0, margin, 0));
					}
					if (c instanceof JMenu) {
						for (int l = 0; l < ((JMenu) c).getMenuComponentCount(); l++) {
							Component c2 = ((JMenu) c).getMenuComponent(l);
							if (c2 instanceof JMenuItem) {
								((JMenuItem) c2).setMargin(new Insets(margin, 0, margin, 0));
							}
						}
					}
				}
			}
		}
		return menuBar;
	}

	protected void startADCViewer() {
		try {
			// The executable path is relative, so it resolves against the process working
			// directory. A failure to start it is shown in an error dialog.
			Runtime.getRuntime().exec("ressources/tools/ADCMeasure.exe");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "ADC Viewer could not be started.\n" + e.getMessage(), "ADC Viewer",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void userCalibrateSingle() {
		// The flag stays set until showDialog returns, and the finally block clears it even if the
		// dialog throws.
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			SingleValueCalibrationDialog dialog = new SingleValueCalibrationDialog(this);
			dialog.showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	protected void userCalibratePower() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			PowerCalibrationDialog dialog = new PowerCalibrationDialog(this);
			dialog.showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	protected void userActivateDebugMode() {
		ActivateDebugDialog dialog = new ActivateDebugDialog(this);
		dialog.showDialog();
	}

	protected void userLoadSettings() {
		String fileName = ConfigManager.getStartupFile().getAbsolutePath();
		File selFile = null;
		JFileChooser fc = new JFileChooser();
		// The chooser is preset to the startup file's path minus its extension, for example
		// ".../startup.xml" becomes ".../startup". This requires the path to contain a dot.
		// Cancelling leaves the configuration untouched.
		fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
		FileFilter filter1 = new FilesystemFilter(".xml", "Settings (*.xml)");
		fc.setFileFilter(filter1);
		int returnVal = fc.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		selFile = fc.getSelectedFile();
		ConfigManager.loadFromXML(selFile);
		// lastDir receives the full path of the chosen file, not its parent directory.
		ConfigManager.getConfig().lastDir = selFile.getAbsolutePath();
	}

	protected void userSaveSettings() {
		String fileName = ConfigManager.getStartupFile().getAbsolutePath();
		File selFile = null;
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
		FileFilter filter1 = new FilesystemFilter(".xml", "Settings (*.xml)");
		fc.setFileFilter(filter1);
		int retval = fc.showSaveDialog(this);
		if (retval != JFileChooser.APPROVE_OPTION) {
			return;
		}
		selFile = fc.getSelectedFile();
		// ".xml" is appended when missing, so "mysettings" is saved as "mysettings.xml".
		if (!selFile.getPath().endsWith(".xml")) {
			selFile = new File(selFile.getPath() + ".xml");
		}
		try {
			// createNewFile returns false for an existing file, and saving then continues and
			// writes over it. Only an IOException aborts, with an error dialog.
			selFile.createNewFile();
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(this, "Settings could not be saved.\n" + e1.getMessage(), "Save Settings",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Pulls the state of all controls into the configuration before writing it, so the file
		// reflects what is on screen.
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		ConfigManager.saveToXML(selFile);
		ConfigManager.getConfig().lastDir = selFile.getAbsolutePath();
	}

	private void userPrintPlot() {
		getSelectedTab().getPlotPanel().userPrintPlot();
	}

	private void userClearTrace() {
		getSelectedTab().getPlotPanel().clearTrace();
	}

	private void userSetSpecLine() {
		new SpecLineDialog(this);
	}

	private void userClearSpecLine() {
		// Clears the shared spec line list and then refreshes, so the line disappears from the
		// plots.
		ConfigManager.specLineList.clear();
		ConfigManager.refreshSpecLine();
	}

	public void userPlotConfig() {
		getSelectedTab().getPlotPanel().userPlotConfigDialog();
	}

	private void userLoadPlot() {
		getSelectedTab().getPlotPanel().userLoadPlotFromFile();
	}

	private void userSavePlot() {
		getSelectedTab().getPlotPanel().userSavePlotToFile();
	}

	private void userSaveReport() {
		getSelectedTab().userSaveReport();
	}

	/**
	 * Records whether the frame is in fullscreen; the Escape key handler uses it to decide whether
	 * to leave fullscreen.
	 */
	private boolean fullScreen = false;
	/**
	 * Holds the windowed bounds in the order x, y, width, height; they are captured on entering
	 * fullscreen and restored on leaving.
	 */
	private final int[] rememberedLocation = new int[4];

	private long lastTime = 0;

	private void toggleFullscreen() {
		// A call within 500 ms after the previous toggle finished is ignored.
		if (System.currentTimeMillis() - lastTime < 500) {
			return;
		}
		// While the switch runs, lastTime lies far in the future, so the difference above is
		// negative and any call made during the switch, such as one triggered by the window events
		// it causes, returns at once.
		lastTime = System.currentTimeMillis() + 50000;
		if (fullScreen) {
			setVisible(false);
			// The frame must be disposed before setUndecorated, because Swing rejects a decoration
			// change on a displayable frame.
			this.dispose();
			setUndecorated(false);
			setVisible(true);
			// Returns to the normal state first, so the remembered size and location are not
			// overridden by the maximized state.
			this.setExtendedState(NORMAL);
			setSize(rememberedLocation[2], rememberedLocation[3]);
			setLocation(rememberedLocation[0], rememberedLocation[1]);
			fullScreen = false;
		} else {
			rememberedLocation[0] = this.getLocation().x;
			rememberedLocation[1] = this.getLocation().y;
			rememberedLocation[2] = this.getSize().width;
			rememberedLocation[3] = this.getSize().height;
			setVisible(false);
			this.dispose();
			setUndecorated(true);
			setVisible(true);
			setExtendedState(Frame.MAXIMIZED_BOTH);
			fullScreen = true;
		}
		// The 500 ms guard window starts only once the switch has finished.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Saves the current configuration and exits the application
	 */
	public void closeApplication() {
		try {
			// The frame location, the control state and the startup XML are saved before
			// disconnecting, while the tabs still hold their values.
			ConfigManager.saveFrameLocation(this);
			ConfigManager.updateFromGui(GuiUpdate.ALL);
			ConfigManager.saveToXML(ConfigManager.getStartupFile());
			// A priority DISCONNECT is queued every 10 ms until the connection manager reports no
			// connection. The loop has no time limit.
			while (ConnectionManager.isConnected()) {
				try {
					ThreadManager.addMeasRequestPriority(eMeasRequest.DISCONNECT);
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			savePreviousPlots();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The process exits with status 0 whether or not the saving steps threw.
			System.exit(0);
		}
	}

	private void savePreviousPlots() {
		// getTabCount is the array length, so all ten slots are visited even when the calibration
		// tabs are not in the pane. The instanceof test skips the null spacer slot, and a failed
		// save only prints its trace before the loop moves on.
		for (int i = 0; i < getTabCount(); i++) {
			if (allTabs[i] instanceof Tab) {
				try {
					allTabs[i].getPlotPanel().savePlotToFile_apph(ConfigManager.getStartupPlotFile(i));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void loadPreviousPlots() {
		// Uses the same slot index as savePreviousPlots, so the plot saved from slot i is loaded
		// back into slot i.
		for (int i = 0; i < getTabCount(); i++) {
			if (allTabs[i] instanceof Tab) {
				allTabs[i].getPlotPanel().loadPlotFromFile(ConfigManager.getStartupPlotFile(i));
			}
		}
	}

	/**
	 * Returns the slot count of allTabs, which is ten in both modes, not the number of tabs in the
	 * pane.
	 */
	public int getTabCount() {
		return allTabs.length;
	}

	public void setStartMeasurement(boolean started) {
		getSelectedTab().setStartMeasurement(started);
	}

	public void printRawStatus(String rawMessage) {
		getSelectedTab().printRawMessage(rawMessage);
	}

	public void printStatus(eStat status, Board board, double... in) {
		// The connected device's IP address string is passed as the message's name argument.
		printMessage(status, board, ConnectionManager.getCurrentDevice().getIPAddressAsString(), in);
	}

	public void printMessage(eStat status, Board board, String name, double... in) {
		getSelectedTab().printMessage(status, board, name, in);
	}

	private void showDeviceInfo() {
		DeviceInfoDialog diag = new DeviceInfoDialog(this);
		diag.setDevice(ConnectionManager.getCurrentDevice());
		diag.setVisible(true);
	}

	public void userConfigIP() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			NetworkConfigDialog diag = new NetworkConfigDialog(this);
			diag.showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	public void userCalibrateSensitivity() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			SensitivityCalibrationDialog dialog = new SensitivityCalibrationDialog(this);
			// Cancelling returns early, but the finally block still clears the measurement block.
			int retVal = dialog.showSettingsDialog();
			// Cancel option
			if (retVal == SensitivityCalibrationDialog.CANCEL)
				return;

		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/** Lets the user change the serial number of the connected device */
	public void userConfigSN() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;

			// With no connection the method returns at once, and the finally block still clears
			// the flag.
			if (!ConnectionManager.isConnected())
				return;
			String oldSerial = ConnectionManager.getCurrentDevice().getSerial();
			// load dialog
			SetSerialNumberDialog dialog = new SetSerialNumberDialog(this);
			dialog.setInitialValues(oldSerial);
			// Any result other than OK counts as cancel.
			int retVal = dialog.showSettingsDialog();
			// Cancel option
			if (retVal != SetSerialNumberDialog.OK)
				return;
			String newSerial = dialog.getNewSerial();
			// Sends two SET_SERIAL commands. For old serial "A1" and new "B2" the arguments are
			// "A1,B2" and then "B2,B2".
			ConnectionManager.sendCommand(Board.NONE, SET_SERIAL, oldSerial + "," + newSerial);
			ConnectionManager.sendCommand(Board.NONE, SET_SERIAL, newSerial + "," + newSerial);
			// The connection manager's current device is replaced by a new APDevice object.
			ConnectionManager.setCurrentDevice(new APDevice());
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	private void userUploadFirmware() {
		String fullFileName = "static/firmware.tar";
		File file = new File(fullFileName);
		String fileName = file.getAbsolutePath();
		// open user dialog
		JFileChooser fc = new JFileChooser();
		// The chooser is preset to the path of "static/firmware.tar" under the working directory,
		// minus its extension, and its approve button reads "Upload". The chosen file gets no
		// extension check here.
		fc.setSelectedFile(new File(fileName.substring(0, fileName.lastIndexOf("."))));
		FileFilter filter1 = new FilesystemFilter(".tar", "Firmware (*.tar)");
		fc.setFileFilter(filter1);
		int retval = fc.showDialog(this, "Upload");
		// eval dialog
		File selFile = null;
		if (retval != JFileChooser.APPROVE_OPTION) {
			return;
		}
		selFile = fc.getSelectedFile();
		uploadFirmware(selFile);
	}

	public void uploadFirmware(final File selFile) {
		// The upload runs on its own named thread, so the waits below do not block the calling
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JProgressBar pb = new JProgressBar(0, 100);
					pb.setPreferredSize(new Dimension(300, 20));
					pb.setStringPainted(true);
					pb.setValue(0);
					pb.setIndeterminate(true);
					pb.setString("Uploading Firmware");

					JLabel label = new JLabel("Upload & Configuration: ");
					JPanel center_panel = new JPanel();
					center_panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), new EmptyBorder(
							new Insets(10, 10, 10, 10))));
					center_panel.setLayout(new BorderLayout(10, 10));
					center_panel.add(label, BorderLayout.WEST);
					center_panel.add(pb, BorderLayout.CENTER);

					JLabel warnLabel = new JLabel("Do not turn off the Device during the update");
					warnLabel.setFont(warnLabel.getFont().deriveFont(18f).deriveFont(Font.BOLD));
					warnLabel.setForeground(new Color(1f, 0.5f, 0.5f));
					warnLabel.setHorizontalAlignment(SwingConstants.CENTER);
					center_panel.add(warnLabel, BorderLayout.NORTH);

					// The progress dialog is non-modal, undecorated and always on top, and it
					// ignores close requests. The main frame is disabled instead to block input
					// until the upload ends.
					final JDialog dialog = new JDialog(gui, "Upload Device Firmware");
					dialog.getContentPane().add(center_panel);
					dialog.setAlwaysOnTop(true);
					gui.setEnabled(false);
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					dialog.setResizable(false);
					dialog.setUndecorated(true);
					dialog.pack();
					dialog.setLocationRelativeTo(gui);
					dialog.setVisible(true);

					// stop any current measurement
					ThreadManager.periodicMeasurementsBlocked = true;
					ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
					boolean cancel = false;

					while (ThreadManager.isMeasurementRunning()) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!ConnectionManager.isFirmwareCompatibleToCurrentDevice(selFile)) {
						// In debug mode the progress dialog is hidden while the user is asked
						// whether to send incompatible firmware anyway. Outside debug mode
						// incompatible firmware is refused without asking.
						if (APVersionControl.debugVersion) {
							dialog.setVisible(false);
							// incompatible firmware was uploaded -> show warning
							String message = String.format("Firmware %s is incompatible with the device (%s). Upload firmware anyway (available because of debug mode)?", 
									selFile.getName(), ConnectionManager.getCurrentDevice().getHostName());
							int ret = JOptionPane.showConfirmDialog(Gui.gui, message, "incompatible firmware", JOptionPane.YES_NO_OPTION);
							if (ret != JOptionPane.YES_OPTION) {
								cancel = true;
							}
							dialog.setVisible(true);
						} else {
							cancel = true;
						}
						if (cancel) {
							dialog.dispose();
							gui.setEnabled(true);
						}
					}
					// A cancelled upload also reaches the else branch below, which closes the
					// dialog, re-enables the frame and shows the error message for the connection
					// type.
					if (!cancel && ConnectionManager.sendFirmware(selFile)) {
						pb.setIndeterminate(false);

						// After a successful send the bar fills over 85 seconds in 500 ms ticks.
						// For example, tick 17 gives 100 * 17 * 500 / 85000 = 10 percent.
						final float waitTime = 85000;
						final int interval = 500;

						final Timer timer = new Timer(interval, new ActionListener() {
							private int i = 0;

							@Override
							public void actionPerformed(ActionEvent evt) {

								// The finishing branch first runs at tick 171, since 171 * 500 =
								// 85500 > 85000. It beeps, stops the timer, closes the dialog,
								// re-enables the frame and reopens device selection.
								if (i * interval > waitTime) {
									Toolkit.getDefaultToolkit().beep();
									((Timer) evt.getSource()).stop();
									pb.setString("Finished");
									pb.setValue(100);
									dialog.dispose();
									gui.setEnabled(true);
									ConnectionManager.userSelectDevice();
								}
								int pValue = (int) (100.0 * ((double) i++ * interval) / (waitTime));
								pb.setString("Installing and Restarting Device");
								pb.setValue(pValue);
							}
						});

						timer.start();
					} else {
						dialog.dispose();
						gui.setEnabled(true);
						if (ConnectionManager.getCurrentDevice().getConnectionType() == ConnectionType.USB) { // If USB is used for connection
							JOptionPane
									.showMessageDialog(
											gui,
											"Firmware upload not possible over USB. Please connect to your device over LAN to upload a firmware.",
											"Firmware upload", JOptionPane.ERROR_MESSAGE);
						} else if (ConnectionManager.getCurrentDevice().getConnectionType() == ConnectionType.GPIB) {
							JOptionPane
									.showMessageDialog(
											gui,
											"Firmware upload not possible over GPIB. Please connect to your device over LAN to upload a firmware.",
											"Firmware upload", JOptionPane.ERROR_MESSAGE);
						} else { // Any other connection type
							JOptionPane
									.showMessageDialog(
											gui,
											"Firmware upload failed. Please make sure that the device is connected and the firmware is compatible with your instrument.",
											"Firmware upload", JOptionPane.ERROR_MESSAGE);
						}
					}
				} finally {
					// On success run returns right after the timer starts, so the measurement
					// block is cleared then, not when the timer finishes.
					ThreadManager.periodicMeasurementsBlocked = false;
				}
			}
		}, "Gui.uploadFirmware").start();
	}

	public void refreshPanels() {
		// Only amplitude, FFT, phase noise and gain calibration tabs get refreshPanel; the null
		// spacer fails every instanceof test.
		for (Tab t : allTabs) {
			if (t instanceof AMTab)
				((AMTab) t).refreshPanel();
			if (t instanceof BBTab)
				((BBTab) t).refreshPanel();
			if (t instanceof PhaseNTab)
				((PhaseNTab) t).refreshPanel();
			if (t instanceof GainCalTab)
				((GainCalTab) t).refreshPanel();
		}
	}

	private void userUploadCalibrationFile() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			// Stops the running measurement and waits for it on the calling thread, polling every
			// 200 ms, before asking for confirmation.
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			while (ThreadManager.isMeasurementRunning()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.exception(e);
				}
			}
			int ret = JOptionPane.showConfirmDialog(this,
					"Only upload valid device calibration files. Uploading other files can uncalibrate the device. Do you want to proceed?",
					"Upload Calibration File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than OK, including closing the prompt, aborts before a file is
			// chosen.
			if (ret != JOptionPane.OK_OPTION)
				return;
			// open user dialog
			JFileChooser fc = new JFileChooser();
			FileFilter filter1 = new FilesystemFilter(".cal", "Calibration File (*.cal)");
			fc.setFileFilter(filter1);
			int retval = fc.showDialog(this, "Upload");

			// eval dialog
			File selFile = null;
			if (retval != JFileChooser.APPROVE_OPTION) {
				return;
			}
			selFile = fc.getSelectedFile();
			// The chosen file is sent without an extension check. A failed send gets a message
			// that depends on the connection type.
			if (ConnectionManager.sendCalibrationFile(selFile))
				JOptionPane.showMessageDialog(this, "Calibration upload successful.", "Calibration upload", JOptionPane.PLAIN_MESSAGE);
			else {
				if (ConnectionManager.getCurrentDevice().getConnectionType() == ConnectionType.USB) { // If USB is used for connection
					JOptionPane
							.showMessageDialog(
									this,
									"Calibration upload not possible over USB. Please connect to your device over LAN to upload a firmware.",
									"Calibration upload", JOptionPane.ERROR_MESSAGE);
				} else if (ConnectionManager.getCurrentDevice().getConnectionType() == ConnectionType.GPIB) {
					JOptionPane
							.showMessageDialog(
									this,
									"Calibration upload not possible over GPIB. Please connect to your device over LAN to upload a firmware.",
									"Calibration upload", JOptionPane.ERROR_MESSAGE);
				} else { // Any other connection type
					JOptionPane.showMessageDialog(this,
							"Calibration upload failed. Please make sure that the device is connected.", "Calibration upload",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/**
	 * This method saves the current calibration to a calibration file.
	 */
	private void userSaveCalibration() {
		try {
			ThreadManager.periodicMeasurementsBlocked = true;
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			while (ThreadManager.isMeasurementRunning()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The calibration table is read from the device after the measurement has stopped, and
			// before the file dialog opens, so it is fetched even if the user then cancels.
			String tableToSave = ConnectionManager.getCalibrationTable(true);

			JFileChooser fc = new JFileChooser();
			FileFilter filter1 = new FilesystemFilter(".cal", "Calibration File (*.cal)");
			fc.setFileFilter(filter1);
			int retval = fc.showSaveDialog(this);

			// eval dialog
			File selFile = null;
			if (retval != JFileChooser.APPROVE_OPTION) {
				return;
			}
			selFile = fc.getSelectedFile();
			// ".cal" is appended when missing, so "unit" is saved as "unit.cal".
			if (!selFile.getAbsolutePath().endsWith(".cal")) {
				selFile = new File(selFile.getAbsolutePath() + ".cal");
			}

			Calibration cal = new Calibration(tableToSave);
			if (!cal.saveToFile(selFile))
				JOptionPane.showMessageDialog(this, "The calibration file could not be saved.", "Save failed", JOptionPane.ERROR_MESSAGE);
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/**
	 * Maps the selected tab to a measurement type by identity. The gain calibration tab uses the
	 * phase noise type, and the sensitivity, power and final calibration tabs use the test type.
	 * Anything unmatched, including a null selection, falls back to phase noise.
	 */
	public MeasurementType getSelectedMeasurementType() {
		if (getSelectedTab() == phnTab) {
			return MeasurementType.PHN_MEASUREMENT;
		} else if (getSelectedTab() == phnTestTab) {
			return MeasurementType.PHNTEST_MEASUREMENT;
		} else if (getSelectedTab() == amTab) {
			return MeasurementType.AM_MEASUREMENT;
		} else if (getSelectedTab() == bbTab) {
			return MeasurementType.BB_MEASUREMENT;
		} else if (getSelectedTab() == rphnTab) {
			return MeasurementType.RPHN_MEASUREMENT;
		} else if (getSelectedTab() == gainCalTab) {
			return MeasurementType.PHN_MEASUREMENT;
		} else if (getSelectedTab() == amTestTab) {
			return MeasurementType.AM_TEST_MEASUREMENT;
		} else if (getSelectedTab() == powerCalTab) {
			return MeasurementType.PHNTEST_MEASUREMENT;
		} else if (getSelectedTab() == sensitivityCalTab) {
			return MeasurementType.PHNTEST_MEASUREMENT;
		} else if (getSelectedTab() == finalCalTab) {
			return MeasurementType.PHNTEST_MEASUREMENT;
		} else if (getSelectedTab() == powerCalTab) {
			return MeasurementType.PHNTEST_MEASUREMENT;
		} else {
			return MeasurementType.PHN_MEASUREMENT;
		}
	}

	public void importTrace(int max) {
		getSelectedTab().getPlotPanel().importDataFromTrace(max);
	}

	public void importTrace() {
		getSelectedTab().getPlotPanel().importDataFromTrace();
	}

	public void setTrace(double[][] traceData, PlotInfo info, List<Spur> spurList) {
		getSelectedTab().setTrace(traceData, info, spurList);
	}

	public void setShadowTrace(double[][] traceData, eUnit shadowUnit) {
		getSelectedTab().setShadowTrace(traceData, shadowUnit);
	}

	public void setSpecLine(final List<double[]> specLineList, final eUnit specUnit) {
		getSelectedTab().setSpecLine(specLineList, specUnit);
	}

	public void setTimeTrace(double[][] traceData, APAxes axes, double ymin, double ymax, final int index) {
		getSelectedTab().setTimeTrace(traceData, axes, ymin, ymax, index);
	}

	public void setFreqTrace(final double[][] freqData, final double[][] powerData, final double[][] tuneData, final double low,
			final double high) {
		getSelectedTab().setFreqTrace(freqData, powerData, tuneData, low, high);
	}

	public void disableAll() {
		// The flag is set first, because refreshEnableState reads it.
		enableGui = false;
		refreshEnableState();
	}

	public Tab getSelectedTab() {
		// Relies on the pane index matching the allTabs slot. Slot 4 is null, so this returns null
		// if the spacer were ever selected.
		return allTabs[currentTab];
	}

	public void enableAll() {
		enableGui = true;
		refreshEnableState();
	}

	private void refreshEnableState() {
		getTabsPane().setEnabled(enableGui);
		this.getSelectedTab().refreshEnableState();
	}

	public void savePlotToCSV(final String outputPath) {

		try {
			// invokeAndWait blocks the caller until the CSV file is written, with a comma
			// separator. It must not be called from the event dispatch thread, where Swing throws
			// an Error. Write failures are only printed, never passed to the caller.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						getSelectedTab().getPlotPanel().savePlotToFile_csv(new File(outputPath), ",");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (InterruptedException | InvocationTargetException e1) {
			e1.printStackTrace();
		}

	}

	public void savePlotToPNG(final String outputPath) {
		// Unlike the CSV export this returns at once; the PNG is written later on the event
		// dispatch thread, so the file may not exist yet when the caller goes on.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				Log.d("outputPath: %s", outputPath);
				getSelectedTab().getPlotPanel().savePlotToFile_png(new File(outputPath));
			}
		});

	}

	public void saveTimePlotToPNG(final String path) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getSelectedTab().getPlotPanel().saveTimePlotToFile_png(new File(path));
			}
		});

	}

	public void setDebugMode(boolean debug) {
		DebugManager.setDebugMode(debug);
		if (debug) {
			// Appends the spacer and the calibration tabs after the four measurement tabs, in the
			// same order as allTabs slots 4 to 9, which keeps pane indices and slots aligned.
			getTabsPane().add("    ", betweenTab);
			getTabsPane().setEnabledAt(getTabsPane().getTabCount() - 1, false);
			getTabsPane().add("1. Cal:Sens", sensitivityCalTab);
			getTabsPane().add("2. Cal:Power", powerCalTab);
			getTabsPane().add("3. Cal:Gain", gainCalTab);
			getTabsPane().add("4. Cal:FINAL", finalCalTab);
			getTabsPane().add("Test:RF-Sens", phnTestTab);
			ConfigManager.refreshLAF();
		} else {
			// a measurement tab is selected first: removing the selected calibration tab would
			// move the selection onto indices that no longer match allTabs
			int spacer = getTabsPane().indexOfComponent(betweenTab);
			if (spacer >= 0 && getTabsPane().getSelectedIndex() > spacer)
				getTabsPane().setSelectedIndex(0);
			// Tabs are removed by component, so their current positions in the pane do not matter.
			getTabsPane().remove(betweenTab);
			getTabsPane().remove(sensitivityCalTab);
			getTabsPane().remove(powerCalTab);
			getTabsPane().remove(gainCalTab);
			getTabsPane().remove(finalCalTab);
			getTabsPane().remove(phnTestTab);
		}
	}

	public void clearPlots() {
		getSelectedTab().getPlotPanel().clearPlots();
	}

	public void setStatus(String statusStr) {
		// Writes to the right-hand status label; the left one is driven by setTitle.
		status2Label.setText(statusStr);

	}

	public void performOnlineGuiUpdate() {
		// The temporary file is deleted and recreated empty before the version check, so this runs
		// even when no update follows.
		final File file = new File(String.format("%s/temp.exe", OEMManager.getTemporaryFolder()));
		boolean update = false;
		String[] latestUpdate = APVersionControl.getLatestUpdate(String.format("SW,APPH6000,%s", OEMManager.getCompanyShortName()));

		try {
			if (file.exists())
				file.delete();
			file.createNewFile();
		} catch (MalformedURLException e) {
			Log.exception(e);
		} catch (IOException e) {
			Log.exception(e);
		}

		// Element 3 of the update record holds the version and element 4 the download URL. With no
		// record, "0.0.1" is used for the comparison.
		String version = latestUpdate == null ? "0.0.1" : latestUpdate[3];
		if (!APVersionControl.isSoftwareNewerOrEqual(APVersionControl.getVersionString(), version)) {

			int ret = JOptionPane.showConfirmDialog(gui, String.format("There is a new version available (%s). Do you want to update the GUI?",
					version));
			// Only Yes starts the update; No, Cancel or closing the prompt leaves update false.
			if (ret == JOptionPane.YES_OPTION)
				update = true;
		} else {
			JOptionPane.showMessageDialog(gui, "You have the latest software installed.");
		}

		if (update) {
			try {
				// The callback runs the inner Runnable directly on its own thread, so the
				// installer is launched through cmd.exe, in the file's folder, before
				// closeApplication exits the process. exec returns once the installer has started,
				// without waiting for it to finish.
				Helper.downloadFromURL(String.format("Downloading latest setup package: %s", version), new URL(latestUpdate[4]), file, true,
						new Runnable() {
							@Override
							public void run() {
								(new Runnable() {
									@Override
									public void run() {
										try {
											Runtime.getRuntime().exec("cmd.exe /c \"" + file.getAbsolutePath() + "\"", null, file.getParentFile());
										} catch (IOException e) {
											JOptionPane.showMessageDialog(gui, "Update failed.\n" + e.getMessage());
										}
									}
								}).run();
								closeApplication();
							}
						});
			} catch (MalformedURLException e) {
				Log.exception(e);
			}
		}
	}

	public void selectFirstTrace() {
		getSelectedTab().getPlotPanel().selectFirstTrace();
	}

	public void refreshPlot() {
		// The selected tab's plot is redrawn, then its shown elements and then its statistics tab
		// are refreshed, in that order.
		getSelectedTab().getPlotPanel().refreshPlot();
		getSelectedTab().getPlotPanel().refreshShows();
		getSelectedTab().getPlotPanel().refreshStatisticsTab(true);
	}

	public void setSupplySliderRange(double min, double max) {
		// Applied to every tab, not just the selected one, so each supply slider is in range when
		// the user switches; the null spacer is skipped.
		for (Tab t : allTabs) {
			if (t != null) {
				t.setSupplySliderRange(min, max);
			}
		}
	}

	public void setPlotMarkers(List<Marker> markerList) {
		// Replaces the selected plot's markers with the list, in list order; an empty list just
		// clears them.
		getSelectedTab().getPlotPanel().clearMarkers();
		for(Marker mark : markerList) {
			getSelectedTab().getPlotPanel().addMarker(mark);
		}
	}
	
	public void clearTimePanelConstraints() {
		getSelectedTab().getPlotPanel().clearTimePanelConstraints();
	}
	
	public void addTimePanelConstraint(final Constraint constraint) {
		getSelectedTab().getPlotPanel().addTimePanelConstraints(constraint);
	}
}
