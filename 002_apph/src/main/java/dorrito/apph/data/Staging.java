package dorrito.apph.data;

/**
 * Plain holder. The constructor leaves every array null and stages at 0, and nothing here sizes
 * them.
 */
public class Staging {
	public double[] low;
	public double[] high;
	public int stages;
	public int[] nCorr;
	public int[] nFFT;
	
	public Staging() {
		high = null;	// upper frequency limit for input signals 
		low = null;		// lower frequency limit for input signals
		stages = 0;
	}
}
