package dorrito.apph.conn;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.Config;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.ConnectionType;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.connections.APUSBDeviceConnection;
import dorrito.apph.conn.connections.GPIBDeviceConnection;
import dorrito.apph.conn.connections.LANDeviceConnection;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.dialog.ChooseDeviceDialog;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.math.complex.Complex;

/**
 * The high-level static class that managed all low-level {@link DeviceConnection}s between PC and USB/LAN/GPIB.
 * <br><br>
 * The key function is {@link #sendCommand(Board, Cmd, String)}. A {@link Cmd}-command must always be specified together with a {@link Board} which specifies if a command should be send to analog board {@code A}, {@code B}, both, or to no specific board ({@code Board.NONE}). When issuing a command with {@code Board} not equal to {@code Board.NONE}, the analog board is selected first. A command is then directly send to the device via {@link DeviceConnection#sendCommand(String)}.
 *
 * Furthermore, data transfer is managed over {@link #sampleBytes(int, int, int)} for data block transfers, and {@link #sendQuery(Query)} for generic query commands.
 */
public class ConnectionManager {

	/**@category Configuration*/
	public static boolean ENABLE_USB = true;
	/**@category Configuration*/
	public static boolean ENABLE_GPIB = false;
	/**@category Configuration*/
	public static boolean ENABLE_LAN = true;

	/**@category Configuration*/	
	public static boolean SHOW_GPIB_TO_USER = false;

	/**The sampling rate of the APPH.*/
	public final static double samplingRate = 3.96288E08;

	//--- status fields
	private static APDevice currentDevice = new APDevice();
	/**
	 * This caches the analog board last selected on the device: -1 means unknown, 0 means A and 1
	 * means B. connect() resets it so the next board command always sends a selection first.
	 */
	public static int currentBoard = -1;	

	private static double GAIN_LNA1 = 30.0;
	private static double GAIN_LNA2 = 30.0;

	protected static boolean lna1Active = false;
	protected static boolean lna2Active = false;
	protected static boolean lna3Active = false;
	protected static double vSupplyMin = 0.0;
	protected static double vSupplyMax = 5.0;


	//--- connections
	private static boolean measurementStatus = true;
	/**
	 * The LAN connection is created once at class load, and only if ENABLE_LAN is true at that
	 * moment. Changing the flag later does not create it.
	 */
	private static DeviceConnection conLAN = ENABLE_LAN==true?new LANDeviceConnection():null;
	/**
	 * The USB and GPIB connections (both over the VISA library) are always created, because
	 * ENABLE_USB and ENABLE_GPIB can be switched at run time; the flags decide at search time
	 * whether they are offered.
	 */
	private static APUSBDeviceConnection conUSB = new APUSBDeviceConnection();
	private static DeviceConnection conGPIB = new GPIBDeviceConnection();
	/**
	 * All traffic goes through conn, which starts as the LAN connection or null.
	 */
	private static DeviceConnection conn = conLAN;

	//--- error codes
	public final static int VALID_CMD = 0;
	public final static int ERR_INVALID_CMD = -1;
	public final static int ERR_INVALID_PARAM = -2;
	public final static int ERR_PARAM_OUT_OF_RANGE = -3;

	public static long measurementMillis = 0;

	/**The timeout in ms set on every new connection.*/
	private final static int DEFAULT_TIMEOUT_MS = 1000;

	/**
	 * Resets the {@code measurementStatus} to true. The {@code measurementStatus} is set to false when measured data could not be retrieved from the device.
	 */
	public static void resetMeasurementStatus(){
		// Failed memory reads set this to false, and only this method sets it back.
		measurementStatus = true;
	}

