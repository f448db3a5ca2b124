/*
 * Holds the settings of one plotted measurement as public fields: bandwidth, carrier frequency,
 * DUT power, averaging progress, kPhi, axes, a timestamp and a name. The constructors stamp the
 * current time unless a timestamp is passed. createClone returns a copy with its own APAxes built
 * from the original, and getDUTFreqStr formats the carrier frequency for display.
 */
package dorrito.apph.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlotInfo {
	public double fBW;
	public double fC;
	public double power; // DUT power in dBm
	public int iteration;
	public int max;
	public double kPhi;
	public APAxes axes;
	public Date timeStamp=null;
	public String name="";

	public PlotInfo(final double fBW, final double fC, final double power, final int it, final int max, final APAxes ax) {
		this.iteration = it;
		this.max = max;
		this.fBW = fBW;
		this.fC = fC;
		this.power = power;
		this.axes=ax;
		timeStamp= Calendar.getInstance().getTime();
	}

	public PlotInfo(final double fBW, final double fC, final double power, final int it, final int max, final APAxes ax, final Date timeStamp) {
		this.iteration = it;
		this.max = max;
		this.fBW = fBW;
		this.fC = fC;
		this.power = power;
		this.axes=ax;
		this.timeStamp= timeStamp;
	}

	public PlotInfo() {
		// Axes get default units and scales; the numeric fields stay zero.
		axes = new APAxes(null, null, ISample.eUnit.defaultUnit,ISample.eUnit.defaultUnit,ISample.eScale.DEFAULT,ISample.eScale.DEFAULT,null,null);
		this.timeStamp= Calendar.getInstance().getTime();
	}

	public PlotInfo createClone() {
		// Axes are copied, and kPhi is passed on to the clone.
		final PlotInfo pi = new PlotInfo(fBW, fC, power, iteration, max, new APAxes(axes),timeStamp);
		pi.name=name;
		pi.kPhi=kPhi;
		return pi;
	}

	@Override
	public String toString() {
		return String.format("[it:%d/%d, fBW:%.1f, fC:%s, p:%.1f, kphi:%.2f, axes:%s, timestamp:%s, name:%s]",
				iteration,max,fBW,fC,power,kPhi,axes.toString(),new SimpleDateFormat().format(timeStamp),name);
	}

	public String getDUTFreqStr() {
		String str="";
		try {
			// z is the decade of fC; only 1 to 10 produce text, so zero, negative or sub-10 Hz
			// values and anything from 1e11 up return an empty string.
			final int z = (int)Math.log10(fC);
			if (z<11 && z>0) {
				if (fC<1e9) {
					// Decimals shrink as the frequency grows: 100e6 gives z 8, d 3 and "100.000
					// MHz", while 2.4e9 gives z 9, d 5 and "2.40000 GHz".
					final int d=10-(5+(z-6));
					str=String.format("%s.%df MHz", "%",d);
					str=String.format(str,fC/1e6);
				}
				else {
					final int d=10-(5+(z-9));
					str=String.format("%s.%df GHz", "%",d);
					str=String.format(str,fC/1e9);
				}
			}
		} catch (final Exception e) {
			str="";
		}
		return str;
	}
}
