/*
 * Wraps a native communication library, loaded through JNA, as a DeviceConnection for USB-attached
 * instruments. The constructor picks the 32- or 64-bit library and sets loaded, and the other
 * methods check loaded, and usually the open link handle, before calling into it. connect opens a
 * link to the device given to setConnectionParameter, sets a timeout and verifies the link with an
 * identification query. Commands, queries, binary sample reads and firmware uploads then go over
 * that link. Many failed transfers on the main link close it, reset the current device in
 * ConnectionManager and queue a priority STOP request. A second handle serves another instrument
 * apart from the main link.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APUSBDeviceConnection implements  DeviceConnection
{

	/**
	 * Native binding; it stays null when loading fails, so loaded must be checked before any call
	 * through it.
	 */
	private USBInterface lib = null;
	public boolean loaded = false;
	/**
	 * Handle filled in by ap_comm_open; -1 means no open link, and the transfer methods treat any
	 * value <= 0 as not connected.
	 */
	private int linkID                  = -1;
	private APDevice currentDevice  = null;
	/**
	 * Set only when verifyConnection succeeds and cleared by disconnect; isConnected needs it as
	 * well as a positive linkID.
	 */
	private boolean verifiedConnection = false;

	/**
	 * Status codes from the native calls, where VI_SUCCESS and VI_SUCCESS_MAX_CNT both count as
	 * success. Parsing as long and casting to int lets values above Integer.MAX_VALUE wrap to
	 * negative ints, so the error codes compare equal to the library's int returns.
	 */
	private static final int VI_SUCCESS             = (int) Long.parseLong ("00000000", 16);
	private static final int VI_SUCCESS_MAX_CNT     = (int) Long.parseLong ("3FFF0006", 16);
	private static final int VI_ERROR_SYSTEM_ERROR  = (int) Long.parseLong ("BFFF0000", 16);
	private static final int VI_ERROR_TMO           = (int) Long.parseLong ("BFFF0015", 16);
	private static final int VI_ERROR_CONN_LOST     = (int) Long.parseLong ("BFFF00A6", 16);
	private static final int VI_ERROR_FILE_ACCESS   = (int) Long.parseLong ("BFFF00A1", 16);

	/**
	 * Turns a status code into its constant name for log lines; any code not listed gives
	 * "UNKNOWN".
	 */
	public String retToString(int ret)
	{
		if(ret == VI_SUCCESS)
			return "VI_SUCCESS";
		if(ret == VI_SUCCESS_MAX_CNT)
			return "VI_SUCCESS_MAX_CNT";
		if(ret == VI_ERROR_CONN_LOST)
			return "VI_ERROR_CONN_LOST";
		if(ret == VI_ERROR_FILE_ACCESS)
			return "VI_ERROR_FILE_ACCESS";
		if(ret == VI_ERROR_SYSTEM_ERROR)
			return "VI_ERROR_SYSTEM_ERROR";
		if(ret == VI_ERROR_TMO)
			return "VI_ERROR_TMO";
		return "UNKNOWN";
	}

	public APUSBDeviceConnection()
	{
		// load correct dll based on 32/64 bit
		int bitness = Integer.parseInt(System.getProperty("sun.arch.data.model"));
		// The JVM's data model selects the library, because a 64-bit JVM can only load a 64-bit
		// native library.
		String libraryStr = bitness == 64 ? "ressources/usb/ap_comm_lib_64" : "ressources/usb/ap_comm_lib" ;

		// catch up all exceptions here!
		try
		{
			// library file is used here
			lib = Native.loadLibrary(libraryStr,USBInterface.class);
			// loaded becomes true only when loadLibrary returns normally. Catching Error as well
			// means construction never throws, and a failed load leaves an object whose methods
			// return false, null or empty lists.
			loaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.exception(e);
		}
		catch (Error e)
		{
			Log.exception(e);
		}

		if(loaded)
			Log.c("%s.dll loaded.", libraryStr);
		else
			Log.e("Unable to load %s.dll.", libraryStr);
	}

	/**
	 * Accepts the link only if *IDN? returns a non-empty reply within 700 ms of wall-clock time
	 * around sendQuery. currentDevice must be non-null here, which connect ensures. For the
	 * APPH20G family on firmware 0.4.25 or newer it also runs *TST? and reports the outcome, but a
	 * nonzero test result still lets verification pass.
	 */
	private boolean verifyConnection()
	{
		if(linkID == -1)
			return false;
		// send *IDN? query
		long t1 = System.currentTimeMillis();
		final String resp1 = sendQuery("*IDN?");
		if ((resp1 == null) || resp1.isEmpty() || (((System.currentTimeMillis() - t1) / 1000.0) > 0.7)) //timeout 700ms
			return false;
		else
		{
			ConfigManager.printMessage(eStat.START_CONNECTION, Board.NONE);
			
			// do diagnosis test
			if(currentDevice.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.25"))
			{
				// check if test routine was OK
				int test = (int) Math.abs(Helper.parseDouble(sendQuery("*TST?"), 1.0));
				if (test != 0)
				{
					Log.e("verifying connection: '*TST?' -> %d", test);
					ConfigManager.printMessage(eStat.DEVICE_TEST_ERROR, Board.NONE, test);
				}
				else
				{
					ConfigManager.printMessage(eStat.DEVICE_TEST_SUCCESS, Board.NONE);
				}
			}
			verifiedConnection = true;
			return true;
		}
	}

	@Override
	public boolean connect()
	{
		// A device with a USB address must have been set through setConnectionParameter first.
		if(!loaded || (currentDevice == null) || (currentDevice.getUSBAdress() == null))
		{
			return false;
		}
		// connect to device here
		int[] returnID = new int[1];
		// Opens with a 2000 ms timeout; the new handle comes back through the one-element out
		// array.
		int res = lib.ap_comm_open(currentDevice.getUSBAdress().getBytes(), 2000, returnID);
		linkID = returnID[0];

		// Log
		Log.i("> ap_usb_open('%s' -> linkID=%d) > %s", currentDevice.getUSBAdress(), linkID, retToString(res));
		// Runs after linkID is stored, because setTimeout does nothing while linkID <= 0.
		setTimeout(2000);
		boolean verified = verifyConnection();
		// an opened link that fails verification is closed again
		if(!verified && (linkID > 0))
			disconnect();
		return verified;
	}

	@Override
	public void disconnect()
	{
		// disconnect from everything
		ThreadManager.setConnectionStatus(false);
		// The connection status and the verification flag are cleared even when the library never
		// loaded.
		verifiedConnection = false;
		if(!loaded)
		{
			return;
		}
		int res = lib.ap_comm_close(linkID);
		Log.c("> ap_usb_close() > %s", retToString(res));
		// Resetting to -1 makes every later transfer return early until connect runs again.
		linkID = -1;
	}

	@Override
	public boolean isConnected()
	{
		// check here if device is still connected
		if(verifiedConnection && (linkID > 0))	// no idea how to check this with windows usb
			return true;
		return false;
	}

	@Override
	public boolean sendCommand(String cmd)
	{
		// pass command to the device here
		if(!loaded || (linkID <= 0))
		{
			return false;
		}
		int[] retCount = new int[1];
		// append newline character
		cmd = cmd.trim() + "\n";
		// On failure the link is closed and the current device reset, so later calls fail fast on
		// linkID -1.
		int res = lib.ap_comm_puts(linkID, cmd.getBytes(), cmd.getBytes().length, retCount);
		if((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			disconnect();
			Log.e("> ap_usb_puts('%s') > %s", cmd.trim(), retToString(res));
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return false;
		}
		return true;
	}

	@Override
	public String sendQuery(String query)
	{
		final int maxiter = 3;
		if(!loaded || (linkID <= 0))
		{
			return null;
		}
		// pass query to the device here and return answer
		int res = -100;
		long t = System.currentTimeMillis();
		byte[] buf = new byte[256];
		int[] retCount = new int[1];

		int count = 0;
		// Makes at most three attempts and stops at the first successful read. If the write fails
		// on all three attempts, the loop ends with a failing res and the block after the loop
		// tears down. A failed read on the third attempt is handled inside the loop.
		while ((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT) && (count < 3)) //send max 3 times
		{
			count++;

			// Trimming before adding the newline keeps it single when the query is rebuilt on a
			// retry.
			query = query.trim() + "\n";

			// send query to instrument
			res = lib.ap_comm_puts(linkID, query.getBytes(), query.getBytes().length, retCount);
			// Skipping the read leaves the failing res in place, so the loop condition starts the
			// next attempt.
			if ((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
				continue;

			// read response
			res = lib.ap_comm_gets(linkID, buf, buf.length, retCount);

			// reply longer than the buffer: discard the rest so it does not answer the next query
			if (res == VI_SUCCESS_MAX_CNT)
				lib.ap_comm_clear(linkID);

			// Only retries are logged, which keeps the normal single-attempt path quiet.
			if (count > 1)
			{ // log result if not first try
				Log.i("%d> ap_usb_gets(%d) > %s (%.0f ms)", count, buf.length, retToString(res), (System.currentTimeMillis() - t) * 1.0);

				// Log result
				String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
				if (res == VI_SUCCESS)
				{
					Log.i(count + "> READ FROM QUERY:  %d bytes: extract{'%s'...}", retCount[0], result.substring(0, Math.min(50, result.length())));
				}
			}

			if ((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
			{
				// failed read: clean device buffer and try again
				lib.ap_comm_clear(linkID);

				// A third failed read gets the same teardown as a failed write and returns null at
				// once.
				if (count == 3)
				{
					disconnect();
					Log.e("> ap_usb_gets(%d) > %s (%.0f ms)", buf.length, retToString(res), (System.currentTimeMillis() - t) * 1.0);
					ConnectionManager.setCurrentDevice(new APDevice());
					ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
					return null;
				}
			}
		}

		// Reached with a failing res only when the last write failed, since a failed third read
		// has already returned.
		if ((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			// all writes failed
			disconnect();
			Log.e("> ap_usb_puts('%s') > %s", query.trim(), retToString(res));
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null;
		}

		// retCount gives the reply length inside the 256-byte buffer; for example, "1.23\n" with
		// retCount 5 yields "1.23".
		return new String(buf).substring(0, retCount[0]).trim();
	}

	/**
	 * Sends MEAS:NOIS? and expects an 8-byte header: a header-length field at offset 0 that must
	 * be 0, then a data-length field at offset 4 that must be at least 2*n*ch. For n=1000 and ch=2
	 * it needs 4000 bytes and reads exactly that many. Any further bytes the device announced are
	 * left unread.
	 */
	@Override
	public byte[] sampleBytes(int n, int div, int ch)
	{
		// send appropriate query to device and read the sampled data
		if(!loaded || (linkID <= 0))
		{
			return null;
		}
		int[] ret = new int[1];
		// set and check timout
		setTimeout(2000);

		// send measurement query
		sendCommand("MEAS:NOIS?");

		// number of bytes we want to read
		int bytesToRead = 2*n*ch;

		// get header
		byte[] header = receiveBytes(8, ret); // first 8 bytes is header
		if((header == null) || (ret[0] != 8))
		{
			Log.e("  read %d bytes (8 requested)", ret[0]);
			return null;
		}
		// get header length
		int headerLength = getIntFrom4Bytes(header, 0);
		if(headerLength != 0)
		{
			Log.e("  header: %d bytes != 0", headerLength);
			return null;
		}
		// get byte count
		int dataLength = getIntFrom4Bytes(header, 4);
		if(dataLength < bytesToRead)
		{
			Log.e("  data: %d bytes (%d requested) -> not enough", dataLength, bytesToRead);
			return null;
		}
		// read bytes...
		return readBytes(bytesToRead,2000);
	}

	/**
	 * Does one raw read into a new n-byte buffer and passes the real count back through
	 * sampledN[0]. On failure it shows an invalid-data message, tears down the link and returns
	 * null.
	 */
	private byte[] receiveBytes(int n, int[] sampledN)
	{
		byte[] buf = new byte[n];
		int[] retCount = new int[1];

		// read bytes
		int res = lib.ap_comm_read(linkID, buf, buf.length, retCount);
		Log.c( "> ap_usb_read(%d) > %s", buf.length,retToString(res));

		if ((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			ConfigManager.printMessage(eStat.USB_INVALID_DATA, Board.NONE);
			disconnect();
			Log.e("> ap_usb_read(%d) > %s", buf.length,retToString(res));
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null;
		}
		sampledN[0] = retCount[0];
		return buf;
	}

	/**
	 * Collects bytes until bytesToRead are gathered, requesting up to the full size each round and
	 * copying only what is still needed. For example, with 4000 wanted, a first read of 2500
	 * leaves 1500, so the second round copies at most 1500. A failed receiveBytes disconnects,
	 * which the isConnected check and the null return both catch.
	 */
	@Override
	public byte[] readBytes(int bytesToRead, int timeout)
	{
		int[] ret = new int[1];
		byte[] output = new byte[bytesToRead]; // array with all received ADC samples from APPS bytes
		// read until we reached n samples
		int bytesRead = 0;
		while (bytesRead < bytesToRead)
		{
			//if we lost connection: stop here
			if(!isConnected())
				return null;

			final byte[] readBytes = receiveBytes(bytesToRead, ret);
			if (readBytes == null)
				return null;

			// calculate number of bytes that we have sampled in this round
			final int nSamp = Math.min(ret[0], bytesToRead - bytesRead);
			// copy to output array
			for (int i = 0; i < nSamp; i++)
			{
				output[bytesRead + i] = readBytes[i];
			}

			// increase the counter for sampled bytes
			bytesRead += nSamp;
		}

		return output;
	}

	/**
	 * Sends DIAG:FW:DATA, then the framed file contents, then DIAG:FW:UPD, and afterwards closes
	 * the link, so the caller must connect again. Any exception, such as an unreadable file,
	 * returns false.
	 */
	@Override
	public boolean sendFirmware(File fwFile)
	{
		if(!loaded || (linkID <= 0))
		{
			return false;
		}
		if (fwFile == null)
			return false;
		try
		{
			// send firmware update command
			sendCommand("DIAG:FW:DATA");

			FileInputStream fin = new FileInputStream(fwFile);
			// The whole file is held in one array sized by its length cast to int.
			byte[] dataBytes = new byte[(int)fwFile.length()];
			try
			{
				fin.read(dataBytes);
			}
			finally
			{
				fin.close();
			}

			// send them over
			if (!sendBytes(dataBytes))
				return false;

			sendCommand("DIAG:FW:UPD");
			disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void setConnectionParameter(APDevice dev)
	{
		this.currentDevice = dev;
	}

	/**
	 * ap_comm_find fills a 1024-byte buffer within 4000 ms. A failed search resets the current
	 * device, queues a STOP request and returns an empty list.
	 */
	@Override
	public List<APDevice> searchForDevices(List<APDevice.DeviceName> filter)
	{
		if(!loaded)
		{
			return new ArrayList<APDevice>();
		}

		int timeout = 4000;
		byte[] devices = new byte[1024];
		int[] retCount = new int[1];
		int res = lib.ap_comm_find(devices,timeout, 1024, retCount);
		Log.d("VISA Search: %s", new String(devices).trim());
		if((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return new ArrayList<APDevice>();
		}

		// now use devices buffer to extract each appropriate usb device connection string
		final List<APDevice> list = extractAdressesFromDeviceBuffer((new String(devices)).trim(), filter);
		StringBuffer sb = new StringBuffer("USB search: [");
		for(int i=0; i<list.size(); i++)
		{
			if(i>0)
				sb.append(", ");
			sb.append(String.format("%s:%s", list.get(i).getDeviceID(), list.get(i).getHostName()));
		}
		sb.append("]");
		Log.c(sb.toString());
		return list;
	}

	/**
	 * Runs the same search but returns the raw ";"-separated entries without filtering. A failed
	 * search here returns an empty list and leaves the current device alone. Arrays.asList gives a
	 * fixed-size list.
	 */
	@Override
	public List<String> searchForNonDorritoDevices()
	{
		if(!loaded)
		{
			return new ArrayList<String>();
		}

		int timeout = 4000;
		byte[] devices = new byte[1024];
		int[] retCount = new int[1];
		int res = lib.ap_comm_find(devices,timeout, 1024, retCount);
		Log.d("NonDorrito Search: %s", new String(devices).trim());
		if((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			return new ArrayList<String>();
		}
		// now use devices buffer to extract each appropriate usb device connection string
		final List<String> list = Arrays.asList((new String(devices).trim()).split(";"));
		return list;
	}

	/**
	 * Each match is split with limit 3 so colons inside the address are kept; "M1:12-3:A:B" gives
	 * model "M1", serial "12-3" and address "A:B". Only devices whose name is in filter are kept,
	 * so an empty filter returns nothing.
	 */
	private List<APDevice> extractAdressesFromDeviceBuffer(String deviceBuffer, List<APDevice.DeviceName> filter)
	{
		Log.c("found: %s", deviceBuffer);
		List<APDevice> deviceMap = new ArrayList<APDevice>();
		// entries look like <model>:<serial>:<usb address>
		String devicePattern = "[0-9a-zA-Z ]+:[0-9-]+:[0-9a-zA-Z:-]+";
		Matcher deviceMatcher = Pattern.compile(devicePattern).matcher(deviceBuffer);
		while (deviceMatcher.find())
		{
			Log.c("found: %s", deviceMatcher.group());
			// split to model, serial and address
			String[] splitString = deviceMatcher.group().split(":", 3);
			final String hostname = splitString[0];
			final String serial = splitString[1];
			final String usbAddress = splitString[2];
			APDevice dev = new APDevice();
			dev.setUSBDevice(hostname, serial, usbAddress);
			if (filter.contains(dev.getEDeviceName()))
				deviceMap.add(dev);
		}
		return deviceMap;
	}

	@Override
	public void flushBuffer()
	{

	}

	@Override
	public void clearDevice()
	{

	}

	/**
	 * A failed set resets the current device and queues STOP but leaves the link open.
	 */
	@Override
	public void setTimeout(int ms)
	{
		if(!loaded || (linkID <= 0))
		{
			return;
		}
		int res = lib.ap_comm_setTmoMs(linkID, ms);
		Log.c("> ap_usb_settmo(%d) > %s", ms, retToString(res));

		if((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			Log.e("Timeout set FAILED");
		}
		else
		{
			return;
		}
	}

	/**
	 * Returns a fixed 60000 whatever setTimeout was last given.
	 */
	@Override
	public int getTimeout()
	{
		return 60000;
	}

	/**
	 * Reads four bytes as a little-endian int; bytes {0xA0, 0x0F, 0, 0} give 4000. Null input, a
	 * negative offset or too few bytes give 0.
	 */
	public static int getIntFrom4Bytes (byte[] b, int offset)
	{
		if((b == null) || (b.length < 4+offset) || (offset < 0)) return 0;
		int ret = 0x00;
		ret += (b[0+offset] & 0x000000FF) << 0;
		ret += (b[1+offset] & 0x000000FF) << 8;
		ret += (b[2+offset] & 0x000000FF) << 16;
		ret += (b[3+offset] & 0x000000FF) << 24;
		return ret;
	}

	/**
	 * currentDevice must be non-null, since it is dereferenced without a check.
	 */
	@Override
	public boolean isValid()
	{
		String usbaddress = currentDevice.getUSBAdress();
		if((usbaddress!=null) && !usbaddress.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * Writes a frame of a 4-byte header length of 0, an empty header, a 4-byte data length and
	 * then the data. Each write runs only if the one before it succeeded, and failure returns
	 * false without disconnecting.
	 */
	@Override
	public boolean sendBytes(byte[] dataBytes)
	{
		if(!loaded || (linkID <= 0))
		{
			return false;
		}
		byte[] headerLengthBytes = Helper.get4ByteFromInt(0);
		byte[] headerBytes 		= new byte[0];
		byte[] dataLengthBytes 	= Helper.get4ByteFromInt(dataBytes.length);
		int[] retCount = new int[1];
		int res = lib.ap_comm_write(linkID, headerLengthBytes, headerLengthBytes.length, retCount);
		if((res == VI_SUCCESS) || (res == VI_SUCCESS_MAX_CNT))
			res = lib.ap_comm_write(linkID, headerBytes, headerBytes.length, retCount);
		if((res == VI_SUCCESS) || (res == VI_SUCCESS_MAX_CNT))
			res = lib.ap_comm_write(linkID, dataLengthBytes, dataLengthBytes.length, retCount);
		if((res == VI_SUCCESS) || (res == VI_SUCCESS_MAX_CNT))
			res = lib.ap_comm_write(linkID, dataBytes, dataBytes.length, retCount);
		Log.c("> ap_usb_write(header + dataBytes[%d]) > %s", dataBytes.length, retToString(res));
		if((res != VI_SUCCESS) && (res != VI_SUCCESS_MAX_CNT))
		{
			// failed
			return false;
		}
		else
		{
			// succeeded
			return true;
		}
	}

	/**
	 * Separate link for a non-Dorrito instrument, kept apart from linkID so both can be open at
	 * once.
	 */
	private int nAPLinkID = -1;

	@Override
	public boolean connectToNonDorritoDevice(String address)
	{
		if(!loaded)
		{
			return false;
		}
		// connect to device here
		int[] returnID = new int[1];
		int res = lib.ap_comm_open(address.getBytes(), 2000, returnID);
		nAPLinkID = returnID[0];

		// Log
		Log.c("> ap_comm_open('%s' -> linkID=%d) > %s", address, nAPLinkID, retToString(res));
		// A negative status or a non-positive handle counts as failure.
		if((res < 0) || (nAPLinkID <= 0))
			return false;
		setTimeout(2000);
		return true;
	}

	@Override
	public void disconnectFromNonDorritoDevice()
	{
		if(!loaded || (nAPLinkID <= 0))
		{
			return;
		}
		// disconnect from device here
		int res = lib.ap_comm_close(nAPLinkID);
		Log.c("> ap_comm_close(nAP) > %s", retToString(res));
		nAPLinkID = -1;
	}

	/**
	 * The write status is only logged; callers get no failure signal.
	 */
	@Override
	public void writeToNonDorritoDevice(String cmd)
	{
		if(!loaded || (nAPLinkID <= 0))
		{
			return;
		}
		// pass command to the device here
		int[] retCount = new int[1];
		// append newline character
		cmd = cmd.trim() + "\n";
		int res = lib.ap_comm_puts(nAPLinkID, cmd.getBytes(), cmd.getBytes().length, retCount);
		Log.c("> ap_comm_puts('%s') > %s", cmd.trim(), retToString(res));
		return;
	}

	/**
	 * Sets a 2000 ms timeout on nAPLinkID directly, reads up to 256 bytes and returns the whole
	 * buffer trimmed, not cut to retCount.
	 */
	@Override
	public String readFromNonDorritoDevice()
	{
		if(!loaded)
			return null;
		byte[] buf = new byte[256];
		int[] retCount = new int[1];

		lib.ap_comm_setTmoMs(nAPLinkID, 2000);

		// read response
		int res = lib.ap_comm_gets(nAPLinkID, buf, buf.length, retCount);
		Log.c("> ap_comm_gets(%d) > %s", buf.length, retToString(res));

		// Log result
		String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
		Log.c("> READ FROM QUERY:  %d bytes: extract{'%s'...}", retCount[0], result.substring(0, Math.min(50, result.length())));

		return new String(buf).trim();
	}

	/**
	 * Opens its own link in nAPLinkID and sends DEL from 0 to 5000 ps in 100 ps steps, which makes
	 * 51 commands. It then sends DEL?, waits one second, reads the reply and closes the link. The
	 * reply is only logged.
	 */
	public void sweepPhaseShifter(String address)
	{
		if(!loaded)
			return;
		// step 1: connect
		// connect to device here
		int[] returnID = new int[1];
		int res = lib.ap_comm_open(address.getBytes(), 2000, returnID);
		nAPLinkID = returnID[0];

		// Log
		Log.c("> ap_comm_open('%s' -> linkID=%d) > %s", address, nAPLinkID, retToString(res));

		if(nAPLinkID <= 0)
			return;

		Log.d("connected to %s", address);

		// step 2: write a bunch of stuff
		int[] retCount = new int[1];
		for(int delayPs = 0; delayPs <= 5000; delayPs += 100)
		{
			String cmd1 = String.format("DEL %d ps\n", delayPs);
			res = lib.ap_comm_puts(nAPLinkID, cmd1.getBytes(), cmd1.getBytes().length, retCount);
			Log.c("> ap_comm_puts('%s') > %s", cmd1.trim(), retToString(res));
		}
		// step 3: put a query at the end...
		final String cmd3 = "DEL?\n";
		res = lib.ap_comm_puts(nAPLinkID, cmd3.getBytes(), cmd3.getBytes().length, retCount);
		Log.c("> ap_comm_puts('%s') > %s", cmd3.trim(), retToString(res));

		// step 4: wait a while...
		ThreadManager.sleepMs(1000);

		// step 5: read query reply
		byte[] buf = new byte[256];
		res = lib.ap_comm_gets(nAPLinkID, buf, buf.length, retCount);
		Log.c("> ap_comm_gets(%d) > %s", buf.length, retToString(res));

		// Log result
		String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
		Log.c("> READ FROM QUERY:  %d bytes: extract{'%s'...}", retCount[0], result.substring(0, Math.min(50, result.length())));

		// step 6: log response
		Log.d("response: '%s'", new String(buf).trim());

		// step 7: close connection
		res = lib.ap_comm_close(nAPLinkID);
		Log.c("> ap_comm_close(nAP) > %s", retToString(res));
		nAPLinkID = -1;
	}

	/**
	 * JNA maps each method to the native function of the same name; the one-element int arrays act
	 * as out-parameters for counts and handles.
	 */
	public interface USBInterface extends Library
	{
		int ap_comm_find(byte[] devices, int timeoutMs, int bufferSize, int[] retCount);

		int ap_comm_open(byte[] address, int timeoutMs, int[] linkId);

		int ap_comm_close(int linkId);

		int ap_comm_puts(int linkId, byte[] data, int length, int[] retCount);

		int ap_comm_gets(int linkId, byte[] buf, int length, int[] retCount);

		int ap_comm_write(int linkId, byte[] data, int length, int[] retCount);

		int ap_comm_read(int linkId, byte[] buf, int length, int[] retCount);

		int ap_comm_clear(int linkId);

		int ap_comm_setTmoMs(int linkId, int timeoutMs);

		void ap_usb_startdebug(byte[] fileName);

		void ap_usb_stopdebug();

		int ap_comm_loadVisa();

		int ap_comm_freeVisa();
	}
}
