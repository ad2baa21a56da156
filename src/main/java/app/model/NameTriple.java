/*
 * Groups three strings into public fields first, second and third, in constructor argument order.
 */
package app.model;

public class NameTriple {
    public NameTriple(String one, String two, String three) {
        first = one;
        second = two;
        third = three;
    }

    public String first;
    public String second;
    public String third;
}
