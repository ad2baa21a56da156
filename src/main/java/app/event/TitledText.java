/*
 * Holds one public text string, assigned in the constructor and writable afterwards.
 */
package app.event;

public class TitledText {
    public TitledText(String s) {
        text = s;
    }

    public String text;
}
