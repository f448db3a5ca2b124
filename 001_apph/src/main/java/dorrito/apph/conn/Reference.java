package dorrito.apph.conn;

/**
 * The Reference class represents the Reference and the Signal Source given on the APPH
 * <br>Atm there is 5 internal sources possible.
 */
public class Reference {
	/*
	 * enum types
	 */
	/** An enumeration for the Internal Reference. Used for constructor **/
	public enum eRef{
		/**
		 * The flag marks external references. NONE counts as external too, so isInternal() is true
		 * only for the five INTERNAL_ values.
		 */
		INTERNAL_6010		(false),
		INTERNAL_IS400_VCXO	(false),
		INTERNAL_IS400_OCXO	(false),
		INTERNAL_IS6G		(false),
		EXTERNAL			(true),
		NONE				(true),
		/**
		 * Declared last, so its ordinal follows NONE; reordering the constants changes ordinal()
		 * and the values() order.
		 */
		INTERNAL_IS400_OCXO_15V (false);
		
		private boolean external;
		
		
		/**
		 * Constructor
		 * @param external true if the reference is external
		 */
		eRef(boolean external){
			this.external = external;
		}
		
		
		/**
		 * Checks whether the reference is external
		 * @return (boolean) true if reference is external else false
		 */
		public boolean isExternal(){
			return external;
		}
		
		
		/**
		 * Checks whether the reference is internal
		 * @return (boolean) true if reference is internal else false
		 */
		public boolean isInternal(){
			return !external;
		}
	}
	
	public eRef type	= eRef.EXTERNAL;
	public ConnectionManager.Board board	= ConnectionManager.Board.NONE;
	
	/**
	 * Constructor
	 * @param type the reference type
	 * @param board the associated board
	 */
	public Reference(eRef type, ConnectionManager.Board board){
		this.type = type;
		this.board = board;
	}
	
	
	/**
	 * Set the type and the board of the reference
	 * @param type the reference type
	 * @param board the associated board
	 */
	public void setType(eRef type, ConnectionManager.Board board){
		this.board = board;
		this.type = type;
	}


	/**
	 * Gets the associated board of the reference
	 * @return (Board) the associated board of the reference
	 */
	public ConnectionManager.Board getBoard() {
		return board;
	}
	
	/**
	 * Returns the type name of the enum
	 */
	@Override
	public String toString()
	{
		// eRef has no toString override, so this gives the constant name, e.g. INTERNAL_IS6G.
		return type.toString();
	}
}
