/*
 * Static store, synchronized on the class, for the latest value per BleCommandType, a
 * most-recent-first device history and the selected device, each kept in Prefs as Gson JSON.
 * Values and timestamps are kept only in memory until saveCache writes them, and loadCache
 * rebuilds values and history from Prefs. The selected device is never kept in memory and is
 * parsed again from its preference by every getSavedAddress call. storeDevice and removeDevice
 * keep the selected device at the head of the history.
 */
package app.ble;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;

import app.log.Logger;
import app.util.Prefs;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

/**
 * Read and write BLE related information to Preferences.
 */
public abstract class BleCache {
    /**
     * Latest value per BleCommandType, persisted per command under "BleCache." plus the command name.
     */
    private static HashMap values = new HashMap();
    /**
     * Most recent device first, with no duplicates, because storeDevice removes a device by equals
     * before adding it at the front.
     */
    private static LinkedList history = new LinkedList();

    /**
     * key: command of BleConnection ifs, value: time stamp.
     */
    private static Map timestamps = new HashMap();

    /**
     * Deletes the stored preference only for commands currently held in memory; keys of commands
     * not loaded remain.
     */
    synchronized public static void clearCache(Context context) {
        Iterator it = values.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            BleCommandType key = (BleCommandType) pairs.getKey();

            removeKey(context, key);
        }

