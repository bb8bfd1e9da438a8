package welraro.cache;

import android.content.Context;

import app.poster2.WelraRoUtil;

import app.log.Logger;

/**
 * Web Poster cache
 */
public class WelraRoCache {
	private static final String logTag = "q.a";

	public enum TransferStatus {
		INVALID, NONE, CAN_NOT_UPLOAD, PROJ_STORAGE_OVERFLOW, CAN_NOT_DOWNLOAD, LOCAL_STORAGE_OVERFLOW
	}

	private final Context context;

	public WelraRoCache(Context context) {
		this.context = context;
	}

	public void clear() {
		Logger.debug(logTag, "clear");
		WelraRoDatabase database = new WelraRoDatabase(context);
		// Taken from WelraRoUtil.LOCK, so rows and files are wiped together without interleaving
		// with other holders.
		synchronized (WelraRoUtil.LOCK) {
			database.deleteAll();
			// Removes every file in the app's private files directory, not only poster files.
			String fileList[] = context.fileList();
			for (int i = 0; i < fileList.length; i++) {
				context.deleteFile(fileList[i]);
			}
		}
	}

}
