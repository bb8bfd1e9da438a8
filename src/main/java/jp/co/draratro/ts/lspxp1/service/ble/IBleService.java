/*
 * Defines the two calls a client uses to add or remove its IBleServiceListener on BleService, plus
 * the stub and proxy that carry them over Binder. A client passes the IBinder it got from binding
 * to asInterface. The returned proxy writes the interface token and the listener's binder into a
 * Parcel, and the stub's onTransact reads them back and calls the service's implementation. Both
 * sides must agree on the descriptor and on the transaction codes.
 */
package jp.co.draratro.ts.lspxp1.service.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder BleService returns from onBind. The service runs in a process of its own, so calls
 * cross processes as Parcels, in the form Android's aidl tool generates.
 */
public interface IBleService extends IInterface {

	void registerListener(IBleServiceListener listener) throws RemoteException;

	void unregisterListener(IBleServiceListener listener) throws RemoteException;

	abstract class BleServiceStub extends Binder implements IBleService {

		private static final String DESCRIPTOR = "jp.co.draratro.ts.lspxp1.service.ble.IBleService";
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 1;

		public BleServiceStub() {
			// Registers this object under the descriptor, so queryLocalInterface returns it in the
			// same process and calls skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The stub itself in the service's own process, a proxy in another one; null for no binder.
		 */
		public static IBleService asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IBleService) {
				return (IBleService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION asks which interface this binder implements, and is answered
			// with the descriptor alone.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_registerListener:
				// The token the proxy wrote must match the descriptor before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a binder, and asInterface wraps it so the service can
				// call back into the client's process. A null binder gives a null listener.
				this.registerListener(IBleServiceListener.BleServiceListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterListener:
				data.enforceInterface(DESCRIPTOR);
				this.unregisterListener(IBleServiceListener.BleServiceListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBleService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void registerListener(IBleServiceListener listener) throws RemoteException {
				call(TRANSACTION_registerListener, listener);
			}

			@Override
			public void unregisterListener(IBleServiceListener listener) throws RemoteException {
				call(TRANSACTION_unregisterListener, listener);
			}

			private void call(int code, IBleServiceListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flags 0 makes the call synchronous, so it blocks until the service's method
					// returns. readException rethrows an exception the service wrote in place of
					// writeNoException.
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels go back to the pool here even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
