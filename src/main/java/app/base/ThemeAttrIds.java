/*
 * Holds four constant integer arrays of style attribute IDs, grouped as toolbar, spinner, menu and
 * tab sets.
 */
package app.base;

/**
 * スタイル属性IDの配列
 */
public abstract class ThemeAttrIds {

    public static final int[] toolbarAttrIds = {2130903275, 2130903278, 2130903279};
    public static final int[] spinnerAttrIds = {2130903111, 2130903113};
    public static final int[] menuAttrIds = {2130903340};
    public static final int[] tabAttrIds = {2130903374, 2130903375};
}
