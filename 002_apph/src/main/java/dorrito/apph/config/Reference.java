/*
 * Pairs a reference-oscillator kind with the board it is attached to; the nested enum fixes per
 * kind whether it is external and gives its tuning-voltage bounds.
 */
package dorrito.apph.config;

import dorrito.apph.conn.ConnectionManager;

public class Reference {
	
	public enum Ref {
		INTERNAL_6010(false), INTERNAL_IS400_VCXO(false), INTERNAL_IS400_OCXO(false), INTERNAL_IS400_OCXO_15V(false), INTERNAL_APIS_1A(false), INTERNAL_IS6G(false), EXTERNAL(true), NONE(true);
		
		/** External sources require a condition for locking and optimization (max or min) */
		private boolean external;
		/**
		 * NONE is flagged external, so callers choosing settings by isExternal treat it like
		 * EXTERNAL.
		 */
		Ref(boolean ext) {
			external = ext;
		}
		
		public boolean isExternal() { return external; }
		public boolean isInternal() { return !external; }
		/** Min voltage */
		public double getMinVolt() {
			return 0.0;
		}
		/** Max voltage */
		public double getMaxVolt() {
    	   // Defaults to 15 V; only the IS400 VCXO and OCXO kinds are capped at 5 V, while the
    	   // OCXO_15V variant keeps 15 V.
    	   double retVal = 15;

			if ( this == INTERNAL_IS400_OCXO || this == INTERNAL_IS400_VCXO )
				retVal = 5;

			return retVal;
		}
	}
	
	public Ref   type  = Ref.EXTERNAL;
	public ConnectionManager.Board board = ConnectionManager.Board.NONE;

	public Reference(Ref ref, ConnectionManager.Board newBoard) {
		type = ref;
		board = newBoard;
	}
	
	public void setType(Ref newType, ConnectionManager.Board newBoard) {
		board = newBoard;
		type = newType;
	}
	
	public ConnectionManager.Board getBoard() { return board;}
	
	@Override
	public String toString() {
		return type.toString();
	}
}
