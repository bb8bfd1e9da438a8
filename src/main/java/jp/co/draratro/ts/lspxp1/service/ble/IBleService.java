package jp.co.draratro.ts.lspxp1.service.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The binder BleService returns from onBind. The service runs in the app's own process, so the
 * binder is handed over as it is.
 */
public interface IBleService {

	void registerListener(IBleServiceListener listener) throws RemoteException;

	void unregisterListener(IBleServiceListener listener) throws RemoteException;

	abstract class BleServiceStub extends Binder implements IBleService {

		/**
		 * Null when the binder is not one of this process's BleService binders.
		 */
		public static IBleService asInterface(final IBinder binder) {
			if (binder instanceof IBleService) {
				return (IBleService) binder;
			}
			return null;
		}
	}
}
