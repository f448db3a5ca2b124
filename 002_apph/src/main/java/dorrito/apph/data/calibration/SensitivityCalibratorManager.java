/*
 * Pushes two-row arrays into two chart series that the GUI registers. registerSeries must run
 * before either plot method, since both use the stored series. Each plot call replaces the series
 * contents with row 0 as x and row 1 as y, and input that is null or does not have exactly two
 * rows only clears the series.
 */
package dorrito.apph.data.calibration;

import org.jfree.data.xy.XYSeries;

public class SensitivityCalibratorManager
{
    /*
     * Holds the registered plot series so new data can be pushed into them directly.
     */
    static XYSeries series1 = null;
    static XYSeries series2 = null;

    public static void registerSeries(XYSeries timeASeries, XYSeries timeBSeries)
    {

        series1 = timeASeries;
        series2 = timeBSeries;
    }

    public static void plotData1(double[][] data)
    {
        series1.clear();
        if (data == null || data.length != 2)
            return;
        for (int i = 0; i < data[0].length; i++)
        {
            // Points are added without notification and a single change event is fired afterwards,
            // so listeners redraw once per call; row 1 must be at least as long as row 0.
            series1.add(data[0][i], data[1][i], false);
        }

        series1.fireSeriesChanged();

    }

    public static void plotData2(double[][] data)
    {
        series2.clear();
        if (data == null || data.length != 2)
            return;
        for (int i = 0; i < data[0].length; i++)
        {
            series2.add(data[0][i], data[1][i], false);
        }

        series2.fireSeriesChanged();
    }
}
