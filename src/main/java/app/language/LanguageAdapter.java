/*
 * Shows language choices in a list: each row gives a LanguageItem's name in its own language, its
 * name in the default locale, and a radio button that follows its selected flag.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.co.draratro.lspx001.R;

public class LanguageAdapter extends ArrayAdapter {
    /**
     * Built once in the constructor from the context's layout inflater service and reused for
     * every new row.
     */
    private LayoutInflater inflater;

    public LanguageAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        initInflater(context);
    }

    private void initInflater(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a null convertView inflates a new row, without
        // attaching it to parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_settings_languages, null);

        LanguageItem item = (LanguageItem)getItem(position);

        TextView  textThisLanguage = (TextView)convertView.findViewById(R.id.title_language_by_this_lang);
        TextView  textMyLanguage   = (TextView)convertView.findViewById(R.id.title_language_by_my_lang);
        RadioButton btnSelected    = (RadioButton)convertView.findViewById(R.id.radio_language_selected);

        textThisLanguage.setText(item.getNativeName());
        textMyLanguage.setText(item.getDisplayName());
        // The checked state is set from the item on every call, so a recycled row does not keep
        // another item's check.
        btnSelected.setChecked(item.isSelected());

        return convertView;
    }
}
