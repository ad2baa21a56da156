/*
 * Plain data holder pairing a request id with a success flag and a label, all in public fields.
 */
package app.event;

public class CountedFlag {
    public int requestId;
    public boolean ok;
    public String label;

    public CountedFlag(int requestId, boolean ok, String label) {
        this.requestId = requestId;
        this.ok = ok;
        this.label = label;
    }
}
