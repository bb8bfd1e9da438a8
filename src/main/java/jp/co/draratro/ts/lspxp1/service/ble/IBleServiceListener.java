/*
 * Defines the callbacks BleService makes into the app, and the stub and proxy that carry them over
 * Binder. The service gets a proxy from asInterface when the app's listener binder arrives through
 * IBleService. Each proxy method packs its arguments as ints into a Parcel under a fixed
 * transaction code, and the app-side stub's onTransact unpacks them in the same order and calls
 * its own method. Booleans travel as 1 or 0, and only tryLockConnection sends a value back.
 */
package jp.co.draratro.ts.lspxp1.service.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What BleService tells the listener registered on its binder: projector state changes and the
 * lock on the single BLE connection. The listener lives in the app's process and the service calls
 * it from its own, in the form Android's aidl tool generates.
 */
public interface IBleServiceListener extends IInterface {

	void updateDevice(int volume, int max, int min) throws RemoteException;

	/**
	 * Carries the value of a NetworkTopology.
	 */
	void setVolume(int topologyValue) throws RemoteException;

	void notifyPower(boolean screen) throws RemoteException;

	void notifyWeatherUpdateInterval() throws RemoteException;

	boolean tryLockConnection(boolean skipWarmup) throws RemoteException;

	void unlockConnection() throws RemoteException;

	abstract class BleServiceListenerStub extends Binder implements IBleServiceListener {

		private static final String DESCRIPTOR = "jp.co.draratro.ts.lspxp1.service.ble.IBleServiceListener";
		/**
		 * Codes follow the method order from FIRST_CALL_TRANSACTION. The range check in onTransact
		 * relies on updateDevice being the lowest code and unlockConnection the highest.
		 */
		static final int TRANSACTION_updateDevice = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_notifyPower = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_notifyWeatherUpdateInterval = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_tryLockConnection = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_unlockConnection = IBinder.FIRST_CALL_TRANSACTION + 5;

		public BleServiceListenerStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The stub itself in its own process, a proxy in another one; null for no binder.
		 */
		public static IBleServiceListener asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IBleServiceListener) {
				return (IBleServiceListener) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the six go to Binder's default handling before the interface token is
			// checked.
			if (code < TRANSACTION_updateDevice || code > TRANSACTION_unlockConnection) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_updateDevice:
				// Java evaluates arguments left to right, so the three reads take volume, max and
				// min in the order the proxy wrote them.
				this.updateDevice(data.readInt(), data.readInt(), data.readInt());
				break;
			case TRANSACTION_setVolume:
				this.setVolume(data.readInt());
				break;
			case TRANSACTION_notifyPower:
				// Any nonzero int reads as true.
				this.notifyPower(data.readInt() != 0);
				break;
			case TRANSACTION_notifyWeatherUpdateInterval:
				this.notifyWeatherUpdateInterval();
				break;
			case TRANSACTION_tryLockConnection:
				// Only this case writes a result after the no-exception marker. It returns early
				// so the marker is not written a second time below.
				boolean locked = this.tryLockConnection(data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(locked ? 1 : 0);
				return true;
			case TRANSACTION_unlockConnection:
				this.unlockConnection();
				break;
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IBleServiceListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void updateDevice(int volume, int max, int min) throws RemoteException {
				call(TRANSACTION_updateDevice, volume, max, min);
			}

			@Override
			public void setVolume(int topologyValue) throws RemoteException {
				call(TRANSACTION_setVolume, topologyValue);
			}

			@Override
			public void notifyPower(boolean screen) throws RemoteException {
				call(TRANSACTION_notifyPower, screen ? 1 : 0);
			}

			@Override
			public void notifyWeatherUpdateInterval() throws RemoteException {
				call(TRANSACTION_notifyWeatherUpdateInterval);
			}

			@Override
			public boolean tryLockConnection(boolean skipWarmup) throws RemoteException {
				// The stub replies 1 for a granted lock, so a reply of 1 gives true and 0 gives
				// false.
				return call(TRANSACTION_tryLockConnection, skipWarmup ? 1 : 0) != 0;
			}

			@Override
			public void unlockConnection() throws RemoteException {
				call(TRANSACTION_unlockConnection);
			}

			/**
			 * Writes the arguments, waits for the other process and returns the int it replied,
			 * 0 for none.
			 */
			private int call(int code, int... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (int arg : args) {
						data.writeInt(arg);
					}
					// The call is synchronous, so the service's thread waits for the app's method
					// to finish. tryLockConnection depends on this, since the service needs its
					// answer.
					remote.transact(code, data, reply, 0);
					reply.readException();
					// After readException, a void method leaves nothing in the reply, so dataAvail
					// is 0 and 0 is returned. tryLockConnection leaves exactly one int.
					return reply.dataAvail() > 0 ? reply.readInt() : 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
