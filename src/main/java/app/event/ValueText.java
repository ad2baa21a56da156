/*
 * Carries one public text value from its constructor; the field stays writable afterwards.
 */
package app.event;

public class ValueText {
    public ValueText(String t) {
        text = t;
    }

    public String text;
}
