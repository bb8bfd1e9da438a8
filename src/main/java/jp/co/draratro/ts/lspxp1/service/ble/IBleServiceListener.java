package jp.co.draratro.ts.lspxp1.service.ble;

import android.os.RemoteException;

/**
 * What BleService tells the listener registered on its binder: projector state changes and the
 * lock on the single BLE connection.
 */
public interface IBleServiceListener {

	void updateDevice(int volume, int max, int min) throws RemoteException;

	/**
	 * Carries the value of a NetworkTopology.
	 */
	void setVolume(int topologyValue) throws RemoteException;

	void notifyPower(boolean screen) throws RemoteException;

	void notifyWeatherUpdateInterval() throws RemoteException;

	boolean tryLockConnection(boolean skipWarmup) throws RemoteException;

	void unlockConnection() throws RemoteException;

	abstract class BleServiceListenerStub implements IBleServiceListener {
	}
}
