/*
 * Defines the BLE command set as one enum whose constants each carry a write flag and the class of
 * the value cached for them. A command's handler message id is its ordinal plus one, and get turns
 * an id back into the command, so the declaration order fixes every id. Inserting, removing or
 * reordering a constant shifts the ids of all constants after it. Every command gets three
 * attempts, except ON_ERROR, which gets one.
 */
package app.ble;

import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.ProjectionDirection;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

/**
 * BLE commands run through BleCommandHandler and the keys of BleCache.
 */
public abstract class BleCommandDefs {

    /**
     * Attempts a command gets on LOW_LAYER_UNKNOWN or CONNECTION_FAILED (BleCommandHandler).
     */
    private static final int RETRY_COUNT = 3;

    /**
     * The declaration order is used: ProjectorSettingsController matches the PROJECTOR_* commands
     * (ordinals 57-64 and 69-80) and PICTURE_MODE_GET (42) by ordinal.
     */
    public enum BleCommandType {
        // device (0-14)
        DEVICE_POWER_GET(false, Boolean.class),
        /**
         * Write commands pass null as their class, so nothing is cached for them;
         * DEVICE_AUTO_SLEEP_SET is the one exception.
         */
        DEVICE_POWER_SET(true, null),
        DEVICE_BATTERY_GET(false, BatteryLevel.class),
        DEVICE_IP_GET(false, EndPoint.class),
        DEVICE_WIFI_GET(false, WifiConnection.class),
        DEVICE_WIFI_SET(true, null),
        DEVICE_WIFI_MAC_GET(false, String.class),
        DEVICE_REGION_GET(false, Region.class),
        DEVICE_AUTO_SLEEP_GET(false, AutoSleep.class),
        /**
         * This is the only write command with a class type, so getClassType reports AutoSleep for
         * it just as it does for the matching get.
         */
        DEVICE_AUTO_SLEEP_SET(true, AutoSleep.class),
        /**
         * The cached value is an array, so this class type is an array class rather than the
         * element class.
         */
        DEVICE_AP_LIST_GET(false, SettingsAp[].class),
        DEVICE_AP_DELETE(true, null),
        DEVICE_AP_DELETE_WITH_SSID(true, null),
        /**
         * This is a read command with a null class, so by getClassType's rule its result is not
         * cached.
         */
        DEVICE_SYSTEM_WAKING_HOURS_GET(false, null),
        DEVICE_SYSTEM_LOG_DATA_GET(false, null),
        // poster (15-31)
        POSTER_GROUP_GET(false, PosterTheme.V10.class),
        POSTER_GROUP_SET(true, null),
        POSTER_GROUP_LIST_GET(false, null),
        POSTER_GROUP_CREATE_SLIDESHOW(true, null),
        POSTER_PRESET_COUNT_GET(false, null),
        POSTER_USER_COUNT_GET(false, null),
        POSTER_USER_TITLE_GET(false, null),
        /**
         * The weather value is typed as a plain Integer rather than a model class.
         */
        POSTER_WEATHER_GET(false, Integer.class),
        POSTER_PLAYBACK_ORDER_GET(false, null),
        POSTER_PLAYBACK_ORDER_SET(true, null),
        POSTER_PLAYBACK_INTERVAL_SET(true, null),
        POSTER_RESUME_MODE_GET(false, null),
        POSTER_RESUME_MODE_SET(true, null),
        POSTER_DISTRIBUTED_TAGS_GET(false, null),
        POSTER_DISTRIBUTED_GROUP_UPDATE(true, null),
        POSTER_DISTRIBUTED_PHOTOS_DELETE(true, null),
        POSTER_DISTRIBUTED_BGM_DELETE(true, null),
        // pairing (32-36)
        PAIRING_MY_ID_GET(false, Integer.class),
        PAIRING_CONTROLLERS_GET(false, BlePairingDevice[].class),
        PAIRING_NEED_PIN_CODE_GET(false, Boolean.class),
        PAIRING_NEED_PIN_CODE_SET(true, null),
        PAIRING_PAIR(true, null),
        // picture (37-46)
        PICTURE_ALL_PARAMETERS_GET(false, null),
        PICTURE_BRIGHTNESS_SET(true, null),
        PICTURE_CONTRAST_SET(true, null),
        PICTURE_SATURATION_SET(true, null),
        PICTURE_SHARPNESS_SET(true, null),
        PICTURE_MODE_GET(false, null),
        PICTURE_MODE_SET(true, null),
        PICTURE_RGB_SET(true, null),
        PICTURE_CUSTOM_RESET(true, null),
        PICTURE_CUSTOM_SAVE(true, null),
        // soc (47-56)
        SOC_TOPOLOGY_GET(false, NetworkTopology.class),
        SOC_TOPOLOGY_SET(true, null),
        /**
         * The _FORCE reads carry no class, while the matching plain reads (SOC_TOPOLOGY_GET,
         * SOC_APP_STATE_GET, SOC_MODE_GET) do.
         */
        SOC_TOPOLOGY_GET_FORCE(false, null),
        SOC_APP_STATE_GET(false, SocAppState.class),
        SOC_APP_STATE_GET_FORCE(false, null),
        SOC_APP_STOP(true, null),
        SOC_MODE_GET(false, SocMode.class),
        SOC_MODE_SET(true, null),
        SOC_MODE_GET_FORCE(false, null),
        SOC_WIVU_STATUS_GET(false, null),
        // projector (57-64)
        PROJECTOR_VOLUME_GET(false, PropertyInt.class),
        PROJECTOR_VOLUME_SET(true, null),
        PROJECTOR_VOLUME_RELATIVE_SET(true, null),
        PROJECTOR_LUMINANCE_GET(false, PropertyInt.class),
        PROJECTOR_LUMINANCE_SET(true, null),
        PROJECTOR_LUMINANCE_RELATIVE_SET(true, null),
        PROJECTOR_AUTO_LUMINANCE_GET(false, Boolean.class),
        PROJECTOR_AUTO_LUMINANCE_SET(true, null),
        // wps (65-68)
        SOC_WPS_ENTER(true, null),
        /**
         * The WPS commands sit between the two projector blocks, so adding one here would shift
         * the ordinals of the second projector block.
         */
        SOC_WPS_EXIT(true, null),
        SOC_WPS_PIN_ENTER(true, null),
        SOC_WPS_PIN_EXIT(true, null),
        // projector (69-80)
        PROJECTOR_FOCUS_GET(false, PropertyInt.class),
        PROJECTOR_FOCUS_SET(true, null),
        PROJECTOR_FOCUS_RELATIVE_SET(true, null),
        PROJECTOR_AUTO_FOCUS_GET(false, Boolean.class),
        PROJECTOR_AUTO_FOCUS_SET(true, null),
        PROJECTOR_KEYSTONE_GET(false, PropertyInt.class),
        PROJECTOR_KEYSTONE_SET(true, null),
        PROJECTOR_KEYSTONE_RELATIVE_SET(true, null),
        PROJECTOR_DIRECTION_GET(false, ProjectionDirection.class),
        PROJECTOR_DIRECTION_SET(true, null),
        PROJECTOR_AUTO_DIRECTION_GET(false, Boolean.class),
        /**
         * This is the last real command, at ordinal 80 and id 81.
         */
        PROJECTOR_AUTO_DIRECTION_SET(true, null),
        // reported by BleCommandHandler for a run dropped from its queue (81)
        ON_ERROR(false, null);

