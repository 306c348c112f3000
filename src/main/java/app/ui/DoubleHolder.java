package app.ui;

// Holds a mutable double value.
public final class DoubleHolder {
    /**
     * Starts at 0.0 until assigned. Access is not synchronized.
     */
    public double value;
}
