/*
 * Holds four strings in public, writable fields, assigned in the same order as the constructor
 * arguments.
 */
package app.model;

public class StringQuad {
    public StringQuad(String one, String two, String three, String four) {
        first = one;
        second = two;
        third = three;
        fourth = four;
    }

    public String first;
    public String second;
    public String third;
    public String fourth;
}
