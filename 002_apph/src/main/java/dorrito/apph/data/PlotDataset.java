/*
 * Wraps one measured XY curve (an XYSeries) with its display state, axis units, a cloned PlotInfo,
 * a list of Spur entries and processing settings, and derives the series a chart draws. Each
 * series getter builds a new XYSeries keyed by getKey. getData applies the dB scale factor to the
 * stored points, getSmoothedData runs that result through a moving average, and the getSpurious
 * methods insert spur spikes into the smoothed curve. Spur display, spur margin and smoothing
 * aperture start from ConfigManager at construction and can be changed afterwards, and
 * setScaleFactor also pushes the factor into every spur.
 */
package dorrito.apph.data;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.security.Log;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotDataset {
	/**
	 * Counter shared by all instances; each constructor takes the next value, so keys stay
	 * distinct even when names repeat.
	 */
	private static int keyIndex=0;
	private int index=0;
	private XYSeries data;
	private String nameStr;
	private Color dataColor;
	private boolean visible;
	private boolean selected;
	private eUnit xUnit;
	private eUnit yUnit;
	private PlotInfo plotinfo;
	/**
	 * getSpurList hands out this same list, so changes made by callers affect the spur output;
	 * setData refills it with copies.
	 */
	private final ArrayList<Spur> spurList;
	private boolean showSpur=false;
	private double spurMargin=0;
	private double smoothingAperture=0;
	/**
	 * Offset in dB; getConvertedScaleFactor turns it into the form getData applies for the current
	 * y unit.
	 */
	private double scaleFactorDB = 0;

	public PlotDataset(final String nameStr, final PlotInfo pi, final XYSeries data, final Color dataColor, final boolean visible, final boolean selected) {
		spurList = new ArrayList<Spur>();
		// Without a PlotInfo, plotinfo stays null and the units default to Hz and dBc/Hz.
		if(pi==null) {
			this.plotinfo=pi;
			xUnit=eUnit.Hz;
			yUnit=eUnit.dBc_p_Hz;
		}
		else {
			// Works on a clone, so later changes to the caller's PlotInfo do not reach this
			// dataset.
			this.plotinfo=pi.createClone();
			this.xUnit = pi.axes.xUnit;
			this.yUnit = pi.axes.yUnit;
		}
		this.data=data;
		this.nameStr=nameStr;
		this.dataColor=dataColor;
		this.visible=visible;
		this.selected=selected;
		index=keyIndex++;		
		if (this.data!=null) {
			// The series key becomes name_index, for example "trace_3", matching getKey.
			this.data.setKey(getKey());
		}
		this.showSpur = ConfigManager.getConfig().phn.plot.showSpurs;
		this.spurMargin = ConfigManager.getConfig().phn.plot.spurMargin;
		this.smoothingAperture = ConfigManager.getConfig().phn.plot.smoothingAperture;
	}
	
	public PlotInfo getPlotInfo() {
		return plotinfo;
	}
	
	public XYSeries getRawData() {
		// Copies the stored points unscaled; adding with notify false and firing once at the end
		// avoids one change event per point.
		final XYSeries outSeries = new XYSeries(getKey());
		if (data==null) return outSeries;
		for (int i=0; i<data.getItemCount();i++) {
			outSeries.add(data.getDataItem(i), false);
		}

		outSeries.fireSeriesChanged();
		return outSeries;
	}

	public XYSeries getData() {
		final XYSeries outSeries = new XYSeries(getKey());
		if (data==null) return outSeries;

		double scaleFact=getConvertedScaleFactor();
		for (int i=0; i<data.getItemCount();i++) {
			final XYDataItem item = data.getDataItem(i);
			// For nV/sqrt(Hz) the factor is a linear multiplier, otherwise a dB offset added to
			// each y value.
			if (yUnit==eUnit.nV_p_sqrt_Hz) {
				item.setY(item.getYValue()*scaleFact);
			} 
			else {
				item.setY(item.getYValue()+scaleFact);
			}
			outSeries.add(item, false);
		}

		outSeries.fireSeriesChanged();		
		return outSeries;
	}
	
	public XYSeries getSpuriousData() {
		final XYSeries outSeries = getSmoothedData();

		// Bounds of the smoothed curve; only spurs strictly inside them are drawn, which ensures
		// there is a point below and a point at or above each spur frequency for the
		// interpolation.
		double minF=outSeries.getMinX();
		double maxF=outSeries.getMaxX();
		if (isShowSpur()) {
			if (!outSeries.isEmpty()) {
				// i only moves forward across the loop, so each spur search starts where the
				// previous one ended.
				int i=0;
				XYDataItem dat=outSeries.getDataItem(i);
				for (final Spur d : spurList) {
					if (d.frequency>minF && d.frequency<maxF) {
						// Spurs at or below the margin, or with rep() equal to zero, are left out.
						if (d.threshold>spurMargin && d.rep()!=0.0) {
							do {
								i++;
							} while (i<outSeries.getItemCount() && outSeries.getDataItem(i).getXValue()<d.frequency);
							dat=outSeries.getDataItem(i);
							
							final double x1 = outSeries.getDataItem(i-1).getXValue();
							final double x2 = dat.getXValue();
							final double y1 = outSeries.getDataItem(i-1).getYValue();
							final double y2 = dat.getYValue();
							
							// Linear interpolation of the curve at the spur frequency; points
							// (100, -120) and (200, -130) give -125 for a spur at 150.
							final double value = y1 + ((d.frequency - x1)/(x2 - x1))*(y2 - y1);
							
							// The spur is drawn as a narrow spike: the interpolated floor 1 unit
							// to each side, and the spur value at its own frequency.
							outSeries.add(d.frequency-1, value, false);
							outSeries.add(d.frequency, d.getValue(false, yUnit), false);
							outSeries.add(d.frequency+1, value, false);
						}
					}
				}
			}
		}
		outSeries.fireSeriesChanged();
		return outSeries;
	}
	
	
	/**
	 * Same as getSpuriousData, but the spike height is the spur's dBc() value rather than getValue
	 * for the y unit.
	 */
	public XYSeries getSpuriousDataUncorrected() {
		final XYSeries outSeries = getSmoothedData();
		double minF=outSeries.getMinX();
		double maxF=outSeries.getMaxX();
		if (isShowSpur()) {
			if (!outSeries.isEmpty()) {
				int i=0;
				XYDataItem dat=outSeries.getDataItem(i);
				for (final Spur d : spurList) {
					if (d.frequency>minF && d.frequency<maxF) {
						if (d.threshold>spurMargin && d.rep()!=0.0) {
							do {
								i++;
							} while (i<outSeries.getItemCount() && outSeries.getDataItem(i).getXValue()<d.frequency);
							dat=outSeries.getDataItem(i);
							
							final double x1 = outSeries.getDataItem(i-1).getXValue();
							final double x2 = dat.getXValue();
							final double y1 = outSeries.getDataItem(i-1).getYValue();
							final double y2 = dat.getYValue();
							
							final double value = y1 + ((d.frequency - x1)/(x2 - x1))*(y2 - y1);
							outSeries.add(d.frequency-1, value, false);
							outSeries.add(d.frequency, d.dBc(), false);
							outSeries.add(d.frequency+1, value, false);
						}
					}
				}
			}
		}
		
		outSeries.fireSeriesChanged();
		return outSeries;
	}

	
	public XYSeries getSmoothedData() {
		return getSmoothedData(getSmoothingAperture());
	}

	public XYSeries getSmoothedData(final double aperture) {
		return smooth(getData(), aperture);		
	}

	/**
	 * Removes only the first point whose x equals f exactly; nothing happens if no point matches.
	 */
	public void removeFromSeries(final XYSeries s, final double f) {
		for (int i=0;i<s.getItemCount();i++) {
			if (f==s.getDataItem(i).getXValue()) {
				s.remove(i);
				return;
			}
		}
	}
	public ArrayList<Spur> getSpurList(){
		return spurList;
	}
	
	/**
	 * Replaces data, PlotInfo and spurs; each Spur is copied, pi is stored without cloning, and
	 * data must be non-null because its key is reset.
	 */
	public void setData(final XYSeries data, final PlotInfo pi, final List<Spur> spurList) {		
		this.spurList.clear();
		if (spurList!=null) {
			for (final Spur d : spurList) {
				this.spurList.add(new Spur(d));
			}
			Log.d("spurlist: %d (first: %s)",this.spurList.size(),this.spurList.size()<=0?"xxx":this.spurList.get(0));
		}
		this.plotinfo=pi;
		this.data=data;
		this.data.setKey(getKey());
	}

	// moving average over an odd window size proportional to the aperture;
	// the edges are padded with the first and last value
	private XYSeries smooth(final XYSeries series, final double aperture) {

		// Window width is the point count times the aperture, raised to at least 1 and made odd;
		// 100 points at 0.04 give 4, raised to 5.
		int size = (int)(series.getItemCount() * aperture);
		if (size<1) size=1;
		if (size%2==0) size++;
		// A width of 1, or a series of at most one point, returns the input unchanged.
		if (size == 1 || series.getItemCount() <= 1) {
			return series;
		}

		final XYSeries outSeries = new XYSeries(series.getKey());

		// First find a starting point for the average
		double sum = 0.0;

		double fact=1.0/size; 
		// Primes the sum with size terms, using the first value for indices below zero, so the
		// first shift in the loop yields the window centred on point 0.
		for (int i = -size/2 - 1; i < size/2 ; i++) {
			if (i < 0)
				sum += series.getDataItem(0).getYValue();
			else
				sum += series.getDataItem(i).getYValue();
		}

		//shift the average calculation through the data.
		final int N = series.getItemCount();
		// Each step drops the value leaving on the left and adds the one entering on the right,
		// clamped to the first and last points at the edges; for values 1,2,3,4,5 and width 3 the
		// first outputs are (1+1+2)/3 and (1+2+3)/3.
		for (int i = 0; i < N; i++) {
			//remove the existing entry left of the current data point from the sum
			if (i-size/2-1>0)
				sum -= series.getDataItem(i-size/2-1).getYValue();
			else
				sum -= series.getDataItem(0).getYValue();  //remove the first entry while left of the data
			//add the new entry at the right side of the data point to the sum
			if ((i + size/2) < N)
				sum += series.getDataItem(i+size/2).getYValue();
			else
				sum += series.getDataItem(N - 1).getYValue();  //add the last entry after the current to fill sum

			outSeries.add(series.getDataItem(i).getXValue(), sum*fact,false);
		}

		outSeries.fireSeriesChanged();
		return outSeries;		
	}

	public String getName() {
		return this.nameStr;
	}

	public void setName(final String nameStr) {
		this.nameStr=nameStr;
		// Keeps the series key in step with the new name.
		data.setKey(getKey());
	}

	public String getKey() {
		return nameStr + "_" + index;
	}

	public Color getColor() {
		return this.dataColor;
	}

	public void setColor (final Color dataColor) {
		this.dataColor=dataColor;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public eUnit getxUnit() {
		return xUnit;
	}

	public eUnit getyUnit() {
		return yUnit;
	}

	/**
	 * Also writes both units into the axes of plotinfo.
	 */
	public void setUnit(final eUnit xUnit, final eUnit yUnit) {
		this.xUnit=xUnit;
		this.yUnit=yUnit;
		this.plotinfo.axes.xUnit=xUnit;
		this.plotinfo.axes.yUnit=yUnit;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void clear() {
		this.data.clear();		
	}

	public String getAvgString() {
		String outStr="";
		// Gives for example " 16 avg" from iteration when a maximum is set, and an empty string
		// otherwise.
		if (plotinfo.max>0) {
			outStr = String.format(" %d avg", plotinfo.iteration,plotinfo.max);
		}
		return outStr;
	}

	public int getMaxIteration() {
		return plotinfo.max;
	}

	public int getIteration() {
		return plotinfo.iteration;
	}
	public boolean isShowSpur() {
		return showSpur;
	}

	public double getSpurMargin() {
		return spurMargin;
	}

	public double getSmoothingAperture() {
		return smoothingAperture;
	}

	private double getConvertedScaleFactor() {
		double scale;
		// 6 dB gives sqrt(10^0.6), about 2.0, as an amplitude multiplier.
		if (yUnit==eUnit.nV_p_sqrt_Hz) 
			scale=Math.sqrt(Math.pow(10,scaleFactorDB/10));
		else {
			scale=scaleFactorDB;
		}
		return scale;
	}
	public double getScaleFactor() {
		return scaleFactorDB;
	}

	public void setSpurHandling(final boolean showSpur, final double spurMargin) {
		this.showSpur = showSpur;
		this.spurMargin = spurMargin;
	}

	public void setSmoothing(final double smoothingAperture) {
		this.smoothingAperture = smoothingAperture;
	}

	/**
	 * Every spur gets the same factor, so spike heights follow the scaled curve.
	 */
	public void setScaleFactor(final double scaleFactorInDB) {
		this.scaleFactorDB=scaleFactorInDB;
		for(final Spur s : spurList) {
			s.setScaleFactor(scaleFactorInDB);
		}
	}

	public PlotDataset copy() {
		// The copy is first built from the scaled series, then setData swaps in the raw points so
		// the scale factor is not applied twice; the copy also gets a fresh index and so a
		// different key.
		final PlotDataset data = new PlotDataset(getName(), getPlotInfo(), getData(), getColor(), isVisible(), isSelected());
		data.setData(getRawData(), data.getPlotInfo(), getSpurList());
		data.setScaleFactor(getScaleFactor());
		data.setSmoothing(getSmoothingAperture());
		data.setSpurHandling(isShowSpur(), getSpurMargin());
		return data;
	}

}
