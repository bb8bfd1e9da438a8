/*
 * Decides from BLE values cached for the device whether a wireless display session is running and
 * whether a new one may start. A value not yet cached counts as inactive, so before any reply
 * arrives both activity checks report false.
 */
package device.state;

import android.content.Context;

import app.ble.BleCache;
import app.ble.BleCommandDefs;

import app.util.NetworkUtil;

import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

public abstract class WirelessDisplayState {

    public static boolean isWirelessHdmiTopology() {
        NetworkTopology topology = (NetworkTopology) BleCache.getValue(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET);

        if (topology == null) {
            return false;
        }

        return topology == NetworkTopology.WirelessHdmi;
    }

    public static boolean isWirelessDisplayActive() {
        return isMiracastActive() || isWirelessHdmiTopology();
    }

    private static boolean isMiracastActive() {
        SocAppState state = (SocAppState) BleCache.getValue(BleCommandDefs.BleCommandType.SOC_APP_STATE_GET);

        if (state == null) {
            return false;
        }

        return state == SocAppState.Miracast;
    }

    /**
     * True only with a non-null context, a connected network, and neither Miracast nor the
     * wireless HDMI topology active.
     */
    public static boolean canUseWirelessDisplay(Context context) {
        if (context == null) {
            return false;
        }
        boolean connected = NetworkUtil.isConnected(context);

        if (!connected) {
            return false;
        }

        return !isWirelessDisplayActive();
    }

}
