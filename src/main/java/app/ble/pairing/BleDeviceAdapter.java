/*
 * Backs a list of paired devices. addDevice puts each new BlePairingDevice at the front of an
 * in-memory list and refreshes the list. getView fills a reusable row with the device name and an
 * allow or deny label. The row whose device id equals the value given to setSelectedId is greyed
 * out and disabled, while every other row gets back the text colors captured when a row was last
 * inflated. Each row carries its device as its view tag, so the click listener given through
 * setOnItemClickListener can read the device from the clicked view.
 */
package app.ble.pairing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;

/**
 * ペアリングデバイス一覧の項目表示を受け持つアダプタークラス。
 */
public class BleDeviceAdapter extends BaseAdapter {

    /** リスト表示の項目をLayoutInflaterを使って生成するインスタンス */
    private LayoutInflater inflater;
    /** リスト表示の元となるデバイス一覧のデータ */
    private LinkedList devices;
    /**
     * Compared with each device's id in getView, not with list positions. The default of -1
     * disables no row unless some device has id -1.
     */
    private int selectedId = -1;
    private View.OnClickListener onItemClickListener;
    /**
     * Taken from a freshly inflated row so that a recycled row that was greyed out can be given
     * its normal colors again. Each new inflation overwrites both fields.
     */
    private ColorStateList defaultNameColors;
    private ColorStateList defaultAcceptionColors;

    /**
     * コンストラクタ
     * @param context リスト表示を行うActivityのコンテキスト
     */
    public BleDeviceAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        devices = new LinkedList();
    }

    /**
     * デバイスの情報をリスト先頭に追加する。
     * @param bPdev デバイス情報
     */
    public void addDevice(BlePairingDevice bPdev) {
        // The newest device goes to position 0, so the position of every earlier item, and
        // therefore its getItemId value, shifts by one.
        devices.addFirst(bPdev);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list by itself, so the new selection appears only on the next getView
     * pass, for example after addDevice.
     */
    public void setSelectedId(int id) {
        selectedId = id;
    }

    /**
     * getView attaches this listener only when it inflates a new row, so it must be set before
     * rows are created. Recycled rows keep the listener they got at creation.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * リスト表示に対するデバイス一覧の件数を返す。
     * @return 表示に対するデバイス一覧の件数
     */
    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * 指定位置に対する項目のデータを返す。
     * @param position 取得するデバイスのリスト位置。
     * @return 指定位置に対する項目のデータ
     */
    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    /**
     * 指定位置に対する項目のIDを返す。IDはリスト位置と同値。
     * @param position 取得するデバイスのリスト位置。
     * @return ID。指定されたリスト位置と同じ値が返される。
     */
    @Override
    public long getItemId(int position) {
        // Position-based, so an id is not stable across addDevice calls.
        return position;
    }

    /**
     * デバイスの一覧を構築してリスト表示に出力する。
     * @param position リスト表示する項目の位置。
     * @param convertView 再利用されるレイアウトを指定する。
     * @param parent リスト表示項目が配置されるビュー群
     * @return 更新したビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // listitemレイアウトを使用
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_network_ble, null);
            view.setOnClickListener(onItemClickListener);
            defaultNameColors = ((TextView) view.findViewById(R.id.text_ble_name)).getTextColors();
            defaultAcceptionColors = ((TextView) view.findViewById(R.id.text_ble_acception)).getTextColors();
        }

        // 表示データを取得
        BlePairingDevice dev = (BlePairingDevice) getItem(position);
        // LinkedList.get throws for an out-of-range position rather than returning null, so this
        // branch is reached only if a null device was added.
        if (dev == null) {
            // データが存在しない場合は null を返す
            return null;
        }

        // リストアイテムに設定
        TextView nameView = (TextView) view.findViewById(R.id.text_ble_name);
        nameView.setText(dev.name);
        TextView acceptionView = (TextView) view.findViewById(R.id.text_ble_acception);
        acceptionView.setText(dev.enable ? R.string.setting_item_allow : R.string.setting_item_deny);

        // The click listener attached at inflation receives only the view, so it reads the device
        // from this tag.
        view.setTag(dev);

        // Both branches set colors and the enabled state because rows are recycled. Without the
        // else branch, a row reused after being greyed out would stay grey and disabled.
        if (selectedId == dev.id) {
            int disabledColor = inflater.getContext().getResources().getColor(R.color.disabled_text_color);
            nameView.setTextColor(disabledColor);
            acceptionView.setTextColor(disabledColor);
            view.setEnabled(false);
        } else {
            nameView.setTextColor(defaultNameColors);
            acceptionView.setTextColor(defaultAcceptionColors);
            view.setEnabled(true);
        }
        return view;
    }
}
