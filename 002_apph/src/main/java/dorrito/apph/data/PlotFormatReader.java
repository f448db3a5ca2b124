/*
 * Loads a saved plot from a binary file read with DataInputStream, so ints, longs and doubles are
 * big-endian and strings are mostly an int count followed by 2-byte chars. loadPlotFromFile reads
 * only the leading int, a format number from 10 to 21, and hands the File to the Loader registered
 * for that number in loaderMap. The loader opens the file again and checks the number a second
 * time. It then reads, in a fixed order, the plot-wide settings into the PlotConfig, axis labels
 * onto the PlotPanel, markers into the panel's marker list, and one dataset per channel. Each
 * dataset is appended to the shared plotDataset list, announced to the panel's table model, and
 * has its colour removed from colorSet; the panel is refreshed once after all datasets. Each
 * layout reads its fields at fixed positions, so reading one field out of order shifts every value
 * that follows it.
 */
package dorrito.apph.data;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.PlotConfig;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Has only static members, and they share loaderMap; it is never instantiated here.
 */
public class PlotFormatReader
{
	/**
	 * Maps a file's leading format number to the Loader for that layout. It stays null until the
	 * first loadPlotFromFile call fills it through initLoaderMap.
	 */
	private static Map<Integer, Loader> loaderMap;
	
