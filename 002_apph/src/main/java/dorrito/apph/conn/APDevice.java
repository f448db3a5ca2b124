/*
 * Models one measurement instrument reached over LAN, USB or GPIB, and fills its fields from an
 * identification reply, a LAN broadcast packet, a '::'-separated resource string or explicit
 * values. Every setter first calls clear() and then processSerial(), which decodes the
 * 18-character serial digit by digit into model, casing, boards, options and internal reference.
 * The query methods (voltage ranges, tuning limits, frequency limits, gain stages) are then
 * lookups on those decoded enums. The nested enums carry display names plus per-board constants,
 * and ADBoard may ask the current connection for a sampling rate that the outer class caches.
 * equals, compareTo and toString key on connection type first, then on serial, address or device
 * index.
 */
package dorrito.apph.conn;

import dorrito.apph.config.Reference.Ref;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OEMManager.Brand;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APDevice implements Comparable<Object> {

	public enum DeviceName {
		/**
		 * Display names come from OEMManager when the enum class initializes; UNKNOWN and NONE use
		 * fixed text.
		 */
		APPH6000(OEMManager.getAPPH6000Name()),
		APPH20G(OEMManager.getAPPH20GName()),
		APPH30G(OEMManager.getAPPH30GName()),
		APPH6040(OEMManager.getAPPH6040Name()),
		APSIN6010(OEMManager.getAPSIN6010Name()),
		APSIN20G(OEMManager.getAPSIN20GName()),
		UNKNOWN("Unknown"),
		NONE("None");
		
		
		private String name = "";
		DeviceName(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
		
		/**
		 * True only for the four APPH constants; the APSIN models, UNKNOWN and NONE give false.
		 */
		public boolean isAPPH(){
			return (this==APPH20G
					||this==APPH30G
					||this==APPH6000
					||this==APPH6040);
		}
	};
	
	public enum UserInterface {
		DISP("DISP"),
		HC("HC"),
		TOUCH_PANEL("Touch panel"),
		NONE("None");
		
		private String name = "";
		UserInterface(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	};
	
	public enum ControllerBoard {
		ARM_CONT_1D("ARM Controller 1D"),
		NONE("None");
		
		
		private String name= "";
		ControllerBoard(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	};
	
	public enum AnalogBoard {
		ANALOG_1C("Analog 1C"),
		ANALOG_1D("Analog 1D"),
		ANALOG_1E("Analog 1E"),
		ANALOG_1F("Analog 1F"),
		ANALOG20G_1B("Analog 1B"),
		ANALOG20G_1C("Analog 1C"),
		NONE("None");
		
		private String name="";
		AnalogBoard(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
		
		/**
		 * ANALOG_1F and the two 20G boards each return their own four-element array, while every
		 * other board, NONE included, falls through to a three-element array. A fresh array is
		 * built on each call, so a caller may change it without affecting later callers.
		 */
		public double[] getCArray(){
			if(this==ANALOG_1F){
				return(new double[] { 2e-07, 9.4e-07, 9.4e-06, 0.0001 });
			}else if(this==ANALOG20G_1B){
				return(new double[] { 2e-07, 9.4e-07, 1.4e-05, 0.000109 });
			}else if(this==ANALOG20G_1C){
				return(new double[] { 2e-07, 9.4e-07, 1.88e-06, 3.76e-06 });
			}
			return(new double[] { 1e-08, 8e-07, 7.2e-05 }); 
		}
	};
	
	public enum ADBoard {
		
		APPH_AD_1B("AD 1B"),
		APPH_AD_1C("AD 1C"),
		APPH_ADFPGA_1B("ADFPGA 1B"),
		APPH_ADFPGA_1C("ADFPGA 1C"),
		
		NONE("None");
		
		private String name="";
		private static final double BASE_FS_FPGA = 1.25E08;//Hz
		private static final double BASE_FS_AD = 4.128E06;//Hz
		
		ADBoard(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}

		/**
		 * Ranges are symmetric around zero, with getMaxVolt mirroring these values; APPH_AD_1B and
		 * NONE share the default branch.
		 */
		public double getMinVolt(){
			if(this==APPH_ADFPGA_1B){
				return -1.000;
			}else if(this==APPH_ADFPGA_1C){
				return -0.8;
			}else if(this==APPH_AD_1C){
				return -1.1885;
			}
			return -4.938888888888888;
		}
		
		public double getMaxVolt(){
			if(this==APPH_ADFPGA_1B){
				return 1.000;
			}else if(this==APPH_ADFPGA_1C){
				return 0.8;
			}else if(this==APPH_AD_1C){
				return 1.1885;
			}
			return 4.938888888888888;
		}
		
		/**
		 * Same width for every board, NONE included.
		 */
		public int getBits(){
			return 16;
		}
		
		/**
		 * With firmware at or above 0.4.14beta7, the rate is queried from whichever device
		 * ConnectionManager reports as current, not necessarily the one holding this board. Any
		 * exception on that path, such as no current device or a reply Double.parseDouble rejects,
		 * is swallowed and the fixed value below is used: both FPGA boards give BASE_FS_FPGA, all
		 * others BASE_FS_AD.
		 */
		public double getBaseSamplingRate(){
			try {
				if(APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.14beta7")){
					String res = ConnectionManager.sendQuery(ConnectionManager.Query.SAMPLING_RATE);
					return Double.parseDouble(res);
				}
			} catch (Exception e) {}
			
			if(this==APPH_ADFPGA_1B){
				return BASE_FS_FPGA;
			}else if(this==APPH_ADFPGA_1C){
				return BASE_FS_FPGA;
			}
			return BASE_FS_AD;
		}
	};
	
	public enum ConnectionType{
		USB("USB"),
		GPIB("GPIB"),
		LAN("LAN"),
		NONE("None");
		
		private String name="";
		ConnectionType(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	};
	
	public enum Case {
		PORTABLE("Portable"),
		RACKMOUNT_1U("19\" 1U"),
		RACKMOUNT_3U("19\" 3U"),
		NONE("None");
		
		private String name="";
		Case(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	};
	
	/**
	 * A device holds a single value, so in the 20G family the XCORR option and the supply options
	 * exclude each other.
	 */
	public enum DeviceOption{
		XCORR,
		SUPPLY_APPH6000,
		SUPPLY_5V,
		SUPPLY_13V,

		NONE
	};
	
	
	private String hostName;
	private String serial;
	private String options;
	private DeviceOption deviceOptions;
	private String fwVersion;
	private InetAddress ip;
	private String company;
	private String macAdress = "";
	private Brand brand = Brand.DORRITO;
	
	private ConnectionType connectionType;
	
	private DeviceName deviceName;
	private Case casing;
	private UserInterface userInterface;
	private ControllerBoard controllerBoard;
	private AnalogBoard analogBoard;
	private boolean crossCorrelation = false;
	private boolean highPowerOption = false;
	private boolean gpibOption = false;
	private ADBoard adBoard;
	private Ref reference;
	/**
	 * Last four digits of the serial, set by processSerial; stays 0 when the serial is not
	 * decoded.
	 */
	private int deviceIndex;
	private byte[] usbDesc;
	/**
	 * Also holds the GPIB address for GPIB devices, and getGPIBAdress reads this same field.
	 */
	private String usbAdress;
	
	public APDevice(){
		clear();
	}
	
	/**
	 * Only the name is set; the serial stays at the nine-digit default from clear(), so isValid()
	 * returns false for such a device.
	 */
	public APDevice(DeviceName name){
		clear();
		deviceName = name;
	}
	
	/**
	 * company, MAC, usbDesc and usbAdress are not reset here and survive every setDevice
	 * call.
	 */
	public void clear(){
		connectionType = ConnectionType.NONE;
		deviceName = DeviceName.NONE;
		hostName = "NONE";
		serial = "000000000";
		options = "NONE";
		deviceOptions = DeviceOption.NONE;
		fwVersion = "0.0";
		
		casing = Case.NONE;
		userInterface = UserInterface.NONE;
		controllerBoard = ControllerBoard.NONE;
		analogBoard = AnalogBoard.NONE;
		crossCorrelation = false;
		highPowerOption = false;
		gpibOption = false;
		adBoard = ADBoard.NONE;
		reference = Ref.EXTERNAL;
		deviceIndex = 0;
		brand = Brand.DORRITO;
		// Resetting the cache makes the next getBaseSamplingRate call ask the board again for the
		// newly decoded device.
		baseSamplingRate = 0.0;
		
		byte[] addr = new byte[4];
		try {
			ip = InetAddress.getByAddress(addr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Expects at least four comma-separated fields in the order company, host name, serial,
	 * firmware; extra fields are ignored. Fewer fields make nextToken throw NoSuchElementException
	 * after clear() has already run. A null or empty reply returns before clear(), leaving the
	 * previous state intact.
	 */
	public void setDeviceFromIDN(ConnectionType connType,String response, InetAddress _ip){
		if(null==response||response.isEmpty()){
			return;
		}
		clear();
		connectionType = connType;
		StringTokenizer st = new StringTokenizer(response, ",");
		company = st.nextToken();
		hostName = st.nextToken();
		serial = st.nextToken();
		fwVersion = st.nextToken();
		ip = _ip;
		processSerial();
	}
	/**
	 * Fixed-width packet: characters 21-50 are the host name, 51-80 the serial and 81-86 the
	 * firmware, each trimmed. A message shorter than 111 characters returns false, but only after
	 * clear(), the LAN type and the address were applied. A null message throws
	 * NullPointerException at length().
	 */
	public boolean setDeviceFromBroadcast(String message, InetAddress _ip){
		
		clear();
		connectionType = ConnectionType.LAN;
		ip = _ip;
	
		if(message.length()<111){
			return(false);
		}
		options = "";
		deviceOptions = DeviceOption.NONE;
		
		hostName =  message.substring(21, 51).trim();
		serial   =  message.substring(51, 81).trim();
		fwVersion=  message.substring(81, 87).trim();			
		// An all-blank firmware field becomes "-1" rather than an empty string.
		if(fwVersion.length()==0){
			fwVersion = "-1";
		}
		
		// Trimming can shorten the serial below 18 characters; processSerial then only logs it and
		// the model stays NONE.
		processSerial();
		
		return(true);
	}
	
	
	/**
	 * Returns false when the resource string does not end in INSTR preceded by a well-formed
	 * serial; the USB type and the copied descriptor are kept even then. desc must be non-null
	 * because it is cloned.
	 */
	public boolean setDeviceFromUSBDesc(String devStr, byte[] desc){
		clear();
		connectionType = ConnectionType.USB;
		usbDesc = desc.clone();
		serial = getValidSerialFromUSB(devStr);
		if(null==serial){
			return false;
		}
		options = "";
		deviceOptions = DeviceOption.NONE;
		// StringTokenizer treats each ':' as a separate delimiter and skips empty tokens, so "::"
		// splits the same as ":".
		StringTokenizer st = new StringTokenizer(devStr,"::");
		//leave loop with last token in hostname 
		while(st.hasMoreTokens()){
			hostName = st.nextToken();
		}
		fwVersion = "0.0.0";

		processSerial();
		
		return(true);
	}
	/**
	 * Unlike setDeviceFromUSBDesc, the serial is not validated here; processSerial decodes it only
	 * if it has 18 characters.
	 */
	public void setUSBDevice(String hostname,String serial,String usbAddress){
		clear();
		connectionType = ConnectionType.USB;
		usbAdress = usbAddress;
		this.serial = serial;
		hostName = hostname;

		processSerial();
	}
	public void setGPIBDevice(String hostname,String serial,String gpibAddress){
		clear();
		connectionType = ConnectionType.GPIB;
		usbAdress = gpibAddress;
		this.serial = serial;
		hostName = hostname;

		processSerial();
	}
	public String getGPIBAdress() {
		return getUSBAdress();
	}
	public String getUSBAdress(){
		return usbAdress;
	}
	public byte[] getUSBDesc(){
		return usbDesc;
	}
	
	/**
	 * Example: "USB0::A::B::123-456789012-0001::INSTR" returns "123-456789012-0001". A last token
	 * other than INSTR (case ignored), or a preceding token that fails isSerial, returns null.
	 * With a single token, secondToLast stays empty and fails the check.
	 */
	public static String getValidSerialFromUSB(String devStr){
		StringTokenizer st = new StringTokenizer(devStr,"::");
		String secondToLast = "";//SERIAL
		String lastStr = "";//INSTR
		//leave loop with the last two tokens
		while(st.hasMoreTokens()){
			secondToLast = lastStr;
			lastStr = st.nextToken();
		}
		
		if(lastStr.equalsIgnoreCase("INSTR")){
			if(isSerial(secondToLast)){
				return secondToLast;
			}
		}	
		return null;
	}
	
	/**
	 * Accepts exactly the layout ddd-ddddddddd-dddd: 18 characters split by '-' into groups of 3,
	 * 9 and 4, each passing isNumeric.
	 */
	private static boolean isSerial(String ser){

		if(null == ser){return false;}

		if(ser.length()!=18){return false;}
		StringTokenizer st = new StringTokenizer(ser,"-");
		if(st.countTokens()!=3){return false;}
		String first = st.nextToken();
		String second = st.nextToken();
		String third = st.nextToken();
		if(((first.length() == 3) && (second.length() == 9) && (third.length() == 4) ) ){
			if(isNumeric(first) && isNumeric(second) && isNumeric(third) ){
				return true;
			}else{
				return false;			
			}
		}else{
			return false;			
		}
	}
	public static boolean isIP(String in){
		if(null==in||in.equals("")){
			return(false);
		}
		Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher matcher = pattern.matcher(in);

		if(matcher.find()){
		    if(matcher.group().equals(in)){
		    	return(true);
		    }
		}
		return false;
	}
	/**
	 * Accepts an optional sign, digits and an optional fraction with digits after the point; an
	 * empty string fails and a null argument throws NullPointerException.
	 */
	public static boolean isNumeric(String inputData) {
        return inputData.matches("[-+]?\\d+(\\.\\d+)?");
    }

	
	public double getMinADCVolt(){
		return adBoard.getMinVolt();
	}
	public double getMaxADCVolt(){
		return adBoard.getMaxVolt();
	}
	
	/**
	 * Bounds come from the decoded internal reference, which stays EXTERNAL when the serial names
	 * none.
	 */
	public double getMinISVolt(){
		return reference.getMinVolt();
	}
	public double getMaxISVolt(){
		return reference.getMaxVolt();
	}
	
	public int getADCBits(){
		return adBoard.getBits();
	}
	
	/**
	 * Only the length is checked, not the digits, so a non-numeric tail makes Integer.parseInt
	 * throw NumberFormatException. Worked example for "221-112102700-0007": s[0]='2' APPH,
	 * s[1]='2' APPH20G, s[2]='1' portable, s[4]='1' DISP, s[5]='1' ARM controller, s[6]='2'
	 * ANALOG20G_1C, s[7]='1' XCORR plus crossCorrelation, s[9]='2' ADFPGA_1C, s[10]='7' APIS_1A,
	 * giving index 7.
	 */
	private void processSerial(){
		if(serial.length()==18){
			char[] s =serial.toCharArray();
			// each leading digit encodes class, type, case, interface, boards and options; the last four digits are the index
			
			deviceName = DeviceName.UNKNOWN;
			
			// A first digit other than 1, 2, 4 or 5 matches neither branch, leaving UNKNOWN and
			// index 0.
			if(s[0]=='1' || s[0]=='4' ){//APSIN starts with 1 or 4
				// An APSIN serial sets only the model and index; boards, casing, brand and
				// reference keep the clear() defaults, and a second digit other than 1 or 2 leaves
				// UNKNOWN.
				if(s[1]=='1'){
					deviceName = DeviceName.APSIN6010;
				}else if (s[1]=='2'){
					deviceName = DeviceName.APSIN20G;
				}
				
				deviceIndex = Integer.parseInt(serial.substring(14, 18));
				
			}else if(s[0]=='2' || s[0]=='5'){//APPH starts with 2 or 5
				
				// brand is reset to DORRITO by clear(); only an APPH serial starting with 5
				// changes it.
				if(s[0]=='5'){
					brand = Brand.BNC;
				}else{
					brand = Brand.DORRITO;
				}
				
				// The 6000 and 30G models share this decoding; an unlisted digit at s[6] falls
				// back to ANALOG_1F, and one at s[9] falls back to APPH_AD_1C.
				if(s[1]=='1' || s[1]=='3' ){
					if(s[1]=='1'){
						deviceName = DeviceName.APPH6000;
					}else if (s[1]=='3'){
						deviceName = DeviceName.APPH30G;
					}
					if(s[6]=='1'){
						analogBoard = AnalogBoard.ANALOG_1C;
					}else if (s[6]=='2'){
						analogBoard = AnalogBoard.ANALOG_1D;
					}else if (s[6]=='3'){
						analogBoard = AnalogBoard.ANALOG_1E;
					}else if (s[6]=='4'){
						analogBoard = AnalogBoard.ANALOG_1F;
					}else{
						analogBoard = AnalogBoard.ANALOG_1F;
					}
					
					// Always set for this family, so isSupplyAvailable() is true for every decoded
					// APPH6000 and APPH30G.
					deviceOptions = DeviceOption.SUPPLY_APPH6000;
					
					if(s[9]=='1'){
						adBoard = ADBoard.APPH_AD_1B;
					}else if (s[9]=='2'){
						adBoard = ADBoard.APPH_AD_1C;
					}else {
						adBoard = ADBoard.APPH_AD_1C;
					}
					
					// A digit with no branch leaves the reference at EXTERNAL from clear().
					if(s[10]=='1'||s[10]=='2'){
						reference = Ref.INTERNAL_6010;
					}else if (s[10]=='3'){
						reference = Ref.INTERNAL_IS400_VCXO;
					}else if (s[10]=='4'){
						reference = Ref.INTERNAL_IS400_OCXO;
					}else if (s[10]=='5'){
						reference = Ref.INTERNAL_IS6G;
					}else if (s[10]=='6'){
						reference = Ref.INTERNAL_IS400_OCXO_15V;
					}
					
				}else if(s[1]=='2' || s[1]=='4' ){
					// The 20G and 6040 models use the FPGA AD boards and the 20G analog boards,
					// both defaulting to the 1C revision.
					if(s[1]=='2'){
						deviceName = DeviceName.APPH20G;
					}else if (s[1]=='4'){
						deviceName = DeviceName.APPH6040;
					}
					if(s[6]=='1'){
						analogBoard = AnalogBoard.ANALOG20G_1B;
					}else if (s[6]=='2'){
						analogBoard = AnalogBoard.ANALOG20G_1C;
					}else {
						analogBoard = AnalogBoard.ANALOG20G_1C;
					}
					
					// deviceOptions holds one value, so here XCORR and a supply option cannot both
					// be set; the crossCorrelation flag further down is set from the same digit
					// independently.
					if(s[7]=='1'){
						deviceOptions = DeviceOption.XCORR;
					}else if (s[7]=='2'){
						deviceOptions = DeviceOption.SUPPLY_5V;
					}else if (s[7]=='3'){
						deviceOptions = DeviceOption.SUPPLY_13V;
					}else{
						deviceOptions = DeviceOption.NONE;
					}
					
					if(s[9]=='1'){
						adBoard = ADBoard.APPH_ADFPGA_1B;
					}else if (s[9]=='2'){
						adBoard = ADBoard.APPH_ADFPGA_1C;
					}else {
						adBoard = ADBoard.APPH_ADFPGA_1C;
					}
					
					// Only digits 5, 6 and 7 choose a reference in this family.
					if(s[10]=='5'){
						reference = Ref.INTERNAL_IS6G;
					}else if (s[10]=='6'){
						reference = Ref.INTERNAL_IS400_OCXO_15V;
					}else if (s[10]=='7'){
						reference = Ref.INTERNAL_APIS_1A;
					}
					
				}
				
				// The remaining digits are decoded the same way for all APPH models; with an
				// unlisted digit, each field keeps its clear() default.
				if(s[2]=='1'){
					casing = Case.PORTABLE;
				}else if (s[2]=='2'){
					casing = Case.RACKMOUNT_1U;
				}else if (s[2]=='3'){
					casing = Case.RACKMOUNT_3U;
				}
				
				
				
				if(s[4]=='0'){
					userInterface = UserInterface.NONE;
				}else if (s[4]=='1'){
					userInterface = UserInterface.DISP;
				}else if (s[4]=='2'){
					userInterface = UserInterface.HC;
				}else if (s[4]=='3'){
					userInterface = UserInterface.TOUCH_PANEL;
				}
				
				if(s[5]=='1'){
					controllerBoard = ControllerBoard.ARM_CONT_1D;
				}
				
				// In the 6000 family, s[7]='1' sets this flag while deviceOptions stays
				// SUPPLY_APPH6000.
				if(s[7]=='1'){
					crossCorrelation = true;
				}
				if(s[8]=='1'){
					highPowerOption = true;
				}
				
				if(s[11]=='1'){
					gpibOption = true;
				}
				
				
				
				// The four characters after the second '-'; for "...-0007" the index is 7.
				deviceIndex = Integer.parseInt(serial.substring(14, 18));
				
			}
		}else{
			// A serial of the wrong length leaves every decoded field at its clear() default, with
			// the model NONE.
			Log.e("invalid serial: '%s' (hostname: %s)",serial,hostName);
		}

	}

	/**
	 * Checks the full digit layout, which is stricter than the length test in processSerial.
	 */
	public boolean isValid() {
		return isSerial(serial);
	}

	public DeviceName getEDeviceName() {
		return deviceName;
	}

	public String getHostName() {
		return hostName;
	}
	public String getSerial() {
		return serial;
	}

	public String getOptionsAsString() {
		return options;
	}

	public String getFWVersion() {
		return fwVersion;
	}
	public InetAddress getIPAddress() {
		return ip;
	}
	
	/**
	 * False when the reference is EXTERNAL, since none of the four checks matches it.
	 */
	public boolean hasInternalSource() {
		return (hasInternal6010Source()||hasIS400Source()||hasIS6GSource()||hasAPISSource());
	}
	
	public boolean hasAPISSource() {
		if(reference == Ref.INTERNAL_APIS_1A){
			return(true);
		}
		return(false);
	}
	public boolean hasInternal6010Source() {
		if(reference == Ref.INTERNAL_6010){
			return(true);
		}
		return(false);
	}
	public boolean hasIS400Source() {
		if(reference == Ref.INTERNAL_IS400_VCXO
				|| reference == Ref.INTERNAL_IS400_OCXO
				|| reference == Ref.INTERNAL_IS400_OCXO_15V
				){
			return(true);
		}
		return(false);
	}
	public boolean hasIS6GSource() {
		if(reference == Ref.INTERNAL_IS6G){
			return(true);
		}
		return(false);
	}
	public boolean hasOCXO() {
		if(reference == Ref.INTERNAL_IS400_OCXO){
			return(true);
		}
		return(false);
	}
	
	public boolean hasOCXO_15V() {
		if(reference == Ref.INTERNAL_IS400_OCXO_15V){
			return(true);
		}
		return(false);
	}

	/**
	 * Tuning range per reference: INTERNAL_6010 gives -5 to 5; APIS_1A, IS400 OCXO_15V and IS6G
	 * give 0 to 15; the other IS400 variants and any other reference give 0 to 5.
	 */
	public double getTuneMin() {
		if(reference == Ref.INTERNAL_APIS_1A){
			return 0;
		}
		if(reference == Ref.INTERNAL_IS400_OCXO){
			return 0;
		}
		if(reference == Ref.INTERNAL_IS400_VCXO){
			return 0;
		}
		if(reference == Ref.INTERNAL_IS400_OCXO_15V){
			return 0;
		}
		if(reference == Ref.INTERNAL_IS6G){
			return 0;
		}
		if(reference == Ref.INTERNAL_6010){
			return -5;
		}
		return 0;
	}

	public double getTuneMax() {
		if(reference == Ref.INTERNAL_APIS_1A){
			return 15;
		}
		if(reference == Ref.INTERNAL_IS400_OCXO){
			return 5;
		}
		if(reference == Ref.INTERNAL_IS400_VCXO){
			return 5;
		}
		if(reference == Ref.INTERNAL_IS400_OCXO_15V){
			return 15;
		}
		if(reference == Ref.INTERNAL_IS6G){
			return 15;
		}
		if(reference == Ref.INTERNAL_6010){
			return 5;
		}
		return 5;
	}

	public boolean hasCrosscorrelation() {
		return(crossCorrelation);
	}
	public boolean hasHighPower() {
		return(highPowerOption);
	}

	/**
	 * Zero-padded to four digits, so index 7 gives "0007".
	 */
	public String getDeviceID() {
		return(String.format("%04d",deviceIndex));
	}

	public AnalogBoard getAnalogBoard() {
		return analogBoard;
	}

	public String getIPAddressAsString() {
		if(getConnectionType()==ConnectionType.USB){
			return(getUSBAdress());
		}else if(getConnectionType()==ConnectionType.GPIB){
			return(getGPIBAdress());
		}
		String out = ip.getHostAddress();
		if(isIP(out)){
			return(out);
		}
		return "0.0.0.0";
	}

	public void setConnectionType(ConnectionType connType) {
		connectionType = connType;
	}
	public ConnectionType getConnectionType(){
		return connectionType;
	}
	/**
	 * Orders first by connection type ordinal, giving USB, GPIB, LAN, NONE, and two USB or two
	 * GPIB devices compare equal regardless of serial. Same-type LAN or NONE devices are ordered
	 * by index in descending order: indices 3 and 7 give 7 - 3 = 4, so index 7 sorts before 3.
	 */
	@Override
	public int compareTo(Object o) {
		if( o == null || getClass() != o.getClass() ){
			return 1;
		}
		
		APDevice oAPD = (APDevice)o;
		if(oAPD.getConnectionType() != getConnectionType()){
			return Integer.compare(getConnectionType().ordinal(), oAPD.getConnectionType().ordinal());
		}else if(getConnectionType()==ConnectionType.USB && oAPD.getConnectionType()==ConnectionType.USB){
			return 0;
		}else if(getConnectionType()==ConnectionType.GPIB && oAPD.getConnectionType()==ConnectionType.GPIB){
			return 0;
		}
		
		// aStr and bStr only gate the two early returns; the ordering itself uses the device IDs.
		String aStr = getIPAddressAsString().replace('.', '0');
		String bStr = oAPD.getIPAddressAsString().replace('.', '0');
		
		if(aStr.startsWith("USB")||bStr.startsWith("USB")
				||aStr.startsWith("GPIB")||bStr.startsWith("GPIB")){
			return (-1);
		}
		if(aStr.isEmpty() || bStr.isEmpty()){
			return -1;
		}
		
		double a = Double.parseDouble(getDeviceID());
		double b = Double.parseDouble(oAPD.getDeviceID());
		
		return((int) (b-a));
	}
	
	/**
	 * Devices are equal only with the same connection type; USB and GPIB devices then match on
	 * serial (two null serials match), and all others on their address string.
	 */
	@Override
	public boolean equals(Object o) {
		if( o == null || getClass() != o.getClass() ){
			return false;
		}
		
		APDevice oAPD = (APDevice)o;
		
		if(oAPD.getConnectionType() != getConnectionType()){
			return false;
		}
		
		if(getConnectionType()==ConnectionType.USB && oAPD.getConnectionType()==ConnectionType.USB){
			return java.util.Objects.equals(getSerial(), oAPD.getSerial());
		}else if(getConnectionType()==ConnectionType.GPIB && oAPD.getConnectionType()==ConnectionType.GPIB){
			return java.util.Objects.equals(getSerial(), oAPD.getSerial());
		}
		
		String aStr = getIPAddressAsString().replace('.', '0');
		String bStr = oAPD.getIPAddressAsString().replace('.', '0');
		if(aStr.isEmpty() || bStr.isEmpty()){
			return false;
		}
		
		// A match needs both the numeric value of the address with dots turned into '0' and the
		// exact address text to agree.
		double a = Double.parseDouble(aStr);
		double b = Double.parseDouble(bStr);
		
		if(a==b && getIPAddressAsString().equals(oAPD.getIPAddressAsString())){
			return true;
		}	
		return(false);
	}
	@Override
	public String toString(){
		
		String connStr = "???";
		
		if(connectionType == ConnectionType.LAN){
			connStr = ip.getHostAddress();
		}else if(connectionType == ConnectionType.USB){
			connStr = "USB";
		}else if(connectionType == ConnectionType.GPIB){
			connStr = "GPIB";
		}else{
			return connStr + ": " + hostName;
		}
		
		
		String devStr = hostName;
		if(!isValid()){
			return connStr + ": Unknown";
		}else{
			if(deviceName.isAPPH()){
				return String.format("%04.0f: ",Double.valueOf(deviceIndex))+devStr+" ("+connStr+")";	
			}
			return String.format("%04.0f: %s (%s)",Double.valueOf(deviceIndex),devStr,connStr);
		}
	}
	
	
	/**
	 * Lists company and decoded hardware one per line; company is null until setDeviceFromIDN sets
	 * it, and string concatenation prints it as "null".
	 */
	public String extendedString(){
		String outStr ="";
		
		outStr += "company:    "+company+"\n";
		outStr += "name:       "+hostName+"\n";
		outStr += "connection: "+connectionType+"\n";
		outStr += "serial:     "+serial+"\n";
		outStr += "  Device:       "+deviceName+"\n";
		outStr += "  Case:         "+casing+"\n";
		outStr += "  XCorr:        "+crossCorrelation+"\n";
		outStr += "  High Power:   "+highPowerOption+"\n";
		outStr += "  Contr. Board: "+controllerBoard.name+"\n";
		outStr += "  AD Board:     "+adBoard.name+"\n";
		outStr += "  Analog Board: "+analogBoard.name+"\n";
		outStr += "  Int. Source:  "+reference+"\n";
		outStr += "  Index:        "+deviceIndex+"\n";
		outStr += "fw:         "+fwVersion;
		return(outStr);
	}

	public String getMAC() {
		return(macAdress);
	}
	/**
	 * Requires six two-digit hex pairs joined by ':', for example "0A:1B:2C:3D:4E:5F"; '-'
	 * separators fail.
	 */
	private static boolean isValidMAC(String mac){
		if(null==mac){
			return(false);
		}
        Matcher m = Pattern.compile("^([0-9a-fA-F]{2}(:|$)){6}$").matcher(mac);
        return(m.matches());
	}

	/**
	 * Anything not matching that pattern is replaced by "not available" rather than kept.
	 */
	public void setMAC(String mac) {
		if(isValidMAC(mac)){
			macAdress = mac;
		}else{
			macAdress = "not available";
		}
	}
	public Ref getAvailableInternalSource(){
		return reference;
	}
	
	public double[] getCArray(){
		return(analogBoard.getCArray());
	}

	/**
	 * An IS400 reference takes precedence over the model, capping a 20G, 30G or 6040 at 3.2 GHz;
	 * models not listed get the 6000 value.
	 */
	public double getMaxPowerFrequency() {
		if(hasIS400Source()){
			return 3.2e9;
		}else if(isAPPH30G() || isAPPH20G()){
			return 15e9;
		}else if(isAPPH6040()){
			return 7.1e9;
		}else if(isAPPH6000()){
			return 6.1e9;
		}
		return 6.1e9;
	}
	
	/**
	 * Same precedence as getMaxPowerFrequency with different limits; APSIN, UNKNOWN and NONE get
	 * 6.1 GHz.
	 */
	public double getMaxDutFrequency(){
		if(hasIS400Source()){
			return 3.2e9;
		}else if(isAPPH30G() || isAPPH20G()){
			return 26.6e9;
		}else if(isAPPH6040()){
			return 7.05e9;
		}else if(isAPPH6000()){
			return 6.1e9;
		}
		return 6.1e9;
	}
	
	/**
	 * Cache for the board rate: 0.0 means not yet fetched, and clear() resets it so a newly
	 * decoded device queries again.
	 */
	double baseSamplingRate = 0.0;
	/**
	 * A result of zero or less is not cached, so each later call asks the board again.
	 */
	public double getBaseSamplingRate(){
		if(adBoard==null)return ADBoard.BASE_FS_AD;
		if(baseSamplingRate>0.0)
			return baseSamplingRate;
		else
			baseSamplingRate = adBoard.getBaseSamplingRate();
		return baseSamplingRate;
	}
	
	/**
	 * The 20G family (20G and 6040) has four stages; all other devices, including APSIN and
	 * unknown models, get seven stages from 0 to 60 in steps of 10.
	 */
	public double[] getGainStages() {
		if (isAPPH20GFamily() ) {
			return new double[] {0, 20, 26, 46};
		}else{
			return new double[]{0, 10, 20, 30, 40, 50, 60};
		}
	}
	
	/**
	 * Accepts arrays of 3 to 7 values, each between 0 and 70 inclusive.
	 */
	@SuppressWarnings("unused")
	private boolean checkGainStagesFeasability(double[] d) {
		if (d.length<3||d.length>7) {
			return false;
		} else {					
			for (double dd : d) {
				if (dd<0||dd>70) {
					return false;
				}
			}
		}
		
		return true;
	}

	public boolean isAPPH() {
		return deviceName.isAPPH();
	}
	
	public boolean isAPPH20GFamily() {
		return (isAPPH20G() || isAPPH6040());
	}
	public boolean isAPPH20G() {
		return deviceName == DeviceName.APPH20G;
	}

	public boolean isAPPH30G() {
		return deviceName == DeviceName.APPH30G;
	}
	public boolean isAPPH6000() {
		return deviceName == DeviceName.APPH6000;
	}
	public boolean isAPPH6040() {
		return deviceName == DeviceName.APPH6040;
	}
	public boolean hasGBIP(){
		return gpibOption;
	}
	/**
	 * The brand is decoded from the serial's first digit in processSerial, where 5 selects the
	 * alternate brand and anything else keeps the default; this method picks between two fixed
	 * name strings.
	 */
	public String getCompanyShortName() {
		if (getDeviceBrand()== Brand.BNC) {
			return "Northwind";
		}
		return "Acme";
	}
	public String getCompanyLongName() {
		if (getDeviceBrand() == Brand.BNC) {
			return "Northwind Instruments Corporation";
		}
		return "Acme Instruments Ltd.";
	}

	public Brand getDeviceBrand() {
		return brand;
	}
	
	/**
	 * True for any of the three supply options; XCORR or NONE give false.
	 */
	public boolean isSupplyAvailable() {
		return deviceOptions==DeviceOption.SUPPLY_APPH6000||deviceOptions==DeviceOption.SUPPLY_5V||deviceOptions==DeviceOption.SUPPLY_13V;
	}

}
