package app.event;

/**
 * All three values are stored exactly as they were passed.
 */
public class CountedFlag {
    public int count;
    public boolean flag;
    public String label;

    public CountedFlag(int c, boolean b, String s) {
        count = c;
        flag = b;
        label = s;
    }
}
