/*
 * Checks that warnings reach the file handed to APCrypto only while Log.FILE_OUTPUT is on, with
 * format arguments filled in and each further line of a message written after a "| " prefix.
 */
package dorrito.apph.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APCryptoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logLinesGoToTheChosenFileUntilLoggingIsSwitchedOff() throws Exception {
		// Logged before file output is switched on, so the last assertion expects it to be missing
		// from the file.
		Log.w("log started");
		File file = tmp.newFile("run.log");
		// -l: FILE_OUTPUT on, then Log.startCrypto hands the chosen file to APCrypto; the first
		// log line's Log.init re-targets the output to ConfigManager.getLogfile()
		Log.FILE_OUTPUT = true;
		APCrypto.reset(file);
		Log.resetCrypto();
		Log.w("first %d", 1);
		Log.w("second\nline");

		Log.FILE_OUTPUT = false;
		// Restarted with output off; the assertion below expects the next line to stay out of the
		// file.
		Log.startCrypto();
		Log.w("after switching off");

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("W: first 1\n"));
		assertTrue(text, text.contains("W: second\n"));
		assertTrue(text, text.contains("| line\n"));
		assertFalse(text, text.contains("after switching off"));
		assertFalse(text, text.contains("log started"));
	}
}
