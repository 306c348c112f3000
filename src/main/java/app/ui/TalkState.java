/*
 * Talk phases shown to the UI; the default ChannelSnapshot uses IDLE.
 */
package app.ui;

public enum TalkState {

	IDLE,
	TRANSMITTING,
	TX_ENDING,
	RECEIVING;
}
