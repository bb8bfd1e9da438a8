/*
 * Plain data holder grouping three strings and one Record, without behavior.
 */
package app.data;

public class Envelope {
    public String title;
    public String subtitle;
    public String code;
    public Record record;
}
