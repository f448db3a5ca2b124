package dorrito.apph.security;

public class APSecurityManager {

	/**
	 * Address of the list of available updates.
	 */
	public static String getNewUpdateURL() {
		return OEMManager.getNewUpdateURL();
	}
}