	/**
	 * Performs a disconnection between PC and device in case of an unrecoverable error.
	 * Corresponds to {@code disconnect}, but resets the {@code currentDevice} and shows a warning message to the user.
	 */
	public static void performRequestedDisconnect(){

		Log.d("performRequestedDisconnect");
		ThreadManager.setConnectionStatus(false);
		if(conn==null){
			return;
		}

		exchange("performRequestedDisconnect", () -> { conn.disconnect(); return null; });
		// Released before the warning: while it waits for the user, other threads find the
		// connection closed instead of waiting for the semaphore.
		releaseDevice();

		// The device is replaced after disconnecting so the GUI shows that no device is connected.
		currentDevice = new APDevice();
		updateGUI();
		JOptionPane.showMessageDialog(null, 
				"The connection to the device has been interrupted. Please make \nsure that the device is properly connected. If the device is unable \nto reconnect, restart your device.", 
				"Connection interrupted", 
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * One exchange with the device at a time: the public methods that talk to the connection run
	 * their whole exchange (a command, a query and its reply, a block read, a transfer, closing the
	 * connection) while holding this semaphore. It is taken at the outermost of these methods only;
	 * those they call run under the same hold.
	 */
	private static final ThreadManager.Semaphore deviceSemaphore = new ThreadManager.Semaphore();
	private static volatile Thread deviceOwner = null;

	private static <T> T exchange(String what, Supplier<T> io){
		boolean take = deviceOwner!=Thread.currentThread();
		while(take && deviceOwner!=Thread.currentThread()){
			try {
				deviceSemaphore.take(what);
				deviceOwner = Thread.currentThread();
			} catch (InterruptedException e) {
				Log.exception(e);
				Thread.currentThread().interrupt();
				throw new CancellationException(what);
			}
		}
		try {
			return io.get();
		} finally {
			if(take) releaseDevice();
		}
	}

	/**
	 * Releases the semaphore if this thread holds it.
	 */
	private static void releaseDevice(){
		if(deviceOwner!=Thread.currentThread()) return;
		deviceOwner = null;
		deviceSemaphore.release();
	}

	/**
	 * Sets the device that is used when using the {@code connect()} command.
	 * It will first try to disconnect any old connection and sets {@code this.currentDevice = dev} on success.
	 * @param dev	The device to connect, as specified by the {@link APDevice} object.
	 * @return	{@code true} if the connection is successful; {@code false} otherwise. The {@code conn} connection managed internally is adapted accordingly.
	 */
	public static boolean setCurrentDevice(APDevice dev){
		// The old connection is closed before its parameters are overwritten.
		if(isConnected()){
			disconnect();
		}
		if(dev==null){
			dev = new APDevice();
		}
		currentDevice = dev;
		//modify the correct connection
		if(dev.getConnectionType()==ConnectionType.USB) conn = conUSB;
		else if(dev.getConnectionType()==ConnectionType.GPIB) conn = conGPIB;
		else if(dev.getConnectionType()==ConnectionType.LAN) conn = conLAN;
		if(conn==null) { 
			// Without a connection object, the device is set to NONE and nothing is attempted.
			currentDevice = new APDevice(DeviceName.NONE);				
			return false;
		}

		conn.setConnectionParameter(dev);

		boolean connected = connect();
		
		if(connected){
			String idn = "";
			// The IDN query goes straight to conn, so an empty reply here does not trigger the
			// disconnect dialog that sendQuery would show.
			idn = exchange("IDN", () -> conn.sendQuery("\n"+Cmd.IDN.cmd+"\n"));
			currentDevice.setDeviceFromIDN(dev.getConnectionType(), idn, currentDevice.getIPAddress());
			// A device that answers but is not valid is not kept connected.
			if(!currentDevice.isValid()) return setCurrentDevice(new APDevice(DeviceName.NONE));
			// The MAC and the calibration table are only queried on firmware 0.4.8 or newer. The
			// buffer is cleared afterwards.
			if(APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.8")){
				String mac = sendQuery(Query.GET_MAC);
				
				// A 19-character reply is taken as a 17-character MAC with one wrapping character
				// at each end, which are stripped. Any other length leaves the MAC unset.
				if(mac!=null && mac.trim().length()==19){
					mac = mac.substring(1, mac.length()-1);
					currentDevice.setMAC(mac);
				}
				// Power readings and 20G readouts use the cached device calibration from the start.
				ConfigManager.setCalTable(getCalibrationTable(false));
				
				exchange("clearDevice", () -> { conn.clearDevice(); return null; });
			}
			updateGUI();
			return true;
		}else{
			currentDevice = new APDevice(DeviceName.NONE);
			updateGUI();
			return false;			
		}
	}

	/**
	 * Sets the address String of the device. This is used to connect to LAN devices.
	 * All string beginning with "USB" or "GPIB" are checked for USB/GPIB devices. All others are assumed as IP address string which are tested.
	 * @param addressString
	 */
	public static void setCurrentDevice(String addressString){
		Log.i("setCurrentDevice(String:"+ addressString+")");

		// Repeating the current address is a no-op and keeps any open connection. A null address
		// does not match here and falls through to the reset below.
		if(currentDevice.getIPAddressAsString().equals(addressString)) { return;}

		if(isConnected()){
			disconnect();
		}

		if(addressString==null || addressString.equals("0.0.0.0") || addressString.isEmpty()){
			currentDevice = new APDevice();			
		}else{
			try {
				currentDevice = new APDevice();
				if(addressString.startsWith("USB")){
					//USB
					currentDevice.setConnectionType(ConnectionType.USB);
					currentDevice.setUSBDevice("NONE", "", addressString);
				}else if(addressString.startsWith("GPIB")){
					currentDevice.setConnectionType(ConnectionType.GPIB);
					currentDevice.setGPIBDevice("NONE", "", addressString);
				}else{
					currentDevice.setConnectionType(ConnectionType.LAN);
					// getByName may resolve host names. Its UnknownHostException is an IOException
					// and is caught below.
					currentDevice.setDeviceFromBroadcast("", InetAddress.getByName(addressString));
				}
				// On failure, the NONE device set by the call is replaced by a default device.
				if(!setCurrentDevice(currentDevice)){
					currentDevice = new APDevice();					
				}
			} catch (IOException e) {
				currentDevice = new APDevice();				
			}
		}
		updateGUI();
	}

	/**
	 * Gets the device object of the currently connected or chosen device.
	 * Note: The current device may or may not be connected. 
	 * Keep in mind when using a device that {@code APDevice::isValid} is not true and decouple handling 
	 * from {@link #isConnected()}.
	 * 
	 * @return currentDevice The currently connected/chosen device.
	 */
	public static APDevice getCurrentDevice(){
		return currentDevice;
	}

	/**
	 * Connects to the current device, i.e., a device with {@link APDevice#isValid} as returned from {@link #getCurrentDevice()}.
	 * If no connection is set, the LAN connection is used.
	 * @return
	 * <li>{@code true}, if connection is successful.
	 * <li>{@code false}, if connection is not successful or empty.
	 */
	public static boolean connect(){

		// The cache is reset on every call, even when already connected, so the next board command
		// reselects the board.
		currentBoard = -1;

		if(isConnected()){
			conn.clearDevice();
			return true;
		}

		if(conn == null) {
			if(currentDevice.getIPAddressAsString().equals("0.0.0.0")){
				return false;
			}
			conn = conLAN;
		}
			
		conn.setConnectionParameter(currentDevice);

		// Invalid connection parameters fail before any connection attempt.
		if(!conn.isValid()){
			return false;
		}

		// A LAN connect() is true once the socket opens; isConnected() tells whether the device
		// answered *IDN?.
		boolean connected = conn.connect() && conn.isConnected();
		
		if(connected){
			// Pending device state is cleared after every successful connect.
			conn.clearDevice();
			// Replies are awaited for a multiple of this timeout; a fresh LAN socket has 0.
			conn.setTimeout(DEFAULT_TIMEOUT_MS);
			ThreadManager.setConnectionStatus(true);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Disconnects the current connection.
	 */
	public static void disconnect(){
		ThreadManager.setConnectionStatus(false);
		if(conn==null) { return; }

		exchange("disconnect", () -> { conn.disconnect(); return null; });
	}

	/**
	 * Returns the connection state for the current device. 
	 * @return
	 * <li>{@code true}, if the current device is connected
	 * <li>{@code false}, if the current device is <b>not</b> connected
	 */
	public static boolean isConnected(){
		return (conn!=null)?conn.isConnected():false;
	}

	/**
	 * Checks whether a given string is a valid command plus parameter list.
	 * All commands and parameters are checked on a high level. Additional checks may be necessary 
	 * on a lower level.
	 *
	 * This uses function {@link ConnectionManager#isValidParameter}.
	 * @param cmd
	 * @return <li>{@link ConnectionManager#ERR_INVALID_PARAM} if the command is valid but the parameter is invalid.
	 * <li>{@link ConnectionManager#ERR_PARAM_OUT_OF_RANGE} if the command is valid but the parameter is out of range.
	 * <li>{@link ConnectionManager#VALID_CMD} 				if the command is valid and the parameter( may )is valid.
	 * <li>{@link ConnectionManager#ERR_INVALID_CMD} 		if the command is not valid.
	 */
	public static int isValidCommand(String cmd){

		// Tokens are split on single spaces and the command is matched case-insensitively. Only
		// the first token after the command is checked, and repeated spaces make that value empty.
		String[] splits = cmd.split(" ");

		cmd = splits[0];

		Cmd send = Cmd.NONE;

		for(Cmd s : Cmd.values()){
			if(cmd.equalsIgnoreCase(s.cmd)){
				send = s;
				break;
			}
		}
		
		// An empty input matches NONE, whose command string is empty, and is rejected here.
		if(send==Cmd.NONE){
			return ERR_INVALID_CMD;
		}

		// A missing value is checked as an empty string. It fails every list and range check, but
		// commands without a check accept it.
		String value = "";
		if(splits.length >1){
			value = splits[1];
		}
		
		return isValidParameter(send, value);
		
	}
	
	/**
	 * Checks specifically a parameter for a given command. 
	 * Note, that function {@link #isValidCommand(String)} internally also calls this
	 * function for performing a full command parameter check.
	 * @param send
	 * @param value
	 * @return
	 */
	private static int isValidParameter(Cmd send, String value){
		
		// Commands that reach the default case accept any value, including an empty one.
		switch(send){

		case MODE:
			if(!isValidParameter(value, "OPEN", "PLL","QUAD","HELP")) return ERR_INVALID_PARAM;
			break;
		case LOOP_R1:
			if(!isDoubleInRange(value, 50, Double.MAX_VALUE)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case LOOP_R2:
			if(!isDoubleInRange(value, 50, Double.MAX_VALUE)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case LOOP_R3:
			if(!isDoubleInRange(value, 50, Double.MAX_VALUE)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case LOOP_C:
			if(!isValidParameter(value, "1", "2","3","4")) return ERR_INVALID_PARAM;
			break;
		case LNA_GAIN:
			if(!isDoubleInRange(value, 0, 70)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case IN_ATT:
			// The accepted range is 0 to 63.5 dB: up to 31.5 dB attenuation plus 32 when the buffer
			// is on (CalibManager.resendAdditiveAttenuation).
			if(!isDoubleInRange(value, 0, 31.5+32)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case FREQ:
			// The upper frequency bound depends on the current device: 450 MHz with an IS400
			// source, none otherwise (the 20G/30G devices go beyond 40 GHz).
			if(!isDoubleInRange(value, 0, currentDevice.hasIS400Source()?450e6:Double.MAX_VALUE)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case HIGHPASS:
			if(!isValidParameter(value, "0", "1","2")) return ERR_INVALID_PARAM;
			break;

		case VTUNE:
			if(!isDoubleInRange(value, -5, 22)) return ERR_PARAM_OUT_OF_RANGE;
			break;
			
		case VSUPP:
			// These bounds come from the mutable vSupplyMin and vSupplyMax fields, which are 0 and
			// 5 V by default.
			if(!isDoubleInRange(value, vSupplyMin, vSupplyMax)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case AM:
			if(!isValidParameter(value,	"ON", "OFF")) return ERR_INVALID_PARAM;
			break;
		case PN:
			if(!isValidParameter(value,	"ON", "OFF")) return ERR_INVALID_PARAM;
			break;
		case BB:
			if(!isValidParameter(value,	"ON", "OFF")) return ERR_INVALID_PARAM;
			break;
		case INVERT_CHARGEPUMP:
			if(!isValidParameter(value,	"INV", "NORM")) return ERR_INVALID_PARAM;
			break;
		case VOUT_MIN:
			if(!isDoubleInRange(value, -5, 22)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case VOUT_MAX:
			if(!isDoubleInRange(value, -5, 22)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case SWITCH_TUNEOUT:
			if(!isValidParameter(value, "INT", "EXT")) return ERR_INVALID_PARAM;
			break;
		case SELECT_ADFILTER:
			if(!isValidParameter(value, "0", "1", "2","3")) return ERR_INVALID_PARAM;
			break;

		case SELECT_ANALOG_BOARD:
			if(!isValidParameter(value, "A", "B")) return ERR_INVALID_PARAM;
			break;
		
		case ENABLE_SUPP:
			if(!isValidParameter(value, "ON", "OFF")) return ERR_INVALID_PARAM;
			break;
			
		case FM_STAT:
			if(!isValidParameter(value, "ON", "OFF")) return ERR_INVALID_PARAM;
			break;
		case FM_SENS:
			if(!isDoubleInRange(value, 0, 1e6)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case FM_SOUR:
			if(!isValidParameter(value, "EXT","INT")) return ERR_INVALID_PARAM;
			break;
		case FM_COUP:
			if(!isValidParameter(value, "DC","AC")) return ERR_INVALID_PARAM;
			break;
			
		case RF:
			if(!isValidParameter(value, "ON", "OFF")) return ERR_INVALID_PARAM;
			break;
		case NOIS_SAMP:
			// The upper bound is Integer.MAX_VALUE. Because the value is parsed as a double,
			// fractional counts such as "1.5" also pass.
			if(!isDoubleInRange(value, 1, 2147483647)) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case NOIS_DIV:
			// The values are powers of two from 1 to 16384 (above 256 only on 20G devices),
			// compared as exact strings, so "01" is rejected.
			if(!isValidParameter(value, "1", "2","4","8","16","32","64","128","256","512","1024","2048","4096","8192","16384")) return ERR_INVALID_PARAM;
			break;
		case NOIS_CHAN:
			if(!isValidParameter(value, "1", "2")) return ERR_INVALID_PARAM;
			break;
		case NOIS_FIR:
			if(!isValidParameter(value, "1", "2","3","4","5","6")) return ERR_INVALID_PARAM;
			break;

		case DHCP:
			if(!isValidParameter(value, "STATIC", "DHCP")) return ERR_INVALID_PARAM;
			break;

		default:
			break;
		}
		
		return VALID_CMD;
	}

	/**
	 * Returns a SCPI command for sending to a connected device. The command includes the parameter. 
	 * 
	 * @param board the {@link Board} selection, which is not used.
	 * @param param the SCPI command to prepare (see definition of {@link Cmd}
	 * @param value The parameter string which must correspond to command {@code param}.
	 * @return a final SCPI command string with the parameter of value.
	 * @throws IllegalArgumentException This is thrown if command validation (cmd + parameter) fails or no entry exists for {@code param}.
	 */
	private static String createCommand_old(Board board, Cmd param, String value) throws IllegalArgumentException{
		String m = "";

		switch(param){

		case MODE:
			if(!isValidParameter(value, "OPEN", "PLL","QUAD")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:PN:MODE %s", value);
			break;
		case LOOP_R1:
			if(!isDoubleInRange(value, 50, 250e3)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:PN:LOOP:R1 %s", value);
			break;
		case LOOP_R2:
			if(!isDoubleInRange(value, 50, 250e3)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:PN:LOOP:R2 %s", value);
			break;
		case LOOP_R3:
			if(!isDoubleInRange(value, 50, 250e3)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:PN:LOOP:R3 %s", value);
			break;
		case LOOP_C:
			if(!isValidParameter(value, "1", "2","3")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:PN:LOOP:C %s", value);
			break;
		case LNA_GAIN:
			if(!isDoubleInRange(value, 0, 70)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:GAIN %.0f", Double.parseDouble(value));
			break;
		case IN_ATT:
			double fact = 2;
			if(!isDoubleInRange(value, 0, 31.5*fact)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SENS:PN:ASET %d", (int)(Double.parseDouble(value)*fact));
			break;
		case FREQ:
			if(!isDoubleInRange(value, 0, currentDevice.hasIS400Source()?450e6:6.5e9)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("FREQ %s", value);
			break;
		case HIGHPASS:
			if(!isValidParameter(value, "0", "1","2")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("DIAG:AMP:COUP %s", value);
			break;

		case VTUNE:
			if(Double.parseDouble(value)==0.0){
				m = String.format("TUNE:VOLT %s",value);
			}else{
				m = String.format("TUNE:VOLT %s",value);				
			}
			break;
			
		case VSUPP:
			if(!isDoubleInRange(value, vSupplyMin, vSupplyMax)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SUPP:VOLT %s",value);				
			break;
		case AM:
			if(!isValidParameter(value,	"ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SENS:PATH:AM %s", value);
			break;
		case PN:
			if(!isValidParameter(value,	"ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SENS:PATH:PN %s", value);
			break;
		case BB:
			if(!isValidParameter(value,	"ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SENS:PATH:BB %s", value);
			break;
		case INVERT_CHARGEPUMP:
			if(!isValidParameter(value,	"INV", "NORM")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("TUNE:POL %s", value);
			break;
		case VOUT_MIN:
			m = String.format("DIAG:VOUT:VNEG %s", value);
			break;
		case VOUT_MAX:
			m = String.format("DIAG:VOUT:VPOS %s", value);
			break;
		case SWITCH_TUNEOUT:
			if(!isValidParameter(value, "INT", "EXT")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("ROSC:SOUR %s", value);
			break;
		case SELECT_ADFILTER:
			if(!isValidParameter(value, "0", "1", "2","3")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:FILT %s", value);
			break;
		case LFO_FREQ:
			m = String.format("LFO:FREQ %s", value);
			break;
		case LFO_AMP:
			m = String.format("LFO:AMPL %s", value);
			break;
		case LFO_STAT:
			m = String.format("LFO:STAT %s", value);
			break;
		case LFO_SOUR:
			m = String.format("LFO:SOUR %s", value);
			break;
		case SELECT_ANALOG_BOARD:
			if(!isValidParameter(value, "A", "B")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:BOAR %s", value);
			break;
		
		case ENABLE_SUPP:
			if(!isValidParameter(value, "ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SOUR:SUPP:STAT %s", value);
			break;
			
		case FM_STAT:
			if(!isValidParameter(value, "ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("FM:STAT %s", value);
			break;
		case FM_SENS:
			m = String.format("FM:SENS %s", value);
			break;
		case FM_SOUR:
			if(!isValidParameter(value, "EXT","INT")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("FM:SOUR %s", value);
			break;
		case FM_COUP:
			if(!isValidParameter(value, "DC","AC")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("FM:COUP %s", value);
			break;
			
		case RF:
			if(!isValidParameter(value, "ON", "OFF")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("OUTP:STAT %s", value);
			break;
		case NOIS_SAMP:
			if(!isDoubleInRange(value, 1, 2147483647)) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:SAMP %s", value);
			break;
		case NOIS_DIV:
			if(!isValidParameter(value, "1", "2","4","8","16","32","64","128","256")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:DIV %s", value);
			break;
		case NOIS_CHAN:
			if(!isValidParameter(value, "1", "2")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("CONF:NOIS:CHAN %s", value);
			break;
		case NOIS_DEL:
			m = String.format("CONF:NOIS:DEL %s", value);
			break;
		case NOIS_AVG:
			m = String.format("SENS:PN:AVER:COUN %s", value);
			break;
		case NOIS_FIR:
			if(!isValidParameter(value, "1", "2","3","4","5","6")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("MEAS:NOIS:FILT %s", value);
			break;
		case NOIS_COUNT:
			m = String.format("SENS:PN:AVER:COUN %s", value);
			break;
		case IP:
			m = String.format("SYST:COMM:LAN:IP %s", value);
			break;
		case SUBNET:
			m = "SYST:COMM:LAN:SUBN "+value;
			break;
		case GATEWAY:
			m = "SYST:COMM:LAN:GATE "+value;
			break;
		case DHCP:
			if(!isValidParameter(value, "STATIC", "DHCP")) throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
			m = String.format("SYST:COMM:LAN:CONF %s", value);
			break;
		case LAN_RESET:
			m = "SYST:COMM:LAN:REST";
			break;
		case SET_SERIAL:
			m = String.format("DIAG:SN %s", value);
			break;
		case INTERNAL_SENS:
			m = String.format("DIAG:PN:VCO:SENS %s", value);
			break;		
		case READ_MEM_QUERY:
			// Unlike the other commands, the value is inserted inside the command string.
			m = String.format("MEM:RAM:FN%s:READ?", value);
			break;
			
		default:
			throw new IllegalArgumentException("No entry found for "+param);
		
		}
		return m;
	}
	
	/**
	 * Returns a SCPI command for sending to a connected device. The command includes the parameter. 
	 * The parameter is validated with {@link #isValidParameter(Cmd, String)}.
	 * 
	 * @param board the {@link Board} selection, which is not used.
	 * @param param the SCPI command to prepare (see definition of {@link Cmd}
	 * @param value The parameter string which must correspond to command {@code param}.
	 * @return a final SCPI command string consisting of the command, a white-space and the parameter of value.
	 * @throws IllegalArgumentException This is thrown if command validation (cmd + parameter) fails.
	 */
	private static String createCommand(Board board, Cmd param, String value) throws IllegalArgumentException{
		
		int ret = isValidParameter(param, value);
		
		if(ret==ERR_INVALID_CMD)
			throw new IllegalArgumentException("Invalid Command for "+param+": "+value);
		else if(ret==ERR_INVALID_PARAM)
			throw new IllegalArgumentException("Invalid Parameter for "+param+": "+value);
		else if(ret==ERR_PARAM_OUT_OF_RANGE)
			throw new IllegalArgumentException("Parameter out of range for "+param+": "+value);
		
		// The attenuation is doubled and truncated to an int before sending. For example, "12.25"
		// is sent as 24 and "10.7" as 21.
		if(param==Cmd.IN_ATT){
			double fact = 2;
			return String.format(param.cmd + " %d", (int)(Double.parseDouble(value)*fact));			
		}
		else if(param==Cmd.READ_MEM_QUERY){
			// The value is inserted inside the command string, e.g. "MEM:RAM:FNA:READ?".
			return String.format(param.cmd, value);
		}
		else{
			return String.format(param.cmd + " %s", value);
		}
	}

	/**
	 * Checks whether a given command string is within a defined range.
	 * @param value
	 * @param min
	 * @param max
	 * @return true if within range (including bounds) and false otherwise.
	 */
	private static boolean isDoubleInRange(String value, double min, double max){
		try{				
			double v = Double.parseDouble(value);
			// The bounds are inclusive, and NaN fails them. A null value is not caught here,
			// because parseDouble throws NullPointerException rather than NumberFormatException.
			if(v>=min && v<=max) {
				return true;
			}else{
				return false;
			}
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	/**
	 * Checks whether a command parameter is valid against a set of possible values.
	 * @param value
	 * @param validParams
	 * @return
	 */
	private static boolean isValidParameter(String value, String... validParams){
		for(String p : validParams){
			// The comparison ignores case, so "on" passes for "ON". The value must not be null.
			if(value.equalsIgnoreCase(p)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Create a query command from the supplied SCPI Command.
	 * @param param the command to query.
	 * @return the query string, or "!" if no query exists for {@code param}.
	 */
	private static String createQuery(Cmd param){
		// Query strings are kept apart from Cmd.cmd. Commands without a query return "!".
		switch(param){
		case GET_STATUS:
			return "STAT:NOIS?";
		case LNA_GAIN:
			return "CONF:NOIS:GAIN?";
		case VTUNE:
			return "DIAG:PN:VTUN?";
		case FM_SENS:
			return "FM:SENS?";
		case IDN:
			return "*IDN?";
		case NOIS_VALID:
			return "MEAS:NOIS:VALID?";	
		case IP:
			return "SYST:COMM:LAN:IP?";
		case SUBNET:
			return "SYST:COMM:LAN:SUBN?";
		case GATEWAY:
			return "SYST:COMM:LAN:GATE?";
		case DHCP:
			return "SYST:COMM:LAN:CONF?";
		case INTERNAL_SENS:
			return "DIAG:PN:VCO:SENS?";
	
		case GET_MAC:
			return "SYST:COMM:LAN:MAC?";
			
		default:
			return "!";		
		}
	}

	/**
	 * Sends a command to a given board. If needed, the analog board is selected first.
	 * @param board
	 * @param param
	 * @param value
	 * @return
	 */
	public static boolean sendCommand(Board board, Cmd param, String value){
		return exchange("sendCommand", () -> doSendCommand(board, param, value));
	}

	private static boolean doSendCommand(Board board, Cmd param, String value){

		// Nothing is sent and no disconnect dialog appears when not connected.
		if(!conn.isConnected()) {
			return false;
		}

		//preparing bus writes
		boolean success = true;

		String switchBoardStr1;
		String switchBoardStr2;
		String commandStr;
		
		try{
			// All three strings are built before anything is written. An invalid value therefore
			// aborts the call before any board selection reaches the device.
			switchBoardStr1 = createCommand(board, Cmd.SELECT_ANALOG_BOARD, "A");
			switchBoardStr2 = createCommand(board, Cmd.SELECT_ANALOG_BOARD, "B");
			commandStr = createCommand(board, param, value);
		}catch(IllegalArgumentException e){
			Log.e("Error in sendCommand(): %s", e.getLocalizedMessage());
			return false;
		}

		//sending via communication bus
		if(board.contains(Board.A)){
			// The selection command is skipped when the cached board already matches. The cache is
			// updated even if the write failed; a failure disconnects anyway, and the next connect
			// resets the cache.
			if(currentBoard != 0){
				success &= conn.sendCommand(switchBoardStr1);
				currentBoard = 0;
			}
			success &= conn.sendCommand(commandStr);
		}
		
		// With Both, the command goes to A and then to B, so B is left selected. NONE never
		// changes the selection and is sent only by the branch below.
		if(board.contains(Board.B)){
			if(currentBoard != 1){
				success &= conn.sendCommand(switchBoardStr2);
				currentBoard = 1;
			}
			success &= conn.sendCommand(commandStr);
		}
		
		if(board==Board.NONE){
			success &= conn.sendCommand(commandStr);
			// A board selected directly is cached too, so later board commands select correctly.
			if(param==Cmd.SELECT_ANALOG_BOARD) currentBoard = value.equalsIgnoreCase("A")?0:1;
		}
		// The selected filter path is kept for getCurrentPath().
		if(param==Cmd.SELECT_FPGA_FILTER) currentPath = value.equalsIgnoreCase("BP50M")?2:(value.equalsIgnoreCase("BP20M")?1:0);

		// Any failed write closes the connection and warns the user.
		if(!success){
			performRequestedDisconnect();
		}

		return success;
	}

	/**
	 * Sends a query string to the APPH device and returns the reply as String.
	 * An empty or missing reply leads to a disconnect.
	 * @param param The SCPI query that corresponds to {@link Query}.
	 * @return the trimmed reply, an empty String if not connected, or NULL if no reply was received.
	 */
	public static String sendQuery(Query param){
		return sendQuery(param, null);
	}

	/**
	 * Like {@link #sendQuery(Query)}, with the connection timeout set to {@code timeoutMs} for this
	 * query only ({@code null} keeps the current timeout).
	 */
	public static String sendQuery(Query param, Integer timeoutMs){
		return exchange("sendQuery", () -> doSendQuery(param, timeoutMs));
	}

	private static String doSendQuery(Query param, Integer timeoutMs){

		if(!conn.isConnected()) {
			return "";
		}

		String response = "";

		int oldTimeout = conn.getTimeout();
		if(timeoutMs!=null) conn.setTimeout(timeoutMs);

		response = conn.sendQuery(param.cmd); 

		if(timeoutMs!=null) conn.setTimeout(oldTimeout);

		if(response!=null){
			response = response.trim();
		}
		// A null or blank reply disconnects. After trimming, the caller receives null or "".
		if(response==null || response.isEmpty()){
			performRequestedDisconnect();
		}

		return response;
	}
	/**
	 * Returns the gain of the selected analog board as read from the device. Without a readable reply, the total
	 * gain is derived from the current activation of analog PCB components, which has to be properly set by other methods.
	 * @return The total gain of analog PCB components.
	 */
	public static double getCurrentGain(){

		// The gain of the selected analog board is read from the device when connected.
		double devGain = Helper.parseDouble(sendQuery(Query.LNA_GAIN, null), Double.NaN);
		if(!Double.isNaN(devGain)) return devGain;

		double gain = 0;

		// ANALOG_1C boards add 30 dB per active LNA1/LNA2 and ignore LNA3, and LNA2 counts only
		// when LNA1 is active. Other boards use a fixed table in which LNA2 plus LNA3 without LNA1
		// matches no branch and gives 0.
		boolean analog1C = (currentDevice.getAnalogBoard() == AnalogBoard.ANALOG_1C);

		if(!analog1C){
			if(!lna1Active && !lna2Active && !lna3Active){
				gain = 0;
			}else if(!lna1Active && !lna2Active && lna3Active){
				gain = 10;
			}else if(!lna1Active && lna2Active && !lna3Active){
				gain = 20;
			}else if(lna1Active && !lna2Active && !lna3Active){
				gain = 30;
			}else if(lna1Active && !lna2Active && lna3Active){
				gain = 40;
			}else if(lna1Active && lna2Active && !lna3Active){
				gain = 50;
			}else if(lna1Active && lna2Active && lna3Active){
				gain = 60;
			}
		}else{
			if(lna1Active){
				if(lna2Active){
					gain = GAIN_LNA1+GAIN_LNA2;
				} else {
					gain = GAIN_LNA1;
				}
			}
		}
		return gain;
	}

	/**
	 * Converts an integer value into a byte array of length 4.<br>
	 * The lowest byte is first, i.e. the byte array is Little-Endian.
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] get4ByteFromInt(int value){
		byte[] b = new byte[4]; 
		// For example, 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		b[0] =      (byte)(value &  0x000000ff);
		b[1] =      (byte)((value & 0x0000ff00)>>>8);
		b[2] =      (byte)((value & 0x00ff0000)>>>16);
		b[3] =      (byte)((value & 0xff000000)>>>24);
		return b;
	}

	/**
	 * Requests a block of sampled bytes from the connected device.
	 * 
	 * @param samples the number of samples.
	 * @param div the divider.
	 * @param channels the channels.
	 * @return a byte array containing all raw bytes as read from the connection, or null if not connected or the read failed.
	 */
	public static byte[] sampleBytes(int samples, int div, int channels){
		return exchange("sampleBytes", () -> doSampleBytes(samples, div, channels));
	}

	private static byte[] doSampleBytes(int samples, int div, int channels){

		if(!conn.isConnected()) {
			return null;
		}

		byte[] outBytes = null;

		outBytes = conn.sampleBytes(samples, div, channels);

		// A null block disconnects and is passed on as null.
		if(outBytes == null){
			performRequestedDisconnect();
		}

		return outBytes;
	}

	public static boolean isMeasurementRunning(){
		return measurementStatus;
	}

	/**
	 * Sends a firmware file to the device.
	 * @param firmware
	 * @return
	 */
	public static boolean sendFirmware(File firmware){
		return exchange("sendFirmware", () -> doSendFirmware(firmware));
	}

	private static boolean doSendFirmware(File firmware){

		if(!conn.isConnected()){
			return false;
		}
		
		boolean success = conn.sendFirmware(firmware);

		if(!success){
			performRequestedDisconnect();
		}
		
		return success;
	}

	/**
	 * Flushes connected buffers. The parameter {@code doPrint} is not used.
	 * @param doPrint
	 * @return
	 * <li>{@code true} if successful
	 * <li>{@code false} otherwise
	 */
	private static boolean flushBuffers(boolean doPrint){
		
		if(!conn.isConnected()){
			return false;
		}
		
		// doPrint is ignored.
		conn.flushBuffer();
		return true;
	}

	public static void userSelectDevice(){

		if(isConnected()){
			disconnect();
		}

		updateGUI();

		List<DeviceName> filter = new ArrayList<DeviceName>();
		for(DeviceName n : DeviceName.values()) if(n.isAPPH()) filter.add(n);
		// The dialog skips the connections whose ENABLE_LAN/USB/GPIB flag is off at search time.
		ArrayList<DeviceConnection> conVect = new ArrayList<>();
		conVect.add(conLAN);
		conVect.add(conUSB);
		conVect.add(conGPIB);
		
		ChooseDeviceDialog dialog = new ChooseDeviceDialog(new JFrame(), conVect, filter);
		int retVal = dialog.showDeviceChooseDialog();
		// Only SELECT continues, and a null selection also aborts.
		if(retVal!=ChooseDeviceDialog.SELECT) return;
		APDevice chDev = dialog.getSelectedItem();
		if(chDev==null) return;
		
		ConnectionManager.setCurrentDevice(chDev);
		if(!ConnectionManager.getCurrentDevice().isValid()) {
			APDialogFactory.showConnectionRefusedDialog(chDev.getIPAddressAsString());
			return;
		}

		// Readable but outdated firmware only produces a warning and stays connected. Unreadable
		// firmware resets the device to NONE, which disconnects.
		if(!APVersionControl.isFWCompatible(ConnectionManager.getCurrentDevice().getFWVersion())) {
			if(!APVersionControl.isFWValid(ConnectionManager.getCurrentDevice().getFWVersion())){
				JOptionPane.showMessageDialog(null, 
						String.format("Connection to device (%s) is not possible.\n"
								+ "The firmware is not responsive. Restart the firmware or reboot your device and try again.\n",
								ConnectionManager.getCurrentDevice().getIPAddressAsString()), 
						String.format("Connection not possible: %s",ConnectionManager.getCurrentDevice().getIPAddressAsString()), JOptionPane.WARNING_MESSAGE);
				ConnectionManager.setCurrentDevice(new APDevice(DeviceName.NONE));
			}else{
				JOptionPane.showMessageDialog(null, 
						String.format("No compatible firmware detected. Firmware version %s or higher is required.\n"
								+ "The firmware is not up to date. Install a newer firmware.",
								APVersionControl.minFWRequired), 
						String.format("Firmware incompatible: %s",ConnectionManager.getCurrentDevice().getFWVersion()), JOptionPane.WARNING_MESSAGE);							
			}
		};	

	}

	//<editor-fold defaultstate="collapsed" desc="GUI and RELATED METHODS">
	public static enum Board{
		A, B, Both, NONE;

		/**
		 * Performs a single check if board type {@code board} is inside {@code this}.
		 * Both and NONE are handled. I.e., "Both.contains(A)=true" and "A.contains(Both)=false" or 
		 * "NONE.contains* ()=true".
		 * 
		 * @param board the board that is checked against {@code this}.
		 * @return true if {@code board} is in {@code this}; false otherwise.
		 */
		public boolean contains(Board board){
			// NONE as the argument is always contained, and A.contains(Both) is false.
			if(board==NONE) return true;
			if(board==A && (this==A || this==Both)) return true;
			else if(board==B && (this==B || this==Both)) return true;
			else if(board==Both && this==Both) return true;
			else return false;
		}
	}

	public static enum Cmd{
		/**
		 * NONE has an empty command string and marks unknown input.
		 */
		NONE(""),
		//MODE 0: OPEN = free running; POT/CFT/FM tuning are possible; no lock commands aloud
		//MODE 1: PLL = for reference mode operation. 
		//MODE 2: QUAD = for reference-free QDR measurements in FM discriminator mode
		MODE("DIAG:PN:MODE"),
		//Getter for diagnostic values.
		GET_STATUS("STAT:NOIS?"),
		//PLL_OPTIONS
		//the proportional loop part
		LOOP_R1("DIAG:PN:LOOP:R1"),
		//the integral loop part
		LOOP_R2("DIAG:PN:LOOP:R2"),
		//the displacement loop part
		LOOP_R3("DIAG:PN:LOOP:R3"),
		//the loop low-pass filter capacitance
		LOOP_C("DIAG:PN:LOOP:C"),
		//gain
		LNA_GAIN("CONF:NOIS:GAIN"), 
		//input attenuation
		IN_ATT("SENS:PN:ASET"),				
		//accepts doubles (e.g. 6.5e9)
		FREQ("FREQ"),						
		//Highpass filter amplifier switch
		HIGHPASS("DIAG:AMP:COUP"),			
		
		VTUNE("TUNE:VOLT"),
		//SETTINGS
		VSUPP("SUPP:VOLT"),
		AM("SENS:PATH:AM"),
		PN("SENS:PATH:PN"),
		BB("SENS:PATH:BB"),
		INVERT_CHARGEPUMP("TUNE:POL"),
		VOUT_MIN("DIAG:VOUT:VNEG"),
		VOUT_MAX("DIAG:VOUT:VPOS"),

		//Switches between internal and external loop filter
		SWITCH_TUNEOUT("ROSC:SOUR"),		
		SELECT_ADFILTER("CONF:NOIS:FILT"),
		LFO_FREQ("LFO:FREQ"),
		LFO_AMP("LFO:AMPL"),
		LFO_STAT("LFO:STAT"),
		LFO_SOUR("LFO:SOUR"),

		SELECT_ANALOG_BOARD("CONF:NOIS:BOAR"),
		
		ENABLE_SUPP("SOUR:SUPP:STAT"),
		
		FM_STAT("FM:STAT"),
		FM_SENS("FM:SENS"),
		FM_SOUR("FM:SOUR"),
		FM_COUP("FM:COUP"),
		
		RF("OUTP:STAT"),
		IDN("*IDN?"),
		
		//--- settings 

		NOIS_SAMP("CONF:NOIS:SAMP"),
		NOIS_DIV("CONF:NOIS:DIV"),
		NOIS_CHAN("CONF:NOIS:CHAN"),
		NOIS_DEL("CONF:NOIS:DEL"),
		NOIS_AVG("SENS:PN:AVER:COUN"),
		NOIS_FIR("MEAS:NOIS:FILT"),
		/**
		 * NOIS_AVG and NOIS_COUNT send the same SCPI command.
		 */
		NOIS_COUNT("SENS:PN:AVER:COUN"),
		NOIS_VALID("MEAS:NOIS:VALID?"),  //Confirms that the device has ended the measurement.
		
		//LAN
		IP("SYST:COMM:LAN:IP"),
		SUBNET("SYST:COMM:LAN:SUBN"),
		GATEWAY("SYST:COMM:LAN:GATE"),
		DHCP("SYST:COMM:LAN:CONF"),
		LAN_RESET("SYST:COMM:LAN:REST"),
		SET_SERIAL("DIAG:SN"),
		
		//INTERNAL/EXTERNAL CALIBRATION COMMANDS
		INTERNAL_SENS("DIAG:PN:VCO:SENS"),
		
		//--- read memory
		READ_MEM_QUERY("MEM:RAM:FN%s:READ?"),
		GET_MAC("SYST:COMM:LAN:MAC?"),

		//--- reference selection
		//INT, EXT or EXTA (external reference through the buffer)
		REF_SELECT("ROSC:SOUR"),
		//INT or EXT on the 20G family
		SET_REFS("ROSC:REFS"),
		ENABLE_OCXO("ROSC:OCXO"),
		//range of the tuning voltage
		VTUNE_MIN("DIAG:VOUT:VNEG"),
		VTUNE_MAX("DIAG:VOUT:VPOS"),

		//--- prescaler, counter, paths
		AUTO_PRESCALER("SENS:PRES:AUTO"),
		PRESCALER("SENS:PRES"),
		PRESCALER_THRESHOLD("SENS:PRES:THR"),
		FREQ_ROUND("FREQ:ROUN"),
		//starts a frequency measurement, read with Query.FREQ
		FREQ_MEAS("FREQ:MEAS"),
		FREQ_MEAS_TIME("FREQ:MEAS:TIME"),
		//triggers the counter, read with Query.CALC_FREQ and Query.CALC_POW
		FREQ_EXEC("FREQ:EXEC"),
		LOCKHELPER_VOLT("DIAG:PN:HELP:VOLT"),
		MUX("SENS:PATH:MUX"),
		MUX_DIVIDER("SENS:MUX:DIV"),

		//--- FPGA correlator (20G family)
		SELECT_FPGA_FILTER("CONF:FPGA:FILT"),
		FPGA_STAG("CONF:FPGA:STAG"),
		FPGA_CORR0("CONF:FPGA:CORR0"),
		FPGA_CORR1("CONF:FPGA:CORR1"),
		FPGA_CORR2("CONF:FPGA:CORR2"),
		FPGA_CORR3("CONF:FPGA:CORR3"),
		FPGA_CORR4("CONF:FPGA:CORR4"),
		FPGA_CORR5("CONF:FPGA:CORR5"),
		FPGA_CORR6("CONF:FPGA:CORR6"),
		FPGA_CORR7("CONF:FPGA:CORR7"),
		FPGA_FFTSIZE6("CONF:FPGA:FFTS6"),
		FPGA_FFTSIZE7("CONF:FPGA:FFTS7"),
		FPGA_CHAN("CONF:FPGA:CHAN"),
		FPGA_MEAS("MEAS:FPGA"),
		//the spectra of the last FPGA_MEAS, read by readMemAll20G
		READ_FFT_QUERY("MEM:RAM:FFT:READ?"),

		//--- ATE mode (device computed spectra)
		STARTOFF("SENS:FREQ:STAR"),
		STOPOFF("SENS:FREQ:STOP"),
		AVER("SENS:AVER:COUN"),
		DET_FREQ("SENS:DET:FREQ"),
		DET_ASET("SENS:DET:ASET"),
		DET_KPHI("SENS:DET:KPHI"),
		DET_IFGAIN("SENS:DET:IFG"),
		SENS_RESET("SENS:RES"),
		TRIG_INIT("INIT"),
		CALC_WAIT_NEXT("CALC:WAIT:NEXT"),
		//the lists below are read by ATE_readList
		CALC_OFFSET("CALC:OFFS?"),
		CALC_DATA("CALC:DATA?"),
		CALC__SPUR_OFFSET("CALC:SPUR:OFFS?"),
		CALC_SPUR_DATA("CALC:SPUR:DATA?"),

		//--- calibration table (block transfers, see getCalibrationTable/sendCalibrationTable)
		READ_CAL_TABLE("DIAG:CAL:DATA?"),
		WRITE_CAL_TABLE("DIAG:CAL:DATA");
		
		/**The command (regular SCPI) to be executed.*/
		public String cmd;
		
		Cmd(String command){
			cmd=command;
		}	
	}

	/**
	 * Queries with a one-line reply, sent by {@link ConnectionManager#sendQuery(Query, Integer)}.
	 */
	public static enum Query{
		GET_STATUS("STAT:NOIS?"),
		LNA_GAIN("CONF:NOIS:GAIN?"),
		VTUNE("DIAG:PN:VTUN?"),
		FM_SENS("FM:SENS?"),
		IP("SYST:COMM:LAN:IP?"),
		SUBNET("SYST:COMM:LAN:SUBN?"),
		GATEWAY("SYST:COMM:LAN:GATE?"),
		DHCP("SYST:COMM:LAN:CONF?"),
		GET_MAC("SYST:COMM:LAN:MAC?"),
		//measured frequency in Hz after Cmd.FREQ_MEAS
		FREQ("FREQ:MEAS?"),
		//power in dBm at the selected board
		POW("POW?"),
		//counter frequency in Hz and power in dBm after Cmd.FREQ_EXEC
		CALC_FREQ("CALC:FREQ?"),
		CALC_POW("CALC:POW?"),
		//base sampling rate in Hz
		SAMPLING_RATE("CONF:NOIS:RATE?"),
		//"0,..." when there is no error
		ERR_ALL("SYST:ERR:ALL?"),
		//number of averages done in ATE mode
		CALC_PREL("CALC:PREL?"),
		ABORT("ABOR?"),
		//date the calibration table was written, yyyy;MM;dd;HH;mm
		CAL_DATE("DIAG:CAL:DATE?"),
		//comma-separated buffer sizes (samples) of the six decimation stages, stage 0 first
		BUFFER_SIZES("MEM:RAM:SIZE?");

		/**The query (regular SCPI) to be sent.*/
		public String cmd;

		Query(String query){
			cmd=query;
		}
	}

	public static boolean isIP(String in){
		if(in==null || in.equals("")){
			return false;
		}

		// This matches dotted-quad octets from 0 to 255 and allows leading zeros such as "01".
		// Comparing the match to the whole input rejects surrounding text.
		String format = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
				+ "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
		Pattern pattern = Pattern.compile(format);
		Matcher matcher = pattern.matcher(in);
		if(matcher.find() && matcher.group().equals(in)) {
			return true;
		}
		return false;
	}


	public static void disableReference(Reference ref){
		if(ref==null){
			return;
		}

		// Only internal references other than INTERNAL_6010 have RF and FM switched off.
		if(!ref.type.isInternal() || ref.type==Ref.INTERNAL_6010) return;

		sendCommand(ref.getBoard(), Cmd.RF, "OFF");
		sendCommand(ref.getBoard(), Cmd.FM_STAT, "OFF");
	}
	public static void enableReference(Reference ref){
		
		if(!conn.isConnected()) return;
		
		if(ref==null){
			return;
		}

		if(ref.type.isInternal()){
			// For an internal reference, the tune output is set to INT. INTERNAL_6010 also gets
			// external DC-coupled FM before RF is switched on.
			sendCommand(ref.getBoard(), Cmd.SWITCH_TUNEOUT, "INT");
			
			if(ref.type==Ref.INTERNAL_6010){
				sendCommand(ref.getBoard(), Cmd.FM_STAT, "ON");
				sendCommand(ref.getBoard(), Cmd.FM_SOUR, "EXT");
				sendCommand(ref.getBoard(), Cmd.FM_COUP, "DC");
			}
			sendCommand(ref.getBoard(), Cmd.RF, "ON");
		}
		else{
			sendCommand(ref.getBoard(), Cmd.SWITCH_TUNEOUT, "EXT");
		}
			
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Other Utils">
	public static int getIntFrom4Bytes(byte[] b, int offset){

		// Null input, too few bytes or a negative offset all return 0, which cannot be told apart
		// from an encoded 0.
		if(b==null ||b.length<4+offset || offset<0) return 0;		

		// This is the inverse of get4ByteFromInt: each byte is masked to stay unsigned and the
		// lowest byte comes first.
		int ret = ((int)(0x000000ff & b[0+offset]))<<(8*0);
		ret 	+= ((int)(0x000000ff & b[1+offset]))<<(8*1);
		ret 	+= ((int)(0x000000ff & b[2+offset]))<<(8*2);
		ret 	+= ((int)(0x000000ff & b[3+offset]))<<(8*3);
		return ret;
	}
	//</editor-fold>

	/**
	 * Reads all measured stages of a board from the device memory.
	 * A header is read first which contains the sizes of all stages; afterwards the payload is read
	 * and split into one array per stage.
	 * @return list of memory fields as double[2][n], where [0] is offset and [1] amplitude.
	 */
	public static ArrayList<double[][]> readMemAll(Board board, MeasurementSettings set){
		return exchange("readMemAll", () -> doReadMemAll(board, set));
	}

	private static ArrayList<double[][]> doReadMemAll(Board board, MeasurementSettings set){

		if(!conn.isConnected()){
			return null;
		}

		//------
		//1. Calculate the expected duration
		//------

		int timeout_ms;
		double ds;

		//the timeout is 2.5 times the measurement time, at least 1000ms
		timeout_ms = Math.max(1000, (int)(set.getMeasurementTimeS()*1000*2.5));
		ds = set.getDs();

		double[][] outData = null;

		conn.setTimeout(timeout_ms);


		//------
		//2. Send the command
		//------

		flushBuffers(false);

		//request the memory contents of the board
		if(!sendCommand(Board.NONE, Cmd.READ_MEM_QUERY, board==Board.A?"A":"B")){
			measurementStatus = false;
			return null;
		}

		//------
		//3. Recieve the header
		//------

		long start = System.currentTimeMillis();

		// The reply is framed as a 4-byte little-endian header length followed by that many header
		// bytes. In those bytes, the first word is skipped and each following word is one stage's
		// byte count, halved below to get its sample count.
		byte[] header = conn.readBytes(4, timeout_ms);
		if(header==null) {
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}

		int headerLength = getIntFrom4Bytes(header, 0);

		int iStage[] = new int[1];
		int nParts = 0;

		if(headerLength>0){

			//------
			//4. Reconstruct the header  
			//------

			header = conn.readBytes(headerLength, timeout_ms);
			int receivedHeaderLength = (header==null) ? 0 : Math.min(headerLength, header.length);

			//ignore the first four bytes
			getIntFrom4Bytes(header, 0); 

			// The number of stage words is the header length less the skipped first word, divided
			// by 4. For example, a header length of 20 gives 4 stages.
			nParts = Math.max(0, (receivedHeaderLength-4)/4);
			iStage = new int[nParts];
			for(int i=0; i<iStage.length; i++){
				iStage[i] = getIntFrom4Bytes(header, 4 + i*4)/2;
				if(iStage[i] < 0){
					measurementStatus = false;
					performRequestedDisconnect();
					return null;
				}
				// nParts counts only non-empty stages, but iStage keeps every entry in its
				// original order. The loops below use only the first nParts entries.
				if(iStage[i] == 0){
					nParts--;
				}
			}		
		}

		//------
		//5. Read the payload
		//------

		byte[] body = conn.readBytes(4, timeout_ms);
		int dataLength = getIntFrom4Bytes(body, 0);
		byte[] outByte = (dataLength < 0) ? null : conn.readBytes(dataLength, timeout_ms);

		long requiredBytes = 0;
		for(int iStage_i = 0; iStage_i<nParts; iStage_i++){
			requiredBytes += 2L*iStage[iStage_i];
		}

		// The payload must hold 2 bytes per sample for every counted stage. A longer payload is
		// accepted and its surplus bytes are ignored.
		if(outByte == null || requiredBytes > outByte.length) {
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}

		//debugging
		measurementMillis += System.currentTimeMillis()-start;

		//------
		//6. Store data into the into array
		//------

		double fact = 1.0/Math.pow(2, 16);
		int add = 0, ub1=0, ub2=0;
		ArrayList<double[][]> output = new ArrayList<>();

		for(int iStage_i = 0; iStage_i<nParts; iStage_i++){

			// ds is scaled by Helper.p2(3) before every stage, including the first, so the step
			// grows cumulatively from stage to stage.
			ds*=Helper.p2(3);

			outData = new double[2][iStage[iStage_i]];

			for(int i=0; i<iStage[iStage_i]; i++){
				ub1 = 0x000000ff & outByte[(add+i)*2+0];
				ub2 = 0x000000ff & outByte[(add+i)*2+1];
				outData[0][i] = i*ds;					
				// Each sample is an unsigned 16-bit little-endian value scaled to -0.5..0.5 of
				// full scale and then multiplied by about 9.878. For example, 0x8000 gives 0,
				// 0x0000 gives about -4.939, and 0xFFFF gives about 4.939.
				outData[1][i] =  9.877777777777776*(((ub2<<8)+ub1)*fact-0.5);
			}

			output.add(outData);
			add+=iStage[iStage_i];
		}
		return output;
	}


	/**
	 * Reads the memory field {@code memI} of a board from the device.
	 * The timeout is set to 2.5 times {@code set.getMeasurementTimeS()}, at least 1000ms.
	 * @return memory field as double[2][n], where [0] is offset and [1] amplitude.
	 */
	public static double[][] readMem(Board board, int memI, MeasurementSettings set){
		return exchange("readMem", () -> doReadMem(board, memI, set));
	}

	private static double[][] doReadMem(Board board, int memI, MeasurementSettings set){

		if(!conn.isConnected()){
			return null;
		}

		//------
		//1. Calculate the expected duration
		//------

		int timeout_ms;
		double ds;

		timeout_ms = (int)(set.getMeasurementTimeS()*1000*2.5);
		ds = set.getDs();
		double[][] outData = null;

		if(timeout_ms < 1000){
			timeout_ms = 1000;
		}
		conn.setTimeout(timeout_ms);


		//------
		//2. Send the command
		//------

		flushBuffers(false);

		//request the memory field of the board
		if(!sendCommand(Board.NONE, Cmd.READ_MEM_QUERY, String.format("%s%d", board==Board.A?"A":"B", memI))){
			measurementStatus = false;
			return null;
		}

		//------
		//3. Recieve the header
		//------

		long start = System.currentTimeMillis();

		// These 8 bytes are the header length word followed by one skipped word.
		byte[] header = conn.readBytes(8, timeout_ms);
		if(header==null) {
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}
		int headerLength = getIntFrom4Bytes(header, 0);

		int[] iSize;
		if(headerLength>0){

			//------
			//4. Reconstruct the header  
			//------

			//ignore the first four bytes
			getIntFrom4Bytes(header, 4); 
			int nParts = Math.max(0, (Math.min(headerLength, header.length)-8)/4);
			iSize = new int[nParts];
			for(int i=0; i<nParts; i++){
				iSize[i] = getIntFrom4Bytes(header, 8 + i*4);
			}		
		}

		//------
		//5. Read the payload
		//------

		int offset = 4+headerLength;
		// The value is a byte count and is halved to get the sample count, so an odd count drops
		// its last byte. If offset lies beyond the 8 bytes read, getIntFrom4Bytes returns 0 and
		// the result is empty.
		int dataLength = getIntFrom4Bytes(header, offset)/2; //divide by two due to storage in 2 bytes
		byte[] outByte = (dataLength < 0) ? null : conn.readBytes(2*dataLength, timeout_ms);

		if(outByte == null || outByte.length < 2L*dataLength) {
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}

		//debugging
		measurementMillis += System.currentTimeMillis()-start;

		//------
		//6. Store data into the into array
		//------

		double fact = 1.0/Math.pow(2, 16);
		int ub1=0, ub2=0;

		outData = new double[2][dataLength];

		for(int i=0; i<dataLength; i++){

			ub1 = 0x000000ff & outByte[i*2+0];
			ub2 = 0x000000ff & outByte[i*2+1];

			outData[0][i] = i*ds;					

			
			outData[1][i] =  9.877777777777776*(((ub2<<8)+ub1)*fact-0.5);


		}

		return outData;
	}

	/**
	 * Reads a block framed as 4-byte header length (0), 4-byte data length and the data, which the
	 * device sends after a block query such as {@link Cmd#READ_CAL_TABLE} or {@link Cmd#CALC_DATA}.
	 * @return the data bytes, or null if the read failed.
	 */
	private static byte[] readBlock(){
		int timeout_ms = conn.getTimeout();
		byte[] header = conn.readBytes(8, timeout_ms);
		if(header==null || getIntFrom4Bytes(header, 0)!=0) return null;
		int dataLength = getIntFrom4Bytes(header, 4);
		if(dataLength<0) return null;
		return conn.readBytes(dataLength, timeout_ms);
	}

	/**
	 * Reads the calibration table stored on the device (text lines {@code key;values}).
	 * @param verbose whether the table is written to the log.
	 * @return the table, or an empty String if not connected or the read failed.
	 */
	public static String getCalibrationTable(boolean verbose){
		return exchange("getCalibrationTable", () -> doGetCalibrationTable(verbose));
	}

	private static String doGetCalibrationTable(boolean verbose){
		if(!conn.isConnected()){
			return "";
		}
		flushBuffers(false);
		if(!sendCommand(Board.NONE, Cmd.READ_CAL_TABLE, "")) return "";
		byte[] data = readBlock();
		if(data==null){
			performRequestedDisconnect();
			return "";
		}
		String table = new String(data, StandardCharsets.US_ASCII);
		if(verbose) Log.i("calibration table read from device:\n%s", table);
		return table;
	}

	/**
	 * Writes a calibration table to the device; the table is logged.
	 * @return {@code true} if the table was sent.
	 */
	public static boolean sendCalibrationTable(String table){
		return sendCalibrationTable(table, true);
	}

	/**
	 * Writes a calibration table to the device: {@link Cmd#WRITE_CAL_TABLE}, then the table as block
	 * (4-byte header length 0, 4-byte data length, the text), as the firmware is sent.
	 * @param verbose whether the table is written to the log.
	 * @return {@code true} if the table was sent.
	 */
	public static boolean sendCalibrationTable(String table, boolean verbose){
		return exchange("sendCalibrationTable", () -> doSendCalibrationTable(table, verbose));
	}

	private static boolean doSendCalibrationTable(String table, boolean verbose){
		if(!conn.isConnected()){
			return false;
		}
		if(verbose) Log.i("calibration table sent to device:\n%s", table);
		if(!sendCommand(Board.NONE, Cmd.WRITE_CAL_TABLE, "")) return false;
		boolean success = conn.sendBytes(table.getBytes(StandardCharsets.US_ASCII));
		if(!success){
			performRequestedDisconnect();
		}
		return success;
	}

	/**
	 * Writes the calibration table of a calibration file (*.cal) to the device.
	 * @return {@code true} if the table was sent.
	 */
	public static boolean sendCalibrationFile(File calFile){
		if(!conn.isConnected()){
			return false;
		}
		try (FileInputStream in = new FileInputStream(calFile)) {
			return sendCalibrationTable(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		} catch (IOException e) {
			Log.exception(e);
			return false;
		}
	}

	/**
	 * @return the date the calibration table was written to the device, as {@code yyyy;MM;dd;HH;mm}, or an empty
	 * String if not connected.
	 */
	public static String getCalibrationWriteDateStr(){
		return sendQuery(Query.CAL_DATE, null);
	}

	/**
	 * A firmware file whose name names another device model (e.g. "APPH20G_..." for an APPH6000) does not fit the
	 * current device.
	 */
	public static boolean isFirmwareCompatibleToCurrentDevice(File fwFile){
		String name = fwFile.getName().toUpperCase();
		for(DeviceName n : DeviceName.values()){
			if(n.isAPPH() && n!=currentDevice.getEDeviceName() && name.contains(n.name())) return false;
		}
		return true;
	}

	/**
	 * @return the gain stages in dB of the current device.
	 */
	public static double[] getGainStages(){
		return currentDevice.getGainStages();
	}

	/**
	 * @return the prescaler divider of the reference signal expected for the current frequency.
	 */
	public static double getPrescaler(){
		return ConfigManager.getConfig().getPrescaler();
	}

	/**
	 * The path of the last {@link Cmd#SELECT_FPGA_FILTER}: 0 (BP5M), 1 (BP20M), 2 (BP50M).
	 */
	private static int currentPath = 0;

	/**
	 * @return the signal path in use, 0 (BP5M filter or no filter selected), 1 (BP20M) or 2 (BP50M).
	 */
	public static int getCurrentPath(){
		return currentPath;
	}

	/**
	 * @return the buffer sizes (samples) of the six decimation stages, stage 0 first. A size the device does not
	 * give is 2^18.
	 */
	public static List<Integer> getBufferSizeList(){
		List<Integer> list = new ArrayList<Integer>();
		String resp = sendQuery(Query.BUFFER_SIZES, null);
		if(resp!=null && !resp.isEmpty()){
			for(String size : resp.split(",")){
				list.add((int)Helper.parseDouble(size.trim(), Helper.p2(18)));
			}
		}
		while(list.size()<6) list.add((int)Helper.p2(18));
		return list;
	}

	/**
	 * Switches the signal path of the board(s): {@code path} (PN, AM, BB or MUX) on, the other paths off.
	 */
	public static void setPath(Board board, Cmd path){
		for(Cmd p : new Cmd[]{Cmd.PN, Cmd.AM, Cmd.BB, Cmd.MUX}){
			if(p!=path) sendCommand(board, p, "OFF");
		}
		sendCommand(board, path, "ON");
	}

	/**
	 * Reads the sensitivity (Hz/V) of the internal reference of each board and stores it, multiplied by the
	 * prescaler, as {@code refIntSensA/B}. A reply that does not parse keeps the old value.
	 */
	public static void updateSensFromDevice(){
		Config config = ConfigManager.getConfig();
		for(Board b : new Board[]{Board.A, Board.B}){
			sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, b==Board.A?"A":"B");
			double sens = Helper.parseDouble(sendQuery(Query.FM_SENS, null), Double.NaN);
			if(Double.isNaN(sens)) continue;
			if(b==Board.A) config.phn.refIntSensA = getPrescaler()*sens;
			else config.phn.refIntSensB = getPrescaler()*sens;
		}
	}

	/**
	 * Reads the spectra of the last {@link Cmd#FPGA_MEAS} (20G family). The reply to
	 * {@link Cmd#READ_FFT_QUERY} is framed like the one of {@link #readMemAll}: a 4-byte header length H, H header
	 * bytes (the first word is skipped, then one byte count per stage), a 4-byte data length and the data, which
	 * holds for every stage its bins as pairs of 4-byte little-endian floats (real, imaginary).
	 * @param stages the number of stages measured.
	 * @param timeout the timeout in ms.
	 * @return one array of bins per stage, or null if not connected or the read failed.
	 */
	public static List<Complex[]> readMemAll20G(int stages, double timeout){
		return exchange("readMemAll20G", () -> doReadMemAll20G(stages, timeout));
	}

	private static List<Complex[]> doReadMemAll20G(int stages, double timeout){

		if(!conn.isConnected()){
			return null;
		}

		int timeout_ms = (int)timeout;
		int oldTimeout = conn.getTimeout();
		conn.setTimeout(timeout_ms);

		flushBuffers(false);
		sendCommand(Board.NONE, Cmd.READ_FFT_QUERY, "");

		long start = System.currentTimeMillis();

		byte[] header = conn.readBytes(4, timeout_ms);
		int headerLength = getIntFrom4Bytes(header, 0);
		header = (header==null || headerLength<4) ? null : conn.readBytes(headerLength, timeout_ms);
		if(header==null){
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}
		int[] stageBytes = new int[(headerLength-4)/4];
		long requiredBytes = 0;
		for(int i=0; i<stageBytes.length; i++){
			stageBytes[i] = getIntFrom4Bytes(header, 4 + i*4);
			requiredBytes += stageBytes[i];
		}

		byte[] body = conn.readBytes(4, timeout_ms);
		int dataLength = getIntFrom4Bytes(body, 0);
		byte[] data = (body==null || dataLength<requiredBytes) ? null : conn.readBytes(dataLength, timeout_ms);
		if(data==null){
			measurementStatus = false;
			performRequestedDisconnect();
			return null;
		}
		conn.setTimeout(oldTimeout);

		//debugging
		measurementMillis += System.currentTimeMillis()-start;
		Log.c("readMemAll20G: %d of %d stages read", stageBytes.length, stages);

		List<Complex[]> output = new ArrayList<Complex[]>();
		int add = 0;
		for(int s=0; s<stageBytes.length; s++){
			Complex[] bins = new Complex[stageBytes[s]/8];
			for(int i=0; i<bins.length; i++){
				bins[i] = new Complex(Float.intBitsToFloat(getIntFrom4Bytes(data, add + 8*i)),
						Float.intBitsToFloat(getIntFrom4Bytes(data, add + 8*i + 4)));
			}
			output.add(bins);
			add += stageBytes[s];
		}
		return output;
	}

	/**
	 * Reads the comma-separated list the device sends after one of the CALC list commands (e.g.
	 * {@link Cmd#CALC_DATA}), framed as block (see {@link #readBlock()}).
	 * @return the values, or an empty array if not connected or the read failed.
	 */
	public static double[] ATE_readList(){
		return exchange("ATE_readList", () -> doATE_readList());
	}

	private static double[] doATE_readList(){
		if(!conn.isConnected()){
			return new double[0];
		}
		byte[] data = readBlock();
		if(data==null){
			performRequestedDisconnect();
			return new double[0];
		}
		if(data.length==0){
			return new double[0];
		}
		String[] items = new String(data, StandardCharsets.US_ASCII).trim().split(",");
		double[] values = new double[items.length];
		for(int i=0; i<items.length; i++){
			values[i] = Helper.parseDouble(items[i].trim(), Double.NaN);
		}
		return values;
	}

	/**
	 * Searches all enabled connections (LAN, USB, GPIB) for devices.
	 * @param filter the device types to list.
	 * @return a new list of the devices found.
	 */
	public static List<APDevice> searchForDevices(List<DeviceName> filter){
		List<APDevice> list = new ArrayList<APDevice>();
		if(ENABLE_LAN && conLAN!=null) list.addAll(conLAN.searchForDevices(filter));
		if(ENABLE_USB) list.addAll(conUSB.searchForDevices(filter));
		if(ENABLE_GPIB) list.addAll(conGPIB.searchForDevices(filter));
		return list;
	}

	/**
	 * @return the addresses of the other (non-Dorrito) instruments the VISA library finds.
	 */
	public static List<String> searchForNonDorritoDevices(){
		return conUSB.searchForNonDorritoDevices();
	}

	/**
	 * Drives the phase shifter at {@code address} over the VISA library (see
	 * {@link APUSBDeviceConnection#sweepPhaseShifter(String)}).
	 */
	public static void sweepPhaseShifter(String address){
		conUSB.sweepPhaseShifter(address);
	}

	/**
	 * Connects to an APSIN 6010 device and sets its internal parameters.
	 * @param ip					The device's IP address.
	 * @param f						Frequency in Hz
	 * @param pow					Power in {@code dBm}
	 * @param enable			 	Whether the RF output is enabled or not.
	 */
	public static boolean setAPSIN(String ip, double f, double pow, boolean enable){

		PrintWriter outWrite = null;
		Socket apSocket = null;

		try {

			// Port 18 is used, and the three settings go out newline-separated in one write.
			// PrintWriter does not report write errors, so true only confirms that the socket
			// opened.
			apSocket = new Socket(ip, 18);
			outWrite = new PrintWriter(apSocket.getOutputStream(), true);
			// %.0f rounds the frequency to whole Hz and the power to whole dBm.
			String cmd = String.format("SOUR:FREQ %.0f", f);
			cmd+=String.format("\nOUTP:STAT %s", enable?"ON":"OFF");
			cmd+=String.format("\nSOUR:POW %.0f", pow);
			
			outWrite.print(cmd + "\n");
			outWrite.flush();

			apSocket.close();
			return true;

		} catch (IOException e) {
			Log.d("setAPSIN(): failed ("+e.getLocalizedMessage()+")");
			return false;
		} 
	}

	/**
	 * The APSIN connection kept open by {@link #setAPSIN_Frequency} and {@link #setAPSIN_Power} until
	 * {@link #closeAPSIN()}.
	 */
	private static Socket apsinSocket = null;
	private static PrintWriter apsinWriter = null;
	private static String apsinIP = null;

	private static PrintWriter getAPSINWriter(String ip) throws IOException{
		if(apsinSocket==null || apsinSocket.isClosed() || apsinWriter.checkError() || !ip.equals(apsinIP)){
			closeAPSIN();
			apsinSocket = new Socket(ip, 18);
			apsinWriter = new PrintWriter(apsinSocket.getOutputStream(), true);
			apsinIP = ip;
		}
		return apsinWriter;
	}

	/**
	 * Sets frequency (Hz) and power ({@code dBm}) of the APSIN at {@code ip}, over the kept-open connection.
	 */
	public static void setAPSIN_Frequency(String ip, double f, double pow){
		try {
			PrintWriter outWrite = getAPSINWriter(ip);
			outWrite.print(String.format("SOUR:FREQ %.0f\nSOUR:POW %.0f\n", f, pow));
			outWrite.flush();
		} catch (IOException e) {
			Log.d("setAPSIN_Frequency(): failed ("+e.getLocalizedMessage()+")");
		}
	}

	/**
	 * Sets the power ({@code dBm}) of the APSIN at {@code ip}, over the kept-open connection.
	 */
	public static void setAPSIN_Power(String ip, double pow){
		try {
			PrintWriter outWrite = getAPSINWriter(ip);
			outWrite.print(String.format("SOUR:POW %.0f\n", pow));
			outWrite.flush();
		} catch (IOException e) {
			Log.d("setAPSIN_Power(): failed ("+e.getLocalizedMessage()+")");
		}
	}

	/**
	 * Closes the kept-open APSIN connection, if any.
	 */
	public static void closeAPSIN(){
		if(apsinSocket==null) return;
		try {
			apsinSocket.close();
		} catch (IOException e) {
			Log.d("closeAPSIN(): failed ("+e.getLocalizedMessage()+")");
		}
		apsinSocket = null;
		apsinWriter = null;
		apsinIP = null;
	}

	/**
	 * gui stays null until registerGui is called; until then updateGUI uses the main window
	 * {@code Gui.gui}, and does nothing while there is none.
	 */
	private static Gui gui;
	public static void registerGui(Gui newgui){
		gui = newgui;
	}
	
	private static void updateGUI(){
		Gui g = (gui!=null) ? gui : Gui.gui;
		if(g==null) return;
		g.setCurrentDevice(currentDevice);
	}
	
	/**
	 * This bypasses validation and board selection, and it leaves the currentBoard cache
	 * unchanged.
	 */
	public static boolean sendRawCommand(String cmd){
		return exchange("sendRawCommand", () -> doSendRawCommand(cmd));
	}

	private static boolean doSendRawCommand(String cmd){
		if(!conn.isConnected()){
			return false;
		}				
		boolean success = conn.sendCommand(cmd);
		
		if(!success){
			performRequestedDisconnect();
		}				

		return success;
	}
	
	/**
	 * Connects to the first available LAN address in the net. This is not recommended!
	 */
	public static void connectToFirst(){
		List<DeviceName> filter = new ArrayList<DeviceName>();
		filter.add(DeviceName.APPH6000);
		
		// The TreeSet uses APDevice's ordering to drop duplicates and to fix the order in which
		// devices are tried.
		Set<APDevice> set = new TreeSet<>();
		
		ArrayList<DeviceConnection> conVect = new ArrayList<>();
		conVect.add(conLAN);
		
		for(DeviceConnection c : conVect){
			
			// The LAN connection is skipped when ENABLE_LAN is false at call time.
			if((c instanceof LANDeviceConnection) && !ENABLE_LAN) continue;
			if(c==null) continue;
			
			List<APDevice> devList = c.searchForDevices(filter);
			
			set.addAll(devList);
		}
		
		for(APDevice chDev : set){
			
			if(chDev == null) continue;
	
			ConnectionManager.setCurrentDevice(chDev);
			if(!ConnectionManager.getCurrentDevice().isValid()) continue;
	
			if(!APVersionControl.isFWCompatible(ConnectionManager.getCurrentDevice().getFWVersion())) {
				if(!APVersionControl.isFWValid(ConnectionManager.getCurrentDevice().getFWVersion())){
					ConnectionManager.setCurrentDevice(new APDevice(DeviceName.NONE));
				}			
			};	
			
			// The search stops at the first device that remains connected.
			if(isConnected()) return;
		}

		
	}

}
