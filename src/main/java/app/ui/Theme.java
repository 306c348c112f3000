/*
 * Two colour themes, each holding packed foreground and background ints; constructor arguments
 * come foreground first.
 */
package app.ui;

public enum Theme {
    LIGHT(-16777216, -1),
    DARK(-1118465, -15326914);

    public final int background;
    public final int foreground;

    Theme(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }
}
