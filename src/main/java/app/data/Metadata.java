/*
 * Plain holder of five public string fields, with no methods.
 */
package app.data;

public class Metadata {
    public String name;
    public String address;
    public String model;
    public String serial;
    public String firmware;
}
