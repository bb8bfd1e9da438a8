package projector;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the GATT link to a projector: hands each discovery, read, write, descriptor write,
 * RSSI read and disconnect to the ProjectorBle at the device's address and delivers the callback
 * on the radio thread after the call returned.
 */
@Implements(BluetoothGatt.class)
public class ShadowProjectorGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    volatile boolean linked = false;
    private List<BluetoothGattService> services = new ArrayList<>();

    private ProjectorBle face() {
        return linked ? ProjectorBle.at(gatt.getDevice().getAddress()) : null;
    }

    private ProjectorBle.Link link() {
        return new ProjectorBle.Link(gatt, getGattCallback());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        ProjectorBle face = face();
        if (face == null) return super.discoverServices();
        ProjectorBle.air(() -> {
            services = face.newServices();
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return linked ? services : super.getServices();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (!linked) return super.getService(uuid);
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid)) return s;
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return linked || super.setCharacteristicNotification(c, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (face() == null) return super.writeDescriptor(descriptor);
        ProjectorBle.air(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        ProjectorBle face = face();
        if (face == null) return super.writeCharacteristic(c);
        byte[] value = c.getValue().clone();
        ProjectorBle.Link link = link();
        ProjectorBle.air(() -> {
            if (face.loses(c)) {
                getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
                return;
            }
            face.onWrite(link, c, value);
            getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        ProjectorBle face = face();
        if (face == null) return super.readCharacteristic(c);
        ProjectorBle.air(() -> {
            c.setValue(face.onRead(c.getUuid()));
            getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        ProjectorBle face = face();
        if (face == null) return super.readRemoteRssi();
        ProjectorBle.air(() -> getGattCallback().onReadRemoteRssi(gatt, face.projector.rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!linked) {
            super.disconnect();
            return;
        }
        linked = false;
        ProjectorBle.air(() -> getGattCallback().onConnectionStateChange(gatt,
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }
}
