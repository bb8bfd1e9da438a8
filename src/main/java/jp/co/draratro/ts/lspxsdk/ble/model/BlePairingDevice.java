package jp.co.draratro.ts.lspxsdk.ble.model;

/**
 * A controller registered on the device: its id, name, and whether it may connect.
 */
public class BlePairingDevice {
    public int id;
    public String name;
    public boolean enable;

    public BlePairingDevice(int id, String name, boolean enable) {
        this.id = id;
        this.name = name;
        this.enable = enable;
    }
}
