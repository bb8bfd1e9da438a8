/*
 * Holds a key string, a Caption and an untyped list of entries.
 */
package app.data;

import java.util.ArrayList;

public class Record {
    public String key;
    public Caption caption;
    public ArrayList entries;
}
