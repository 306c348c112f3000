/*
 * Three access levels a channel can have: private, password-protected or open.
 */
package app.ui;

public enum ChannelAccess {
    PRIVATE,
    PASSWORD,
    OPEN
}
