/*
 * DEVICE STAND-IN - this is not the real instrument.
 *
 * No phase-noise analyzer exists on these machines, so this small program plays one on loopback
 * for the program, its tests and manual runs:
 *  - the APPH6000 phase-noise analyzer (analog board 1E, AD board 1B, internal IS6G reference,
 *    cross-correlation option, firmware 0.4.12, serial 211-013101500-0042) on TCP 127.0.0.2:18,
 *    answering the UDP discovery on 127.0.0.2:9998;
 *  - the APSIN signal generator on TCP 127.0.0.3:18. While its RF is on, its output is the signal
 *    under test (DUT); otherwise the DUT is a fixed 100 MHz, 0 dBm source.
 * Each board's external reference input (ROSC:SOUR EXT) holds what the bench wires there for the
 * set-up the program configures:
 *  - absolute phase noise with an external reference (the set-up that switches the internal
 *    oscillator off, ROSC:OCXO OFF): an oscillator near 100 MHz, tuned by that board's tune
 *    voltage with its own sensitivity, range and noise (EXT_*), compared with the DUT divided by the
 *    manual prescaler (SENS:PRES);
 *  - additive phase noise (the external input selected on its own): the DUT itself through a phase
 *    shifter driven by the tune voltage (PS_*), so the mixer gives a DC level set by that phase.
 * Every reply is computed from the simulated bench state: a beat sine while unlocked, low noise
 * around 0 V while locked, the AM and baseband paths, and the calibration table as written to it.
 * A closed loop in PLL mode (phase-frequency detector) pulls in over the whole tuning range; in
 * QUAD mode (mixer) it only captures or follows a beat below LOCK_IN, so a frequency step of the
 * locked reference drops the lock and the tune voltage stays where it was.
 * The protocol is the one the program's LANDeviceConnection/ConnectionManager speak. A query it does
 * not model is logged once as "not simulated" and, like an unknown query on the instrument, gets no
 * reply and queues error -113; SYST:ERR:ALL? reads and clears the errors the commands caused.
 *
 * Start (as root, port 18 is privileged; runs until killed):  java stubs/InstrumentStandIn.java
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import jdk.net.ExtendedSocketOptions;

public class InstrumentStandIn {

	static final String APPH_IP = "127.0.0.2", APSIN_IP = "127.0.0.3", FW = "0.4.12";
	static final String APSIN_SERIAL = "111-000000000-0007";
	static final double BASE = 4.128e6;					// ADC base sampling rate [Hz]
	static final double VMIN = -4.938888, VMAX = 4.938888;	// AD board 1B range [V]
	static final double LSB = (VMAX - VMIN) / 65536;
	static final double SENS = 1000;					// reference tuning sensitivity [Hz/V]
	static final double[] EXT_F0 = {99.9988e6, 99.9985e6};	// external oscillators A, B at 0 V [Hz]
	static final double[] EXT_SENS = {500, 700};		// their tuning sensitivity [Hz/V]
	static final double EXT_VMAX = 10;					// their tune input range 0..EXT_VMAX [V]
	static final double[] EXT_NOISE = {1e-8, 2e-8};		// their phase noise, c in noise() [rad^2 Hz]
	static final double[] PS_PH0 = {20, -40}, PS_DEG = {33, 36};	// phase shifters: deg at 0 V, deg/V
	static final double PS_VMAX = 12;					// their tune range 0..PS_VMAX [V]
	static final double LOCK_IN = 20;					// beat a QUAD loop captures or follows [Hz]
	static final double KD = 0.15;						// phase detector peak [V] at 0 dBm
	static final double LOOP_FC = 10;					// locked loop bandwidth [Hz]
	static final double ADC_NOISE = 300e-6;				// ADC noise at the base rate [V rms]
	static final int STAGE_CAP = 65536;					// samples per memory stage at most

	// bench state (shared by all connections, kept across reconnects); index 0 = board A, 1 = B
	static String serial = "211-013101500-0042";
	static int sel = 0;
	static double[] freq = {100e6, 100e6}, vt = {7, 7}, gain = {0, 0}, att = {0, 0}, vcoSens = {SENS, SENS};
	static String[] mode = {"OPEN", "OPEN"}, path = {"PN", "PN"};
	static boolean[] coup = new boolean[2], refOn = {true, true}, ext = new boolean[2];
	static boolean[] shifter = new boolean[2], lk = new boolean[2];	// additive wiring, loop locked
	static double[] vSet = {7, 7};						// tune voltage set while the loop is open
	static boolean autoPres = true;
	static int presc = 1;
	static int nSamp = 1024, div = 1, chan = 1, stages = 6;
	static byte[] memB;									// board B memory of the last FNA read
	static double apsinFreq = 100e6, apsinPow = 0;
	static double ateStart = 10, ateStop = 1e6, ateAver = 1;	// device-computed spectrum (CALC:DATA)
	static long ateInit = Long.MAX_VALUE;					// time of INIT [ms]
	static boolean apsinOn = false;
	static final Map<String, String> lan = new HashMap<>(Map.of("IP", "\"127.0.0.2\"",
			"SUBN", "\"255.0.0.0\"", "GATE", "\"127.0.0.1\"", "CONF", "STATIC"));
	static String calTable = "33003;2016;04;04;12;00\n"
			+ "33001;0.000;0.000;1.000;1.000;1.000;1.000;1.000;0.000;1000.000;1000.000;0\n"
			+ "33002;10000000;30000000000\n0;0.00;0.00\n0;1.0;1.0\n"
			+ "33000;0;1000.00;10000000.00\n"
			+ "0;0;0.0;0.0\n0;0;0.0;0.0\n0;10;0.0;0.0\n0;10;0.0;0.0\n0;20;0.0;0.0\n0;20;0.0;0.0\n"
			+ "0;30;0.0;0.0\n0;30;0.0;0.0\n0;40;0.0;0.0\n0;40;0.0;0.0\n0;50;0.0;0.0\n0;50;0.0;0.0\n"
			+ "0;60;0.0;0.0\n0;60;0.0;0.0";
	static String calDate = "2016;04;04;12;00";
	static final Set<String> unknown = new HashSet<>();
	static final List<String> errors = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		serve(APPH_IP, true);
		serve(APSIN_IP, false);
		DatagramSocket disc = new DatagramSocket(null);
		disc.setReuseAddress(true);
		disc.bind(new InetSocketAddress(APPH_IP, 9998));
		DatagramSocket discApsin = new DatagramSocket(new InetSocketAddress(APSIN_IP, 0));
		System.out.println("Device stand-in (not the real instrument): APPH6000 at " + APPH_IP
				+ ":18 (discovery UDP 9998), APSIN at " + APSIN_IP + ":18");
		byte[] buf = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			disc.receive(p);
			disc.send(announce("APPH6000", serial, p));
			discApsin.send(announce("APSIN6010", APSIN_SERIAL, p));
		}
	}

	/** Discovery reply: fixed columns, host name [21,51), serial [51,81), firmware [81,87). */
	static DatagramPacket announce(String host, String ser, DatagramPacket req) {
		byte[] b = String.format("%-21s%-30s%-30s%-6s%24s", "DORRITO", host, ser, FW, "").getBytes(StandardCharsets.US_ASCII);
		return new DatagramPacket(b, b.length, req.getSocketAddress());
	}

	static void serve(String ip, boolean apph) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(ip, 18));
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> session(s, apph)).start();
				} catch (IOException e) {
				}
			}
		}).start();
	}

	/** One client: LF-separated text lines (blank lines ignored); queries get one line or a binary block. */
	static void session(Socket s, boolean apph) {
		try (s) {
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty())
					continue;
				byte[] reply;
				long acquireMs = 0;
				synchronized (InstrumentStandIn.class) {
					reply = apph ? apph(line, in) : apsin(line);
					// an acquisition answers after its real duration (samples at the decimated rate)
					if (apph && line.toUpperCase().matches("(MEAS:NOIS|MEM:RAM:FNA:READ)\\?"))
						acquireMs = (long) (1000.0 * nSamp * div / BASE);
				}
				if (acquireMs > 0)
					try {
						Thread.sleep(acquireMs);
					} catch (InterruptedException e) {
					}
				if (reply != null) {
					out.write(reply);
					out.flush();
				} else // ACK a command at once: the client holds its next line (Nagle) until then
					s.setOption(ExtendedSocketOptions.TCP_QUICKACK, true);
			}
		} catch (IOException e) {
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return sb.length() > 0 ? sb.toString().trim() : null;
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	/** Host-to-device block: LE32 header length, header, LE32 data length, data. */
	static byte[] readBlock(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		d.skipNBytes(Integer.reverseBytes(d.readInt()));
		byte[] data = new byte[Integer.reverseBytes(d.readInt())];
		d.readFully(data);
		return data;
	}

	static byte[] apph(String line, InputStream in) throws IOException {
		String[] kv = line.split("\\s+", 2);
		String key = kv[0].toUpperCase(), arg = kv.length > 1 ? kv[1].trim() : "";
		int b = sel;
		try {
			switch (key) {
			case "*IDN?": return text("Dorrito,APPH6000," + serial + "," + FW);
			case "SYST:COMM:LAN:MAC?": return text("\"02:00:00:00:00:42\"");
			case "SYST:COMM:LAN:IP?": case "SYST:COMM:LAN:SUBN?": case "SYST:COMM:LAN:GATE?": case "SYST:COMM:LAN:CONF?":
				return text(lan.get(key.substring(14, key.length() - 1)));
			case "SYST:COMM:LAN:IP": case "SYST:COMM:LAN:SUBN": case "SYST:COMM:LAN:GATE": case "SYST:COMM:LAN:CONF":
				lan.put(key.substring(14), arg); return null;
			case "DIAG:PN:VTUN?": return text(String.format(Locale.US, "%.4f", vt[b]));
			case "FM:SENS?": return text(num(vcoSens[b]));	// the sensitivity stored by calibration
			case "STAT:NOIS?": return text(beat(b) > 0 ? "1" : "0");
			case "CONF:NOIS:GAIN?": return text(num(gain[b]));
			case "SYST:ERR:ALL?":
				String all = errors.isEmpty() ? "0,\"No error\"" : String.join(",", errors);
				errors.clear();
				return text(all);
			case "MEAS:NOIS?": return timeSamples();
			case "MEM:RAM:FNA:READ?": return memory(false);
			case "MEM:RAM:FNB:READ?": return memory(true);
			case "DIAG:FW:DATA": readBlock(in); return null;
			case "CONF:NOIS:BOAR": sel = arg.equalsIgnoreCase("B") ? 1 : 0; return null;
			case "FREQ": freq[b] = val(arg); return settle();
			case "TUNE:VOLT":
				vSet[b] = val(arg);
				if (vSet[b] < 0 || vSet[b] > 15) errors.add("-222,\"Data out of range\"");
				vSet[b] = Math.max(0, Math.min(15, vSet[b]));
				if (!lk[b]) vt[b] = vSet[b];				// a locked loop drives the tune voltage itself
				return settle();
			case "DIAG:PN:MODE":
				mode[b] = arg.toUpperCase();
				if (mode[b].equals("OPEN")) vt[b] = vSet[b];
				return settle();
			case "CONF:NOIS:GAIN": gain[b] = val(arg); return null;
			case "SENS:PN:ASET": att[b] = val(arg) / 2; return null;	// half-dB steps
			case "DIAG:AMP:COUP": coup[b] = val(arg) != 0; return null;
			case "SENS:PATH:AM": case "SENS:PATH:PN": case "SENS:PATH:BB":
				if (arg.equalsIgnoreCase("ON")) path[b] = key.substring(10);
				return null;
			case "OUTP:STAT": refOn[b] = arg.equalsIgnoreCase("ON"); return settle();
			case "ROSC:SOUR": ext[b] = shifter[b] = arg.toUpperCase().startsWith("EXT"); return settle();
			case "ROSC:OCXO": if (arg.equalsIgnoreCase("OFF")) shifter[b] = false; return settle();
			case "SENS:PRES:AUTO": autoPres = arg.equalsIgnoreCase("ON"); return settle();
			case "SENS:PRES": presc = Math.max(1, (int) val(arg)); return settle();
			case "DIAG:PN:VCO:SENS": vcoSens[b] = val(arg); return null;
			case "CONF:NOIS:SAMP": nSamp = (int) val(arg); return null;
			case "CONF:NOIS:DIV": div = Math.max(1, (int) val(arg)); return null;
			case "CONF:NOIS:CHAN": chan = val(arg) == 2 ? 2 : 1; return null;
			case "MEAS:NOIS:FILT": stages = Math.max(1, Math.min(6, (int) val(arg))); return null;
			case "DIAG:SN": serial = arg.substring(arg.indexOf(',') + 1).trim(); return null;
			// counter and power detector: the DUT at the selected input
			case "FREQ:MEAS?": case "CALC:FREQ?": return text(String.format(Locale.US, "%.3f", dutFreq()));
			case "POW?": case "CALC:POW?": return text(String.format(Locale.US, "%.2f", dutPow() - att[b]));
			case "CONF:NOIS:RATE?": return text(String.format(Locale.US, "%.0f", BASE));
			case "MEM:RAM:SIZE?": return text(String.join(",", Collections.nCopies(6, "" + STAGE_CAP)));
			// calibration table: blocks as MEAS:NOIS? sends them; the write time is kept
			case "DIAG:CAL:DATA?": return block(calTable.getBytes(StandardCharsets.US_ASCII));
			case "DIAG:CAL:DATA":
				calTable = new String(readBlock(in), StandardCharsets.US_ASCII);
				calDate = new java.text.SimpleDateFormat("yyyy;MM;dd;HH;mm").format(new Date());
				return null;
			case "DIAG:CAL:DATE?": return text(calDate);
			// device-computed spectrum: offsets and dBc/Hz as block of comma-separated values
			case "SENS:FREQ:STAR": ateStart = val(arg); return null;
			case "SENS:FREQ:STOP": ateStop = val(arg); return null;
			case "SENS:AVER:COUN": ateAver = Math.max(1, val(arg)); return null;
			case "SENS:DET:FREQ": case "SENS:DET:ASET": case "SENS:DET:KPHI": case "SENS:DET:IFG": case "SENS:RES":
			case "CALC:WAIT:NEXT": return null;
			case "INIT": ateInit = System.currentTimeMillis(); return null;
			case "CALC:PREL?": return text(num(ateDone()));
			case "CALC:OFFS?": return block(ateList(false));
			case "CALC:DATA?": return block(ateList(true));
			case "CALC:SPUR:OFFS?": case "CALC:SPUR:DATA?": return block(new byte[0]);	// the model has no spurs
			case "ABOR?": ateInit = Long.MAX_VALUE; return text("0");
			}
		} catch (RuntimeException e) {
			errors.add("-224,\"Illegal parameter value\"");
			return null;
		}
		if (unknown.add(key))
			System.out.println("not simulated: " + line);
		if (key.endsWith("?"))
			errors.add("-113,\"Undefined header\"");
		return null;
	}

	/** Re-evaluates both loops after a change of the bench; returns null (no reply). */
	static byte[] settle() {
		for (int b = 0; b < 2; b++) {
			double need = need(b);
			boolean can = !mode[b].equals("OPEN") && (ext[b] ? !shifter[b] : refOn[b])
					&& need >= 0 && need <= (ext[b] ? EXT_VMAX : 15);
			if (mode[b].equals("QUAD"))
				can &= Math.abs(beat(b)) < LOCK_IN;
			lk[b] = can;
			if (lk[b])
				vt[b] = need;
		}
		return null;
	}

	static byte[] apsin(String line) {
		String[] kv = line.split("\\s+", 2);
		String key = kv[0].toUpperCase(), arg = kv.length > 1 ? kv[1].trim() : "";
		try {
			switch (key) {
			case "*IDN?": return text("Dorrito,APSIN6010," + APSIN_SERIAL + ",1.0");
			case "SOUR:FREQ": apsinFreq = val(arg); return settle();
			case "SOUR:POW": apsinPow = val(arg); return null;
			case "OUTP:STAT": apsinOn = arg.equalsIgnoreCase("ON") || arg.equals("1"); return settle();
			}
		} catch (RuntimeException e) {
			return null;
		}
		if (unknown.add("APSIN " + key))
			System.out.println("not simulated (APSIN): " + line);
		return null;
	}

	static double dutFreq() {
		return apsinOn ? apsinFreq : 100e6;
	}

	static double dutPow() {
		return apsinOn ? apsinPow : 0;
	}

	/**
	 * Beat of reference and DUT at the phase detector [Hz]: the internal reference at its set
	 * frequency pulled by the tune voltage, or the external oscillator against the DUT divided by
	 * the manual prescaler. The phase shifter's copy of the DUT gives none.
	 */
	static double beat(int b) {
		if (!ext[b])
			return freq[b] + SENS * (vt[b] - 7) - dutFreq();
		if (shifter[b])
			return 0;
		return EXT_F0[b] + EXT_SENS[b] * Math.max(0, Math.min(EXT_VMAX, vt[b])) - dutFreq() / (autoPres ? 1 : presc);
	}

	/** Tune voltage that brings the beat to zero. */
	static double need(int b) {
		if (!ext[b])
			return 7 + (dutFreq() - freq[b]) / SENS;
		return (dutFreq() / (autoPres ? 1 : presc) - EXT_F0[b]) / EXT_SENS[b];
	}

	/**
	 * One channel at the ADC of board b: n samples at rate fs. dut holds the DUT's own phase noise
	 * (one-sided PSD in dBc/Hz units), shared by both boards.
	 */
	static double[] channel(int b, int n, double fs, double[] dut, SplittableRandom r) {
		double g = Math.pow(10, gain[b] / 20), lvl = Math.pow(10, (dutPow() - att[b]) / 20), kd = KD * lvl;
		double[] v;
		if (path[b].equals("AM")) {						// envelope: DC plus AM noise
			double dc = 0.1 * lvl;
			v = noise(n, fs, 1e-16, 1e-10, 0.1, r);
			for (int i = 0; i < n; i++) v[i] = (coup[b] ? 0 : dc) + 2 * dc * v[i];
		} else if (path[b].equals("BB")) {				// baseband input noise [V^2/Hz]
			v = noise(n, fs, 1e-16, 1e-13, 0.1, r);
		} else if (ext[b] && shifter[b]) {				// additive: DUT against its phase-shifted copy
			double ph = Math.toRadians(PS_PH0[b] + PS_DEG[b] * Math.max(0, Math.min(PS_VMAX, vt[b])));
			v = noise(n, fs, 1e-17, 1e-11, 0.1, r);
			for (int i = 0; i < n; i++) v[i] = (coup[b] ? 0 : kd * Math.cos(ph)) + 2 * kd * v[i];
		} else if (!ext[b] && !refOn[b]) {
			v = new double[n];
		} else if (lk[b]) {							// phase error: reference noise + DUT noise
			v = noise(n, fs, 3e-16, ext[b] ? EXT_NOISE[b] : 3e-9, LOOP_FC, r);
			for (int i = 0; i < n; i++) v[i] = 2 * kd * (v[i] + dut[i]);
		} else {										// beat of reference and DUT
			double fb = beat(b), ph = 2 * Math.PI * r.nextDouble();
			v = new double[n];
			if (Math.abs(fb) < 0.4 * fs)
				for (int i = 0; i < n; i++) v[i] = kd * Math.sin(2 * Math.PI * fb * i / fs + ph);
		}
		double sAdc = ADC_NOISE * Math.sqrt(fs / BASE);
		for (int i = 0; i < n; i++) v[i] = v[i] * g + sAdc * r.nextGaussian();
		return v;
	}

	/** Noise with one-sided PSD floor + c/(f^2+fc^2): white plus a leaky random walk. */
	static double[] noise(int n, double fs, double floor, double c, double fc, SplittableRandom r) {
		double a = Math.exp(-2 * Math.PI * fc / fs), sw = Math.PI * Math.sqrt(2 * c / fs), sf = Math.sqrt(floor * fs / 2);
		double y = r.nextGaussian() * sw / Math.sqrt(1 - a * a);
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			y = a * y + sw * r.nextGaussian();
			x[i] = y + sf * r.nextGaussian();
		}
		return x;
	}

	/** MEAS:NOIS? - LE32 0, LE32 byte count, N frames of u16LE per channel; two channels as [B, A]. */
	static byte[] timeSamples() {
		double fs = BASE / div;
		SplittableRandom r = new SplittableRandom();
		double[] dut = noise(nSamp, fs, 1e-16, 1e-8, LOOP_FC, r);
		byte[] out = new byte[8 + 2 * nSamp * chan];
		putInt(out, 4, 2 * nSamp * chan);
		for (int c = 0; c < chan; c++)
			put(out, 8 + 2 * c, 2 * chan, channel(chan == 2 ? 1 - c : 0, nSamp, fs, dut, r), r);
		return out;
	}

	/**
	 * MEM:RAM:FN<A|B>:READ? - LE32 H, H header bytes (stage count, then one byte count per stage),
	 * LE32 D, D bytes: stage d is the signal decimated by 8^d. FNA acquires both boards, FNB then
	 * returns board B of the same acquisition.
	 */
	static byte[] memory(boolean boardB) {
		if (boardB && memB != null) {
			byte[] m = memB;
			memB = null;
			return m;
		}
		SplittableRandom r = new SplittableRandom();
		int[] len = new int[stages];
		int total = 0;
		for (int d = 0; d < stages; d++)
			total += len[d] = (int) Math.min(nSamp / Math.pow(8, d), STAGE_CAP);
		byte[][] out = new byte[2][12 + 4 * stages + 2 * total];
		for (byte[] o : out) {
			putInt(o, 0, 4 + 4 * stages);
			putInt(o, 4, stages);
			for (int d = 0; d < stages; d++) putInt(o, 8 + 4 * d, 2 * len[d]);
			putInt(o, 8 + 4 * stages, 2 * total);
		}
		int pos = 12 + 4 * stages;
		for (int d = 0; d < stages; d++) {
			double fs = BASE / (div * Math.pow(8, d));
			double[] dut = noise(len[d], fs, 1e-16, 1e-8, LOOP_FC, r);
			for (int b = 0; b < 2; b++)
				put(out[b], pos, 2, channel(b, len[d], fs, dut, r), r);
			pos += 2 * len[d];
		}
		memB = (chan == 2 && !boardB) ? out[1] : null;
		return out[boardB ? 1 : 0];
	}

	/** Finished averages since INIT: one takes a period of the start offset, at least 0.5 s. */
	static double ateDone() {
		double t = Math.max(0, System.currentTimeMillis() - ateInit) / 1000.0;
		return Math.min(ateAver, Math.floor(t / Math.max(0.5, 1 / ateStart)));
	}

	/**
	 * 20 log-spaced offsets per decade from start to stop, or the cross-correlated phase noise there
	 * with the noise() shapes the time samples use: the DUT noise (1e-16, 1e-8) plus the reference
	 * noise of a locked channel (3e-16, 3e-9) reduced by sqrt(averages), with scatter that shrinks
	 * with the averages.
	 */
	static byte[] ateList(boolean data) {
		int n = (int) Math.ceil(20 * Math.log10(ateStop / ateStart)) + 1;
		double avg = Math.max(1, ateDone());
		SplittableRandom r = new SplittableRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			double f = ateStart * Math.pow(ateStop / ateStart, i / (n - 1.0)), f2 = f * f + LOOP_FC * LOOP_FC;
			double s = 1e-16 + 1e-8 / f2 + (3e-16 + 3e-9 / f2) / Math.sqrt(avg);
			sb.append(i > 0 ? "," : "").append(String.format(Locale.US, data ? "%.2f" : "%.3f",
					data ? 10 * Math.log10(s) + r.nextGaussian() * 2 / Math.sqrt(avg) : f));
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Writes volts as dithered 16-bit unsigned little-endian ADC codes, clipped to the range. */
	static void put(byte[] o, int pos, int step, double[] v, SplittableRandom r) {
		for (int i = 0; i < v.length; i++, pos += step) {
			int c = (int) Math.max(0, Math.min(65535, Math.floor((v[i] - VMIN) / LSB + r.nextDouble())));
			o[pos] = (byte) c;
			o[pos + 1] = (byte) (c >> 8);
		}
	}

	static void putInt(byte[] o, int pos, int v) {
		for (int i = 0; i < 4; i++) o[pos + i] = (byte) (v >> (8 * i));
	}

	static byte[] block(byte[] data) {
		byte[] o = new byte[8 + data.length];
		putInt(o, 4, data.length);
		System.arraycopy(data, 0, o, 8, data.length);
		return o;
	}

	static byte[] text(String s) {
		return (s + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	static String num(double v) {
		return String.format(Locale.US, "%.3f", v);
	}

	static double val(String s) {
		return Double.parseDouble(s.replace("\"", "").trim());
	}
}
