package app.ui;

/** What happened when a PTT send gesture began. */
public enum SendStatus { OK, REPEATED, OUTSIDE_WINDOW }
