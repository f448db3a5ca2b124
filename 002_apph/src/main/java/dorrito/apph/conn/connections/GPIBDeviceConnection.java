package dorrito.apph.conn.connections;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.security.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device connection over GPIB (addresses such as {@code GPIB0::12::INSTR}).
 * GPIB runs over the same VISA library as USB, so the link itself is an {@link APUSBDeviceConnection};
 * this class keeps the GPIB devices apart. Without the library (it loads on Windows only) it logs once
 * and finds no device.
 */
public class GPIBDeviceConnection implements DeviceConnection {

	private final APUSBDeviceConnection visa = new APUSBDeviceConnection();

	@Override
	public String toString() {
		return "GPIB Device";
	}

	@Override
	public boolean connect() {
		return visa.connect();
	}

	@Override
	public void disconnect() {
		visa.disconnect();
	}

	@Override
	public boolean isConnected() {
		return visa.isConnected();
	}

	@Override
	public boolean sendCommand(String command) {
		return visa.sendCommand(command);
	}

	@Override
	public String sendQuery(String query) {
		return visa.sendQuery(query);
	}

	@Override
	public byte[] sampleBytes(int n, int div, int ch) {
		return visa.sampleBytes(n, div, ch);
	}

	@Override
	public byte[] readBytes(int numBytes, int timeout) {
		return visa.readBytes(numBytes, timeout);
	}

	@Override
	public boolean sendBytes(byte[] bytes) {
		return visa.sendBytes(bytes);
	}

	/**
	 * Firmware is uploaded over LAN only.
	 */
	@Override
	public boolean sendFirmware(File firmwareFile) {
		return false;
	}

	/**
	 * The device's GPIB address is kept where APDevice keeps the USB address, so the VISA link opens it.
	 */
	@Override
	public void setConnectionParameter(APDevice device) {
		visa.setConnectionParameter(device);
	}

	/**
	 * Lists the VISA entries {@code <model>:<serial>:<address>} whose address is a GPIB address.
	 */
	@Override
	public List<APDevice> searchForDevices(List<APDevice.DeviceName> filter) {
		List<APDevice> list = new ArrayList<APDevice>();
		if (!visa.loaded)
			return list;
		for (String entry : visa.searchForNonDorritoDevices()) {
			String[] split = entry.trim().split(":", 3);
			if (split.length < 3 || !split[2].startsWith("GPIB"))
				continue;
			APDevice dev = new APDevice();
			dev.setGPIBDevice(split[0], split[1], split[2]);
			if (filter.contains(dev.getEDeviceName()))
				list.add(dev);
		}
		Log.c("GPIB search: %s", list);
		return list;
	}

	@Override
	public List<String> searchForNonDorritoDevices() {
		return visa.searchForNonDorritoDevices();
	}

	@Override
	public void flushBuffer() {
		visa.flushBuffer();
	}

	@Override
	public void clearDevice() {
		visa.clearDevice();
	}

	@Override
	public void setTimeout(int timeout) {
		visa.setTimeout(timeout);
	}

	@Override
	public int getTimeout() {
		return visa.getTimeout();
	}

	@Override
	public boolean isValid() {
		return visa.isValid();
	}

	@Override
	public boolean connectToNonDorritoDevice(String address) {
		return visa.connectToNonDorritoDevice(address);
	}

	@Override
	public void disconnectFromNonDorritoDevice() {
		visa.disconnectFromNonDorritoDevice();
	}

	@Override
	public void writeToNonDorritoDevice(String command) {
		visa.writeToNonDorritoDevice(command);
	}

	@Override
	public String readFromNonDorritoDevice() {
		return visa.readFromNonDorritoDevice();
	}
}
