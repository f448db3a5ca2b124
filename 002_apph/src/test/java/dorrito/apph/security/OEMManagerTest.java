package dorrito.apph.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import dorrito.apph.conn.APDevice;

import java.io.File;

import org.junit.Test;

public class OEMManagerTest {

	@Test
	public void calibrationFilesLieBelowTheHomeFolderWithoutAppData() {
		assumeTrue(System.getenv("APPDATA") == null && !new File("Z:\\").exists());
		// FinalCalTab checks the certificate's grandparent, the device's calibration folder
		File cert = new File(OEMManager.getCalibrationLocation(new APDevice(), "genericCalCertificate/CalibrationCertificate.docx"));
		File folder = new File(OEMManager.getCalibrationLocation(null, null));
		assertEquals(new File(System.getProperty("user.home")), folder.getParentFile().getParentFile().getParentFile());
		assertEquals(new File(folder, "0000"), cert.getParentFile().getParentFile());
	}
}