        values.clear();
    }

    synchronized static void clearHistory(Context context) {
        Prefs.removePref(context, "BleCache.BleHistory");

        history.clear();
    }

    private static String keyFor(BleCommandType command) {
        return "BleCache." + command.name();
    }

    private static synchronized void removeKey(Context context, BleCommandType command) {
        Prefs.removePref(context, keyFor(command));
    }

    synchronized public static Object getValue(BleCommandType command) {
        return values.get(command);
    }

    /**
     * A missing timestamp becomes 0, so getAgeMillis then returns the full current epoch time and
     * the state looks very old.
     */
    synchronized public static SocAppStateHolder getSocAppState() {
        BleCommandType key = BleCommandType.SOC_APP_STATE_GET;
        SocAppState state = (SocAppState)getValue(key);
        if (state == null) {
            return null;
        } else {
            Long timestamp = (Long)timestamps.get(key);
            return new BleCache.SocAppStateHolder(state, timestamp != null ? timestamp : 0L);
        }
    }

    synchronized public static BleDevice[] getHistory() {
        int size = history.size();
        BleDevice[] devices = new BleDevice[size];

        for(int i = 0; i < size; ++i) {
            devices[i] = (BleDevice)history.get(i);
        }

        return devices;
    }

    /**
     * Every command is read from its own key. A value that fails to parse is skipped, and
     * PROJECTOR_AUTO_LUMINANCE_GET is always parsed as Boolean. The history is replaced only when
     * its stored JSON parses.
     */
    synchronized public static void loadCache(Context context) {
        values.clear();
        Gson gson = new Gson();
        BleCommandType[] commands = BleCommandType.values();

        Object value;
        for(int i = 0; i < commands.length; ++i) {
            BleCommandType command = commands[i];
            String json = Prefs.getString2(context, keyFor(command), (String)null);
            if (json != null) {
                try {
                    Class cls = command.getClassType();
                    if (command == BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET) {
                        cls = Boolean.class;
                    }

                    value = gson.fromJson(json, cls);
                    values.put(command, value);
                } catch (JsonSyntaxException e) {
                    Logger.debug("BleCache", "JsonSyntaxException:" + e);
                } catch (NullPointerException e) {
                    Logger.debug("BleCache", "invalid cache:" + command);
                }
            }
        }

        String json = Prefs.getString2(context, "BleCache.BleHistory", (String)null);
        if (json != null) {
            try {
                BleDevice[] devices = (BleDevice[])gson.fromJson(json, BleDevice[].class);
                history.clear();
                int length = devices.length;

                for(int i = 0; i < length; ++i) {
                    BleDevice device = devices[i];
                    history.add(device);
                }
            } catch (JsonSyntaxException e) {
            }
        }

    }

    /**
     * Returns null both when nothing is stored and when the stored JSON is malformed.
     */
    synchronized public static BleDevice getSavedAddress(Context context) {
        Gson gson = new Gson();
        String json = Prefs.getString2(context, "BleCache.BleAddress", (String)null);
        if (json == null) {
            return null;
        } else {
            try {
                return (BleDevice)gson.fromJson(json, BleDevice.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
    }

    /**
     * Records the write time and returns the previous value. Nothing is persisted until saveCache.
     */
    synchronized public static Object putValue(BleCommandType command, Object value) {
        timestamps.put(command, System.currentTimeMillis());
        return values.put(command, value);
    }

    synchronized public static Object removeValue(Context context, BleCommandType command) {
        removeKey(context, command);
        return values.remove(command);
    }

    /**
     * With history [B, A] and B selected, deleting B clears the selection, leaves [A] and selects
     * A. Deleting A instead re-stores B and returns it.
     */
    synchronized static BleDevice removeDevice(Context context, BleDevice deleteDevice) {
        if (deleteDevice == null) {
            return null;
        } else {
            BleDevice savedDevice = getSavedAddress(context);
            if (savedDevice == null) {
                return null;
            } else {
                if (savedDevice.equals(deleteDevice)) {
                    Prefs.removePref(context, "BleCache.BleAddress");
                }

                history.remove(deleteDevice);
                saveHistory(context);
                return setSelectedDevice(context, history.size() > 0 ? (BleDevice)history.get(0) : null);
            }
        }
    }

    /**
     * After writing every value, it deletes the keys for SoC state, poster group, volume and
     * battery, so a later loadCache never restores them. It also rewrites the history.
     */
    synchronized public static void saveCache(Context context) {
        Gson gson = new Gson();
        Iterator it = values.entrySet().iterator();

        String json;
        while(it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();

            try {
                json = gson.toJson(pairs.getValue());
                Prefs.putString(context, keyFor((BleCommandType)pairs.getKey()), json);
            } catch (JsonSyntaxException e) {
            }
        }

        removeKey(context, BleCommandType.SOC_APP_STATE_GET);
        removeKey(context, BleCommandType.POSTER_GROUP_GET);
        removeKey(context, BleCommandType.PROJECTOR_VOLUME_GET);
        removeKey(context, BleCommandType.DEVICE_BATTERY_GET);
        saveHistory(context);
    }

    private static synchronized BleDevice setSelectedDevice(Context context, BleDevice bleDevice) {
        return storeDevice(context, bleDevice, false);
    }

    /**
     * Keeps the saved instance when it equals the new device, already has a name, and either
     * forcePreserveName is false or the new device has no name. Otherwise the new device is
     * written. Renaming with force true and a named device therefore replaces the stored one.
     */
    synchronized static BleDevice storeDevice(Context context, BleDevice addedDevice, boolean forcePreserveName) {
        if (addedDevice == null) {
            Prefs.removePref(context, "BleCache.BleAddress");
            return null;
        } else {
            BleDevice savedDevice = getSavedAddress(context);
            BleDevice device;

            if ((savedDevice != null) && (savedDevice.equals(addedDevice)) && (savedDevice.hasName()) && ((!forcePreserveName) || (!addedDevice.hasName()))) {
                device = savedDevice;
            } else {
                Gson gson = new Gson();

                try {
                    Prefs.putString(context, "BleCache.BleAddress", gson.toJson(addedDevice));
                } catch (JsonSyntaxException e) {
                }

                device = addedDevice;
            }

            // Removing before addFirst moves an existing entry to the front instead of duplicating
            // it.
            history.remove(device);
            history.addFirst(device);
            saveHistory(context);
            
            return device;
        }
    }

    private static synchronized void saveHistory(Context context) {
        Gson gson = new Gson();

        try {
            Prefs.putString(context, "BleCache.BleHistory", gson.toJson(history));
        } catch (JsonSyntaxException e) {
        }

    }

    public static class SocAppStateHolder {
        private SocAppState state;
        private long timestampMillis;

        private SocAppStateHolder(SocAppState state, long timestamp) {
            this.state = state;
            this.timestampMillis = timestamp;
        }

        /**
         * Age is measured against the time putValue last stored the SoC state.
         */
        public long getAgeMillis() {
            return System.currentTimeMillis() - this.timestampMillis;
        }

        public SocAppState getState() {
            return this.state;
        }
    }
}
