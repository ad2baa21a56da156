/*
 * Holds one text value; the constructor stores the text and ignores the flag.
 */
package app.event;

public class FlaggedText {
    public FlaggedText(boolean ok, String text) {
        this.text = text;
    }

    public String text;
}
