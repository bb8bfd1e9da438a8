/*
 * Decodes Wi-Fi station status events into StaStatus objects. Each payload carries a 16-bit event
 * code followed by an event-specific body. The UUID constructor takes the code from bytes 0 and 1
 * and the body from byte 2 on. parseValue takes the code from bytes 2 and 3 and the body from byte
 * 4 on. StaStatus decides what to read from the body by exact comparison of the code against the
 * constants in CncNetEventSta, and the separator byte below splits the fields of a connected
 * event.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

/**
 * ReadStaStatus。
 *
 */
public class ReadStaStatus extends ReadCharacteristic<ReadStaStatus.StaStatus> {

    /**
     * Zero byte that ends the SSID and the IP text inside a connected event body.
     */
    public static final byte CNC_NET_EVENT_NAME_DEVIDE = 0x00;

    /**
     * Event codes: the unknown code is zero and each other is a distinct single bit from 0x0001 to
     * 0x2000. They are compared by equality, so a code with two bits set matches none of them.
     */
    public static class CncNetEventSta {
        /** 不明 */
        public static final int CNC_NET_EVENT_STA_UNKNOWN = Integer.parseInt("0000000000000000", 2);
        /** 開始中 */
        public static final int CNC_NET_EVENT_STA_STARTING = Integer.parseInt("0000000000000001", 2);
        /** 開始済み */
        public static final int CNC_NET_EVENT_STA_STARTED = Integer.parseInt("0000000000000010", 2);
        /** 接続試行 */
        public static final int CNC_NET_EVENT_STA_CONNECTION_ATTEMPT = Integer.parseInt("0000000000000100", 2);
        /** スキャン中 */
        public static final int CNC_NET_EVENT_STA_SCANNING = Integer.parseInt("0000000000001000", 2);
        /** スキャン完了 */
        public static final int CNC_NET_EVENT_STA_SCAN_RESULTS = Integer.parseInt("0000000000010000", 2);
        /** アクセスポイント接続中 */
        public static final int CNC_NET_EVENT_STA_CONNECTING = Integer.parseInt("0000000000100000", 2);
        /** アクセスポイント接続完了 */
        public static final int CNC_NET_EVENT_STA_CONNECTED = Integer.parseInt("0000000001000000", 2);
        /** IP割り当て */
        public static final int CNC_NET_EVENT_STA_IP_ACQUIRED = Integer.parseInt("0000000010000000", 2);
        /** 切断 */
        public static final int CNC_NET_EVENT_STA_DISCONNECTED = Integer.parseInt("0000000100000000", 2);
        /** 接続試行失敗 */
        public static final int CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_FAILED = Integer.parseInt("0000001000000000", 2);
        /** 接続試行中断 */
        public static final int CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_STOPPED = Integer.parseInt("0000010000000000", 2);
        /** ネットワーク一覧なし */
        public static final int CNC_NET_EVENT_STA_NETWORK_LIST_EMPTY = Integer.parseInt("0000100000000000", 2);
        /** 停止中 */
        public static final int CNC_NET_EVENT_STA_STOPPING = Integer.parseInt("0001000000000000", 2);
        /** 停止済み */
        public static final int CNC_NET_EVENT_STA_STOPPED = Integer.parseInt("0010000000000000", 2);
    }

    /**
     * Holds the event code plus whichever of SSID, IP, rssi and error that event carries. Fields
     * the event does not carry keep their defaults: empty strings, RSSI_NONE and ERROR_NONE.
     */
    public class StaStatus {
        /** RSSI が得られなかった場合の値 */
        public static final int RSSI_NONE = Integer.MIN_VALUE;
        /** STA状態値 */
        public int EventSta;
        /** SSID */
        public String SSID = "";
        /** IP */
        public String IP = "";
        /** RSSI */
        public int rssi = RSSI_NONE;
        /**
         * Marker for no error byte read; as an int literal it equals Integer.MIN_VALUE, the same
         * number as RSSI_NONE.
         */
        public static final int ERROR_NONE = 0x80000000;
        /** エラーコード */
        public int error = ERROR_NONE;

        /**
         * Sets the four fields directly and leaves error at ERROR_NONE.
         */
        public StaStatus(int EventSta, String SSID, String IP, int rssi) {
            this.EventSta = EventSta;
            this.SSID = SSID;
            this.IP = IP;
            this.rssi = rssi;
        }

