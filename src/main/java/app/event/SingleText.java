/*
 * Wraps one public text string, set by the constructor and writable afterwards.
 */
package app.event;

public class SingleText {
    public SingleText(String s) {
        text = s;
    }

    public String text;
}
