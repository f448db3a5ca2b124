package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.SpurDetector;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

/**
 * Measurement helpers that set input attenuation and read beat amplitude and frequency from
 * time-domain samples of board A and/or B.
 */
public class PhNMeasurement extends Measurement {
	/**
	 * Static and reassigned by every plotting path, so all instances share the last axis range
	 * set.
	 */
	private static APAxes timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null);




	/**
	 * Round frequency to the next multiple of 1MHz, 100kHz or 10kHz, using the coarsest one that lies within the tuning tolerance
	 * @return The "Round freq" in Hz
	 */
	private double snaptofreq() {
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		double nextSnapFreq;
		boolean success = false;
		double sens0 = config.phn.getSens(Board.A);
		// Tries 1 MHz, then 100 kHz, then 10 kHz. 1 kHz is never tried because the loop needs
		// roundto > 1000. If no step fits the tolerance, the frequency stays unchanged.
		for (int roundto = 1000000; !success && roundto>1000; roundto/=10) {
            nextSnapFreq = (double)Math.round(freq/roundto)*roundto;
            // Tolerance is (vTuneMin+vTuneMax)/3 times the board A sensitivity. With a 150 kHz
            // tolerance, 100.23 MHz fails at 1 MHz (230 kHz off) and snaps to 100.2 MHz (30 kHz
            // off).
            if (Math.abs(nextSnapFreq-freq)<((config.phn.getvTuneMin(Board.A)+config.phn.getvTuneMax(Board.A))/3)*sens0) {
                freq = nextSnapFreq;
                success=true;
            }
        }
        // Written even when no snap happened, so SpurDetector always gets the frequency this
        // method returns.
        SpurDetector.setFrequency = freq; // Set snap freq to be used in SpurDetector etc.
        return freq;
    }
    
	/**
     * Adjust input attenuation of board to avoid clipping or noise
     * @param board specify which board to change input attenuation
     * @param minimal minimal measurement settings for samples and acquisition time to allow for faster adjustment
     * @param plot whether to plot the time trace while adjusting
     */
    private double adjustInputAttenuation(Board board, MeasurementSettings minimal, boolean plot) throws IOException {
        Log.i(" adjustInputAttenuation:");
        ConnectionManager.sendCommand(board,Cmd.IN_ATT,"0.0"); // Set attenuation to 0
        // Converts peak-to-peak amplitude to a level: 10*log10((pp/2)^2*10). For example, pp = 0.2
        // gives 10*log10(0.01*10) = -10, which is the cutoff tested below.
        double noAttBeat = 10*Math.log10( Math.pow(0.5*getAmpA(minimal.N,minimal.div,plot) , 2) *10);
        // Checked after the conversion, so the -1 that getAmpA returns on stop is computed into a
        // level and then discarded here.
        if ( checkStopMeasurement(false) ) return -1;
        if (noAttBeat < -10) {
            Log.i(" adjustInputAttenuation: -> use %.1fdB",0.0);
            return 0.0; // Good enough, use 0
        }
        double newAtt = 0;
        double fullAttBeat = 0; 
        
        // Tries 1 to 9 dB. If no step drops the reading by more than 1 dB, the loop exits with
        // newAtt = 10, and 10 dB is applied below.
        for (newAtt = 1.0; newAtt < 10.0; newAtt += 1.0) { // Increase attenuation step-wise by 1dB
            ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f",newAtt) ); // Set
            fullAttBeat = 10*Math.log10( Math.pow(0.5*getAmpA(minimal.N,minimal.div,plot) , 2) *10);
            if ( checkStopMeasurement(false) ) return -1;
            Log.i(" adjustInputAttenuation: -> 0dB: %.1fdBm    xdB: %.1fdBm",noAttBeat,fullAttBeat);
            if ( (noAttBeat-fullAttBeat) >1.0) break; // Measurement with 0dB attenuation was better by 1db - Apply current attenuation
        }
        if ( checkStopMeasurement(false) ) return -1;
        // Resent so the no-break case actually sets the final 10 dB. After a break it repeats the
        // current value.
        ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f",newAtt) ); // Set 
        Log.i(" adjustInputAttenuation: -> use %.1fdB",newAtt);
        return newAtt;
    }
    
    private void plotBeat(int samples, int div, int ch, boolean filter) {    
        MeasurementSettings set = new MeasurementSettings();
        set.set(samples,div,ch);
        double tmax = set.getMeasurementTimeS();
        Log.i("PlotBeat N="+samples+" div="+div+" time="+tmax);            
        timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
        double temp[][][] = readTimeSamples(samples,div,ch);
        if ( checkStopMeasurement(false) ) return;
        // Only channels that were read are filtered and plotted. Channel 2 is shown as an empty
        // grid when ch is not 2.
        if (filter) { 
            temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
            if (ch == 2) {
                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
            }
        }
        ConfigManager.setTimeTrace( temp[0],timeAxis,-0.5,0.5,1);
        if (ch == 2) {
            ConfigManager.setTimeTrace( temp[1],timeAxis,-0.5,0.5,2);
        }
        else {
            ConfigManager.setTimeTrace( null,timeAxis,-0.5,0.5,2); // Display empty grid at XChannel            
        }
    };

    
    private void plot_timedomain(double temp[][][], int samples, int div, int channels, double maxtime) {
        // A maxtime of zero or less falls back to a fixed 15 ms view.
        double tmax = (maxtime>0) ? maxtime : 0.015; // Viewing range of time axis
        timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
        ConfigManager.setTimeTrace(temp[0],timeAxis,-0.5,0.5,1);
        if (channels>1) {
            ConfigManager.setTimeTrace(temp[1],timeAxis,-0.5,0.5,2);
        }
        else { // Only one channel
            ConfigManager.setTimeTrace(null,new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),-1.2,1.2,2);
        }
    }
    /**
     * Read current frequency using time domain method.
     * @param board select which board to acquire from
     * @param samples number of samples
     * @param div accumulation
     * @param plot not used, the time trace is always plotted
     * @param filter apply low-pass filter (reduce noise)
     * @return double array with {ampA,freqA,ampB,freqB,nPeriods}. Values <0 are invalid measurements.
     */
    private double[] readFreq_NOGAIN(Board board, int samples, int div, boolean plot, boolean filter) {
        double outData[] = {-1,-1,-1,-1,-1};
        int BSAMPLES = samples;
        int nChan = 1;
        // Any board set containing B reads two channels, and temp[1] holds the B trace.
        if (board.contains(Board.B)) nChan = 2;
        if (nChan==2 && div==1) div = 2; // XCorr -> force average on
        double temp[][][] = readTimeSamples(BSAMPLES,div,nChan);
        MeasurementSettings set = new MeasurementSettings();
        set.set(samples,div,nChan);
        if ( checkStopMeasurement(false) ) return outData;
        if (filter) { 
        	try {
        		temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
	            if (nChan == 2) {
	                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
	            }
        	} catch (Exception e) {}
        }
        
        double beatDataA[][] = null;
        if (board.contains(Board.A)) beatDataA = temp[0];
        double beatDataB[][] = null;
        if (board.contains(Board.B)) beatDataB = temp[1];
        
        // Seconds per stored sample. For example, div = 4 at a 1 MHz base rate gives 4 µs.
        double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s] Timing for 1 sample

        // -----------------------------------------------------        
        // Process Board A data:
        if (board.contains(Board.A)) {
            double extA[] = Helper.getExtremes(beatDataA[1],1);
            // Hysteresis thresholds sit 20% above the minimum and 20% below the maximum. Board B
            // uses 25%.
            int   zIndA[] = Helper.findAllZeroCrossings_hyst(beatDataA[1],1, extA[1]+(extA[0]-extA[1])*0.2, extA[0]-(extA[0]-extA[1])*0.2);
            // Crossings are counted in both directions, two per period. For example, 7 crossings
            // give 3 periods.
            double NperiodA = (zIndA.length-1)/2.0; 
            if (NperiodA >= 1) {
                double dpA = (zIndA[zIndA.length-1]-zIndA[0]) / NperiodA;
                // The threshold is a quarter of the peak-to-peak span measured from 0 V, not from
                // the minimum.
                double th = (extA[0]-extA[1])*0.25;
                // m holds at most 1000 crossing indices. The ind<999 bound below keeps m[ind+1] in
                // range.
                int i=0, m[] = new int[1000], ind =0, state=0; // state defines which direction crossing a threshold
                // The first sample not equal to th sets the start index and the initial direction.
                for (i=0; i<beatDataA[1].length; i++) { // Find start 
                    if (beatDataA[1][i]<th) {
                        m[0]=i; state=-1; break;
                    }
                    else if (beatDataA[1][i]>th) {
                        m[0]=i; state=+1; break;
                    } 
                }
                for (; (i<beatDataA[1].length) && (ind<999); i++) { // Get index of threshold crossings in beat data set
                    // Crossings less than a quarter of the average period after the previous one
                    // are ignored, which suppresses noise chatter near th.
                    if ( state == +1 && beatDataA[1][i]<th && (i-m[ind]>dpA/4) ) {
                        ind++; m[ind]=i; state=-1;
                    }
                    if ( state == -1 && beatDataA[1][i]>th && (i-m[ind]>dpA/4)) {
                        ind++; m[ind]=i; state=+1;
                    }
                }
                // Rounds ind down to an even count so m[0]..m[ind] spans whole periods.
                ind = 2*(int)(0.5*ind); // Sloppy rounding down to multiples of two
                outData[0] = extA[0]-extA[1];
                // Fallback from the hysteresis period estimate, used when no threshold crossings
                // were paired.
                outData[1] = 1.0/((dpA-1)*ds);
                outData[4] = NperiodA;
                if (ind>0) { // If successful
                    // For example, ind = 10, m[10]-m[0] = 500 and ds = 4 µs gives 5 periods in 2
                    // ms, which is 2500 Hz.
                    outData[1] = (1/ds) * ind / 2.0 / (m[ind]-m[0]); // ind/2 full periods between m[0] and m[ind]
                }
            }
        }

        // -----------------------------------------------------        
        // Process Board B data:
        if (board.contains(Board.B)) {
            double extB[] = Helper.getExtremes(beatDataB[1],1);
            int zIndB[] = Helper.findAllZeroCrossings_hyst(beatDataB[1],1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
            double NperiodB = (zIndB.length-1)/2.0; 
            if (NperiodB >= 1) {
                double dpB = (zIndB[zIndB.length-1]-zIndB[0]) / NperiodB;
                double th = (extB[0]-extB[1])*0.25;
                int ind = 0, state = 0, i = 0, m[] = new int[1000]; // state defines which direction crossing a threshold
                for (i=0; i<beatDataB[1].length; i++) { // Find start 
                    if (beatDataB[1][i]<th) {
                        m[0]=i; state=-1; break;
                    }
                    else if (beatDataB[1][i]>th) {
                        m[0]=i; state=+1; break;
                    } 
                }
                for (; (i<beatDataB[1].length) && (ind<999); i++) { // Get index of threshold crossings in beat data set
                    if ( state == +1 && beatDataB[1][i]<th && (i-m[ind]>dpB/4) ) {
                        ind++; m[ind]=i; state=-1;
                    }
                    if ( state == -1 && beatDataB[1][i]>th && (i-m[ind]>dpB/4)) {
                        ind++; m[ind]=i; state=+1;
                    }
                }
                ind = 2*(int)(0.5*ind); // Sloppy rounding down to multiples of two
                outData[2] = extB[0]-extB[1];
                outData[3] = 1.0/((dpB-1)*ds);
                outData[4] = NperiodB;
                if (ind>0) { // If successful
                    outData[3] = (1.0/ds) * ind / 2.0 / (m[ind]-m[0]); // ind/2 full periods between m[0] and m[ind]
                }
            }
        }

        // If only B is used: Write A into B data to avoid confusion
        if (board == Board.B) {
            // Copies the B results into the A slots so callers reading outData[0..1] get the B
            // values.
            outData[0] = outData[2];
            outData[1] = outData[3];
        }

        // Plot the given data:
        plot_timedomain(temp,samples,div,nChan,set.getMeasurementTimeS());
        return outData;
    };

    // Returns the index after the next falling edge: first passes above offset+hystNeg, then falls below offset-hystPos
    private int nextFallingEdge(double array[],int currentIndex, double offset, double hystNeg, double hystPos) {
        int i;
        // Returns array.length when no complete falling edge remains, and callers treat that as
        // the end of the data.
        for (i=currentIndex; (i<array.length) && ((array[i]-offset-hystNeg)<0); i++);
        for (; (i<array.length) && ((array[i]-offset+hystPos)>0); i++);
        return i;
    };


    private double getAmpA(int samples, int div, boolean plot) {
        int BSAMPLES = samples;
        double temp[][][] = readTimeSamples(BSAMPLES,div,1);
        if ( checkStopMeasurement(false) ) return -1;

        if (plot) {
            double tmax = (samples*div)/(ConnectionManager.getCurrentDevice().getBaseSamplingRate()); // Estimate viewing range of time axis
            Log.i("getAmpA N="+samples+" div="+div+" time="+tmax);            
            timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
            plot_timedomain(temp,samples,div,1,tmax);
        }
        
        double beatDataA[][] = temp[0];
        // Returns peak-to-peak of channel 1, or -1 if the measurement was stopped.
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        return minmax[0]-minmax[1];
    };


    /**
     * Read current beat signal frequency using time domain method.
     * @param samples number of samples
     * @param div accumulation
     * @param plot whether to plot time trace or not (e.g. for xCorrelation)
     * @param filter apply low-pass filter
     * @return Beat frequency of board A or -1 if failed.
     */
    private double getBeatA(int samples, int div, boolean plot, boolean filter) {        
        // The second channel is read only when plotting with cross-correlation enabled.
        int BSAMPLES = samples, ch = (plot && ConfigManager.getConfig().xCorr() )? 2 : 1;
        double temp[][][] = readTimeSamples(BSAMPLES,div,ch);
        if ( checkStopMeasurement(false) ) return -1;
        if (filter) {
            temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
            if (ch == 2) {
                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
            }
        }
        if (plot) {
            if (plot) {
                double tmax = (samples*div)/(ConnectionManager.getCurrentDevice().getBaseSamplingRate()); // Estimate viewing range of time axis
                timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
                ConfigManager.setTimeTrace( temp[0],timeAxis,-0.5,0.5,1);
                if (ch == 2) {
                    ConfigManager.setTimeTrace( temp[1],timeAxis,-0.5,0.5,2);
                }
                else {
                    ConfigManager.setTimeTrace( null,timeAxis,-0.5,0.5,2); // Display empty grid at XChannel            
                }
            }
        }
        double beatDataA[][] = temp[0];
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        // Below 0.02 peak-to-peak the edges are unreliable, so -1 is returned.
        if (minmax[0]-minmax[1]<0.02) return -1; // Too less amplitude for reading frequency
        double mean = (minmax[0]+minmax[1])/2;
        double hystNeg = (minmax[0]-minmax[1])*0.2;
        double hystPos = (minmax[0]-minmax[1])*0.2;

        // The first falling edge is the reference. The frequency is measured over the periods
        // after it.
        int i = nextFallingEdge(beatDataA[1],0,mean,hystNeg,hystPos);
        int start = i, stop = 0;
        int prevEdge = -1, lastEdge = i;
        int periodCount = 0;

        while (i < beatDataA[1].length) {
            i = nextFallingEdge(beatDataA[1],i,mean,hystNeg,hystPos);

            // Reaching the end skips the update, and the while condition then ends the loop.
            if (i>=beatDataA[1].length) continue;
            // The ratio check starts only after more than 3 periods. A period outside 0.7 to 1.4
            // times the previous one then ends counting. The first periods are not checked,
            // because prevEdge starts at -1.
            if ((periodCount>3) && ( (( (i-lastEdge+0.0) / (lastEdge-prevEdge) ) < 0.7) || ( ((i-lastEdge+0.0) / (lastEdge-prevEdge)) >1.4) )) break;
            stop = i;
            periodCount++;
            prevEdge = lastEdge;
            lastEdge = i;
        }
        
        if (periodCount>=1) {
            // Average samples per period over the counted edges.
            double dpA = ((double)(stop-start))/periodCount;
            double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); //  [s] Timing for 1 sample
            return 1.0/(dpA*ds); // [Hz] Frequency determined by dpA
        }
        return -1;
    };
    
    /**
     * Get beat signal frequency using time domain method.
     * @param samples number of samples
     * @param div accumulation
     * @param plot whether to plot time trace or not
     * @param percentHyst relative hysteresis for zero crossing readout
     * @return Beat frequency in Hz or -1 if failed.
     */
    private double countFrequency(int samples, int div, boolean plot,double percentHyst) {         
        double temp[][][] = readTimeSamples(samples,div,1);
        if ( checkStopMeasurement(false) ) return -1;
        double beatDataA[][] = temp[0];
        double mean = Helper.getMean(beatDataA[1]);
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        double hystNeg = (minmax[0]-minmax[1])*0.2; //hysteresis for zero crossing detection in relative units
        // percentHyst is a fraction of peak-to-peak, so 0.2 means 20%. The upper threshold always
        // uses 20%.
        double hystPos = (minmax[0]-minmax[1])*percentHyst;
        mean = (minmax[0]+minmax[1])/2;

        int i = nextFallingEdge(beatDataA[1],0,mean,hystNeg,hystPos);
        int start = i, stop = 0, periodCount = 0;
        int prevEdge = -1, lastEdge = i;

        while (i < beatDataA[1].length) {
            i = nextFallingEdge(beatDataA[1],i,mean,hystNeg,hystPos);

            if (i>=beatDataA[1].length) continue;
            // An irregular period before 4 periods are counted resets the count. After that it
            // ends the measurement.
            if (((i-lastEdge+0.0) / (lastEdge-prevEdge) < 0.7) || (((i-lastEdge+0.0) / (lastEdge-prevEdge))>1.4) ) {
                if (periodCount>3) break; // Met a long interruption
                else periodCount = 0; // Met short interruption
            }
            stop = i;
            periodCount++;
            prevEdge = lastEdge;
            lastEdge = i;
        }
        if (plot) { // Show input data:
        	ConfigManager.setTimeTrace(beatDataA,new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),0,0,1);
        }
        if (plot) { // Show mean value line
        	// Draws the mean as a two-point horizontal line spanning the first to the last time
        	// stamp.
        	ConfigManager.setTimeTrace(new double[][] {{beatDataA[0][0], beatDataA[0][beatDataA[0].length-1]},{mean,mean}},
        			new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),0,0,2);
        }
        if (periodCount>=1) {
            double dpA = ((double)(stop-start))/periodCount; // Average period length in samples
            double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate()*1.000125; // [s] Timing for 1 sample
            return 1.0/(dpA*ds); // [Hz] Frequency determined by dpA
        }
        return -1;
    };
}
