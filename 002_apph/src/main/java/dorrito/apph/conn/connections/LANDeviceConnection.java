/*
 * Connects to one measurement device over TCP and discovers devices by a UDP broadcast on port
 * 9998. connect() opens the socket, wraps it in a line reader and an auto-flushing writer, then
 * runs an identity check that sets verifiedConnection. Text commands and queries share that reader
 * and writer, while sampleBytes, readBytes, sendBytes and sendFirmware move raw binary frames over
 * the same socket. Every public method first checks loaded, and most check isConnected(), so
 * nothing touches the network unless LAN support is enabled and the link has been verified.
 * setConnectionParameter must be called before connect, disconnect or isValid, because they read
 * currentDevice.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/*
 * Device connection using LAN connection.
 */
public class LANDeviceConnection  implements DeviceConnection {

	/*
	 * Device list
	 */
	private final ArrayList<APDevice> deviceList = new ArrayList<APDevice>();
	
	/*
	 * Variables
	 */
	private APDevice currentDevice;
	protected Socket socket = null;
	/**
	 * Line-based reader and writer over the socket; both are replaced on each successful connect
	 * and stay null until then.
	 */
	protected BufferedReader inAPPH = null;
	protected PrintWriter outAPPH = null;
	private final int port = 18;
	/**
	 * Cleared while sampleBytes or readBytes is in progress and set again by readBytes once every
	 * requested byte has arrived.
	 */
	private boolean measurementStatus = true;
	/**
	 * Stays false when LAN support is disabled, which turns every method into a no-op that returns
	 * false, null, "" or 0.
	 */
	private boolean loaded = false;
	/**
	 * Set only by verifyConnection and required by isConnected(), so an open but unverified socket
	 * counts as disconnected.
	 */
	private boolean verifiedConnection = false;
	
	/*
	 * Constructor
	 */
	public LANDeviceConnection() {
		// The global switch is read only here, so changing it later has no effect on an existing
		// instance.
		if (!dorrito.apph.conn.ConnectionManager.ENABLE_LAN)
			return;
		loaded = true;
	}
	
	/*
	 * Get the measurement status.
	 */
	public boolean getMeasurementStatus() {
		if (!loaded)
			return false;
		return measurementStatus;
	}

	@Override
	public String toString() {
		return "LAN Device";
	}

