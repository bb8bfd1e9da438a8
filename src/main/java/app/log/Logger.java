/*
 * Writes debug and error messages to logcat and, while enabled, queues them in a map keyed by
 * millisecond time so a background thread can append them to a file. Any call that finds more than
 * 2000 ms since the last flush, with no flush running, starts a thread that runs flushLogs.
 * flushLogs writes the queued entries in key order and then removes only the ones it wrote. The
 * file name is fixed at the first flush, and nothing is written while no log directory is set.
 */
package app.log;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Logger {
	
	/**
	 * While false, debug does nothing, error only writes to logcat, and flushLogs returns at once.
	 */
	static boolean enabled = false;	// デバッグログ使用/未使用の切替
	
	/**
	 * A key that is already taken is incremented until free; three messages at 1000 ms get keys
	 * 1000, 1001 and 1002, so sorting the keys keeps arrival order.
	 */
	private static ConcurrentHashMap<Long, String> pendingLogs = new ConcurrentHashMap<Long, String>();
	private static long lastFlushTime;
	private static boolean flushing;
	private static File logFile;
	private static File logDir;
	private static SimpleDateFormat timeFormat;

	private static Gson gson = new Gson();
	private static String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789+/";

	
	public static int debug(String msg) {
		return debug(null, msg);
	}

	/**
	 * 任意のタイミングでログ出力を発生させる
	 * インターバルを設けてファイル出力をするが、非同期で発生させる事で処理を遅延させない
	 */
	public static int debug(String tag, String msg) {
		// Log出力無効時は何もしない
		if (!enabled) return 0;
		
		// 空タグは予約用タグに置き換え
		if (tag==null || tag.isEmpty()) tag = "*** LOG *** ";
		
		String message = String.format("%s  %s", tag, msg);
		
		//---------- ログ出力処理 ----------//
		// 出力待ちに追加
		long key = System.currentTimeMillis();
		while (pendingLogs.putIfAbsent(key, message) != null) key++;
		// 前回の出力から2秒以上経過していれば出力
		if (System.currentTimeMillis()-lastFlushTime > 2000 && !flushing) {
			// Flag and time are set before the thread starts, so calls within the next 2000 ms, or
			// while this flush runs, only queue their message.
			flushing = true;
			lastFlushTime = System.currentTimeMillis();
			new Thread(new Runnable() {
				@Override
				public void run() {
					flushLogs();
					flushing = false;
				}
			}).start();
		}
		return Log.d(tag, msg);
	}
	
	public static int error(String msg) {
		return error(null, msg);
	}

	/**
	 * Unlike debug(), this writes to logcat even when disabled, but queues entries only while
	 * enabled.
	 */
	public static int error(String tag, String msg) {
		// 空タグは予約用タグに置き換え
		if (tag==null || tag.isEmpty()) tag = "*** LOG *** ";
		
		String message = String.format("%s  %s", tag, msg);
		
		//---------- ログ出力処理 ----------//
		// 出力待ちに追加
		long key = System.currentTimeMillis();
		while (enabled && pendingLogs.putIfAbsent(key, message) != null) key++;
		// 前回の出力から2秒以上経過していれば出力
		if (System.currentTimeMillis()-lastFlushTime > 2000 && !flushing) {
			flushing = true;
			lastFlushTime = System.currentTimeMillis();
			new Thread(new Runnable() {
				@Override
				public void run() {
					flushLogs();
					flushing = false;
				}
			}).start();
		}
		return Log.e(tag, msg);
	}

	private static synchronized void flushLogs() {
		if (!enabled) return;
		/* ------- 出力するファイルを準備する -------
		 * ログフォルダ内の <起動時刻(秒)>.txt
		 */
		if (logFile==null) {
			if (logDir != null) {
				Long now = System.currentTimeMillis()/1000;
				String filename = now.toString() + ".txt";
				logFile = new File(logDir, filename);
			}
			if (logFile==null) return;
		}
		
		if (timeFormat==null) {
			timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		}

		FileWriter writer;
		ArrayList<Long> keys = null;
		Iterator<Long> it = null;

		/* ------------
		 * 単位毎にログを出力
		 * キー(Long)
		 * 	時刻(ミリ秒)
		 * 値(String)
		 * 	時：分：秒.ミリ秒  タグ  メッセージ
		 */
		try {
			// Append mode, so every flush in the process adds to the same file.
			writer = new FileWriter(logFile, true);
			
			//---------- 実機ログ出力処理 ----------//
			StringBuilder logString = new StringBuilder();
			keys = new ArrayList<Long>();
			// Iterates a sorted snapshot of the keys, so entries added during the write are
			// neither written nor removed and wait for the next flush.
			for (it = new TreeSet<Long>(pendingLogs.keySet()).iterator();it.hasNext();) {
				// データを取得
				long key = it.next();
				String value = pendingLogs.get(key);
				
				keys.add(key);
				Date date = new Date(key);
				// Each line holds the key's time as HH:mm:ss.SSS, two spaces, the tag, two spaces,
				// the message, and ends with a carriage return.
				logString.append(timeFormat.format(date)+"  "+value+"\r");
			}
			//    出力 & クローズ
			writer.write(logString.toString());
			writer.flush();
			writer.close();
			
			Log.d("*** LOG *** ", "ログ出力");
			
			// 出力済みログを削除
			for (Long key : keys) {
				pendingLogs.remove(key);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
