/*
 * Supplies the rows of a folder picker, both in the list and in its dropdown, and shows each
 * AlbumItem's toString text on one line, cut short with an ellipsis at the end. The constructor
 * reads the screen width, the item width limits and two text sizes once. createItemView then
 * applies the list settings or the dropdown settings, depending on which ArrayAdapter callback
 * asked. While a row is bound, an item whose path sits directly under the external storage root is
 * marked as a root folder before its text is set. addFolderList puts a gallery entry ahead of the
 * given folders, and getPositionByBucketId maps a bucket id back to its row.
 */
package app.slideshow;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;

public class FolderListAdapter extends ArrayAdapter<ContentUtil.AlbumItem> {

    private boolean sampleContent;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Pixel width of the default display, read once. It is the only width cap for dropdown rows,
     * which get no minimum width.
     */
    private final int screenWidth;
    private final int maxItemWidth;
    private final int minItemWidth;
    private final float itemTextSize;
    private final float dropdownTextSize;
    /**
     * Trimmed external storage path, compared against each item's parent path in createItemView.
     */
    private final String externalRoot;

    public FolderListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sampleContent = false;

        externalRoot = Environment.getExternalStorageDirectory().getPath().trim();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        maxItemWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_item_width_max);
        minItemWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_item_width_min);
        // Both sizes come from integer resources and are later passed to setTextSize(float), which
        // treats them as scaled pixels.
        itemTextSize = context.getResources().getInteger(R.integer.folder_item_text_size);
        dropdownTextSize = context.getResources().getInteger(R.integer.folder_item_dropdown_text_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, false);
    }

    /**
     * Shared by getView and getDropDownView. A recycled convertView is rebound; otherwise
     * simple_list_item_1 is inflated. A null item returns the view unchanged.
     */
    private View createItemView(final int position, final View convertView, final boolean isDropdown) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        ContentUtil.AlbumItem item = getItem(position);

        if (item != null) {
            TextView login = (TextView) view.findViewById(android.R.id.text1);
            login.setSingleLine(true);
            login.setEllipsize(TextUtils.TruncateAt.END);
            login.setHorizontallyScrolling(true);

            float textSize = 0;
            if (isDropdown) {
                login.setMaxWidth(screenWidth);
                textSize = dropdownTextSize;
            } else {
                login.setMaxWidth(maxItemWidth);
                login.setMinWidth(minItemWidth);
                textSize = itemTextSize;
            }
            login.setTextSize(textSize);

            // The parent path is everything before the last separator. With root "/ext",
            // "/ext/Pictures" gives index 4 and parent "/ext", so the item is marked;
            // "/ext/DCIM/Camera" is not. A null path (index -1) and index 0, as in "/x", skip the
            // check.
            int lastDelimIndex = item.path == null ? -1 : item.path.lastIndexOf(File.separator);
            if (lastDelimIndex > 0 && item.path.substring(0, lastDelimIndex).equals(externalRoot)) {
                // The flag is only ever set to true here, so an item marked once keeps it on every
                // later bind.
                item.setRootFolder(true);
            }
            login.setText(item.toString());
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, true);
    }

    /**
     * Scans the rows in order and returns the first match, or -1 when no row has that bucket id.
     */
    public int getPositionByBucketId(String bucketId) {
        for (int i = 0; i < getCount(); i++) {
            ContentUtil.AlbumItem item = getItem(i);
            if (item.bucketId.equals(bucketId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each call adds one gallery entry and then the items in collection order, so on an empty
     * adapter the gallery entry lands at position 0.
     */
    public void addFolderList(Collection<ContentUtil.AlbumItem> items) {
        add(new ContentUtil.AlbumItem("gallery", null,
                context.getString(R.string.viwer_item_gallary), "", 0L, 0L,
                AppEnums.ContentType.None));
        addAll(items);
    }

    public void setSampleContent(boolean isSample) {
        this.sampleContent = isSample;
    }
}