        /**
         * The body is read only for connecting, connected, disconnected and
         * connection-attempt-failed events. It is ignored for the other listed codes, and any
         * unlisted code replaces EventSta with the unknown code.
         */
        public StaStatus(int EventSta, byte[] data) {
            this.EventSta = EventSta;

            if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_STARTING
                    || EventSta == CncNetEventSta.CNC_NET_EVENT_STA_STARTED
                    || EventSta == CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT
                    || EventSta == CncNetEventSta.CNC_NET_EVENT_STA_SCANNING
                    || EventSta == CncNetEventSta.CNC_NET_EVENT_STA_SCAN_RESULTS) {
                // データボディなし
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_CONNECTING) {
                // For a connecting event the whole body is the SSID, with no separator expected.
                this.SSID = CharacteristicConverter.byteToString(data);
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_CONNECTED) {
                // SSID と IP は区切り文字で分かれ、その後の2バイトが RSSI
                int i = 0;
                int ip_index = 0;
                int data_read = 0;
                // Example: for the body a b 00 1 . 2 00 r1 r2, this loop stops at index 2, giving
                // SSID "ab" and data_read 2. The next loop starts at 3 and stops at index 6,
                // giving IP "1.2". Then i is 7, and r1 and r2 become rssi.
                for (i = 0; i < data.length; i++) {
                    if (data[i] == CNC_NET_EVENT_NAME_DEVIDE) {
                        int ssid_length = i - data_read;
                        byte[] ssid_byte = new byte[ssid_length];
                        System.arraycopy(data, data_read, ssid_byte, 0, ssid_length);
                        this.SSID = CharacteristicConverter.byteToString(ssid_byte);
                        data_read = i;
                        // Steps past the separator by hand because break skips the loop increment.
                        // Without it the second loop would stop on this same separator and compute
                        // an IP length of -1.
                        i++;
                        break;
                    }
                }
                // Continues just after the first separator. If no separator was found, i already
                // equals data.length, so this loop and the RSSI read are skipped and SSID, IP and
                // rssi keep their defaults.
                for (; i < data.length; i++) {
                    if (data[i] == CNC_NET_EVENT_NAME_DEVIDE) {
                        // data_read still points at the first separator, so the IP starts one byte
                        // after it.
                        ip_index = data_read + 1;
                        int ip_length = i - ip_index;
                        byte[] ip_byte = new byte[ip_length];
                        System.arraycopy(data, ip_index, ip_byte, 0, ip_length);
                        this.IP = CharacteristicConverter.byteToString(ip_byte);
                        // Moves i past the second separator so it indexes the first RSSI byte.
                        i++;
                        break;
                    }
                }
                // RSSI is read only when at least two bytes follow the second separator; otherwise
                // rssi stays RSSI_NONE.
                if (data.length > i + 1) {
                    this.rssi = CharacteristicConverter.convertSint16toInt(data[i], data[i + 1]);
                }
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_IP_ACQUIRED) {
                // データボディなし
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_DISCONNECTED) {
                // Disconnected and failed events need at least one body byte; an empty body throws
                // ArrayIndexOutOfBoundsException.
                this.error = CharacteristicConverter.convertUint8ToInt(data[0]);
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_FAILED) {
                this.error = CharacteristicConverter.convertUint8ToInt(data[0]);
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_STOPPED) {
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_NETWORK_LIST_EMPTY) {
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_STOPPING) {
            } else if (EventSta == CncNetEventSta.CNC_NET_EVENT_STA_STOPPED) {
            } else {
                // Any code outside the list, such as one with two bits set, is stored as the
                // unknown code and its body is dropped.
                this.EventSta = CncNetEventSta.CNC_NET_EVENT_STA_UNKNOWN;
            }
        }
    }


    public ReadStaStatus(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 14, null);
        if (2 > value.length) {
            // A payload under two bytes gives an event code built from two zero bytes and an empty
            // body, so no body field is read.
            this.value = new StaStatus(CharacteristicConverter.convertUint16toInt((byte) 0, (byte) 0), new byte[0]);
            return;
        }
        // Everything after the two code bytes becomes the body.
        byte[] tem = new byte[value.length - 2];
        System.arraycopy(value, 2, tem, 0, value.length - 2);
        this.value = new StaStatus(CharacteristicConverter.convertUint16toInt(value[0], value[1]), tem);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadStaStatus(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 14);
    }

    @Override
    protected StaStatus parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Needs the two leading bytes plus the two code bytes; anything shorter gives the same
        // fallback as the UUID constructor.
        if (4 > data.length) {
            return new StaStatus(CharacteristicConverter.convertUint16toInt((byte) 0, (byte) 0), new byte[0]);
        }
        byte[] tem = new byte[data.length - 4];
        System.arraycopy(data, 4, tem, 0, data.length - 4);

        int EventSta = CharacteristicConverter.convertUint16toInt(data[2], data[3]);
        return new StaStatus(EventSta, tem);
    }
}
