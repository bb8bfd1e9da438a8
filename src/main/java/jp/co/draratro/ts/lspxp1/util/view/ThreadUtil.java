/*
 * Sleeps the current thread; an interruption simply ends the sleep early without being rethrown.
 */
package jp.co.draratro.ts.lspxp1.util.view;

public abstract class ThreadUtil {

	public static void sleep(long millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			return;
		}
		return;
	}

}
