/*
 * Identifies a BLE peripheral by address, with an optional name. Equality and hashing use only the
 * address and ignore its letter case, so one device reported in different case matches as the same
 * key.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

/**
 * SDKの接続関係
 * デバイスが持ちうる情報を格納
 */
public class BleDevice {
    private String address;
    private String name;

    public BleDevice(String address) {
        this(address, null);
    }

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < address.length(); i++) {
            // Folding each character through upper and then lower case treats characters alike the
            // way compareToIgnoreCase does, which keeps hashCode consistent with equals; "aa" and
            // "AA" hash the same.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(address.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BleDevice)) return false;
        BleDevice dev = (BleDevice)obj;
        // The name is ignored; only the addresses are compared.
        return this.address.compareToIgnoreCase(dev.address) == 0 ? true : false;
    }

    public String setName(String name) {
        this.name = name;
        return this.name;
    }

    // 名前が無い場合はアドレスを返す
    public String getName() {
        return this.name == null ? this.address : this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public boolean hasName() {
        // Tells a real name apart from the address fallback that getName returns.
        return this.name == null ? false : true;
    }

    @Override
    public String toString() {
        // Prints the raw name field, so an unnamed device shows "null" here.
        return String.format("BleDevice[name:%s/address:%s]", this.name, this.address);
    }
}
