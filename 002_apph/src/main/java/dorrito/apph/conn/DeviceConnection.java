/*
 * Defines the operations that any link to the device must provide. These are opening and closing
 * the connection, sending text commands and queries, moving raw bytes, uploading firmware,
 * searching for devices, and setting a timeout. A separate group of methods handles instruments
 * that are not Dorrito devices, each with its own connect, write, read and disconnect calls.
 */
package dorrito.apph.conn;

import java.io.File;
import java.util.List;

/**
 * Interface for communication with the physical device.
 */
public interface DeviceConnection {

	public boolean connect();
	public void disconnect();
	public boolean isConnected();
	
	/**
	 * sendCommand reports success as a boolean, while sendQuery returns the device's text reply.
	 */
	public boolean sendCommand(String command);
	public String sendQuery(String query);
	
	public byte[] sampleBytes(int bytesToRead, int numSamples, int samplesCurrentlyValid);
	public byte[] readBytes(int numBytes, int samplesCurrentlyValid);
	public boolean sendBytes(byte[] bytes);
	
	public boolean sendFirmware(File firmwareFile);
	
	/**
	 * Takes an APDevice, the same type that searchForDevices returns.
	 */
	public void setConnectionParameter(APDevice device);
	
	public List<APDevice> searchForDevices(List<APDevice.DeviceName> devices);
	public List<String> searchForNonDorritoDevices();
	public void flushBuffer();
	public void clearDevice();

	public void setTimeout(int timeout);
	public int getTimeout();
	
	public boolean isValid();
	
	/**
	 * Non-Dorrito instruments have their own connect, write, read and disconnect methods.
	 */
	public boolean connectToNonDorritoDevice(String exportString);
	public void disconnectFromNonDorritoDevice();
	public void writeToNonDorritoDevice(String command);
	public String readFromNonDorritoDevice();
}
