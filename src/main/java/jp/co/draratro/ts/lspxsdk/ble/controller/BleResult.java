package jp.co.draratro.ts.lspxsdk.ble.controller;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;

/**
 * 結果を受け取るためのクラス.<br><br>
 * read()、write() のレスポンスを同じデータ構造に集約することで、扱いを簡素化する。Value を型にあわせて取り出すIFを提供する。
 * 
 */
public class BleResult {

	/**
	 * ReadCharacteristic
	 * CPコマンドなどのレスポンス情報を保持する.
	 */
	public ReadCharacteristic	result;
	
	/**
	 * 読み込んだ value値.<br>
	 * ObjectにIntやStringが入る.
	 */
	public Object value;

	/**
	 * Valueの型情報.
	 */
	private String valueType;

	/**
	 * コンストラクタ.
	 *
	 * @param val		値
	 * @param type		値の型情報
	 */
	public BleResult(Object val, String type) {
		// valueType is compared case-insensitively by the is...() methods. A null type makes those
		// methods throw NullPointerException.
		value = val;
		valueType = type;
	}

	/**
	 * 値を Boolean として取り出す.
	 * 
	 * @return 値
	 */
	public boolean getBool() {
		boolean res;
		try {
			// Only a Boolean unboxes and other types give false. A null value throws
			// NullPointerException on unboxing, which is not caught.
			res = (boolean)value;
		}
		catch(ClassCastException ex) {
			res = false;
		}
		return res;
	}

	/**
	 * 値を Boolean の配列として取り出す.
	 *
	 * @return 値
	 */
	public boolean[] getBooleanArray() {
		boolean[] res;
		try {
			res = (boolean[])value;
		}
		catch(ClassCastException ex) {
			// A type mismatch gives an empty array. A null value is returned as null, because
			// casting null to an array type succeeds.
			res = new boolean[0];
		}
		return res;
	}

	/**
	 * 値を 小数（単精度浮動少数）として取り出す.
	 * 
	 * @return 値
	 */
	public float getFloat() {
		float res;
		try {
			// Only a Float unboxes here. An Integer value fails the cast and yields 0.0f, with no
			// widening.
			res = (float)value;
		}
		catch(ClassCastException ex) {
			res = 0.0f;
		}
		return res;
	}

	/**
	 * 値を Floatの配列として取り出す.
	 * 
	 * @return 値
	 */
	public float[] getFloatArray() {
		float[] res;
		try {
			res = (float[])value;
		}
		catch(ClassCastException ex) {
			res = new float[0];
		}
		return res;
	}

	/**
	 * 値を 整数として取り出す.
	 * 
	 * @return 値
	 */
	public int getInt() {
		int res;
		try {
			// Only an Integer unboxes. A Long or Short value yields 0.
			res = (int)value;
		}
		catch(ClassCastException ex) {
			res = 0;
		}
		return res;
	}

	/**
	 * 値を Int の配列として取り出す.
	 * 
	 * @return 値
	 */
	public int[] getIntArray() {
		int[] res;
		try {
			res = (int[])value;
		}
		catch(ClassCastException ex) {
			res = new int[0];
		}
		return res;
	}

	/**
	 * 値を Object として取り出す.
	 * 
	 * @return 値
	 */
	public Object getObject() {
		return value;
	}

	/**
	 * 値を 文字列として取り出す.
	 * 
	 * @return 値
	 */
	public String getString() {
		String res;
		try {
			// A null value passes through as null, not "".
			res = (String)value;
		}
		catch(ClassCastException ex) {
			res = "";
		}
		return res;
	}

	/**
	 * 値を Stringの配列として取り出す.
	 * 
	 * @return 値
	 */
	public String[] getStringArray() {
		String[] res;
		try {
			res = (String[])value;
		}
		catch(ClassCastException ex) {
			res = new String[0];
		}
		return res;
	}

	/**
	 * 値の型は　Boolean か?
	 * 
	 * @return 値
	 */
	public boolean isBool() {
		// Depends only on the type tag, never on the value.
		return (valueType.compareToIgnoreCase("boolean") == 0);
	}

	/**
	 * 値の型は　boolean の配列か?
	 * 
	 * @return 値
	 */
	public boolean isBooleanArray() {
		return (valueType.compareToIgnoreCase("boolean[]") == 0);
	}

	/**
	 * 値の型は 小数（単精度浮動少数）か?
	 * 
	 * @return 値
	 */
	public boolean isFloat() {
		return (valueType.compareToIgnoreCase("float") == 0);
	}

	/**
	 * 値の型は　float の配列か?
	 * 
	 * @return 値
	 */
	public boolean isFloatArray() {
		return (valueType.compareToIgnoreCase("float[]") == 0);
	}

	/**
	 * 値の型は 整数か?
	 * 
	 * @return 値
	 */
	public boolean isInt() {
		return (valueType.compareToIgnoreCase("int") == 0);
	}

	/**
	 * 値の型は　int の配列か?
	 * 
	 * @return 値
	 */
	public boolean isIntArray() {
		return (valueType.compareToIgnoreCase("int[]") == 0);
	}

	/**
	 * 値の型は　文字列か?
	 * 
	 * @return 値
	 */
	public boolean isString() {
		return (valueType.compareToIgnoreCase("string") == 0);
	}

	/**
	 * 値の型は　Stringの配列か?
	 * 
	 * @return 値
	 */
	public boolean isStringArray() {
		return (valueType.compareToIgnoreCase("string[]") == 0);
	}
}
