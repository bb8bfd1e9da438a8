/*
 * Holds two raw ArrayLists whose element types are not fixed here.
 */
package app.data;

import java.util.ArrayList;

public class ItemList {
    public ArrayList items;
    public ArrayList others;
}
