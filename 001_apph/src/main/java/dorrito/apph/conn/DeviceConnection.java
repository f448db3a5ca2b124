package dorrito.apph.conn;

import java.io.File;
import java.util.List;

/**
 * The DeviceConnection Interface defines all methods that are needed in order
 * to implement the specific device connection.
 *
 */
public interface DeviceConnection {

	
	/** used for sampling rate in Hz **/
	public static final double samplingRate=3.96288E08;
	
	
	
	/**
	 * Connects the APPH over the specific Connect Option
	 * @return (boolean) true if connecting was successfull, else false
	 */
	public boolean connect();
	
	
	/**
	 * Disconnects the APPH of the specific Connect Option
	 */
	public void disconnect();
	
	
	/**
	 * Tests if connection is successful
	 * @return (boolean) true if successful, else false
	 */
	public boolean isConnected();
	
	
	/**
	 * Sends a Command (write only) of the specific Connect Option
	 * @param msg the message to be sent
	 * @return (boolean) true if successful, else false
	 */
	public boolean sendCommand(String msg);
	

	/**
	 * Sends a Query (write and read) of the specific Connect Option
	 * @param msg the message to be sent
	 * @return (String) the response
	 */
	public String sendQuery(String msg);
	
	
	/**
	 * Used for receiving the measured data at the specified Frame
	 * @param frameCoding the FCT APPH Frame-Code to be sent
	 * @param bytesExpected the expected bytes to be received
	 * @param offset the Offset-Byte to be sent
	 * @return (byte[]) The received Byte-Array (not converted yet)
	 */
	public byte[] sampleBytes(int frameCoding, int bytesExpected, int offset);
	
	
	/**
	 * @param bytesExpected expected bytes to be read before timeout
	 * @param timeout timeout in milliseconds
	 * @return the received data
	 */
	public byte[] readBytes(int bytesExpected, int timeout);
	
	
	/**
	 * @param data byte-array to be send to APPH
	 * @return (boolean) true if successful, else false
	 */
	public boolean sendBytes(byte[] data);
	
	
	/**
	 * @param file the firmware file to be sent
	 * @return true if successful, else false
	 */
	public boolean sendFirmware(File file);

	
	/**
	 * sets all necessary parameters for this connection
	 * @param dev Device to get Parameters from
	 */
	public void setConnectionParameter(APDevice dev);
	
	
	/**
	 * performs search for devices, allowed device names should be included in list
	 * @param list allowed typeNames
	 * @return list of found devices
	 */
	public List<APDevice> searchForDevices(List<APDevice.eDeviceName> list);
	
	
	/**
	 * a function for flushing the read buffer
	 */
	public void flushBuffer();
	

	/**
	 * send Device Clear (send a reset to the APPH)
	 */
	public void clearDevice();
	
	
	/**
	 * Sets the timeout of the connection
	 * @param value the timeout
	 */
	public void setTimeout(int value);


	/**
	 * @return true if connection fulfills all necessary conditions for operation
	 */
	public boolean isValid();

}
