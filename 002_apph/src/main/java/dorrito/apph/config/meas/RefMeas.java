/*
 * Lists the reference measurement modes, each with a display description, and maps each mode to
 * the board it uses: SINGLE, SINGLE_A and SINGLE_EQUALDUT use board A, SINGLE_B uses board B, and
 * XCORR uses both boards.
 */
package dorrito.apph.config.meas;

import dorrito.apph.conn.ConnectionManager.Board;

public enum RefMeas {
	SINGLE("One Channel"),
	SINGLE_A("One Channel (A)"),
	SINGLE_B("One Channel (B)"),
	SINGLE_EQUALDUT("One Channel with equal Reference"),
	XCORR("Two Channels Crosscorrelation");

	private String desc = "";
	
	private RefMeas(String desc) {
		this.desc = desc;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public Board getBoard() {
		if(this == SINGLE || this == SINGLE_A || this == SINGLE_EQUALDUT) {
			return Board.A;
		}
		else if(this == SINGLE_B) {
			return Board.B;
		}
		else if(this == XCORR) {
			return Board.Both;
		}
		else {
			return Board.Both;
		}
	}
}
