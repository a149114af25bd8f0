/*
 * Holds one status-line entry: a text and two colour ints, set once in the constructor and only
 * read afterwards.
 */
package net.cytatra.service;

/**
 * A text for the status line with its text and background colours.
 */
public class SystemMessage {

    private String text;
    /**
     * Both colours are kept as plain ints and passed through unchanged.
     */
    private int textColor;
    private int backgroundColor;

    public SystemMessage(String text, int textColor, int backgroundColor) {
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
