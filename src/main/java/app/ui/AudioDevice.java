/*
 * Output choices saved by name under "audio_device"; unknown names read as PHONE.
 */
package app.ui;

public enum AudioDevice {
    PHONE,
    WIRED,
    ANY
}
