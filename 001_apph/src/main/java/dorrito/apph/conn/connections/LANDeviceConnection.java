/*
 * Talks to a measurement device over the network: it finds devices by UDP broadcast on port 9998,
 * connects by TCP to the chosen device's IP on port 18, and exchanges newline-framed text commands
 * and queries as well as length-prefixed binary blocks. Every public method except toString first
 * checks the loaded flag, which is set only when the constructor sees ConnectionManager.ENABLE_LAN
 * true. With LAN disabled, each call therefore returns false, an empty value or null without
 * touching the network. setConnectionParameter must run before connect, disconnect or isValid,
 * because those methods read currentDevice. Text I/O uses the writer and reader built in connect,
 * while binary I/O wraps the socket's raw streams directly.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.eDeviceName;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.main.Helper;
import dorrito.apph.main.Log;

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
import java.util.Iterator;
import java.util.List;

public class LANDeviceConnection implements DeviceConnection {
	
	/** List of devices. */
	private ArrayList<APDevice> deviceList = new ArrayList<APDevice>();

	/** Currently selected device. */
	private APDevice currentDevice;

	/** For connection to APPH. */
	protected Socket socket = null;

	/** For connection to APPH. */
	protected BufferedReader inAPPH = null;

	/** For connection to APPH. */
	protected PrintWriter outAPPH = null;

	/** TCP port of the device.*/
	private int port = 18;

	/**
	 * Cleared at the start of sampleBytes and readBytes, and set true only when readBytes has
	 * filled its whole buffer.
	 */
	private boolean measurementStatus = true;
	
	/**
	 * Set only in the constructor, so a connection created while LAN is disabled stays inert for
	 * its whole life.
	 */
	private boolean loaded = false;
	
	/** Constructor.*/
	public LANDeviceConnection() {
		if(!ConnectionManager.ENABLE_LAN) return;
		loaded = true;
	}

	/** @return true if last measurement was finished.*/
	public boolean getMeasurementStatus() {if(!loaded) return false;return measurementStatus;}
	
	@Override
	public String toString() {return "LAN Device";}

	// ---------------------------------------------------- connection handling
	
	@Override
	public boolean connect() {
		if(!loaded) return false;
		try{
			socket = new Socket();
			socket.setKeepAlive(true);
			// currentDevice must already be set through setConnectionParameter; a null here is not
			// caught by the handlers below.
			SocketAddress socketAddress = new InetSocketAddress(currentDevice.getIPAddressAsString(), port);
			// Create a connection with 500 milliseconds timeout.
			try {socket.connect(socketAddress, 500);}
			catch (IOException ex) {
				Log.e("Measurement.connect(): Connection to " + socketAddress + " refused.");
				return false;
			}
	        outAPPH = new PrintWriter(socket.getOutputStream(),true); // writer
	        inAPPH = new BufferedReader(new InputStreamReader(socket.getInputStream())); //reader		
		}catch(ConnectException cE){
			Log.e("Measurement.connect(): Connection to " + currentDevice.getIPAddressAsString() + " refused. (ConnectException)");
			return false;
		}catch(UnknownHostException uE){ return false; }catch(IOException iE){ return false; }
		Log.c("Connected to APPH at " + currentDevice.getIPAddressAsString());
		// Discards any lines the device sent right after the connect, so the first query does not
		// read them as its reply.
		flushBuffer();
		return true;		
	}

	@Override
	public void disconnect() {
		if(!loaded) return;
		try {
			if(socket!=null) socket.close();
			socket = null;
			Log.c("Disconnected from APPH at " + currentDevice.getIPAddressAsString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		if(!loaded) return false;
		if(socket != null && socket.isConnected()) return true;
		return false;
	}

	// ---------------------------------------------------- IO device handling

	@Override
	public boolean sendCommand(String cmd) {
		if(!loaded) return false;
		String commandStr = cmd.trim();
		if (outAPPH == null) {
			Log.w("  Sending Command " + commandStr + " failed.(LAN)");
			return false;
		}
		// The surrounding newlines separate the command from any partial line the device received
		// earlier.
		outAPPH.print("\n" + commandStr + "\n");
		// PrintWriter auto-flush acts only on println, printf and format, so print needs this
		// explicit flush.
		outAPPH.flush();
		// Spaces back-to-back writes, such as the configuration commands in sampleBytes, at least
		// 5 ms apart.
		sleepMs(5);
		Log.c("Write '%s' to LAN device", commandStr);
		return true;		
	}

	@Override
	public String sendQuery(String query) {
		if(!loaded) return "";
		setTimeout(1000);
		String response = "";
		String queryStr = query.trim();
		if (outAPPH == null) {
			Log.w("  Sending Query " + queryStr + " failed.(LAN)");
			return "";
		}
		// send command to APPH
		try {
			// Drops stale input first, so the lines read below belong to this query.
			flushBuffer();
			outAPPH.print("\n" + queryStr + "\n");
			outAPPH.flush();
			int timeSum = 0;			
			// Polls every 10 ms for the first reply data; after 101 sleeps timeSum is 1010, and
			// the next check returns "".
			while(!inAPPH.ready()){
				if (timeSum > 1000) return "";
				sleepMs(10);
				timeSum += 10;
			}
			// read all lines that are available
			while (inAPPH.ready()){
				response = response + inAPPH.readLine();
				sleepMs(5);
			}						
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.c("Query '%s' to LAN device -> '%s'",queryStr,response);
		return response;
	}

	@Override
	public byte[] sampleBytes(int N, int div, int ch) {
		if(!loaded) return null;
		measurementStatus = false;
		// Set up the data:
		sendCommand(String.format("SENS:PN:AVER:COUN 1"));
		sendCommand(String.format("CONF:NOIS:SAMP %d", N));
		sendCommand(String.format("CONF:NOIS:DIV %d", div));
		sendCommand(String.format("CONF:NOIS:CHAN %d", ch));
		sendCommand(String.format("CONF:NOIS:DEL 1"));
		flushBuffer();
		// get sample period (depends on div)
		double ds = 96 * (div) / 396288000.;
		if(ch==2 && div==1) ds *= 2;
		// get mes time and generous Timeout
		double measurementDurationMs = 1000.0 * N * ds;
		// Allows 1 s plus the measurement time: N=1048576 at div=1 on one channel takes ≈ 0.254 s,
		// giving a timeout of ≈ 1.254 s, that is 1254 ms.
		double timeout = 1 * 1.0 + 1 * ds * N;		
		setTimeout((int)(1000*timeout));
		Log.c("Reading 2^%.0f samples (%d bytes) from %d channels @div=%d (%.3fs/TO:%.3fs)\n", 
				Math.log(N) / Math.log(2.),2*N*ch,ch,div,measurementDurationMs / 1000.,timeout);
		sendCommand(String.format("MEAS:NOIS?"));
		sleepMs(10);
		// The reply starts with two 4-byte integers: the header length, which must be 0, and the
		// data length in bytes.
		byte[] header = readBytes(8,(int)(1000*timeout));
		if(header == null) {measurementStatus = false; return null;}
		int headerLength = ConnectionManager.getIntFrom4Bytes(header, 0);
		if(headerLength != 0) {measurementStatus = false; return null;}
		// With a zero header length, the offset is 4, so the data length is the second integer of
		// the 8-byte header.
		int offset = 4 + headerLength;
		int dataLength = ConnectionManager.getIntFrom4Bytes(header, offset) / 2;
		// Accepts at most 2*N*ch bytes, for example 4096 for N=1024 and ch=2; the long products
		// avoid int overflow, and an odd byte count loses its last byte through the division
		// above.
		if(dataLength < 0 || 2L*dataLength > 2L*N*ch) {measurementStatus = false; return null;}
		byte [] outByte = readBytes(2*dataLength, (int)(1000*timeout));
		if(outByte == null) {measurementStatus = false; return null;}
		return outByte;
	}

	@Override
	public boolean sendFirmware(File fwFile) {
		if(!loaded) return false;
		if(fwFile==null) return false;
		try{
			// After the command, the file goes out in the same frame as in sendBytes, and
			// DIAG:FW:UPD follows.
			sendCommand("DIAG:FW:DATA");
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());					
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0);
			byte[] headerBytes = new byte[0];
			byte[] dataLengthBytes = Helper.get4ByteFromInt((int)fwFile.length());
			FileInputStream fin = new FileInputStream(fwFile);
			byte[] dataBytes = new byte[(int)fwFile.length()];
			fin.read(dataBytes);
			fin.close();
			outStream.write(headerLengthBytes);
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			outStream.flush();
			sendCommand("DIAG:FW:UPD");
			// The connection is closed after the update command, so the caller has to connect
			// again.
			disconnect();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;	
		}
	}

	@Override
	public boolean sendBytes(byte[] dataBytes) {
		if(!loaded) return false;
		if(socket == null) return false;
		try{
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());					
			// Frame layout: a 4-byte header length of zero, no header bytes, a 4-byte payload
			// length, then the payload.
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0);
			byte[] headerBytes = new byte[0];
			byte[] dataLengthBytes = Helper.get4ByteFromInt(dataBytes.length);
			outStream.write(headerLengthBytes);
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			outStream.flush();
			return true;
		}catch(IOException e){ return false;}
	}

	// ---------------------------------------------------- functionality

	@Override
	public void setConnectionParameter(APDevice dev) {
		if(!loaded) return;
		currentDevice = dev;
	}

	@Override
	public List<APDevice> searchForDevices(List<eDeviceName> filter) {
		// The list is cleared before the loaded check, and the field itself is returned, so the
		// next search empties a list a caller still holds.
		deviceList.clear();
		if(!loaded) return deviceList;
		MulticastSocket s = null;
		try {
			s = new MulticastSocket(9998);
			// With a 1 ms receive timeout, an empty wait ends almost at once in an exception
			// caught inside getDevices, so a round lasts roughly n ms plus a 10 ms pause.
			s.setSoTimeout(1);
			// Broadcast a request and collect replies, first a short round
			getDevices(s, 20, filter);
			// then a longer round
			getDevices(s, 50, filter);
			s.close();
		} catch (Exception ex) {
			Log.w("Device search failed: " + ex);
		} finally {
			if (s != null) s.close();
		}
		return deviceList;
	}
	
	/** Broadcasts a request and tries n times to receive a device reply.*/
	private void getDevices(MulticastSocket s, int n, List<eDeviceName> filter) throws IOException {
		String msg = "";
		APDevice dev = null;
		byte[] buf; // Receive buffer
		InetAddress group; // Address
		DatagramPacket recv;
		DatagramPacket sendHi; // Datagrams
		buf = new byte[1000]; // Receive buffer
		group = InetAddress.getByName("255.255.255.255"); // Address
		recv = new DatagramPacket(buf, buf.length); // Reply packet
		// An empty datagram goes to the broadcast address, and replies are received on the same
		// socket.
		sendHi = new DatagramPacket(msg.getBytes(), msg.length(), group, 9998); // Hi message
		s.send(sendHi); // Send Hi
		sleepMs(10);
		for (int i = 0; i < n; i++) {
			try {
				// Each attempt takes at most one reply; timeouts and malformed replies are
				// swallowed and the loop goes on.
				s.receive(recv);
				String message = new String(recv.getData(), 0, recv.getLength());
				dev = new APDevice();
				dev.setDeviceFromBroadcast(message, recv.getAddress());
				addDeviceToList(dev, filter); // check if in list > add
			} catch (Exception ex1) {}
		}
	}
	
	/** Add device to list of devices if not already contained. 
	 * Filter devices if the filter is not empty.*/
	private boolean addDeviceToList(APDevice device, List<eDeviceName> filter) {
		if (!device.isValid()) return false;
		if(!filterDevice(filter, device.getEDeviceName())) return false;
		// Duplicate detection relies on APDevice.equals.
		if (deviceList.contains(device)) return false;
		return deviceList.add(device);
	}	
	
	private boolean filterDevice(List<eDeviceName> filt, eDeviceName dev) {
		// An empty filter accepts every device; otherwise the enum constants are compared by
		// identity.
		if(filt.isEmpty()) return true;
		for(eDeviceName eDev:filt) {
			if(eDev == dev) return true;
		}
		return false;
	}	
	
	private void sleepMs(int ms){ try {Thread.sleep(ms);} catch (InterruptedException e2) {} }

	@Override
	public void flushBuffer() {
		if(!loaded) return;
		if(outAPPH!=null) outAPPH.flush();
		try {
			// Whole lines are discarded while the reader has data; the 5 ms pause before each one
			// lets late lines arrive.
			while (inAPPH != null && inAPPH.ready()){
				sleepMs(5);
				inAPPH.readLine();
			}
		} catch (IOException e) {}
	}

	@Override
	public void clearDevice() {
		if(!loaded) return;
		flushBuffer();
	}

	@Override
	public byte[] readBytes(int N, int timeout) {
		if(!loaded) return null;
		// The socket timeout is set to twice the requested value.
		setTimeout(timeout * 2); // generous socket timeout
		byte[] outByte = new byte[N];
		DataInputStream inAPPH;
		int tryout;
		int read = 0;
		measurementStatus = false;
		if (socket == null) return null;
		try {
			// Reads the raw socket stream, bypassing the BufferedReader; sampleBytes empties that
			// reader with flushBuffer before requesting data.
			inAPPH = new DataInputStream(socket.getInputStream());
			tryout = 3;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}	
		// Reading is tried at most four times; each attempt continues after the bytes already read.
		while (measurementStatus == false) {
			try {
				while (read < N) {
					int r = inAPPH.read(outByte, read, N - read);
					// At end of stream, null is returned at once without a retry.
					if (r < 0) return null;
					read += r;
				}
				measurementStatus = true;
			} catch (IOException e) {
				// A socket timeout arrives here as a SocketTimeoutException and uses up one
				// attempt.
				if (--tryout < 0){
					return null;
				}
			}
		}
		return outByte;
	}

	@Override
	public void setTimeout(int ms) {
		if(!loaded) return;
		if (socket == null) return;
		try{socket.setSoTimeout(ms);}catch(SocketException e){}
	}

	@Override
	public boolean isValid() {
		if(!loaded) return false;
		String ip = currentDevice.getIPAddressAsString();
		if(ip==null) return false;
		if(ip.isEmpty()) return false;
		if(ip.contains("0.0.0.0")) return false;		
		return true;
	}

}
