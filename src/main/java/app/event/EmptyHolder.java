/*
 * Carries no state; the String constructor ignores its argument.
 */
package app.event;

public class EmptyHolder {
    public EmptyHolder() {
    }

    public EmptyHolder(String text) {
        /* empty */
    }
}