	/**
	 * Chooses a loader from the first four bytes and passes the File itself, not this stream, to
	 * it; the loader reads from the start on its own stream. An unregistered number is only logged
	 * at debug level, and c, panel, colorSet and plotDataset stay untouched. If the file cannot be
	 * opened or has fewer than four bytes, the IOException is swallowed, nothing is logged, and
	 * the caller gets no signal.
	 */
	public static void loadPlotFromFile(File file, Config.PlotConfig c, PlotPanel panel,
			Set<Color> colorSet, List<PlotDataset> plotDataset)
	{
		// The map is built lazily here, so newest gives a meaningful answer only after this method
		// has run at least once.
		if(loaderMap==null)
			initLoaderMap();
		
		// Declared outside the try so the finally block can close it whether the read succeeds or
		// fails.
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			// readInt takes four bytes, big-endian; for example bytes 00 00 00 15 give 21, which
			// selects Loader_v21.
			int version = in.readInt();
			if(loaderMap.containsKey(version))
				loaderMap.get(version).loadPlotFromFile(file, c, panel, colorSet, plotDataset);
			else
				Log.d("%s contains unsupported data format (v%d)", file.getName(), version);
			
		} catch (IOException e2) {
			// FileNotFoundException is an IOException, so a missing file also ends here silently.
			return;
		} finally {
			try {
				// This first stream stays open while the chosen loader reads through its own
				// stream, and it is closed only after the loader returns. Close errors are ignored
				// because nothing more is read.
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		
	}
	
	/**
	 * Registers one shared, stateless loader instance per supported format number, 10 through 21.
	 * A file whose number has no entry here is reported as unsupported, so a new layout needs both
	 * a Loader class and a line here.
	 */
	private static void initLoaderMap() {
		loaderMap = new HashMap<Integer, PlotFormatReader.Loader>();
		loaderMap.put(10, new Loader_v10());
		loaderMap.put(11, new Loader_v11());
		loaderMap.put(12, new Loader_v12());
		loaderMap.put(13, new Loader_v13());
		loaderMap.put(14, new Loader_v14());
		loaderMap.put(15, new Loader_v15());
		loaderMap.put(16, new Loader_v16());
		loaderMap.put(17, new Loader_v17());
		loaderMap.put(18, new Loader_v18());
		loaderMap.put(19, new Loader_v19());
		loaderMap.put(20, new Loader_v20());
		loaderMap.put(21, new Loader_v21());
	}
	
	/**
	 * Returns true when no registered key is larger than version. With keys 10 to 21, newest(21)
	 * is true and newest(20) is false because 21 > 20. An unregistered value above every key, such
	 * as 22, also returns true. It iterates loaderMap directly, so initLoaderMap must already have
	 * run.
	 */
	public static boolean newest(int version) {
		for(Integer v: loaderMap.keySet()) {
			if(v>version)
				return false;
		}
		return true;
	}
	
	/**
	 * Contract for one file layout: reopen the file, confirm the format number, and only then fill
	 * c, set labels and markers on panel, append datasets to plotDataset, and remove their colours
	 * from colorSet.
	 */
	private interface Loader {
		public void loadPlotFromFile(File file, Config.PlotConfig c, PlotPanel panel,
				Set<Color> colorSet, List<PlotDataset> plotDataset);
	}
	
	/**
	 * oldest supported plot format
	 */
	private static class Loader_v10 implements Loader
	{
		/**
		 * The one format number this loader accepts. It is compared with the file's first int and
		 * passed to newest to decide whether to log.
		 */
		private final int version = 10;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel,
				Set<Color> colorSet, List<PlotDataset> plotDataset) 
		{
			// Debug logging happens only for older layouts; with 21 registered, this branch always
			// logs for format 10.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			
			// Declared outside the try so the finally block can close it after a read failure.
			DataInputStream in = null;
			try {
				// A missing file returns here before any field of c or any panel state is changed.
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				
				// data format version
				int v = in.readInt();
				// The format number is checked again inside the loader, so a file of another
				// layout is rejected without reading past its first int.
				if(v!=version)
				{
					// Closed before the early return; the finally block still runs afterwards.
					in.close();
					return;
				}
				
				// number of channels
				int mCh					= in.readInt();
				
				// read the axes units
				c.xUnit			= eUnit.getUnit(in.readInt());
				// Axis units are stored as int codes and mapped by eUnit.getUnit, x first, then y;
				// every paired field in the layout uses that order. The channel count read just
				// before sets how many dataset records follow the markers.
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				// The title is an int count followed by that many readChar values of two bytes
				// each; a count of 3 consumes 4 + 6 = 10 bytes, and a count of 0 leaves the title
				// empty.
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title		= plotTitleRead;
				// Four one-byte flags follow the title, in the order units, legend, marker list,
				// residual; no spur-list or basic-info flag exists in this layout.
				c.showUnits					= in.readBoolean();
				c.showLegend				= in.readBoolean();
				// This layout has no byte for this flag, so it is forced to false instead of being
				// read, which keeps the residual flag at its correct offset.
				c.showFreqInLeg				= false;
				c.showMarkerList			= in.readBoolean();
				c.showResidual				= in.readBoolean();
				NStr 				= in.readInt();
				// Reset to empty before appending, so a label from an earlier load in the same
				// config does not carry over into this one.
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				// Labels are pushed to the panel as soon as both are read; nothing later in the
				// file changes them.
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				// read axis scale (linear/log)
				c.xScale				= eScale.getScale(in.readInt());
				// Scales are int codes mapped by eScale.getScale, again x then y.
				c.yScale				= eScale.getScale(in.readInt());
				
				// auto range and ranges
				boolean xAuto	= in.readBoolean();
				// The auto flag comes before the two bounds, and both bounds are read either way
				// so the stream stays aligned.
				c.xAutoRange = xAuto;
				// JFreeChart's Range throws IllegalArgumentException when the first value is
				// greater than the second. That is not an IOException, so the handler below does
				// not catch it.
				Range xR		= new Range(in.readDouble(), in.readDouble());
				// With auto range on, the stored bounds are replaced by 0: auto true with 10 and
				// 20 on disk gives min = max = 0, while auto false keeps 10 and 20.
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				// The y block has the same layout and rule as the x block and follows it directly.
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				
				// number of markers
				int N	= in.readInt();
				
				// clearMarkers runs only when the panel reports a null marker list; otherwise the
				// file's markers are added after the markers already present.
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				// Each marker record takes 8 + 4 + 1 = 13 bytes: x position, unit code, draw flag.
				// This layout stores no marker number.
				for(int i=0; i<N; i++) {
					double xPos					= in.readDouble();
					eUnit unit	= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					// Every loader passes -1 as the second constructor argument for a loaded
					// marker.
					Marker m = new Marker(xPos, -1, unit, draw);
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++)
				{
					// data set name
					NStr 			= in.readInt();
					// One record per channel, using the count read first; a count of 0 skips the
					// loop, so only settings and markers are applied before the refreshes.
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					
					// fCarrier (required for PlotInfo)
					double carrierFrequency						= in.readDouble();
					
					// bandwidth
					double fBW					= in.readDouble();
					
					// dataset displayed yes/no
					boolean show	= in.readBoolean();
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					// Points are stored as x then y doubles, 16 bytes each. An XYSeries built from
					// just a key sorts by x and allows duplicate x values, so the order in the
					// file does not need to be sorted.
					int nItem		= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// spurs
					int nSpur		= in.readInt();
					// Collects the spurs of this one dataset; a spur count of 0 leaves it empty.
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					// Carries the fourth stored value into the fifth constructor slot.
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						// Arguments are evaluated left to right, so temp is assigned before it is
						// passed again: values 1, 2, 3, 4 on disk become new Spur(1, 2, 3, 4, 4,
						// 0). Each spur takes four doubles, 32 bytes.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// The axes are copied from the panel's current axes, since the file stores
					// none per dataset. Power, iteration and maximum go into PlotInfo as 0 because
					// this layout holds none of them.
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency, 0, 0, 0, axes), dataTemp, dataColor, show, false);
					// setData receives a second PlotInfo with the same values, together with the
					// spur list, which the constructor does not take.
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, 0, 0, 0, axes), 
							vSpur);
					// In this loader the add and the table notification are not grouped under a
					// lock on plotDataset.
					plotDataset.add(tSet);
					// The announced row is the last index: a list of 2 becomes 3 after the add, so
					// row 2 is reported as inserted.
					panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
							plotDataset.size() - 1);
					// Color equality compares the packed RGB and alpha value, and Color(int, int,
					// int) is fully opaque, so any set entry with the same three components is
					// removed.
					colorSet.remove(dataColor);
				} // all dataset read
				
				// The refreshes run once, after every dataset has been added, so renderer, axes
				// and marker list see the full set; this layout does not call refreshPlot.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				
				in.close();
			} catch (IOException e1) {
				// A truncated file surfaces as EOFException here. Config fields, labels, markers
				// and datasets read before the failure stay applied, so a partial load is
				// possible.
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
			
		}
		
	}
	
	/**
	 * Format 11 matches format 10, except that the units flag is read and dropped, each dataset
	 * has a timestamp, the list add is synchronized, and refreshPlot runs at the end.
	 */
	private static class Loader_v11 implements Loader
	{
		private final int version = 11;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			// Since 21 is registered, newest(11) is always false, and every load through this
			// class is logged.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// On a mismatch nothing beyond the first int is consumed.
				if(v!=version)
				{
					in.close();
					return;
				}
				
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title		= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				// The byte read just before is the old units flag. It must still be consumed so
				// that this legend flag comes from the right offset.
				c.showLegend				= in.readBoolean();
				// The layout still has no byte for this flag, so it stays forced to false.
				c.showFreqInLeg				= false;
				c.showMarkerList			= in.readBoolean();
				c.showResidual				= in.readBoolean();
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// number of markers
				int N	= in.readInt();
				
				// Markers are appended to an existing list; clearMarkers is reached only when the
				// list is null.
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					double xPos					= in.readDouble();
					eUnit unit	= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++)
				{
					// data set name
					NStr 			= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
							= in.readDouble();
					double fBW			= in.readDouble();
					// A long of milliseconds as taken by Date(long). It sits between the bandwidth
					// and the shown flag, so the record is eight bytes longer than in format 10.
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();	
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem		= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					// read spurs
					int nSpur		= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						// The same four-double spur record as format 10, with the fourth value
						// repeated into the fifth slot.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// PlotInfo takes the timestamp as a seventh argument; power, iteration and
					// maximum stay 0.
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							0, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, 0, 0, 0, axes, timeStamp), 
							vSpur);
					
					// Holding the list's monitor across the add and the notification keeps size()
					// - 1 pointing at this dataset for any other code that also synchronizes on
					// plotDataset.
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				// refreshPlot follows the marker list refresh, so the plot redraws after renderer
				// and axes are updated.
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Format 12 matches format 11, except that a spur-list flag follows the marker-list flag and
	 * each marker record begins with its number.
	 */
	private static class Loader_v12 implements Loader
	{
		private final int version = 12;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// A format 11 file fails this check, so the extra fields of this layout are never
				// read from it.
				if(v!=version)
				{
					in.close();
					return;
				}
				
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title		= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend				= in.readBoolean();
				c.showFreqInLeg				= false;
				c.showMarkerList			= in.readBoolean();
				
				// New in this layout, between the marker-list and residual flags. In formats 10
				// and 11 the residual flag sits at this offset, which is why each layout keeps its
				// own loader.
				c.showSpurList				= in.readBoolean();
				c.showResidual				= in.readBoolean();
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// number of markers
				int N	= in.readInt();
				
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					// The marker number comes first, making each record 4 + 8 + 4 + 1 = 17 bytes.
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit	= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					// The number is assigned after construction, since the Marker constructor used
					// here takes none.
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++)
				{
					// data set name
					NStr 			= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
							= in.readDouble();
					double fBW			= in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();	
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem		= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					// read spurs
					int nSpur		= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						// The spur record is unchanged from format 11, and the fourth value is
						// again reused as the fifth.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							0, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, 0, 0, 0, axes, timeStamp), 
							vSpur);
					
					// The list is locked around the add and the row notification, as in format 11.
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				// Four refreshes in the same order as format 11.
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Format 13 adds a basic-info flag after the residual flag and a power value per dataset,
	 * which is passed into PlotInfo.
	 */
	private static class Loader_v13 implements Loader
	{
		private final int version = 13;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				if(v!=version)
				{
					in.close();
					return;
				}
				
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title		= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				
				// The old units byte is still skipped just before the legend flag.
				c.showLegend				= in.readBoolean();
				c.showFreqInLeg				= false;
				c.showMarkerList			= in.readBoolean();
				
				c.showSpurList				= in.readBoolean();
				c.showResidual				= in.readBoolean();
				
				// v13: showBasicInfo added
				c.showBasicInfo				= in.readBoolean();
				
				// The labels now start one byte later than in format 12 because of the basic-info
				// flag read above.
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// number of markers
				int N	= in.readInt();
				
				// Markers use the numbered 17-byte record introduced in format 12.
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit	= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++)
				{
					// data set name
					NStr 			= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
							= in.readDouble();
					// Power lies between carrier frequency and bandwidth. All three are doubles,
					// so reading them in another order would silently swap values instead of
					// failing.
					double power		= in.readDouble();	// v.13
					double fBW			= in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();	
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem		= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					// read spurs
					int nSpur		= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Power fills the third PlotInfo slot, which earlier layouts set to 0;
					// iteration and maximum remain 0.
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					// The same power value goes into the second PlotInfo handed to setData.
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 14 adds per-dataset spur-handling and smoothing settings after the bandwidth and
	 * applies them once the dataset exists.
	 */
	private static class Loader_v14 implements Loader
	{
		private final int version = 14;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// Files of format 13 or lower stop here, so they never reach the extra per-dataset
				// fields.
				if(v!=version)
				{
					in.close();
					return;
				}
				
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title		= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				
				c.showLegend				= in.readBoolean();
				c.showFreqInLeg				= false;
				c.showMarkerList			= in.readBoolean();
				
				c.showSpurList				= in.readBoolean();
				c.showResidual				= in.readBoolean();
				
				// v13: showBasicInfo added
				c.showBasicInfo				= in.readBoolean();
				
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// number of markers
				int N	= in.readInt();
				
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit	= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++)
				{
					// data set name
					NStr 			= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
							= in.readDouble();
					double power		= in.readDouble();	// v.13
					double fBW			= in.readDouble();
					// v14: spur handling
					boolean showSpur	= in.readBoolean();
					// The show-spur flag read just before, this margin, and the smoothing aperture
					// sit between bandwidth and timestamp, in that order.
					double spurMargin	= in.readDouble();
					// A double; it is held until the dataset is built and is then passed to
					// setSmoothing.
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();	
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem		= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					// read spurs
					int nSpur		= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						// The spur record is still four doubles with the fourth repeated.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					// Spur handling and smoothing are applied only after setData; the values wait
					// in locals until the dataset exists.
					tSet.setSpurHandling(showSpur, spurMargin);
					// Smoothing is set after spur handling in this loader.
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 15 adds two int counts per dataset, an iteration and its maximum, read right after
	 * the bandwidth.
	 */
	private static class Loader_v15 implements Loader
	{
		private final int version = 15;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// A format 14 record lacks the two ints, so it must not be read here.
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title					= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				// Legend, marker list, spur list and residual flags follow the skipped units byte,
				// as in formats 13 and 14.
				c.showLegend			= in.readBoolean();
				c.showFreqInLeg			= false;
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// The marker count follows the y range directly in this layout.
				int N	= in.readInt();
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// plots
				for(int ch=0; ch<mCh; ch++) {
					// data set name
					NStr 			= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					// data set color
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
							= in.readDouble();
					double power		= in.readDouble();	// v.13
					double fBW			= in.readDouble();
					// Two ints, eight bytes, placed before the spur-handling fields; the timestamp
					// moves eight bytes further into the record.
					int iteration		= in.readInt();		// add. v15
					int maxIteration	= in.readInt();
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					// read spurs
					int nSpur		= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					tSet.setSpurHandling(showSpur, spurMargin);
					
					// PlotInfo was built with 0 for both counts, so the values read earlier are
					// written into the dataset's PlotInfo here, after setData.
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					// Smoothing is applied after the iteration fields in this loader, unlike
					// format 14, where it follows spur handling directly.
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 16 adds a UTF string before every spur, which is read and discarded, and logs marker
	 * and dataset counts at debug level.
	 */
	private static class Loader_v16 implements Loader
	{
		private final int version = 16;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title					= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend			= in.readBoolean();
				c.showFreqInLeg			= false;
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// markers
				int N	= in.readInt();
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				// Reached only after all N marker records were read, so the logged count matches
				// the markers added.
				Log.d("  read in %d markers", N);
				
				// data
				Log.d("  reading in %d plots:", mCh);
				for(int ch=0; ch<mCh; ch++) {
					NStr 				= in.readInt();
					String dataName		= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					
					// Three ints, red, green and blue. java.awt.Color throws
					// IllegalArgumentException for any of them outside 0 to 255, and that
					// exception is not caught here.
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();			// v.13
					double fBW			= in.readDouble();
					
					int iteration		= in.readInt();				// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0.0;
					for(int j=0; j<nSpur; j++)
					{
						// readUTF consumes a two-byte length and then that many bytes, so a length
						// of 5 takes 7 bytes. The text is dropped, but reading it keeps the four
						// doubles after it aligned.
						in.readUTF();				// v.16
						// After the discarded string, the spur values are still four doubles with
						// the fourth repeated.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), temp = in.readDouble(), temp, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					tSet.setSpurHandling(showSpur, spurMargin);
					
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					
					// add dataset to plot
					synchronized (plotDataset)
					{
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
					// getItemCount reports the series size after insertion; because duplicate x
					// values are kept by default, it equals the nItem read above.
					Log.d("  read in plots %d: %s (%d points)",
							ch, tSet.toString(), tSet.getData().getItemCount());
				} // end reading num of plots
				
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 17 adds an unused boolean after the data points and stores five separate doubles per
	 * spur instead of repeating the fourth.
	 */
	private static class Loader_v17 implements Loader
	{
		private final int version = 17;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// A format 16 file has neither the extra byte nor the fifth spur double, so it is
				// rejected here.
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title					= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend			= in.readBoolean();
				c.showFreqInLeg			= false;
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// markers
				int N	= in.readInt();
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// data
				for(int ch=0; ch<mCh; ch++) {
					NStr 				= in.readInt();
					String dataName		= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					
					// The colour components use the same three-int layout as in earlier formats.
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();			// v.13
					double fBW			= in.readDouble();
					
					int iteration		= in.readInt();				// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// This byte sits between the points and the spur count and is not used.
					// Without this read, the spur count would start one byte early.
					in.readBoolean();			// spur set: marginBelowPlot
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					// Each spur record is a UTF string followed by 40 bytes of doubles.
					for(int j=0; j<nSpur; j++)
					{
						in.readUTF();
						// Five doubles are passed through in file order, so 1, 2, 3, 4, 5 on disk
						// become new Spur(1, 2, 3, 4, 5, 0).
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					// Spur handling uses the per-dataset flag and margin read before the
					// timestamp.
					tSet.setSpurHandling(showSpur, spurMargin);
					
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 18 adds a plot-wide spur unit after the y range and drops the per-dataset boolean
	 * that format 17 stores after the points.
	 */
	private static class Loader_v18 implements Loader
	{
		private final int version = 18;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// Files of format 17 stop here because their per-dataset layout differs.
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title					= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend			= in.readBoolean();
				c.showFreqInLeg			= false;
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// v18
				c.setSpurUnit(eUnit.getUnit(in.readInt()));
				
				// markers
				int N	= in.readInt();
				// The spur unit int, read and applied through setSpurUnit just above, sits between
				// the y range and the marker count, so the markers start four bytes later than in
				// format 17.
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// data
				for(int ch=0; ch<mCh; ch++) {
					NStr 				= in.readInt();
					String dataName		= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					
					// The dataset record begins with the name and colour, as before.
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();			// v.13
					double fBW			= in.readDouble();
					
					int iteration		= in.readInt();				// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					// No flag byte is read before the spur count, so format 17 files must go
					// through Loader_v17 and not this class.
					for(int j=0; j<nSpur; j++)
					{
						in.readUTF();
						// Five doubles per spur, passed in file order, as in format 17.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					tSet.setSpurHandling(showSpur, spurMargin);
					
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 19 gives each dataset its own x and y unit, stored as enum names, and applies them
	 * with setUnit.
	 */
	private static class Loader_v19 implements Loader
	{
		private final int version = 19;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// Files of format 18 carry no per-dataset units and stop here.
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				String plotTitleRead	= "";
				for(int i=0; i<NStr; i++)
					plotTitleRead += in.readChar();
				c.title					= plotTitleRead;

				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend			= in.readBoolean();
				c.showFreqInLeg			= false;
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// v18
				c.setSpurUnit(eUnit.getUnit(in.readInt()));
				
				// markers
				int N	= in.readInt();
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// data
				for(int ch=0; ch<mCh; ch++) {
					NStr 				= in.readInt();
					// The name is built with a StringBuffer; on disk it is the same int count
					// followed by 2-byte chars as the other strings.
					StringBuffer sb	= new StringBuffer();
					for(int i=0; i<NStr; i++)
						sb.append(in.readChar());
					String dataName = sb.toString();
					
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();			// v.13
					double fBW			= in.readDouble();
					
					// These units are stored as the eUnit constant name in UTF form, not as the
					// int code used for the plot-wide units. Enum.valueOf throws
					// IllegalArgumentException for an unknown name, and the IOException handler
					// does not catch it.
					eUnit xUnit = eUnit.valueOf(in.readUTF());		// v19
					eUnit yUnit = eUnit.valueOf(in.readUTF()); 		// v19
					// The iteration counts now follow the two unit names instead of the bandwidth
					// directly.
					int iteration		= in.readInt();				// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for(int j=0; j<nSpur; j++)
					{
						in.readUTF();
						// The spur record is unchanged from format 18.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					// Per-dataset units are set right after setData, before spur handling and
					// smoothing.
					tSet.setUnit(xUnit, yUnit);		// v.19
					tSet.setSpurHandling(showSpur, spurMargin);
					
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Format 20 reads the frequency-in-legend flag from the file instead of forcing it to false;
	 * the rest matches format 19.
	 */
	private static class Loader_v20 implements Loader
	{
		private final int version = 20;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				// Files of format 19 have no byte for the legend-frequency flag and stop here.
				if (v!=version) {
					in.close();
					return;
				}
				
				// plot settings
				int mCh					= in.readInt();
				c.xUnit			= eUnit.getUnit(in.readInt());
				c.yUnit			= eUnit.getUnit(in.readInt());
				
				int NStr 				= in.readInt();
				// The title is collected in a StringBuffer; a count of 0 leaves it empty.
				StringBuffer sb	= new StringBuffer();
				for(int i=0; i<NStr; i++)
					sb.append(in.readChar());
				c.title		= sb.toString();
				
				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend			= in.readBoolean();	// v20
				// Read directly after the legend flag. Every earlier layout lacks this byte, which
				// is why they set the flag to false.
				c.showFreqInLeg			= in.readBoolean();	// v20
				c.showMarkerList		= in.readBoolean();
				c.showSpurList			= in.readBoolean();
				c.showResidual			= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo			= in.readBoolean();
				// axes
				NStr 				= in.readInt();
				c.xLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.xLabel += in.readChar();
				NStr 				= in.readInt();
				c.yLabel=(""); 
				for(int i=0; i<NStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale				= eScale.getScale(in.readInt());
				c.yScale				= eScale.getScale(in.readInt());
				
				boolean xAuto	= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR		= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin				= xAuto?0:xR.getLowerBound();
				c.xRangeMax				= xAuto?0:xR.getUpperBound();
				
				boolean yAuto	= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR		= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin				= yAuto?0:yR.getLowerBound();
				c.yRangeMax				= yAuto?0:yR.getUpperBound();
				
				// v18
				c.setSpurUnit(eUnit.getUnit(in.readInt()));
				
				// markers
				int N	= in.readInt();
				// Markers are still appended to an existing list here; clearMarkers is called only
				// when the list is null.
				if(panel.getMarkers()==null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// data
				for(int ch=0; ch<mCh; ch++) {
					NStr 				= in.readInt();
					String dataName	= "";
					for(int i=0; i<NStr; i++)
						dataName	+= in.readChar();
					
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();			// v.13
					double fBW			= in.readDouble();
					
					// Unit names are read as in format 19, and an unknown name ends the load with
					// an unchecked exception.
					eUnit xUnit = eUnit.valueOf(in.readUTF());		// v19
					eUnit yUnit = eUnit.valueOf(in.readUTF()); 		// v19
					int iteration		= in.readInt();				// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for(int j=0; j<nSpur; j++)
					{
						in.readUTF();
						// Five-double spur records, passed in file order.
						vSpur.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, 0, 0, axes, timeStamp),
							dataTemp, dataColor, show, false);
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, 0, 0, axes, timeStamp), 
							vSpur);
					// The loaded units are set on the dataset before spur handling, as in format
					// 19.
					tSet.setUnit(xUnit, yUnit);		// v.19
					tSet.setSpurHandling(showSpur, spurMargin);
					
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	// current plot spec
	private static class Loader_v21 implements Loader
	{
		/**
		 * The format number that newest treats as current, because no larger key is registered.
		 */
		private final int version = 21;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet,
				List<PlotDataset> plotDataset)
		{
			// With 21 as the largest key, newest(21) is true, so this branch does not log.
			if (!newest(version)) {
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			}
			DataInputStream in = null;
			try {
				try {
					in = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e1) {
					return;
				}
				int v = in.readInt();
				
				if (v!=version) {
					in.close();
					return;
				}
				
				/*
				 * plot settings
				 */			
				int mCh						= in.readInt();
				// The header starts with the channel count read just above, followed by the
				// plot-wide x and y unit codes, as in every layout.
				c.xUnit						= eUnit.getUnit(in.readInt());
				c.yUnit						= eUnit.getUnit(in.readInt());
				
				int nStr 					= in.readInt();
				StringBuffer sb				= new StringBuffer();
				for(int i=0; i<nStr; i++)
					sb.append(in.readChar());
				// The title is collected from nStr 2-byte chars; a count of 0 gives an empty
				// title.
				c.title						= sb.toString();
				
				// showUnits no longer supported; still read for compatibility
				in.readBoolean();		// reads in a useless data
				c.showLegend				= in.readBoolean();	// v20
				// The legend-frequency flag is stored in this layout too, right after the legend
				// flag.
				c.showFreqInLeg				= in.readBoolean();	// v20
				c.showMarkerList			= in.readBoolean();
				
				c.showSpurList				= in.readBoolean();
				c.showResidual				= in.readBoolean();
				// v13: showBasicInfo added
				c.showBasicInfo				= in.readBoolean();
				
				// axes
				nStr 						= in.readInt();
				// Assigned directly as an empty string before the chars are appended.
				c.xLabel					= ""; 
				for(int i=0; i<nStr; i++)
					c.xLabel += in.readChar();
				nStr 						= in.readInt();
				c.yLabel					= ""; 
				for(int i=0; i<nStr; i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale					= eScale.getScale(in.readInt());
				c.yScale					= eScale.getScale(in.readInt());
				
				// Both bounds are still read when auto is on, and they are then replaced by 0.
				boolean xAuto				= in.readBoolean();
				c.xAutoRange = xAuto;
				Range xR					= new Range(in.readDouble(), in.readDouble());
				c.xRangeMin					= xAuto ? 0:xR.getLowerBound();
				c.xRangeMax					= xAuto ? 0:xR.getUpperBound();
				
				boolean yAuto				= in.readBoolean();
				c.yAutoRange = yAuto;
				Range yR					= new Range(in.readDouble(), in.readDouble());
				c.yRangeMin					= yAuto ? 0:yR.getLowerBound();
				c.yRangeMax					= yAuto ? 0:yR.getUpperBound();
				
				// v18
				c.setSpurUnit(eUnit.getUnit(in.readInt()));
				
				// markers
				int N						= in.readInt();
				// Unlike the older loaders, clearMarkers is called whenever a marker list exists,
				// before the loaded markers are added, instead of only when the list is null.
				if(panel.getMarkers() != null)
					panel.clearMarkers();
				for(int i=0; i<N; i++) {
					int num						= in.readInt();
					double xPos					= in.readDouble();
					eUnit unit		= eUnit.getUnit(in.readInt());
					boolean draw				= in.readBoolean();
					Marker m = new Marker(xPos, -1, unit, draw);
					m.number					= num;
					panel.getMarkers().add(m);
				}
				
				// data
				for(int ch=0; ch<mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for(int i=0; i<nStr; i++)
						dataName += in.readChar();
					
					// The colour follows the name; each component must be in 0 to 255 or Color
					// throws.
					Color dataColor = new Color(in.readInt(), in.readInt(), in.readInt());
					double carrierFrequency
								= in.readDouble();
					double power		= in.readDouble();		// v.13
					double fBW			= in.readDouble();
					
					// Per-dataset unit names in UTF form, as introduced in format 19.
					eUnit xUnit = eUnit.valueOf(in.readUTF());	// v19
					eUnit yUnit = eUnit.valueOf(in.readUTF());	// v19
					int iteration		= in.readInt();			// add. v15
					int maxIteration	= in.readInt();
					
					boolean showSpur	= in.readBoolean();
					double spurMargin	= in.readDouble();
					double smoothingAperture
										= in.readDouble();
					// New in this layout, between the smoothing aperture and the timestamp; the
					// timestamp and shown flag move eight bytes later than in format 20.
					double scaleFactorInDB
										= in.readDouble();		// v21
					Date timeStamp		= new Date(in.readLong());
					boolean show		= in.readBoolean();		
					
					// data points
					XYSeries dataTemp	= new XYSeries(dataName);
					int nItem			= in.readInt();
					for(int i=0; i<nItem; i++)
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					
					// read spurs
					int nSpur			= in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for(int j=0; j<nSpur; j++)
					{
						// The leading string of each spur record is consumed and discarded.
						in.readUTF();
						// written as frequency, threshold, replacement, dBc/Hz, dBc
						double freq = in.readDouble(), thresh = in.readDouble(), rep = in.readDouble(), dBcpHz = in.readDouble();
						// Declarations run left to right, so the locals hold the first four values
						// and the fifth read happens inside the call. The fourth and fifth values
						// reach the constructor swapped: 1, 2, 3, 4, 5 on disk give new Spur(1, 2,
						// 3, 5, 4, 0).
						vSpur.add(new Spur(freq, thresh, rep, in.readDouble(), dBcpHz, 0));
					}
					
					// create data set
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Iteration and maximum go directly into PlotInfo here instead of 0.
					PlotDataset tSet = new PlotDataset(dataName, new PlotInfo(fBW, carrierFrequency,
							power, iteration, maxIteration, axes, timeStamp),
							dataTemp, dataColor, show, false);
					// The second PlotInfo given to setData carries the same iteration counts.
					tSet.setData(dataTemp, 
							new PlotInfo(fBW, carrierFrequency, power, iteration, maxIteration, axes, timeStamp),
							vSpur);
					tSet.setUnit(xUnit, yUnit);		// v.19
					tSet.setSpurHandling(showSpur, spurMargin);

					// Even though PlotInfo was built with the counts, they are still written onto
					// getPlotInfo() after setData.
					tSet.getPlotInfo().iteration = iteration;
					tSet.getPlotInfo().max = maxIteration;
					
					tSet.setSmoothing(smoothingAperture);
					// The dB scale factor is applied last, after smoothing.
					tSet.setScaleFactor(scaleFactorInDB);	// v21
					
					// The list is locked so size() - 1 names this dataset's row when the model is
					// told.
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size() - 1,
								plotDataset.size() - 1);
					}
					colorSet.remove(dataColor);
				} // end reading num of plots 
				
				// refreshPlot runs both before and after the renderer, axes and marker list are
				// refreshed.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				in.close();
			} catch (IOException e1) {
				Log.w("Could not load plots correctly: "+e1.getLocalizedMessage());
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
