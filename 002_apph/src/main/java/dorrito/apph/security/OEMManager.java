/*
 * Turns the static brand setting into brand-specific display names, model names, resource paths, a
 * colour and data folders. Each getter reads brand on every call, so changing it affects only
 * later calls. Image and logo paths are relative to the working directory. The application data
 * and calibration paths use a Z: drive when one exists and otherwise fall back to a per-user
 * folder.
 */
package dorrito.apph.security;

import dorrito.apph.conn.APDevice;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

public class OEMManager {
	/**
	 * Most getters test only for BNC, so any other value, null included, gets the default brand's
	 * result.
	 */
	public enum Brand { DORRITO, BNC }
	/**
	 * Mutable and public; the default is DORRITO.
	 */
	public static Brand brand = Brand.DORRITO;
	
	/**
	 * Icons are added from 256 down to 32 pixels. getIconList is the only method that tests both
	 * brands, so a null brand gives an empty list.
	 */
	public static List<Image> getIconList() {
		List<Image> iconList = new ArrayList<Image>();
		if (brand == Brand.BNC) {
			iconList.add(new ImageIcon("ressources/images/icons/bnc_icon_256.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/bnc_icon_128.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/bnc_icon_64.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/bnc_icon_32.png").getImage());
		} else if (brand == Brand.DORRITO) {
			iconList.add(new ImageIcon("ressources/images/icons/ap_icon_256.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/ap_icon_128.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/ap_icon_64.png").getImage());
			iconList.add(new ImageIcon("ressources/images/icons/ap_icon_32.png").getImage());
		} 
		return iconList;
	}

	public static String getDeviceFullName() {
		if (brand == Brand.BNC) {
			return "BNC Signal Source Analyzer";
		}
		return "Dorrito APPH6000";
	}
	
	public static File getLogoSmallFile() {
		if (brand == Brand.BNC) {
			return new File("ressources/images/logo/bnc_logo_small.png");
		}
		return new File("ressources/images/logo/ap_logo_small.png");
	}
	
	/**
	 * APPDATA exists on Windows only; elsewhere the same sub-folders go below the user's home,
	 * with the platform's separator.
	 */
	public static String getApplicationDataFolder() {
		// Uses APPDATA when it is set, and otherwise the user's home directory.
		String appData = System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getProperty("user.home");
		if (brand == Brand.BNC) {
			// Only the formatted suffix has its backslashes replaced, and it starts with one,
			// which becomes the separator after appData.
			return appData + String.format("\\Berkeley Nucleonics\\%s", getGUIName()).replace('\\', File.separatorChar);
		}
		return appData + String.format("\\Anapico\\%s", getGUIName()).replace('\\', File.separatorChar);
	}	
	
	public static String getMeasurementTitle() {
		if (brand == Brand.BNC) {
			return "BNC SSA Measurement";
		}
		return "Dorrito SSA Measurement";
	}
	
	public static String getCompanyName() {
		if (brand == Brand.BNC) {
			return "Berkeley Nucleonics Corporation";
		}
		return "Dorrito AG";
	}
	
	public static String getCompanyShortName() {
		if (brand == Brand.BNC) {
			return "BNC";
		}
		return "Dorrito";
	}
	
	public static String getLogoAbout() {
		if (brand == Brand.BNC) {
			return "ressources/images/logo/bnc_logo.png";
		}
		return "ressources/images/logo/ap_logo.png";
	}
	
	public static String getAPPH6000Name() {
		if (brand == Brand.BNC) {
			return "Model 7060";
		}
		return "APPH6000";
	}
	
	public static String getAPPH30GName() {
		if (brand == Brand.BNC) {
			return "Model 7200";
		}
		return "APPH30G";
	}
	
	public static String getAPPH6040Name() {
		if (brand == Brand.BNC) {
			return "Model 7070";
		}
		return "APPH6040";
	}
	
	public static String getAPPH20GName() {
		if (brand == Brand.BNC) {
			return "Model 7300";
		}
		return "APPH20G";
	}
	
