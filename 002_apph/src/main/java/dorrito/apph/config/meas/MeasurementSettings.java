/*
 * Holds a measurement's sample count N with its base-2 exponent, the divider and the channel, and
 * derives timing from a fixed sampling rate; set and setExp keep N and exp in step and return
 * false, changing nothing, for a channel outside 1..2 or a divider below 1.
 */
package dorrito.apph.config.meas;

public class MeasurementSettings {
	private static final double samplingRate=3.96288E08;
	public int div=1;
	public int N=(int)Math.pow(2,10);
	public int exp=10;
	public int ch=1;
	
	public MeasurementSettings(int N, int div, int ch){
		set(N,div,ch);
	}
	public MeasurementSettings(){
		set(N,div,ch);
	}
	
	public boolean set(int N, int div, int ch){
		if(ch<1 || ch>2) return false;
		if(div<1) return false;
		
		this.N=N;
		// The cast truncates, so N=1000 gives exp 9.
		this.exp=(int) (Math.log(N)/Math.log(2));
		
		this.div=div;
		this.ch=ch;
		return true;
	}
	
	public MeasurementSettings clone(){
		MeasurementSettings ret = new MeasurementSettings();
		ret.div=this.div;
		ret.N=this.N;
		ret.exp=this.exp;
		ret.ch=this.ch;
		return ret;
	}
	
	public boolean setExp(int exp, int div, int ch){
		if(ch<1 || ch>2) return false;
		if(div<1) return false;
		
		this.N=(int) Math.pow(2,exp);
		this.exp=exp;
		this.div=div;
		this.ch=ch;
		return true;
		
	}

	public String toString(){
		return String.format("N=%d (=2^%d), div=%d, ch=%d",N,exp,div,ch);
		
	}
	
	/** 
	 * @return (double) the measurement time in seconds
	 */
	public double getMeasurementTimeS(){
		double ds=96*div/samplingRate;
		// With div=1 each step is about 242 ns; two channels at div=1 double this.
		if(ch==2 && div==1) ds*=2;
		return N*ds;
	}
	/**
	 * Returns the step time in seconds
	 * @return ds
	 */
	public double getDs(){
		double ds=96*div/samplingRate;
		return ds;
	}
	
}
