package jp.co.draratro.ts.lspxsdk.ble.characteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;

/**
 * A class that stores basic information of Characteristic and related information.
 */
public class CharacteristicBasicInformation {

    /**
     * When the Characteristic has a numerical value, the range of the value that can be taken.
     */
    public static class Range {
        /**
         * Both bounds are public and can be changed after construction; round reads them on every
         * call.
         */
        public int minValue;
        public int maxValue;

        public Range(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * Clamps a value to the allowable range.
         *
         * @param value The value to be determined.
         * @return The minimum value when the value is smaller than the minimum value of the allowable range.
         *         The maximum value when the value exceeds the maximum value of the allowable range.
         *         Otherwise the value itself.
         */
        public int round(int value) {
            // The minimum is tested first, and nothing checks that minValue <= maxValue. With min
            // 10 and max 5, 3 gives 10 while 7 and 12 both give 5. Bounds are inclusive: with min
            // 0 and max 100, 100 stays 100 and 101 gives 100.
            if(minValue > value) {
                return minValue;
            }
            if(value > maxValue) {
                return maxValue;
            }
            return value;
        }
    }

    /**
     * Characteristic access authority.
     */
    public static class Authority {
        public boolean read;
        public boolean write;
        public boolean notify;

        public Authority(boolean read, boolean write, boolean notify) {
            this.read = read;
            this.write = write;
            this.notify = notify;
        }
    }

    private UUID uuid;
    private UUID serviceUuid;
    private int cType;
    private Authority authority;
    private Range range;
    private CPInfo cpInfo;

    /**
     * Constructor.
     *
     * @param uuid Characteristic UUID.
     * @param serviceUuid ServiceのUUID.
     * @param cType Characteristic type which indicates data format for commands to send and receive the data.
     * @param authority Access rights to the Characteristic(Reading, writing, notification permission).
     */
    public CharacteristicBasicInformation(UUID uuid, UUID serviceUuid, int cType, Authority authority) {
        // Stores no range and no Control Point info, so getRange and getCPInfo return null for
        // objects built here.
        this(uuid, serviceUuid, cType, authority, null);
    }

    /**
     * Constructor.
     *
     * @param uuid Characteristic UUID.
     * @param serviceUuid ServiceのUUID.
     * @param cType Characteristic type which indicates data format for commands to send and receive the data.
     * @param authority Access rights to the Characteristic(Reading, writing, notification permission).
     * @param range Characteristic value range.
     */
    public CharacteristicBasicInformation(UUID uuid, UUID serviceUuid, int cType,
                                          Authority authority, Range range) {
        this(uuid, serviceUuid, cType, authority, range, null);
    }

    /**
     * Constructor.
     *
     * Characteristic for sending and receiving Control Point commands.
     *
     * @param uuid Characteristic UUID.
     * @param serviceUuid ServiceのUUID.
     * @param cType Characteristic type which indicates data format for commands to send and receive the data.
     * @param authority Access rights to the Characteristic(Reading, writing, notification permission).
     * @param range Characteristic value range.
     * @param cpInfo Information that stores the Characteristic value required for Control Point.
     *               If it is null, it is determined that Control Point is not supported.
     */
    public CharacteristicBasicInformation(UUID uuid, UUID serviceUuid, int cType,
                                          Authority authority, Range range, CPInfo cpInfo) {
        this.uuid = uuid;
        this.serviceUuid = serviceUuid;
        this.cType = cType;
        this.authority = authority;
        this.range = range;
        this.cpInfo = cpInfo;
    }

    public CPInfo getCPInfo() {
        return cpInfo;
    }

    public Range getRange() {
        return range;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getcType() {
        return cType;
    }

    /**
     * Determines if the permission is notify.
     *
     * @return true if notify authority exists, otherwise false.
     */
    public boolean hasNotifyAuthority() {
        // authority is stored without a null check, so all three has...Authority methods throw
        // NullPointerException if it was passed as null.
        return authority.notify;
    }

    /**
     * Determines if the permission is read.
     *
     * @return true if read authority exists, otherwise false.
     */
    public boolean hasReadAuthority() {
        return authority.read;
    }

    /**
     * Determines if the permission is write.
     *
     * @return true if write authority exists, otherwise false.
     */
    public boolean hasWriteAuthority() {
        return authority.write;
    }

    /**
     * Determines if Characteristic is Control Point command.
     *
     * @return true if the Characteristic is Control Point, otherwise false.
     */
    public boolean isControlPointCommand() {
        // A null cpInfo is the only marker for "not a Control Point", so passing null to the
        // six-argument constructor turns this flag off.
        return cpInfo != null;
    }

    /**
     * Sets Characteristic value range.
     *
     * @param range Characteristic value range.
     * @return Characteristic value range.
     */
    public Range setRange(Range range) {
        // Replaces the range in place, and null is accepted. Returning the argument lets a caller
        // assign and use it in one expression.
        this.range = range;
        return range;
    }
}