	public static String getAPSIN6010Name() {
		if (brand == Brand.BNC) {
			return "Model 835";
		}
		return "APSIN6010";
	}
	
	public static String getAPSIN20GName() {
		if (brand == Brand.BNC) {
			return "Model 845";
		}
		return "APSIN20G";
	}
		
	public static String getGUIName() {
		if (brand == Brand.BNC) {
			return "Model 7200 GUI";
		}
		return "APPH6000 GUI";
	}
	
	public static String getSplashScreenImage() {
		if (brand == Brand.BNC) {
			return "ressources/images/splashscreen/bnc_splashscreen.bmp";
		}
		return "ressources/images/splashscreen/ap_splashscreen.bmp";
	}
	
	public static Color getCompanyColor() {
		if (brand == Brand.BNC) {
			return new Color(7, 68, 137);
		}
		return Color.red;
	}
	
	public static String getNewUpdateURL() {
		// Both brands get the same address.
		return "http://updates.example/latest_updates/updates.auff";
	}
	
	public static File getSchematicsFileFrontpanel20G() {
		if (brand == Brand.BNC) {
			return new File("ressources/images/schematic/frontpanel_20G_bnc.png");
		}
		return new File("ressources/images/schematic/frontpanel_20G_dorrito.png");
	}
	
	public static File getSchematicsFileFrontpanel6000() {
		if (brand == Brand.BNC) {
			return new File("ressources/images/schematic/frontpanel_6000_bnc.png");
		}
		return new File("ressources/images/schematic/frontpanel_6000_dorrito.png");
	}
	
	/**
	 * Drops a fixed-length prefix: 22 characters for BNC, 20 otherwise. A shorter string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String extractVersionFromUpdateFileName(String str) {
		if (brand == Brand.BNC) {
			return str.substring(22);
		}
		return str.substring(20);
	}
	
	/**
	 * Tests whether "<letter>:\" exists. Off Windows this is just a relative file name in the
	 * working directory.
	 */
	private static boolean existsDrive(String driveLetter) {
		File file = new File(driveLetter + ":\\");
		if (!file.exists()) {
			return false;
		}
		return true;
	}
	
	/**
	 * With a null device, returns a folder and ignores filename. On Z: it ends in a backslash;
	 * otherwise it has no trailing separator.
	 */
	public static String getCalibrationLocation(APDevice dev, String filename) {
		if (dev == null) {
			if (existsDrive("Z")) {
				return "Z:\\Projects\\APPH20G\\Calibration\\";
			} else {
				return getApplicationDataFolder()+File.separator+"Calibration";
			}
		}
		
		if (filename == null) {
			// Used only for non-null devices that were given no filename.
			filename = "genericCalibration.cal";
		}
		
		String id = dev.getDeviceID();
		
		if (!existsDrive("Z")) {
			// For example, ID "7" with no filename ends in Calibration, then 7, then
			// genericCalibration.cal, using the platform separator.
			return getApplicationDataFolder()+String.format("\\Calibration\\%s\\%s", id, filename).replace('\\', File.separatorChar);
		} 
		
		// On Z:, 20G-family devices with host name "APPH20G" or "APPH6040" use the plain ID
		// folder, other 20G-family devices use "BNC-<id>", and all remaining devices go under the
		// APPH6000 tree. Z: paths always keep backslashes.
		if (dev.isAPPH20GFamily()) {
			if ("APPH20G".equals(dev.getHostName()) || "APPH6040".equals(dev.getHostName())) {
				return String.format("Z:\\Projects\\APPH20G\\Calibration\\%s\\%s", id, filename);
			} else {
				return String.format("Z:\\Projects\\APPH20G\\Calibration\\BNC-%s\\%s", id, filename);
			}
		} else {	
			return String.format("Z:\\Projects\\APPH6000\\Calibration\\%s\\%s", id, filename);
		}		
	}
	
	public static String getTemporaryFolder() {
		// Commons IO returns the java.io.tmpdir system property.
		return FileUtils.getTempDirectoryPath();
	}
	
	
}
