package dorrito.apph.conn;

import dorrito.apph.main.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The APDevice class represents a specific device and is able to set the specific parameter for this device.
 * <br>It also processes the serial and returns all parameter as booleans.
 *
 */
public class APDevice implements Comparable<Object>{

	/*
	 * enum types
	 */
	/** An enumeration for the device name. Used for setting, identifying and comparing the device type **/
	public enum eDeviceName {
		APPH6000		("APPH6000"),
		APSIN6010		("APSIN6010"),
		APSIN20G		("APSIN20G"),
		UNKNOWN			("Unknown"),
		NONE			("None");
		
		private String name = "";
		
		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eDeviceName(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the Connection Type between APPH and Host. Used for setting and finding correct DeviceIO **/
	public enum eConnectionType {
		USB				("USB"),
		GPIB			("GPIB"),
		LAN				("LAN"),
		NONE			("None");
		
		private String name = "";
		
		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eConnectionType(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the different cases. Used for setting and reading from Serial. **/
	public enum eCase {
		PORTABLE		("Portable"),
		RACKMOUNT		("19\" Rackmount"),
		NONE			("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eCase(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}	

	/** An enumeration for the different control boards. Used for setting and reading from Serial. **/
	public enum eControllerBoard {
		ARM_CONT_1D	("ARM Controller 1D"),
		NONE 		("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eControllerBoard(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the different analog boards. Used for setting and reading from Serial. **/
	public enum eAnalogBoard {
		ANALOG_1C	("Analog 1C"),
		ANALOG_1D	("Analog 1D"),
		ANALOG_1E	("Analog 1E"),
		NONE		("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eAnalogBoard(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the different user interfaces. Used for setting and reading from Serial. **/
	public enum eInterface {
		DISP		("DISP"),
		HC			("HC"),
		TOUCH_PANEL	("Touch panel"),
		NONE		("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eInterface(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the different AD Boards. Used for setting and reading from Serial. **/
	public enum eADBoard {
		APPH_AD_1B	("APPH AD 1B"),
		NONE		("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eADBoard(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}

	/** An enumeration for the GPIB. Used for setting and reading from Serial. **/
	public enum eGPIB {
		NONE("None");
		
		private String name = "";

		/**
		 * Constructor
		 * @param name the name as an output string
		 */
		eGPIB(String name){
			this.name = name;
		}
		/**
		 * Returns the name of the enum
		 */
		@Override
		public String toString(){
			return name;
		}
	}
	/*
	 * private fields of class
	 */
	private eDeviceName 	deviceName;

	private String 			serial, hostName, fwVersion, options;
	private InetAddress 	ip;											

	/**
	 * macAdress starts empty, which isValidMAC rejects, so getMAC() reports "not available" until
	 * setMAC() stores a well-formed address.
	 */
	private String			company, macAdress = "";
	private eConnectionType connectionType;
	private eCase			casing;
	private eInterface		userInterface;
	private eControllerBoard controllerBoard;
	private eAnalogBoard	analogBoard;
	private boolean			crossCorrelation, highPowerOption;
	private eADBoard			ADBoard;
	private Reference.eRef	reference;
	private eGPIB			gpib;
	private int				deviceIndex;

	/** Content is only valid if Connection Type is USB **/
	private byte[]			usbDesc;
	/** Is used as GPIB Adress if Connection Type is GPIB else as USB-Adress. **/
	private String			usbAdress;
	
	/**
	 * Constructor
	 */
	public APDevice() {
		clear();
	}

	/**
	 * Constructor
	 * @param name the name of the created device
	 */
	public APDevice(eDeviceName name){
		clear();
		deviceName = name;
	}

	/**
	 * Clears all instance variables
	 */
	public void clear(){
		// Resets only the parsed and typed fields. usbDesc, usbAdress, company and macAdress keep
		// their previous values across every setter that calls clear().
		connectionType = eConnectionType.NONE;
		deviceName = eDeviceName.NONE;
		hostName = "NONE";
		// Nine zeros fail the 18-character serial check, so isValid() is false on a freshly
		// cleared device.
		serial = "000000000";
		options = "NONE";
		fwVersion = "0.0";
		casing = eCase.NONE;
		userInterface = eInterface.NONE;
		controllerBoard = eControllerBoard.NONE;
		analogBoard = eAnalogBoard.NONE;
		crossCorrelation = false;
		highPowerOption = false;
		ADBoard = eADBoard.NONE;
		// EXTERNAL by default, so every has...Source() check is false until a serial maps an
		// internal source.
		reference = Reference.eRef.EXTERNAL;
		gpib = eGPIB.NONE;
		deviceIndex = 0;
		// Four zero bytes give 0.0.0.0. getByAddress throws only for an address array of illegal
		// length, which a 4-byte array is not.
		byte[] addr = new byte[4];
		try {
			ip = InetAddress.getByAddress(addr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the device from its identify command response (*IDN?) <br>
	 * Removes the company-part <br>
	 * result: hostName,serial,fwVersion
	 * @param connType the Connection Type which is to be set for this device
	 * @param device the identify command response string
	 * @param ipAddress the InetAddress to be set for the device
	 */
	public void setDeviceFromIDN(eConnectionType connType, String device, InetAddress ipAddress){
		// Null or empty input returns before clear(), so the previous state is kept. Otherwise
		// clear() runs first, and a response with fewer than four comma-separated tokens makes
		// nextToken() throw after the fields are already reset.
		if(device == null || device.isEmpty()) return;
		clear();
		connectionType = connType;
		// StringTokenizer skips empty fields, so "A,,B,C,D" reads B as host name and shifts the
		// rest. Example: "X,APPH6000,211-213111301-0042,1.0" gives hostName APPH6000, serial
		// 211-213111301-0042, fwVersion 1.0.
		StringTokenizer st = new StringTokenizer(device,",");
		
		st.nextToken(); //COMPANY -> ignore
		// Device Type
		hostName = st.nextToken();
		// Serial
		serial = st.nextToken();
		// FW Version
		fwVersion = st.nextToken();
		// IP
		ip = ipAddress;

		//postprocess serial and extract data
		processSerial();
	}

	/**
	 * Set device from broadcast packet response <br>
	 * result: hostName,serial,fwVersion
	 * @param device the broadcast packet response
	 * @param ipAddress the InetAddress to be set for the device
	 * @return the success of setting the device from broadcast packet
	 */
	public boolean setDeviceFromBroadcast(String device, InetAddress ipAddress){
		// The connection type and address are set before the length check, so a short response
		// still leaves a cleared LAN device with this address. Columns use an exclusive end index:
		// host name is chars 21 to 50, serial 51 to 80, firmware 81 to 86; the length check covers
		// all of them.
		clear();
		connectionType = eConnectionType.LAN;
		ip = ipAddress;

		// the broadcast response must have a length of at least 111
		if (device.length() < 111)
			return false;
		// Options are not present in the broadcast response
		options = "";

		// Device-Type is field 21-51
		hostName = device.substring(21, 51).trim();
		// Serial is field 51-81
		serial = device.substring(51, 81).trim();
		// FW-Version is field 81-87
		fwVersion = device.substring(81, 87).trim();

		//FW_version unlesbar
		if(fwVersion.length()==0) fwVersion="-1";

		//postprocess serial and extract data
		processSerial();

		return true;
	}

	/**
	 * Set the Device from the USB-Descriptor<br>
	 * result: hostName,serial,fwVersion
	 * @param usbAdress the USB-Descriptor for the APPH
	 * @param usbDesc the USB-Descriptor as a Byte Array
	 * @return the success of setting the device
	 */
	public boolean setDeviceFromUSBDesc(String usbAdress, byte[] usbDesc){
		clear();
		connectionType = eConnectionType.USB;
		// The copy detaches the stored descriptor from the caller's array; a null descriptor
		// throws here.
		this.usbDesc = usbDesc.clone();
		this.usbAdress = usbAdress;

		// On a null serial the method returns false with connection type USB and usbDesc already
		// stored.
		serial = getValidSerialFromUSB(usbAdress);
		if(serial==null){
			return false;
		}
		// Options are not present in the USB-Descriptor
		options = "";

		// host name is the last token of the USB-Descriptor
		StringTokenizer st = new StringTokenizer(usbAdress,"::");
		// Each ':' is a delimiter by itself and empty tokens are skipped. The loop keeps the last
		// token, which getValidSerialFromUSB already required to be INSTR in any letter case.
		while(st.hasMoreTokens()){
			hostName = st.nextToken();
		}

		// fixed firmware version for USB communication
		fwVersion="0.0.0";

		//postprocess serial and extract data
		processSerial();
		return true;
	}

	/**
	 * Set the Device USB. Is used for the Menu Connector
	 * @param hostName the name of the host
	 * @param serial the Serial of the host
	 * @param USBAdress the USB-Adress for the APPH
	 */
	public void setUSBDevice(String hostName, String serial, String USBAdress){
		clear();
		this.connectionType = eConnectionType.USB;
		this.usbAdress = USBAdress;
		this.serial = serial;
		this.hostName = hostName;
		processSerial();
	}
	
	/**
	 * Set the Device GPIB. Is used for the Menu Connector
	 * @param hostName the name of the host
	 * @param serial the Serial of the host
	 * @param GPIBAdress the GPIB-Adress for the APPH
	 */
	public void setGPIBDevice(String hostName, String serial, String GPIBAdress){
		clear();
		this.connectionType = eConnectionType.GPIB;
		// Both Menu Connector setters store their address in usbAdress, and getGPIBAdress() reads
		// the same field, so only the connection type tells USB and GPIB apart.
		this.usbAdress = GPIBAdress;
		this.serial = serial;
		this.hostName = hostName;
		processSerial();
	}
	
	/**
	 * Gets the GPIB-Adress value. Only matter for non String GPIB Connection
	 * @return the GPIB-Adress of the APPH
	 */
	public String getGPIBAdress(){
		return getUSBAdress();
	}

	/**
	 * Gets the USB-Adress value. Only matter for non String USB Connection
	 * @return the USB-Adress of the APPH
	 */
	public String getUSBAdress(){

		return usbAdress;
	}
	/**
	 * Gets the USB-Descriptor Array
	 * @return the USB-Descriptor as a Byte-Array
	 */
	public byte[] getUSBDesc(){
		return usbDesc;
	}

	/**
	 * Is used for setting the device from USB
	 * @param devStr divided into the region between the '::' of a often used USB-Descriptor
	 * @return the hopefully extracted serial is returned, if impossible null is returned
	 */
	public static String getValidSerialFromUSB(String devStr){
		// Example: "USB0::A::B::211-213111301-0042::INSTR" returns "211-213111301-0042". Empty
		// input, a last token other than INSTR, or a badly formed token before it gives null.
		StringTokenizer stA = new StringTokenizer(devStr,"::");
		String lastStr = "";
		String secondToLast = "";
		while (stA.hasMoreTokens()) {
			secondToLast = lastStr;
			lastStr = stA.nextToken();
		}
		if(lastStr.equalsIgnoreCase("INSTR")
			&& APDevice.isSerial(secondToLast)){
			return secondToLast;
		}	
		
		return null;
	}

	/**
	 * Checks whether the provided String is a valid Serial Identifier
	 * @param ser the identifier string to be checked
	 * @return true if the string is valid else false
	 */
	private static boolean isSerial(String ser){
		if(ser==null) return false;
		// Accepts exactly the 3-9-4 layout with two dashes, e.g. 211-213111301-0042 (18 chars).
		// Each part must also pass isNumeric.
		if(ser.length()!=18) return false;
		StringTokenizer st = new StringTokenizer(ser,"-");
		if(st.countTokens()!=3) return false;			
		String first = st.nextToken();
		String second = st.nextToken();
		String third = st.nextToken();	
		if(first.length()!=3 || second.length()!=9 || third.length()!=4) return false;
		if(!isNumeric(first) || !isNumeric(second) || !isNumeric(third)) return false;
		
		return true;
	}

	/**
	 * Checks whether a String is a valid IP-Adress
	 * @param in the string to be checked
	 * @return true if the string is a valid IP-Adress else false
	 */
	public static boolean isIP(String in){
		if(in==null || in.equals("")) return false;
		// find() plus the equality check require the whole string to be four dot-separated values
		// from 0 to 255. "1.2.3.4.5" fails because only its prefix matches.
		Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher matcher = pattern.matcher(in);
		if(matcher.find() && matcher.group().equals(in)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checks if a string is numeric
	 * @param  inputData The String to check
	 * @return 	(boolean) true if string is numeric, false else
	 */
	public static boolean isNumeric(String inputData){
		// An optional sign and fraction are accepted, so "+12" and "1.5" count as numeric; null
		// input throws.
		return inputData.matches("[-+]?\\d+(\\.\\d+)?");
	}

	/**
	 * processes the serial and extracts data return booleans.
	 */
	private void processSerial(){

		// Only 18-character serials are decoded, by character position. In the dashed layout s[3]
		// and s[13] are the dashes and s[14..17] the last group.
		if(serial.length() == 18){
			char[] s = serial.toCharArray();

			// Ch01 deviceName
			deviceName = eDeviceName.UNKNOWN;

			// The first two characters select the model. A '1' followed by anything other than '1'
			// or '2' stays UNKNOWN, and board fields are decoded only for APPH6000.
			if(s[0] == '1'){
				if(s[1] == '1'){
					deviceName = eDeviceName.APSIN6010;
				}else if(s[1] == '2'){
					deviceName = eDeviceName.APSIN20G;
				}
			}else if(s[0] == '2' && s[1]=='1'){
				// Example 211-213111301-0042: portable case, HC interface, ARM controller, Analog
				// 1E, cross correlation, high power, AD 1B, IS400 VCXO, index 42. Codes not listed
				// leave the value set by clear(), which every setter runs first. parseInt throws
				// if the last four characters are not an integer.
				deviceName = eDeviceName.APPH6000;
				// Ch03 case
				if(s[2] == '1'){
					casing = eCase.PORTABLE;
				}else if(s[2] == '2'){
					casing = eCase.RACKMOUNT;
				}
				// Ch05 userInterface
				if(s[4] == '0'){
					userInterface = eInterface.NONE;
				}else if(s[4] == '1'){
					userInterface = eInterface.DISP;
				}else if(s[4] == '2'){
					userInterface = eInterface.HC;
				}else if(s[4] == '3'){
					userInterface = eInterface.TOUCH_PANEL;
				}
				// Ch06 controllerBoard
				if(s[5] == '1'){
					controllerBoard = eControllerBoard.ARM_CONT_1D;
				}
				// Ch07 analogBoard
				if(s[6] == '1'){
					analogBoard = eAnalogBoard.ANALOG_1C;
				}else if(s[6] == '2'){
					analogBoard = eAnalogBoard.ANALOG_1D;
				}else if(s[6] == '3'){
					analogBoard = eAnalogBoard.ANALOG_1E;
				}
				// Ch08 crossCorrelation
				if(s[7] == '1'){
					crossCorrelation = true;
				}
				// Ch09 highPower
				if(s[8] == '1'){
					highPowerOption = true;
				}
				// Ch10 ADBoard
				if(s[9] == '1'){
					ADBoard = eADBoard.APPH_AD_1B;
				}
				// Ch11 internal Reference in scientific mode
				if(s[10] == '1' || s[10] == '2'){
					// Codes 1 and 2 both select the 6010 source.
					reference = Reference.eRef.INTERNAL_6010;
				}
				if(s[10] == '3'){
					reference = Reference.eRef.INTERNAL_IS400_VCXO;
				}
				if(s[10] == '4'){
					reference = Reference.eRef.INTERNAL_IS400_OCXO;
				}
				if(s[10] == '5'){
					reference = Reference.eRef.INTERNAL_IS6G;
				}
				if(s[10] == '6'){
					reference = Reference.eRef.INTERNAL_IS400_OCXO_15V;
				}

				// Ch12 gpib
				if(s[11] == '1'){
					// eGPIB has only NONE, so gpib stays NONE whatever s[11] holds.
					gpib = eGPIB.NONE;
				}

				// Ch15-18 deviceIndex
				deviceIndex = Integer.parseInt(serial.substring(14,18));
			}
		}else{
			Log.e("invalid Serial: "+serial);
		}
	}

	/**
	 * Checks if the Serial is valid
 	 * @return (boolean) true if is valid else false
	 */
	public boolean isValid(){
		// Checks format only. processSerial decodes any 18-character serial, so a device can carry
		// a model name while isValid() is false.
		return isSerial(serial);
	}

	/** 
	 * Returns the Device Name
	 * @return (String) the Device name
	 */
	public String getDeviceName(){
		return deviceName.toString();
	}

	/** 
	 * Returns the enum of the Device Name
	 * @return (eDeviceName) the EDevice Name
	 */
	public eDeviceName getEDeviceName(){
		return deviceName;
	}
	
	/** 
	 * @return (String) the Host Name
	 */
	public String getHostName(){
		return hostName;
	}

	/** 
	 * @return (String) the Serial
	 */
	public String getSerial(){
		return serial;
	}

	/** 
	 * @return (String) the options String.
	 */
	public String getOptions(){
		return options;
	}

	/** 
	 * @return (String) the Firmware Version
	 */
	public String getFWVersion(){
		return fwVersion;
	}

	/**
	 * @return (InetAdress) the IP-Adress. <br>
	 * <b> Note:</b> Only Valid, if it was set by setDeviceFromBroadcast() or setDeviceFromIDN()
	 */
	public InetAddress getIPAddress(){
		return ip;
	}				

	
	/**
	 * Covers every internal eRef value: the 6010, the three IS400 variants and IS6G.
	 */
	public boolean hasInternalSource(){
		return hasInternal6010Source() || hasIS400Source() || hasIS6GSource();
	}
	/** 
	 * Returns true if APPH has the internal 6010 source
	 * @return (boolean) true if the reference is INTERNAL_6010
	 */
	public boolean hasInternal6010Source()
	{
		if(reference == Reference.eRef.INTERNAL_6010)
			return true;
		return false;
	}
	
	/** 
	 * Returns true if APPH has an internal IS400 source
	 * @return (boolean) true if the reference is one of the IS400 types
	 */
	public boolean hasIS400Source()
	{
		if(reference == Reference.eRef.INTERNAL_IS400_VCXO
				|| reference == Reference.eRef.INTERNAL_IS400_OCXO
				|| reference == Reference.eRef.INTERNAL_IS400_OCXO_15V)
			return true;
		return false;
	}
	
	/** 
	 * Returns true if APPH has an internal IS6G source
	 * @return (boolean) true if the reference is INTERNAL_IS6G
	 */
	public boolean hasIS6GSource()
	{
		if(reference == Reference.eRef.INTERNAL_IS6G)
			return true;
		return false;
	}
	
	/** 
	 * Returns true if APPH has OCXO
	 * @return (boolean) true if the reference is INTERNAL_IS400_OCXO
	 */
	public boolean hasOCXO()
	{
		// True only for the plain OCXO; the 1.5 V variant is reported by hasOCXO_15V().
		if(reference == Reference.eRef.INTERNAL_IS400_OCXO)
			return true;
		return false;
	}
	
	/** 
	 * Returns true if APPH has OCXO_1.5V
	 * @return (boolean) true if the reference is INTERNAL_IS400_OCXO_15V
	 */
	public boolean hasOCXO_15V()
	{
		if(reference == Reference.eRef.INTERNAL_IS400_OCXO_15V)
			return true;
		return false;
	}
	
	/**
	 * Lower tuning bound: -5 for the 6010 source, 0 for every other reference.
	 */
	public double getTuneMin(){
		if (reference == Reference.eRef.INTERNAL_IS400_OCXO || reference == Reference.eRef.INTERNAL_IS400_VCXO){
			return 0;		// IS400 VCXO & OCXO
		}else if (reference == Reference.eRef.INTERNAL_IS400_OCXO_15V){
			return 0;
		}else if (reference == Reference.eRef.INTERNAL_IS6G) 			// IS6G
			return 0;
		else if (reference == Reference.eRef.INTERNAL_6010){
			return -5;					// AT
		}else
			return 0;
	}
	
	/**
	 * Upper tuning bound: 15 for IS400 OCXO 1.5 V and IS6G, 5 for all other references, including
	 * external.
	 */
	public double getTuneMax(){
		if (reference == Reference.eRef.INTERNAL_IS400_OCXO || reference == Reference.eRef.INTERNAL_IS400_VCXO){
			return 5;		// IS400 VCXO & OCXO
		}else if (reference == Reference.eRef.INTERNAL_IS400_OCXO_15V){
			return 15;
		}else if (reference == Reference.eRef.INTERNAL_IS6G) 			// IS6G
			return 15;
		else if (reference == Reference.eRef.INTERNAL_6010){
			return 5;					// AT
		}else
			return 5;
	}
	/** 
	 * Returns true if APPH has Cross Correlation
	 * @return (boolean) true if APPH has Cross Correlation
	 */
	public boolean hasCrosscorrelation(){
		return crossCorrelation;
	}

	/** 
	 * Returns true if APPH has High Power Option
	 * @return (boolean) true if APPH has High Power Option
	 */
	public boolean hasHighPower(){
		return highPowerOption;
	}

	/** 
	 * @return (String) the Device ID in a leading zero format
	 */
	public String getDeviceID(){
		// Zero-padded to four digits: index 42 gives "0042".
		return String.format("%04d",deviceIndex);
	}

	/** 
	 * @return (eAnalogBoard) the Analog Board
	 */
	public eAnalogBoard getAnalogBoard(){
		return analogBoard;
	}
	
	/**
	 * Returns the USB or GPIB address for those connection types,
	 * otherwise an IP compatible String ("0.0.0.0" if ip has problems).
	 * @return IP as String
	 */
	public String getIPAddressAsString(){
		
		// USB and GPIB return the stored address string unchanged; only other types go through the
		// IP check.
		if(getConnectionType()==eConnectionType.USB){
			return getUSBAdress();
		}
		if(getConnectionType()==eConnectionType.GPIB){
			return getGPIBAdress();
		}
		
		String out = ip.getHostAddress();
		
		// An IPv6 host address fails isIP and is reported as 0.0.0.0.
		if(isIP(out)){
			return out;
		}
		else return"0.0.0.0";
	}

	/** 
	 * @param connType the Connection Type to be set
	 */
	public void setConnectionType(eConnectionType connType){
		this.connectionType = connType;
	}

	/** 
	 * @return (eConnectionType) the Connection Type
	 */
	public eConnectionType getConnectionType(){
		return connectionType;
	}

	/** 
	 * Compares the IP or USB Adress according to its numerical sequence.
	 * @param o the Object which is compared to this Object
	 * @return (int) 0 if Host is the same
	 */
	@Override
	public int compareTo(Object o){
		if (o == null|| getClass() != o.getClass()){
			return 1;
		}
		
		APDevice oAPD = (APDevice)o;
		
		// USB sorts before every other connection type.
		if (oAPD.getConnectionType() != getConnectionType()){
			return getConnectionType().compareTo(oAPD.getConnectionType()); // USB devices are sorted first
		}
		
		// All USB devices compare equal to each other, as do all GPIB devices; equals() follows
		// the same rule.
		if (getConnectionType() == eConnectionType.USB && oAPD.getConnectionType() == eConnectionType.USB){
			return 0;
		}
		
		if (getConnectionType() == eConnectionType.GPIB && oAPD.getConnectionType() == eConnectionType.GPIB){
				return 0;
		}
		
		String aStr = padIP(getIPAddressAsString());
		String bStr = padIP(oAPD.getIPAddressAsString());
		
		if(aStr.startsWith("USB") || bStr.startsWith("USB"))
			return -1;
		if(aStr.startsWith("GPIB") || bStr.startsWith("GPIB"))
			return -1;
		
		if(aStr.isEmpty() || bStr.isEmpty())
			return -1; //should not happen..
		
		double a = Double.parseDouble(aStr);
		double b = Double.parseDouble(bStr);
		
		return (int)(a-b);
	}

	/**
	 * @return hash code consistent with equals()
	 */
	@Override
	public int hashCode(){
		if (getConnectionType() == eConnectionType.USB || getConnectionType() == eConnectionType.GPIB){
			return getConnectionType().hashCode();
		}
		return padIP(getIPAddressAsString()).hashCode();
	}

	/**
	 * Pads each dotted part of an IP string to three digits, e.g. 1.2.3.4 gives 001002003004.
	 */
	private static String padIP(String ip){
		StringBuilder sb = new StringBuilder();
		for(String part : ip.split("\\.")){
			sb.append(String.format("%03d", Integer.parseInt(part)));
		}
		return sb.toString();
	}

	/**
	 * @return (boolean) true if the objects are equal
	 */
	@Override
	public boolean equals(Object o){
		if (o == null|| getClass() != o.getClass()){
			return false;
		}
		
		APDevice oAPD = (APDevice)o;
		
		// The connection type must match. Any two USB or any two GPIB devices are equal; other
		// devices compare by their address digits.
		if (oAPD.getConnectionType() != getConnectionType()){
			return false;
		}
		
		if (getConnectionType() == eConnectionType.USB && oAPD.getConnectionType() == eConnectionType.USB){
			return true; //temp sol... das ist ok ... wenn 2 Geräte eine USB oder GPIB Schnittstelle hat - dann darf es nur eins davon geben!
		}
		
		if (getConnectionType() == eConnectionType.GPIB && oAPD.getConnectionType() == eConnectionType.GPIB){
			return true; //temp sol... das ist ok ... wenn 2 Geräte eine USB oder GPIB Schnittstelle hat - dann darf es nur eins davon geben!
		}
		
		String aStr = padIP(getIPAddressAsString());
		String bStr = padIP(oAPD.getIPAddressAsString());
		
		if(aStr.isEmpty() || bStr.isEmpty())
			return false; //should not happen..
		
		double a = Double.parseDouble(aStr);
		double b = Double.parseDouble(bStr);
		
		return a==b;
	}

	
	
	/**
	 * @return (String) the representation of the Adress with the Connection Type and the Device Name
	 */
	@Override
	public String toString(){
		String connStr = "???";
		String devStr;
		
		if(connectionType == eConnectionType.LAN){
			connStr = ip.getHostAddress();
		}
		else if(connectionType == eConnectionType.USB)
			connStr = "USB";
		else if(connectionType == eConnectionType.GPIB)
			connStr = "GPIB";
		else{
			return connStr + ": "+ deviceName.toString();
		}
		
		devStr = deviceName.toString();
		if(!isValid())
			return connStr + ": "+ eDeviceName.UNKNOWN;
		
		if( deviceName == eDeviceName.APPH6000)
		{
			// %04.0f pads like %04d: index 42 gives "0042".
			String nbr = String.format("%04.0f: ",(double) deviceIndex);
			return nbr + devStr+" ("+connStr+")";
		}
		else{
			return connStr + ": "+devStr;
		}
	}

	/**
	 * returns an extended string representation with up to a threefold indentation.
	 * @return string
	 */
	public String extendedString(){
		String outStr = 
				  "    company: '"+company+"'\n"
				+ "    name: '"+hostName+"'\n"
				+ "    connection: '"+connectionType+"'\n"
				+ "    serial: '"+serial+"' ("+serial.length()+")\n"
				+ "         Device: "+ deviceName+"\n"
				+ "         Case: "+ casing+"\n"
				+ "         User Interface: "+ userInterface+"\n"
				+ "         Controller Board: " + controllerBoard+"\n"
				+ "         Cross Correlation: "+ crossCorrelation+"\n"
				+ "         High Power: " + highPowerOption+"\n"
				+ "         AD Board: " + ADBoard+"\n"
				+ "         Internal Source: "+reference+"\n"
				+ "         GPIB: "+ gpib+"\n"
				+"         Index: "+ (deviceIndex)+"\n"

				+ "    version: '"+fwVersion+"'";
		return outStr;
	}

	/**
	 * @return the MAC address 
	 */
	public String getMAC(){
		if(isValidMAC(macAdress)){
			return macAdress;
		}else{
			return "not available";
		}
	}
	
	/** 
	 * @param mac the MAC-Adress to be checked
	 * @return (boolean) true if the MAC-Adress is valid 
	 */
	private static boolean isValidMAC(String mac){
		if(mac==null) return false;
		// Six two-digit hex groups, each followed by a colon or the end, e.g. 00:1A:2B:3C:4D:5E.
		Matcher m = Pattern.compile("^([0-9a-fA-F]{2}(:|$)){6}$").matcher(mac);
        return m.matches();
	}
	
	
	/**
	 * @param mac the MAC-Adress to be set
	 */
	public void setMAC(String mac){
		// Stored as given; the format is checked only when read through getMAC().
		macAdress = mac;
	}

	/** 
	 * @return (Reference.eRef) the Internal Source signal if available
	 */
	public Reference.eRef getAvailableInternalSource(){
		// Returns EXTERNAL when the serial named no internal source.
		return reference;
	}

}
