package dorrito.apph.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The log file sink: every line Log prints is appended here as plain text while a file is set.
 * It must not log through Log itself, which would call back into it.
 */
public class APCrypto {
	private static Writer out = null;
	private static File file = null;

	/**
	 * Closes the current log file and starts writing the given one from its beginning; null only
	 * closes.
	 */
	public static synchronized void reset(File file) {
		APCrypto.file = file;
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
		if (file == null)
			return;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("log file " + file + " could not be opened: " + e.getMessage());
		}
	}

	/**
	 * The file last given to reset, e.g. the one chosen with -l; null while none is set.
	 */
	public static synchronized File getFile() {
		return file;
	}

	/**
	 * Appends one formatted line (the caller adds the line break) and flushes it.
	 */
	public static synchronized void addString(String s) {
		if (out == null)
			return;
		try {
			out.write(s);
			out.flush();
		} catch (IOException e) {
		}
	}
}
