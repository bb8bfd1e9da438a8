/*
 * Plain holder for a single text value, with no behavior.
 */
package app.data;

public class Caption {
    public String text;
}