        /**
         * Stores the write flag that isWriteCommand returns; it is given once per constant and
         * never changes.
         */
        private final boolean write;
        /**
         * This is a raw Class; a null value means the command's value is not cached.
         */
        private final Class classType;

        BleCommandType(boolean write, Class classType) {
            this.write = write;
            this.classType = classType;
        }

        /**
         * Handler message id; never 0.
         */
        public int getId() {
            // Adding one keeps 0 free. For example, DEVICE_POWER_GET (ordinal 0) gets id 1 and
            // ON_ERROR (ordinal 81) gets id 82.
            return ordinal() + 1;
        }

        /**
         * The command with this id, or null.
         */
        public static BleCommandType get(int id) {
            BleCommandType[] all = values();
            // Any id outside 1 to values().length returns null, including 0 and negative ids. For
            // example, id 1 gives all[0], DEVICE_POWER_GET, and id 82 gives ON_ERROR.
            return id > 0 && id <= all.length ? all[id - 1] : null;
        }

        public int getRetryCount() {
            // ON_ERROR is tried only once; every other constant, read or write, uses RETRY_COUNT.
            return this == ON_ERROR ? 1 : RETRY_COUNT;
        }

        public boolean isWriteCommand() {
            return write;
        }

        /**
         * Class of the value BleCache keeps under this command; null for commands never cached.
         */
        public Class getClassType() {
            return classType;
        }
    }
}
