package projector;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Stand-in for the air between phone and projectors: an LE scan hears the advertisement of every
 * started ProjectorBle in range, with its signal strength, on the radio thread.
 */
@Implements(BluetoothAdapter.class)
public class ShadowProjectorAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        for (ProjectorBle face : ProjectorBle.all()) {
            if (!face.projector.inRange) continue;
            String address = face.projector.address;
            int rssi = face.projector.rssi;
            byte[] record = face.advertisement();
            ProjectorBle.air(() -> {
                if (getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
                }
            });
        }
        return started;
    }
}
