/*
 * Binds a raw list of AccessPoint items to list rows, one row per item. Each row shows the SSID in
 * the primary text colour and shows the connected icon only for the entry marked connected. Items
 * are cast by position, so the list must hold AccessPoint objects.
 */
package app.ble.pairing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.draratro.lspx001.R;

public class AccessPointAdapter extends ArrayAdapter {
    private LayoutInflater inflater = null;

    public AccessPointAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        // The inflater is fetched once here and reused by every getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccessPoint ap = (AccessPoint) getItem(position);

        // A recycled row is reused as it is; only a fresh row is inflated, with no parent
        // attached.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_accesspoint, null);
        }

        TextView ssid = (TextView) convertView.findViewById(R.id.text_ssid);
        ssid.setText(ap.getSsid());
        ssid.setTextColor(convertView.getResources().getColor(R.color.primary_text_color));

        // Both branches set visibility because a recycled row may still show the icon from its
        // previous item.
        if (ap.isConnected()) {
            ((ImageView) convertView.findViewById(R.id.icon_connected)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) convertView.findViewById(R.id.icon_connected)).setVisibility(View.GONE);
        }
        return convertView;
    }
}
