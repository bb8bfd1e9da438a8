/*
 * For an address with a started ProjectorBle, this stub reads the name and bond state from it and
 * posts bond broadcasts and the connect callback through ProjectorBle.air, so they arrive later
 * rather than at once; any other address falls through to Robolectric's shadow.
 */
package projector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a projector as a remote device: its name, bonding (answered with the bond-state
 * broadcast) and GATT connection come from the ProjectorBle started at its address.
 */
@Implements(BluetoothDevice.class)
public class ShadowProjectorDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    private ProjectorBle face() {
        return ProjectorBle.at(device.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        ProjectorBle face = face();
        return face == null ? super.getName() : face.projector.name;
    }

    @Implementation
    @Override
    protected int getBondState() {
        ProjectorBle face = face();
        return face == null ? super.getBondState() : face.bondState;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        ProjectorBle face = face();
        if (face == null) return super.createBond();
        face.bondState = BluetoothDevice.BOND_BONDING;
        ProjectorBle.air(() -> ProjectorBle.sendBondState(device,
                face.bond(device) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE,
                BluetoothDevice.BOND_BONDING));
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        ProjectorBle face = face();
        if (face == null) return super.removeBond();
        int previous = face.bondState;
        face.bondState = BluetoothDevice.BOND_NONE;
        ProjectorBle.air(() -> ProjectorBle.sendBondState(device, BluetoothDevice.BOND_NONE, previous));
        return true;
    }

    /** The link comes up only while the projector is in range; otherwise the phone keeps waiting. */
    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ProjectorBle face = face();
        if (face != null && face.projector.inRange) {
            ProjectorBle.air(() -> {
                ((ShadowProjectorGatt) Shadow.extract(gatt)).linked = true;
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        }
        return gatt;
    }
}
