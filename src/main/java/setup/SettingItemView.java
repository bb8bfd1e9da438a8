package setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.ThemeAttrIds;

import jp.co.draratro.lspx001.R;

public abstract class SettingItemView extends RelativeLayout {
    private TextView titleView = null;
    private TextView summaryView = null;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated into this view, so rootView is this layout itself.
        View rootView = layoutInflater.inflate(R.layout.list_item_oobe_setting, this);

        titleView = (TextView) rootView.findViewById(R.id.setting_title);
        summaryView = (TextView) rootView.findViewById(R.id.setting_summary);

        // Index 0 is the title and index 1 the title size, in the order of
        // ThemeAttrIds.tabAttrIds (menuAttrIds has one entry only). Both must change together.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ThemeAttrIds.tabAttrIds);
        setTitle(typedArray.getString(0));

        String titleSize = typedArray.getString(1);
        if (!TextUtils.isEmpty(titleSize)) {
            // Only sizes containing "sp" are applied, with the last two characters dropped: "18sp"
            // gives 18. Other units are ignored.
            if (titleSize.contains("sp")) {
                setTitleSize(Float.parseFloat(titleSize.substring(0, titleSize.length() - 2)));
            }
        }

        typedArray.recycle();
    }

    /**
     * Id of the switch inside the row, so a click listener can tell it from the row.
     */
    public abstract int getSwitchId();

    private void setTitleSize(float size) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }
    public void setSummary(String text) {
        if(summaryView != null){
            summaryView.setText(text);
        }
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }
    public void setTitle(String text) {
        if(titleView != null){
            titleView.setText(text);
        }
    }
}
