package app.model;

/**
 * @name LabeledItem
 */
public class LabeledItem {
	
	/** ラベル */
	public String text;
	/** 対象ラベル */
	public Label label;

}
