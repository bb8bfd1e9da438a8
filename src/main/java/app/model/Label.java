package app.model;

/**
 * @name Label
 */
public class Label {
	
	/** ラベル文字列 */
	public String text;
	
}
