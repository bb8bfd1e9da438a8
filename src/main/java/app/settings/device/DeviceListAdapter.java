/*
 * Backs a list of BLE devices. Each device is wrapped in a DeviceItem that carries its own
 * selected flag. addDevice appends an entry, updateSelection rewrites every flag from one chosen
 * device, and getView draws each entry as a name plus a radio button that mirrors the flag. Both
 * changing methods call notifyDataSetChanged so the list redraws.
 */
package app.settings.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.MessageFormatter;

import java.util.ArrayList;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<DeviceItem> items;


    public DeviceListAdapter(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<DeviceItem>();
    }


    public void addDevice(BleDevice device, boolean selected) {
        items.add(new DeviceItem(device, selected));
        notifyDataSetChanged();
    }


    public void updateSelection(BleDevice selected) {
        for (DeviceItem item : items) {
            // The given device must not be null, because its address is read once for every item.
            // Every flag is overwritten, so an earlier selection clears unless isSame matches its
            // address.
            item.setSelected(MessageFormatter.isSame(item.getAddress(), selected.getAddress()));
        }
        notifyDataSetChanged();
    }


    @Override

    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when items are added.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are. Only the name text and the radio state are
            // reset below, so any other view state carries over.
            convertView = inflater.inflate(R.layout.list_item_settings_devices, null);
        }
        DeviceItem item = (DeviceItem) getItem(position);
        if (item == null) {
            return null;
        }
        TextView tv = (TextView) convertView.findViewById(R.id.title_device_name);
        tv.setText(item.getName());
        RadioButton rb = (RadioButton) convertView.findViewById(R.id.radio_device_selected);
        rb.setChecked(item.isSelected());
        return convertView;
    }


    /**
     * Pairs a device with its selection flag. The device is fixed and only the flag changes.
     */
    static class DeviceItem {
        private final BleDevice device;
        private boolean selected;


        private DeviceItem(BleDevice device, boolean selected) {
            this.device = device;
            this.selected = selected;
        }


        public String getAddress() {
            return device.getAddress();
        }


        public BleDevice getDevice() {
            return device;
        }


        public String getName() {
            return device.getName();
        }


        public boolean isSelected() {
            return selected;
        }


        public boolean setSelected(boolean selected) {
            // Returns the value just assigned.
            return this.selected = selected;
        }
    }
}
