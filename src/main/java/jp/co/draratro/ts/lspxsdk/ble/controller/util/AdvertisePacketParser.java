package jp.co.draratro.ts.lspxsdk.ble.controller.util;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;

/**
 * Reads an LE advertisement (scan record): a list of [length][AD type][data] structures. A unit
 * advertises the 128-bit UUID of its ApplicationControlService; its version is the byte after the
 * 2-byte company id in the manufacturer specific data.
 */
public class AdvertisePacketParser {
    private static final int AD_INCOMPLETE_128BIT_UUIDS = 0x06;
    private static final int AD_COMPLETE_128BIT_UUIDS = 0x07;
    private static final int AD_MANUFACTURER_SPECIFIC = 0xFF;

    public static class AdvPacketInfo {
        public boolean unit = false;
        public int version = 0;
    }

    public static AdvPacketInfo parseAdvPacket(byte[] scanRecord) {
        AdvPacketInfo info = new AdvPacketInfo();
        if (scanRecord == null) {
            return info;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            int data = pos + 2;
            int end = pos + 1 + length;
            if (type == AD_INCOMPLETE_128BIT_UUIDS || type == AD_COMPLETE_128BIT_UUIDS) {
                for (int i = data; i + 16 <= end; i += 16) {
                    if (UUIDList.Service.ApplicationControlService.equals(readUuid(scanRecord, i))) {
                        info.unit = true;
                    }
                }
            } else if (type == AD_MANUFACTURER_SPECIFIC && end - data >= 3) {
                info.version = scanRecord[data + 2] & 0xff;
            }
            pos = end;
        }
        return info;
    }

    /**
     * 128-bit UUIDs are sent least significant byte first.
     */
    private static UUID readUuid(byte[] bytes, int offset) {
        long lsb = 0;
        long msb = 0;
        for (int i = 7; i >= 0; i--) {
            lsb = (lsb << 8) | (bytes[offset + i] & 0xff);
            msb = (msb << 8) | (bytes[offset + 8 + i] & 0xff);
        }
        return new UUID(msb, lsb);
    }
}
