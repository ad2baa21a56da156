package app.event;

/**
 * The boolean argument is not stored. Only the text reaches the receiver.
 */
public class FlaggedText {
    public FlaggedText(boolean arg, String s) {
        text = s;
    }

    public String text;
}
