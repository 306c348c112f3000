/*
 * Transmit phases: the same names as TalkState, without RECEIVING.
 */
package app.ui;

public enum TxState {

	IDLE,
	TRANSMITTING,
	TX_ENDING;
}
