package dorrito.apph.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.gui.dialog.DialogResultTest;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the instrument stand-in at 127.0.0.2:18, connected as the "Manual IP" of the device dialog does.
 */
public class ConnectionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void connect() {
		System.setProperty("dorrito.apph.discoveryAddress", "127.0.0.2");
		ConnectionManager.setCurrentDevice("127.0.0.2");
		assertTrue("stand-in at 127.0.0.2:18 not reachable", ConnectionManager.isConnected());
	}

	@AfterClass
	public static void disconnect() {
		ConnectionManager.disconnect();
		// later test classes expect no device
		ConnectionManager.setCurrentDevice(new APDevice());
	}

	/**
	 * The query has no board argument; it answers for the board that the last board command
	 * selected.
	 */
	private static double vtune() {
		return Double.parseDouble(ConnectionManager.sendQuery(Query.VTUNE));
	}

	@Test
	public void connectIdentifiesDeviceAndSetsConnectionStatus() {
		assertTrue(ConnectionManager.getCurrentDevice().isValid());
		assertTrue(ThreadManager.getConnectionStatus());
	}

	@Test
	public void commandsAndQueriesReachTheSelectedBoard() {
		// Each board keeps its own tune voltage. After the Board.B command the query reads B
		// (6.5), and the later command to A moves the query to A (2.5).
		ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, "2.5");
		ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, "6.5");
		assertEquals(6.5, vtune(), 1e-3);
		ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
		assertEquals(2.5, vtune(), 1e-3);
		// a board selected directly must not leave the next board command on the wrong board
		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
		// This Board.A command comes after a direct selection of B and must select A itself, so
		// 1.5 lands on A and B keeps 6.5.
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, "1.5");
		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
		assertEquals(6.5, vtune(), 1e-3);
		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
		assertEquals(1.5, vtune(), 1e-3);
	}

	@Test
	public void valuesTheMeasurementsSendPassValidation() {
		// sendCommand returns whether the value passed validation; the edge values the
		// measurements send must pass, and an unknown mode word must fail.
		assertTrue(ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "13E9"));
		assertTrue(ConnectionManager.sendCommand(Board.A, Cmd.MODE, "HELP"));
		assertTrue(ConnectionManager.sendCommand(Board.A, Cmd.LOOP_C, "4"));
		assertTrue(ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R2, "400000"));
		assertTrue(ConnectionManager.sendCommand(Board.A, Cmd.IN_ATT, "63.5"));
		assertTrue(ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT, "EXTA"));
		assertFalse(ConnectionManager.sendCommand(Board.A, Cmd.MODE, "FOO"));
		// Puts both boards back to open mode, 100 MHz, no attenuation and the internal reference
		// for the tests after this one.
		ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, "100000000");
		ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, "0");
		ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT, "INT");
	}

	@Test
	public void sampleBytesReadsAllSamples() {
		// The device is set to the same three values that sampleBytes is then given, so the
		// expected length is 2 * 1024 * 2 = 4096 bytes.
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, "1024");
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, "2");
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, "2");
		byte[] b = ConnectionManager.sampleBytes(1024, 2, 2);
		assertNotNull(b);
		assertEquals(2 * 1024 * 2, b.length);
	}

	@Test
	public void readMemAllReadsEveryStage() {
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, "8192");
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, "2");
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, "1");
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_FIR, "3");
		// With three FIR stages set, readMemAll returns one array pair per stage, and the [1]
		// array of stage 0 holds all 8192 samples.
		ArrayList<double[][]> stages = ConnectionManager.readMemAll(Board.A, new MeasurementSettings(8192, 2, 1));
		assertNotNull(stages);
		assertEquals(3, stages.size());
		assertEquals(8192, stages.get(0)[1].length);
		// the text link still works after the binary block
		assertFalse(Double.isNaN(vtune()));
	}

	/** Device > Update Firmware, as Gui.uploadFirmware checks and sends the chosen file. */
	@Test
	public void firmwareUploadReachesTheInstrumentWhichThenRestarts() throws Exception {
		File fw = tmp.newFile("APPH6000_0.4.13.tar");
		// command lines inside the file would change the serial if the device read them as commands
		Files.write(fw.toPath(), String.join("", Collections.nCopies(5000, "DIAG:SN x,leaked\n")).getBytes(StandardCharsets.US_ASCII));
		assertFalse(ConnectionManager.isFirmwareCompatibleToCurrentDevice(new File("APPH20G_0.4.13.tar")));
		assertTrue(ConnectionManager.isFirmwareCompatibleToCurrentDevice(fw));
		try {
			assertTrue(ConnectionManager.sendFirmware(fw));
			// the device installs it and restarts: the program drops the link and connects anew
			assertFalse(ConnectionManager.isConnected());
		} finally {
			// Connecting again in finally leaves the later tests a link even when the upload
			// fails.
			assertTrue(ConnectionManager.connect());
		}
		// After the restart, the identification must not carry the marker from the file's lines,
		// which shows that they went to the device as file data.
		assertFalse(DialogResultTest.standIn("*IDN?").contains("leaked"));
	}

	@Test
	public void connectCachesTheDeviceCalibration() {
		// Clearing the cache first means the cache compared below can only have been filled by the
		// new connection.
		ConfigManager.setCalTable(null);
		// Selecting the current device again connects anew, and connecting is when the calibration
		// gets cached.
		ConnectionManager.setCurrentDevice(ConnectionManager.getCurrentDevice());
		assertTrue(ConnectionManager.isConnected());
		// power readings and the 20G dialogs read the cache before any measurement
		String table = new Calibration(ConnectionManager.getCalibrationTable(false)).convertToString(true);
		// The device's table must differ from an empty one, or the equality below would also hold
		// for an empty cache.
		assertFalse(new Calibration("").convertToString(true).equals(table));
		assertEquals(table, ConfigManager.cal.convertToString(true));
	}

	@Test
	public void disconnectClearsConnectionStatus() {
		// The finally block connects again so the rest of the class keeps its link.
		ConnectionManager.disconnect();
		try {
			assertFalse(ConnectionManager.isConnected());
			assertFalse(ThreadManager.getConnectionStatus());
		} finally {
			assertTrue(ConnectionManager.connect());
		}
	}
}
