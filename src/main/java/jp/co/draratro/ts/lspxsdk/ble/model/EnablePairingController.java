/*
 * Mutable pair of a numeric id and an enable flag, with no logic of its own.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class EnablePairingController {
    public int id;
    public boolean enable;

    public EnablePairingController(int id, boolean enable) {
        this.id = id;
        this.enable = enable;
    }
}
