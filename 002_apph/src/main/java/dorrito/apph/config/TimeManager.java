package dorrito.apph.config;

/**
 * Holds a shared start timestamp.
 */
public class TimeManager {
	
	/* Static attributes */
	public static long startTime = 0;
	
}
