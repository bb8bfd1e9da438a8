/*
 * Plain holder for three public string fields, with no logic.
 */
package app.data;

public class Header {
    public String first;
    public String second;
    public String third;
}
