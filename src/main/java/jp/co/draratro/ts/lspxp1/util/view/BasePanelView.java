/*
 * Declares an abstract base type with no fields or methods.
 */
package jp.co.draratro.ts.lspxp1.util.view;

public abstract class BasePanelView {

}
