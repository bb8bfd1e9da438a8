/*
 * Builds a read-only debug list of label/value rows: the stored address, this device's own address
 * and the stored region. On each resume it asks DeviceAddressStore for an address in the
 * background. The reply is written into the row labelled with the IP title, and the list is
 * refreshed on the UI thread.
 */
package app.settings.debug;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.base.BaseFragment;

import app.util.DeviceAddressStore;
import app.util.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.lspx001.R;

public class DebugSettingFragment extends BaseFragment {

    private ListView debugList;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // メインとなるビューを生成する
        final View view = inflater.inflate(R.layout.fragment_setting_debug, container, false);
        // ツールバーを生成する
        setToolBar((Toolbar) view.findViewById(R.id.toolbar));
        // ツールバータイトルをセット
        setToolbarTitle(R.string.setting_item_debug);
        // ツールバーにアップナビゲーションをセット
        showToolbarUpNavigation(true);
        // ListViewにデータをセット
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> d1 = new HashMap<String, String>();
        d1.put("title", getString(R.string.setting_item_ip));
        // When nothing is stored under the key, the setting_item_default string is shown instead.
        d1.put("value", Prefs.getString2(getActivity(), "lspxp1_address", getString(R.string.setting_item_default)));
        data.add(d1);
        // If getting the own address throws IllegalAccessException, this row is left out and the
        // list has only two rows.
        try {
            Map<String, String> d2 = new HashMap<String, String>();
            d2.put("title", getString(R.string.setting_item_my_ip));
            d2.put("value", DeviceAddressStore.getMyAddress(getContextEx()));
            data.add(d2);
        } catch (IllegalAccessException e) {
        }
        // This d2 is a new map in the outer scope. The earlier d2 lived only inside the try block.
        Map<String, String> d2 = new HashMap<String, String>();
        d2.put("title", getString(R.string.setting_item_region));
        d2.put("value", Prefs.getString2(getActivity(), "lspxp1_region", getString(R.string.setting_item_default)));
        data.add(d2);
        // The keys "title" and "value" are mapped to text1 and text2 of the platform's two-line
        // list item. Any row must use exactly these keys to show up.
        SimpleAdapter adapter = new SimpleAdapter(
            getActivity(), data, android.R.layout.simple_list_item_2,
            new String[] {"title", "value"},
            new int[] {android.R.id.text1, android.R.id.text2});
        debugList = (ListView) view.findViewById(R.id.debug_setting_list);
        debugList.setAdapter(adapter);


        return view;
    }

    /**
     * IP情報の項目を更新する。
     */
    private void updateIpItem() {
        try {
            DeviceAddressStore.requestAddress(getContextEx(), new DeviceAddressStore.AddressCallback() {
                @Override
                public void onResult(String ip, boolean isSuccess) {
                    // A failed lookup leaves every row as it was.
                    if (!isSuccess) {
                        return;
                    }
                    try {
                        // Rows are found by their displayed title text, so this string must match
                        // the one put into the title when the list was built.
                        String title = getContextEx().getString(R.string.setting_item_ip);
                        final SimpleAdapter adapter = (SimpleAdapter) debugList.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Object obj = adapter.getItem(i);
                            if (obj instanceof Map<?, ?>) {
                                // SimpleAdapter.getItem returns the row's own map from the
                                // adapter's data list. Putting into it changes what the list shows
                                // once the data set is reported changed.
                                Map<String, String> data = (Map<String, String>) obj;
                                Object o = data.get("title");
                                if (o instanceof String) {
                                    String t = (String) o;
                                    if (t.compareTo(title) == 0) {
                                        // IPマッチ
                                        data.put("value", ip);
                                        // notifyDataSetChanged is posted to the UI thread so the
                                        // ListView is redrawn there, whichever thread delivers the
                                        // callback.
                                        getActivityEx().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        // Only the first row whose title matches is updated.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                    }
                }
            });
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The address is requested again on each resume, not only when the view is created.
        updateIpItem();
    }
}
