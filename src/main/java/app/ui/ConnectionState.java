/*
 * Connection states; ChannelSnapshot.isConnected is true only for CONNECTED.
 */
package app.ui;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
