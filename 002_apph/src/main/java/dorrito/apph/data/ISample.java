/*
 * Defines the units and axis scales used for samples. Each enum constant carries an integer code
 * that getUnit and getScale map back to a constant. toString yields a display name, while
 * toEnumString keeps the constant's identifier.
 */
package dorrito.apph.data;

public interface ISample {

	/**
	 * Codes do not follow declaration order (degree is 14 yet declared right after s), so getInt,
	 * not ordinal, is the value to store and restore.
	 */
	public static enum eUnit {
		V(0), mV(1), W(2), mW(3), s(4),
		
		degree(14), 
		
		V_fft(5), mV_fft(6), 
		dBm_p_Hz(7), dBV_p_Hz(
				8), dBV2_p_Hz(17),dBc_p_Hz(9), dBc(16), nV_p_sqrt_Hz(10), Hz(11), 
				
				dB(15),
				
				
				defaultUnit(
				12), NO_CHANGE(13), NO_UNIT(-1);

		private eUnit(int index) {
			this.index = index;
		}

		int index;

		public int getInt() {
			return index;
		}

		@Override
		public String toString() {
			return getName();
		}

		/**
		 * Returns the constant's identifier, for example dBc_p_Hz rather than dBc/Hz; that is the
		 * form valueOf accepts.
		 */
		public String toEnumString() {
			return super.toString();
		}

		/**
		 * Codes 12 and 13, and any code not listed, return defaultUnit.
		 */
		public static eUnit getUnit(int i) {
			switch (i) {
			case 0:
				return V;
			case 1:
				return mV;
			case 2:
				return W;
			case 3:
				return mW;
			case 4:
				return s;
			case 5:
				return V_fft;
			case 6:
				return mV_fft;
			case 7:
				return dBm_p_Hz;
			case 8:
				return dBV_p_Hz;
			case 9:
				return dBc_p_Hz;
			case 10:
				return nV_p_sqrt_Hz;
			case 11:
				return Hz;
			case 15:
				return dB;
			case 16:
				return dBc;
			case 17:
				return dBV2_p_Hz;
			case 14:
				return degree;
			case -1:
				return NO_UNIT;
			default:
				return defaultUnit;
			}
		}
		/**
		 * The FFT units show the same text as V and mV, and defaultUnit, NO_CHANGE and NO_UNIT
		 * show an empty string.
		 */
		public String getName() {
			switch (index) {
			case 0:
				return "V";
			case 1:
				return "mV";
			case 2:
				return "W";
			case 3:
				return "mW";
			case 4:
				return "s";
			case 5:
				return "V";
			case 6:
				return "mV";
			case 7:
				return "dBm/Hz";
			case 8:
				return "dBV/Hz";
			case 17:
				return "dBV²/Hz";
			case 9:
				return "dBc/Hz";
			case 10:
				return "nV/√Hz";
			case 11:
				return "Hz";
			case 14:
				return "°";
			case 15:
				return "dB";
			case 16:
				return "dBc";
			default:
				return "";
			}
		}
	}

	public static enum eScale {
		LOG(0), LIN(1), DEFAULT(2), NO_CHANGE(3);

		int index;

		eScale(int index){
			this.index = index;
		}
		
		public String getName(){
			switch (index) {
				case 0:
					return "logspace";
				case 1:
					return "linspace";
				case 2:
					return "default";
				case 3:
					return "none";
				default:
					return "?";
			}
		}

		public int getInt() {
			return index;
		}
		
		public String toString(){
			return getName();
		}
		
		public String toEnumString(){
			return super.toString();
		}

		/**
		 * Any code outside 0 to 3 falls back to DEFAULT.
		 */
		public static eScale getScale(int i) {
			switch (i) {
				case 0:
					return LOG;
				case 1:
					return LIN;
				case 2:
					return DEFAULT;
				case 3:
					return NO_CHANGE;
				default:
					return DEFAULT;
			}
		}
	}

}