	@Override
	public boolean connect() {
		if (!loaded)
			return false;
		
		try {
			// Clearing verification first keeps isConnected() false while the old socket is closed
			// and the new one is opened.
			resetConnection();
			if (socket != null)
				socket.close();
			socket = new Socket();
			socket.setKeepAlive(true);
			SocketAddress socketAddress = new InetSocketAddress(currentDevice.getIPAddressAsString(), port);
	        try {
	        	// Waits at most 500 ms for the TCP handshake; a refused or slow device closes the
	        	// fresh socket and returns false.
	        	socket.connect(socketAddress, 500);
	        } catch (IOException e) {
	        	Log.e("Measurement.connect(): Connection to " + socketAddress + " refused.");
	        	socket.close();
	        	return false;
	        }
	        
	        // Auto-flush is on, but the query methods still call flush() explicitly after print,
	        // which auto-flush does not cover.
	        outAPPH = new PrintWriter(socket.getOutputStream(), true);
	        inAPPH = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		 } catch (ConnectException e) {
			Log.e("Measurement.connect(): Connection to " + currentDevice.getIPAddressAsString() + " refused. (ConnectException)");
			return false;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		/*
		 * Log
		 */
		Log.c("Connected to device at " + currentDevice.getIPAddressAsString());
	
		// Discards any lines already waiting so the identity query below reads only its own reply.
		flushBuffer();
		// The verification result is not checked, so connect() can return true while isConnected()
		// stays false.
		verifyConnection();
		
		return true;
	}

	private void resetConnection() {
		verifiedConnection = false;
	}

	/**
	 * Sends "*IDN?" and accepts the link only if a non-empty reply arrives within 0.7 s. It then
	 * runs a self-test on newer firmware of one device family and sets verifiedConnection.
	 */
	private boolean verifyConnection() {
		Log.d("verifyConnection");
		if(socket == null || !socket.isConnected()) {
			return false;
		} else {
			Log.d("socket is alive");
		}
		
		long t1 = System.currentTimeMillis();
		String resp1 = sendTestQuery("*IDN?");
		// Elapsed time is measured across the whole query, so a reply taking 800 ms fails here
		// even though sendTestQuery waited up to about 1000 ms.
		if (resp1 == null || resp1.isEmpty() || ((System.currentTimeMillis()-t1)/1000.0 > 0.7)) {
			return false;
		} else {
			ConfigManager.printMessage(eStat.START_CONNECTION, ConnectionManager.Board.NONE);
		}
		
		/*
		 * verify connection -> *TST? for *FW > 0.4.24 !
		 * DONT verify connection -> with *TST? for *FW < 0.4.25 !
		 */
		if (currentDevice.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.25")) {
			// A non-zero self-test result is only reported as a test error; it does not prevent
			// the connection from being marked verified.
			int test = (int)Helper.parseDouble(sendTestQuery("*TST?"), 1.0);
			if (test != 0) {
				Log.e("verifying connection: '*TST?' -> %d", test);
				ConfigManager.printMessage(eStat.DEVICE_TEST_ERROR, ConnectionManager.Board.NONE, test);
			} else {
				ConfigManager.printMessage(eStat.DEVICE_TEST_SUCCESS, ConnectionManager.Board.NONE);
			}
		}	
		verifiedConnection = true;
		return true;
	}
	
	private void sendTestCommand(String cmd) {
		String commandStr = cmd.trim();
		if (outAPPH == null)
			return;
		outAPPH.print("\n"+commandStr+"\n");
		outAPPH.flush();
	}
	
	/**
	 * Works like sendQuery but does not need a verified link, and it forces a 500 ms socket
	 * timeout. It returns null when there is no reply or a read error, and "" when no writer
	 * exists yet.
	 */
	private String sendTestQuery(String query) {
		try {
			if (socket != null)
				socket.setSoTimeout(500);
		} catch (SocketException e) {
			Log.exception(e);
		}
		String response="";

		String queryStr = query.trim();
		if (outAPPH == null) {
			Log.w("  Sending Query " + queryStr + " failed.(LAN)");
			return "";
		}
		long t = System.currentTimeMillis();
		
		try {
			flushBuffer();
			outAPPH.print("\n"+queryStr+"\n");
			outAPPH.flush();
			
			int timeSum = 0;
			// Polls every 10 ms and gives up once the counter passes 1000, so about 100 polls,
			// plus sleep overhead, before returning null.
			while (!inAPPH.ready()) {
				if (timeSum > 1000) {
					Log.w("Query '%s' to LAN device -> no response (%.0f ms)", queryStr, (System.currentTimeMillis()-t)*1.0);
					return null;
				}
				sleepMs(10);
				timeSum += 10;
			}
			// Lines are concatenated with no separator. The 5 ms pause lets further lines arrive
			// before ready() is checked again.
			while(inAPPH.ready()) {
				response = response + inAPPH.readLine();
				sleepMs(5);
			}	
		} catch (IOException e) {
			Log.w("Query '%s' to LAN device -> read error", queryStr);
			return null;
		}
		
		// Board index 0 is labelled A and any other value B.
		Log.c("Query to LAN device [%s]: %s -> '%s' (%.0f ms)", ConnectionManager.currentBoard==0?"A":"B", queryStr, response, (System.currentTimeMillis()-t)*1.0);
		return response;
	}

	@Override
	public void disconnect() {
		// The global connection status and verification flag are cleared even when LAN support is
		// disabled.
		ThreadManager.setConnectionStatus(false);
		verifiedConnection = false;
		if (!loaded)
			return;
		try {
			if (socket != null)
				socket.close();
			socket = null;
			Log.c("Disconnected from device at " + currentDevice.getIPAddressAsString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		if (!loaded)
			return false;
		if (socket!=null && socket.isConnected() && verifiedConnection)
			return true;
		return false;
	}

	@Override
	public boolean sendCommand(String cmd) {
		if (!loaded)
			return false;
		if (!isConnected()) {
			return false;
		} else {
			String commandStr = cmd.trim();
			if (outAPPH == null) {
				// A connected link with no writer is treated as broken: the device is dropped,
				// replaced by an empty APDevice, and a priority STOP is queued.
				ConnectionManager.performRequestedDisconnect();
				ConnectionManager.setCurrentDevice(new APDevice());
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
				Log.w("  Sending Command " + commandStr + " failed.(LAN)");
				return false;
			}
			outAPPH.print("\n"+commandStr+"\n");
			outAPPH.flush();
			
			sleepMs(5);
			// Commands starting with "CONF:NOIS:BOAR" are sent but not logged.
			if (!cmd.startsWith("CONF:NOIS:BOAR"))
				Log.c("Write to LAN device [%s]: %s", ConnectionManager.currentBoard==0?"A":"B", commandStr);
		}
		return true;
	}

	@Override
	public String sendQuery(String query) {
		if (!loaded)
			return "";
		if (!isConnected())
			return "";
		// The wait limit is five times the socket timeout in milliseconds. A 1250 ms timeout gives
		// 6250 ms of 10 ms polls, while a timeout of 0 gives up after the first 10 ms sleep.
		int temp = 5*getTimeout();		// maximum waiting time
		String response="";
		String queryStr = query.trim();
		if (outAPPH == null) {
			Log.w("  Sending Query " + queryStr + " failed.(LAN)");
			return "";
		}
		long t = System.currentTimeMillis();
		
		try {
			flushBuffer();
			outAPPH.print("\n"+queryStr+"\n");
			outAPPH.flush();
			
			int timeSum = 0;
			while (!inAPPH.ready()) {
				if (timeSum > temp) {
					Log.w("Query '%s' to LAN device -> no response  ", queryStr);
					// Unlike sendTestQuery, a missing reply here tears down the connection and
					// stops measurements.
					ConnectionManager.performRequestedDisconnect();
					ConnectionManager.setCurrentDevice(new APDevice());
					ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
					return "";
				}
				sleepMs(10);
				timeSum += 10;
			}
			while(inAPPH.ready()) {
				response = response + inAPPH.readLine();
				sleepMs(5);
			}	
		} catch (IOException e) {
			Log.w("Query '%s' to LAN device -> read error", queryStr);
			return "";
		}
		
		Log.c("Query to LAN device [%s]: %s -> '%s' (%.0f ms)", ConnectionManager.currentBoard==0?"A":"B", queryStr, response, (System.currentTimeMillis()-t)*1.0);
		return response;
	}

	@Override
	public byte[] sampleBytes(int N, int div, int ch) {

		if (!loaded)
			return null;
		if (!isConnected())
			return null;
		int headerLength;
		int dataLength;
		measurementStatus = false;
		flushBuffer();

		// Seconds per sample is the divider over the device's base sampling rate. Two channels at
		// divider 1 take twice as long per sample.
		double ds = (div) / (ConnectionManager.getCurrentDevice().getBaseSamplingRate());
		if (ch == 2 && div == 1)
			ds = 2 * ds;
		double measurementDurationMs = N * ds * 1000.0;
		// The timeout allows one second on top of the expected capture time. If N * ds is 0.25 s,
		// the timeout is 1.25 s and the socket timeout becomes 1250 ms.
		double timeout = 1 + 1.0*N * ds; 
		int oldtimeout = getTimeout();
		setTimeout((int) (timeout * 1000));
		
		Log.c("Reading 2^%.0f samples (%d bytes) from %d channels @div=%d (%.3fs/TO:%.3fs)\n", 
				Math.log(N)/Math.log(2), 2*N*ch, ch, div, measurementDurationMs/1000, timeout);
		
		sendCommand(String.format("MEAS:NOIS?"));
		
		sleepMs(10);
		
		/*
		 * read 8 bytes first
		 */
		byte[] header = readBytes(8, (int) (timeout*1000));
		if (header == null) {
			measurementStatus = false;
			setTimeout(oldtimeout);
			return null;
		}
		headerLength = ConnectionManager.getIntFrom4Bytes(header, 0);

		if (headerLength != 0) {
			measurementStatus = false;
			setTimeout(oldtimeout);
			return null;
		}
		
		int offset = 4 + headerLength;
		// Get int in last 4 bytes in readin
		dataLength = ConnectionManager.getIntFrom4Bytes(header, offset)/2; 
		// Rejects negative counts and counts larger than N samples per channel. With N = 1024 and
		// ch = 2, at most 2048 samples are accepted.
		if (dataLength < 0 || dataLength > (long) N * ch) {
			Log.w("Invalid data length from LAN device: %d", dataLength);
			measurementStatus = false;
			setTimeout(oldtimeout);
			return null;
		}
		
		/*
		 *  Read Data 
		 */
		byte[] outByte = readBytes(2*dataLength, (int) (timeout*1000));
		if (outByte == null) {
			measurementStatus = false;
			setTimeout(oldtimeout);
			return null;
		}
		setTimeout(oldtimeout);
		return outByte;
	}

	@Override
	public boolean sendFirmware(File fwFile) {
		if (!loaded)
			return false;
		if (!isConnected())
			return false;
		if (fwFile == null)
			return false;
		try {
			
			// The text command announces the upload. The binary frame that follows uses the same
			// layout as sendBytes: zero header length, empty header, 4-byte data length, then the
			// whole file.
			sendCommand("DIAG:FW:DATA");
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
			
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0); // header length is zero as it is not needed for moment
			byte[] headerBytes = new byte[0]; // we send no header since it is not needed
			byte[] dataLengthBytes = Helper.get4ByteFromInt((int)fwFile.length());
			FileInputStream fin = new FileInputStream(fwFile);
			byte dataBytes[] = new byte[(int)fwFile.length()]; 
			try {
				fin.read(dataBytes); // read in bytes
			} finally {
				fin.close(); // close file
			}
			outStream.write(headerLengthBytes); // write first all bytes to associated data outputstream
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			outStream.flush(); // empty the stream
			
			// After the update command the link is dropped, because the device is expected to
			// restart with the new firmware.
			sendCommand("DIAG:FW:UPD"); // tell the device to update firmware
			disconnect(); // disconnect from device
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean sendBytes(byte[] dataBytes) {
		if (!loaded)
			return false;
		if (!isConnected())
			return false;
		try {
			// Writes one frame straight to the socket stream, bypassing the line writer, as a
			// 4-byte zero header length, no header bytes, a 4-byte payload length and the payload.
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0); // header length is zero as it is not needed for moment
			byte[] headerBytes = new byte[0]; // we send no header since it is not needed
			byte[] dataLengthBytes = Helper.get4ByteFromInt(dataBytes.length);
			outStream.write(headerLengthBytes); // write first all bytes to associated data outputstream
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			outStream.flush(); // empty the stream
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public void setConnectionParameter(APDevice dev) {
		if (!loaded)
			return;
		currentDevice = dev;
	}

	@Override
	public List<APDevice> searchForDevices(List<APDevice.DeviceName> filter) {
		deviceList.clear();
		if (!loaded)
			return deviceList;
		try {
			MulticastSocket s = null;
			// A 1 ms receive timeout makes each receive() below throw almost at once when nothing
			// is waiting; the timeouts are swallowed inside getDevices.
			s = new MulticastSocket(9998);
			try {
				s.setSoTimeout(1);
				
				// Two rounds allow 20 and then 50 receive attempts, each after a fresh empty
				// broadcast, so slower devices can answer in the second round.
				getDevices(s, 20, filter);
				getDevices(s, 50, filter);
			} finally {
				s.close();
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		
		StringBuffer sb = new StringBuffer("LAN search: [");
		for (int i=0; i < deviceList.size(); i++) {
			if (i>0)
				sb.append(", ");
			sb.append( String.format("%s:%s", deviceList.get(i).getDeviceID(), deviceList.get(i).getHostName()) );
		}
		sb.append("]");
		Log.c(sb.toString());
		
		return deviceList;
	}
	
	/**
	 * Each of the n attempts takes one waiting datagram, or times out and is silently skipped.
	 * Every reply is parsed into a new APDevice and offered to addDeviceToList.
	 */
	private void getDevices(MulticastSocket s, int n, List<APDevice.DeviceName> filter) throws IOException {
		
		String msg="";
		APDevice dev = null;
        byte[] buf = new byte[1000];
        // The target address can be overridden with the system property; by default it is the
        // limited broadcast address.
        InetAddress group = InetAddress.getByName(System.getProperty("dorrito.apph.discoveryAddress", "255.255.255.255"));
        DatagramPacket recv = new DatagramPacket(buf, buf.length);
	    // The probe datagram has no payload; its arrival on port 9998 alone prompts devices to
	    // reply.
	    DatagramPacket sendHi = new DatagramPacket(msg.getBytes(), msg.length(), group, 9998);
	    
   	    s.send(sendHi);
   	    sleepMs(10);
		
		for (int i=0; i<n; i++) {
			try {
				s.receive(recv);
				String message = new String(recv.getData(), 0, recv.getLength());
				dev = new APDevice();
				dev.setDeviceFromBroadcast(message, recv.getAddress());
				addDeviceToList(dev, filter);
			} catch (Exception e) {
			}
		}
	}
	
	  
	/**
	 * A device is added only if it parses as valid, passes the name filter and is not already in
	 * the list according to contains().
	 */
	private boolean addDeviceToList(APDevice device, List<APDevice.DeviceName> filter) {
		if (!device.isValid()) 
			return false;
		if (!filterDevice(filter,device.getEDeviceName()))
			return false;
		if (deviceList.contains(device))
			return false;
		return deviceList.add(device);
	}
	
	/**
	 * An empty filter accepts every device name; otherwise the name must match one entry exactly.
	 */
	private boolean filterDevice(List<APDevice.DeviceName> filt, APDevice.DeviceName dev) {
		if (filt.isEmpty())
			return true;
		for (APDevice.DeviceName eDev : filt) {
			if (eDev == dev)
				return true;
		}
		return false;
	}
	
	/**
	 * Interrupts are swallowed, so a sleeping caller keeps going and the thread's interrupt flag
	 * is not restored.
	 */
	private void sleepMs(int ms) {
		try {Thread.sleep(ms);} catch (InterruptedException e) {}
	}
	
	@Override	
	public void flushBuffer() {
		if (!loaded)
			return;
		if (outAPPH != null)
			outAPPH.flush();
		try {
			// Reads and discards whole lines while input is ready, pausing 5 ms before each so a
			// reply that is still arriving is drained too.
			while(inAPPH != null && inAPPH.ready()) {
				sleepMs(5);
				inAPPH.readLine();
			}
		} catch (IOException e) {}

	}

	@Override
	public void clearDevice() {
		if (!loaded)
			return;
		flushBuffer();
	}

	/**
	 * Reads exactly N raw bytes from the socket stream, blocking under the socket timeout. It
	 * returns null if the stream ends or the retries run out, and an empty array when N is 0.
	 */
	@Override
	public byte[] readBytes(int N, int timeout) {
		if (!loaded)
			return null;
		if (!isConnected())
			return null;
		if (N < 0)
			return null;
		
		if (timeout*2 <= 0) {
			Log.w("big timeout: %d (overflow to %d) -> set to max", timeout, timeout*2);
			timeout = Integer.MAX_VALUE;
		} else {
			timeout  = timeout*2;
		}
		
		byte[] outByte = new byte[N];
		measurementStatus = false;
		if (socket == null)
			return null;
		DataInputStream inAPPH = null;
		int tryout = 3;
		int read = 0;
		try {
			inAPPH = new DataInputStream(socket.getInputStream());
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		while(!measurementStatus) {
			try {
				   while (read < N) {
					   // A read can return fewer bytes than asked for, so the offset advances
					   // until N bytes have been collected; a negative count means end of stream.
					   int r = inAPPH.read(outByte, read, N - read);
					   if (r < 0)
						   return null;
					   read += r;
				   }
			       measurementStatus = true;
			} catch (IOException e) {
				// The read is tried up to four times in total before null is returned.
				if (--tryout < 0)
					return null;
			}
		}
		return outByte;
	}

	@Override
	public void setTimeout(int ms) {
		if (!loaded)
			return;
		if (!isConnected())
			return;
		if (socket == null)
			return;
		try {
			socket.setSoTimeout(ms);
		} catch (SocketException e) {
			Log.exception(e);
		} catch (IllegalArgumentException e1) {
			Log.exception(e1);
		}
	}

	@Override
	public int getTimeout() {
		if (!loaded)
			return 0;
		if (!isConnected())
			return 0;
		
		if (socket == null)
			return 0;
		try {
			return socket.getSoTimeout();
		} catch (SocketException e1) {
			return 0;
		}
	}

	@Override
	public boolean isValid() {
		if (!loaded)
			return false;
		String ip = currentDevice.getIPAddressAsString();
		if (ip == null || ip.isEmpty() || ip.contains("0.0.0.0"))
			return false;
		return true;
	}

	@Override
	public List<String> searchForNonDorritoDevices() {
		return null;
	}

	@Override
	public boolean connectToNonDorritoDevice(String address) {
		return false;
	}

	@Override
	public void disconnectFromNonDorritoDevice() {}

	@Override
	public void writeToNonDorritoDevice(String command) {}

	@Override
	public String readFromNonDorritoDevice() {
		return null;
	}
				
}
