/*
 * Shows the user's background-music tracks as a list they can reorder, mark for deletion, clear or
 * extend from a system audio picker, and keeps that list in step with an UploadContentStore
 * selection and the application-wide page list. Loaded or restored media become BgmItem rows in
 * BgmAdapter, while newly picked files wait in pendingItems until onDataLoaded merges them after
 * the current selection. Every change to the rows goes through saveSelection, which rebuilds the
 * selection in row order and writes it to AppGlobals. Reordering uses platform drag and drop: each
 * row's DragHandler moves the dragged item to the row under the finger, and autoScrollToItem
 * scrolls the enclosing ScrollView in row-sized steps while the finger stays near an edge. The
 * ListView is sized to its full content height, so the ScrollView does all the scrolling and every
 * row stays laid out as a child.
 */
package poster.bgm;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.poster2.PosterBaseFragment;
import app.poster2.UploadContentStore;
import app.log.Logger;
import android.support.v4.content.ContextCompat;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;

public class PosterBgmFragment extends PosterBaseFragment {
    private static final String LOG_TAG = "k.a";

    /**
     * Starts in edit mode: onCreateView calls setEditable(true), so rows show checkboxes and drag
     * handles.
     */
    private BgmAdapter adapter;
    private TextView addButton;
    private AppGlobals appGlobals;
    private Button clearAllButton;
    private ImageView deleteButton;
    /**
     * Set from the audio permission on API 33 and above, otherwise from the storage permission; it
     * gates adding tracks and writing to AppGlobals, and onResume can switch it from false to
     * true.
     */
    private boolean hasMediaPermission;
    /**
     * The item carried by the current drag, taken from the drag event's local state; swap() and
     * the auto-scroll end handler move this item.
     */
    BgmItem draggedItem = null;
    /**
     * True while a scroll animation and its follow-up wait are running; during that time
     * DragHandler neither swaps rows nor starts another scroll.
     */
    private boolean autoScrolling = false;
    /**
     * Finger y relative to the visible top of the ScrollView during a drag; -1 means no drag,
     * which ends the auto-scroll chain and makes swap() return false.
     */
    private int dragY = -1;
    /**
     * Holds the selected media items; syncSelectionFromItems rebuilds it in row order, and
     * restoreSelection refills it from AppGlobals.
     */
    private UploadContentStore mediaSelection;
    /**
     * Items picked through the audio chooser that are not rows yet; onDataLoaded appends them
     * after the restored selection and then empties this list.
     */
    private List pendingItems = new ArrayList();
    private ListView listView;
    private ScrollView scrollView;

    /**
     * One row of the list: a display title, the media item saved back to the selection, and a flag
     * set by the row's delete checkbox.
     */
    private static class BgmItem {
        private boolean deleteCandidate;
        private boolean newItem;
        private ContentUtil.MediaItem mediaItem;
        private String title;

        /**
         * Every item starts unmarked and with the new flag set; syncSelectionFromItems copies that
         * flag into the media item's visibility.
         */
        public BgmItem(String str) {
            this.title = str;
            this.deleteCandidate = false;
            this.newItem = true;
        }

        public void setMediaItem(ContentUtil.MediaItem mediaItem2) {
            this.mediaItem = mediaItem2;
        }

        public ContentUtil.MediaItem getMediaItem() {
            return this.mediaItem;
        }

        public String getTitle() {
            return this.title;
        }

        public boolean isDeleteCandidate() {
            return this.deleteCandidate;
        }

        public boolean isNew() {
            return this.newItem;
        }

        public void setDeleteCandidate(boolean z) {
            this.deleteCandidate = z;
        }
    }

    /**
     * Sent as the drag event's local state, so every row's listener can find out which item is
     * being dragged.
     */
    private static class DragData {
        BgmItem item;

        DragData(View view, BgmItem bgmItem) {
            this.item = bgmItem;
        }
    }

    /**
     * Attached to each row while the list is editable; item is the row this listener belongs to,
     * which is the drop target for swaps.
     */
    private class DragHandler implements View.OnDragListener {
        BgmItem item;

        DragHandler(BgmItem bgmItem) {
            this.item = bgmItem;
        }

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            // Action 2 is DragEvent.ACTION_DRAG_LOCATION, 4 is ACTION_DRAG_ENDED and 5 is
            // ACTION_DRAG_ENTERED.
            int action = dragEvent.getAction();
            if (action == 2) {
                int scrollY = scrollView.getScrollY();
                // The row top plus the event y gives a position inside the list; subtracting the
                // scroll offset turns it into a position inside the visible viewport, which the
                // edge tests in autoScrollToItem expect.
                dragY = (int) (((float) view.getTop()) + dragEvent.getY());
                dragY -= scrollY;
                BgmItem bgmItem = ((DragData) dragEvent.getLocalState()).item;
                draggedItem = bgmItem;
                // While an animation runs, swaps are left to the animation's end handler, so the
                // rows do not move twice for one position.
                if (!autoScrolling) {
                    if (swap(bgmItem, this.item)) {
                        highlightItem(PosterBgmFragment.this.draggedItem);
                    }
                    // Step 0 starts the scroll at the slowest speed; autoScrollToItem returns at
                    // once unless the finger is near an edge.
                    autoScrollToItem(dragY, 0);
                }
            } else if (action != 4) {
                if (action == 5) {
                    highlightItem(((DragData) dragEvent.getLocalState()).item);
                }
            } else {
                // Resetting dragY stops any pending auto-scroll step and makes swap() return false
                // from now on.
                dragY = -1;
                highlightItem(null);
            }
            // Returning true for every action keeps this view receiving the rest of the drag's
            // events.
            return true;
        }
    }

    /**
     * Draws each row from its BgmItem and, in edit mode, wires the delete checkbox and the drag
     * handle.
     */
    private class BgmAdapter extends ArrayAdapter {
        private boolean editable = false;
        private LayoutInflater inflater;

        /**
         * Reports that not every row is enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * The layout resource passed to the superclass is not used for rows, because getView
         * inflates list_item_poster_bgm itself.
         */
        public BgmAdapter(Context context) {
            super(context, R.layout.fragment_poster_main);
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        public void setEditable(boolean z) {
            this.editable = z;
        }

        public boolean isEditable() {
            return this.editable;
        }

        /**
         * Returns a new list of the rows in display order; syncSelectionFromItems uses this order
         * for the saved selection.
         */
        public List<BgmItem> getAllItems() {
            ArrayList arrayList = new ArrayList();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                arrayList.add((BgmItem) getItem(i));
            }
            return arrayList;
        }

        /**
         * Counts rows whose delete checkbox is ticked; a count of 0 disables the delete button.
         */
        public int getCountOfDeleteCandidate() {
            int i;
            int count = getCount();
            int i2 = 0;
            for (int i3 = 0; i3 < count; i3++) {
                if (((BgmItem) getItem(i3)).isDeleteCandidate()) {
                    i = i2 + 1;
                } else {
                    i = i2;
                }
                i2 = i;
            }
            return i2;
        }

        /**
         * Removing and then inserting at the target index puts the item where the target was and
         * shifts the rows between them by one. For [A,B,C,D], moveOrder(0,2) gives [B,C,A,D] and
         * moveOrder(3,1) gives [A,D,B,C].
         */
        public void moveOrder(int i, int i2) {
            BgmItem bgmItem = (BgmItem) getItem(i);
            remove(bgmItem);
            insert(bgmItem, i2);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View view2;
            // Reuses a recycled row view when one is passed in, so every listener and visibility
            // below is set again on each call.
            if (view == null) {
                view2 = this.inflater.inflate(R.layout.list_item_poster_bgm, viewGroup, false);
            } else {
                view2 = view;
            }
            final BgmItem bgmItem = (BgmItem) getItem(i);
            if (bgmItem != null) {
                final CheckBox checkBox = (CheckBox) view2.findViewById(R.id.checkbox_delete);
                // The checkbox shows the item's flag and updates it on each click; the delete
                // button is then enabled or disabled from the new count.
                if (this.editable) {
                    checkBox.setChecked(bgmItem.isDeleteCandidate());
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setItemDeleteCandidate(bgmItem, checkBox.isChecked());
                            updateDeleteButtonState();
                        }
                    });
                } else {
                    checkBox.setVisibility(View.GONE);
                    // Clearing listeners keeps a recycled view from acting on an item it no longer
                    // shows.
                    checkBox.setOnClickListener(null);
                }
                ((TextView) view2.findViewById(R.id.text_bgm)).setText(bgmItem.getTitle());
                ImageView imageView = (ImageView) view2.findViewById(R.id.image_action);
                if (this.editable) {
                    imageView.setImageResource(R.drawable.btn_list_move);
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Action 0 is ACTION_DOWN, so a drag starts as soon as the handle is
                            // touched.
                            if (motionEvent.getAction() == 0) {
                                // The ClipData is empty; the drop logic only uses the DragData
                                // local state. The shadow is drawn from the handle image, and the
                                // item is looked up by position when the touch happens.
                                view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), new DragData(view, (BgmItem) BgmAdapter.this.getItem(i)), 0);
                            }
                            return true;
                        }
                    });
                    // Each row gets its own listener that knows its item, so an event over a row
                    // tells which item the dragged one should replace.
                    view2.setOnDragListener(new DragHandler((BgmItem) getItem(i)));
                } else {
                    imageView.setImageResource(0);
                    imageView.setOnTouchListener(null);
                    view2.setOnDragListener(null);
                }
            }
            view2.setFocusable(false);
            view2.setFocusableInTouchMode(false);
            return view2;
        }

        /**
         * Walks from the last index down so that removing a row does not shift the indexes still
         * to be checked.
         */
        public void removeDeleteCandidate() {
            for (int count = getCount() - 1; count >= 0; count--) {
                BgmItem bgmItem = (BgmItem) getItem(count);
                if (bgmItem.isDeleteCandidate()) {
                    remove(bgmItem);
                }
            }
        }
    }

    private void openFilePicker() {
        launchAudioChooser();
    }

    /**
     * The clear-all button is visible (0) only in edit mode with at least one row, and gone (8)
     * otherwise.
     */
    private void updateClearAllVisibility() {
        if (!this.adapter.isEditable() || this.adapter.getCount() <= 0) {
            this.clearAllButton.setVisibility(8);
            return;
        }
        this.clearAllButton.setVisibility(0);
    }

    private void updateDeleteButtonState() {
        this.deleteButton.setEnabled(this.adapter.getCountOfDeleteCandidate() > 0);
    }

    /**
     * Notifying the adapter redraws rows so their checkboxes match the new flag.
     */
    private void setItemDeleteCandidate(BgmItem bgmItem, boolean z) {
        bgmItem.setDeleteCandidate(z);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the selection from the rows first, then writes a copy of it to AppGlobals, but only
     * with media permission and an application object.
     */
    private void saveSelection() {
        syncSelectionFromItems();
        if (this.appGlobals != null && this.hasMediaPermission) {
            ArrayList<ContentUtil.MediaItem> arrayList = new ArrayList<ContentUtil.MediaItem>(this.mediaSelection.getSelectedItems());
            this.appGlobals.setPageList(arrayList);
        }
    }

    private void refreshListLayout() {
        updateListHeight(true);
    }

    /**
     * A ListView inside a ScrollView does not scroll its own rows, so its height is set to the
     * full content height. All rows are taken to be as tall as the first one: 5 rows of 120 px
     * with a 2 px divider give 5*120 + 2*4 = 608.
     */
    private void updateListHeight(boolean z) {
        int i = 0;
        int count = this.adapter.getCount();
        if (count > 0) {
            View adapterView = this.adapter.getView(0, null, this.listView);
            // Measuring with 0 for both specs, which is MeasureSpec.UNSPECIFIED, gives the row's
            // natural height.
            adapterView.measure(0, 0);
            i = count * adapterView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = this.listView.getLayoutParams();
        lp.height = i + this.listView.getDividerHeight() * (this.adapter.getCount() - 1);
        this.listView.setLayoutParams(lp);
        // After adding rows the view jumps to the bottom, where new tracks are appended.
        if (z) {
            scrollToBottom();
        }
    }

    /**
     * A true argument shows the message for several failed files, false the one for a single
     * failure; any exception while building the dialog is ignored.
     */
    private void showImportError(boolean z) {
        try {
            FragmentActivity activity = getActivity();
            String str = getString(R.string.error_setting);
            String str2;
            if (z) {
                str2 = getString(R.string.error_dialog_files_not_supported);
            } else {
                str2 = getString(R.string.error_dialog_play_not_support);
            }
            DialogHelper.showHighPriorityMessage(activity, str, str2);
        } catch (Throwable unused) {
        }
    }

    /**
     * Each row must hold a media item, because each one is marked selected and written to the
     * selection in row order, with visibility taken from the row's new flag.
     */
    private void syncSelectionFromItems() {
        List<BgmItem> allItems = this.adapter.getAllItems();
        this.mediaSelection.clearSelectedItems();
        for (BgmItem bgmItem : allItems) {
            ContentUtil.MediaItem mediaItem = bgmItem.getMediaItem();
            mediaItem.setSelected(true);
            mediaItem.setVisible(bgmItem.isNew());
            this.mediaSelection.setSelectedItem(mediaItem);
        }
    }

    /**
     * Child index i is treated as adapter position i, which holds because the list is sized to lay
     * out every row; passing null clears the background of each row.
     */
    private void highlightItem(BgmItem bgmItem) {
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (((BgmItem) this.adapter.getItem(i)) == bgmItem) {
                this.listView.getChildAt(i).setBackgroundColor(805306368);
            } else {
                this.listView.getChildAt(i).setBackground(null);
            }
        }
    }

    // Scrolls while an item is dragged near the top or bottom edge; each further step runs faster.
    private boolean autoScrollToItem(int i, final int i2) {
        int i3;
        // Only one animation runs at a time, and a negative dragY means the drag has ended.
        if (this.autoScrolling || this.dragY < 0) {
            return false;
        }
        // Scrolling up is checked first; 0 from either target method means no scroll in that
        // direction.
        int computeScrollUpTarget = computeScrollUpTarget(i);
        if (computeScrollUpTarget != 0) {
            i3 = computeScrollUpTarget;
        } else {
            i3 = computeScrollDownTarget(i);
        }
        if (i3 == 0) {
            return false;
        }
        // The step counter sets the speed: step 0 animates for 389 ms and waits 129 ms, while step
        // 9 and later use 217 ms and 72 ms.
        final ScrollSpeed computeSpeed = ScrollSpeed.computeSpeed(i2);
        this.autoScrolling = true;
        // Animates the ScrollView's scrollY property to the target so the content moves smoothly
        // by whole rows.
        ObjectAnimator duration = ObjectAnimator.ofInt(this.scrollView, "scrollY", new int[]{i3}).setDuration((long) computeSpeed.duration);
        duration.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the scroll a different row may be under the finger, so the dragged item is
                // moved to it if the drag is still going.
                if (dragY >= 0 && swap()) {
                    highlightItem(draggedItem);
                }
                // The wait between steps gives the user time to move the finger away from the edge
                // before the next step; the next call stops when dragY is -1 or the finger is no
                // longer near an edge.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrolling = false;
                        autoScrollToItem(dragY, i2 + 1);
                    }
                }, (long) computeSpeed.wait);
            }
        });
        duration.start();
        return true;
    }

    /**
     * Only confirmation of the dialog empties the rows and the selection and saves the empty list;
     * cancel does nothing.
     */
    private void confirmClearAll() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                adapter.clear();
                mediaSelection.clearSelectedItems();
                saveSelection();
                updateClearAllVisibility();
            }
        };
        DialogHelper.showOkCancelMessage(getActivity(), getStringSafely(R.string.dialog_title_remove_all_bgm), getStringSafely(R.string.dialog_remove_all_bgm), listener, null);
    }

    /**
     * Turns the current selection into rows in selection order, each showing its media item's
     * title.
     */
    private List buildItemsFromSelection() {
        ArrayList arrayList = new ArrayList();
        List<ContentUtil.MediaItem> selectedItems = this.mediaSelection.getSelectedItems();
        for (ContentUtil.MediaItem mediaItem : selectedItems) {
            Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaItem.mediaId);
            BgmItem bgmItem = new BgmItem(mediaItem.title);
            bgmItem.setMediaItem(mediaItem);
            arrayList.add(bgmItem);
        }
        return arrayList;
    }

    /**
     * Returns null when the application object could not be cast, which makes restoreSelection
     * keep the existing selection.
     */
    private List getPendingItemsFromGlobals() {
        AppGlobals appGlobals2 = this.appGlobals;
        if (appGlobals2 != null) {
            return appGlobals2.getPageList();
        }
        return null;
    }

    /**
     * Sums the heights of the ScrollView's children, which is the total height that can be
     * scrolled.
     */
    private int getContentHeight() {
        int i = 0;
        for (int i2 = 0; i2 < this.scrollView.getChildCount(); i2++) {
            i += this.scrollView.getChildAt(i2).getHeight();
        }
        return i;
    }

    /**
     * Uses the first laid-out row as the height of every row, and returns 0 when no row is laid
     * out yet.
     */
    private int getItemHeight() {
        if (1 > this.listView.getChildCount()) {
            return 0;
        }
        return this.listView.getChildAt(0).getHeight();
    }

    /**
     * Refreshes the store's main and sub data and selection state before loading contents again;
     * onResume calls this once permission has been granted.
     */
    private void reloadMediaData() {
        this.mediaSelection.reloadUploadMainData();
        this.mediaSelection.reloadUploadSubData();
        this.mediaSelection.updateBaseSelectStatus();
        loadContentsAsync(2);
    }

    /**
     * When AppGlobals has a page list, it replaces the current selection, so the saved order wins
     * over the store's own selection.
     */
    private void restoreSelection() {
        List pendingItemsFromGlobals = getPendingItemsFromGlobals();
        if (pendingItemsFromGlobals != null) {
            this.mediaSelection.clearSelectedItems();
            Iterator<ContentUtil.MediaItem> it = pendingItemsFromGlobals.iterator();
            while (it.hasNext()) {
                this.mediaSelection.setSelectedItem(it.next());
            }
        }
    }

    /**
     * Posting runs the scroll after the pending layout pass, so the new list height is already in
     * place; 130 is View.FOCUS_DOWN.
     */
    private void scrollToBottom() {
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(130);
            }
        });
    }

    /**
     * Returns a scroll target about one row further down, or 0 when the finger is not within three
     * quarters of a row from the bottom edge or the view is already at the bottom.
     */
    private int computeScrollDownTarget(int i) {
        int scrollY = this.scrollView.getScrollY();
        int itemHeight = getItemHeight();
        int contentHeight = getContentHeight();
        if (this.scrollView.getHeight() - ((itemHeight * 3) / 4) > i) {
            return 0;
        }
        if (scrollY >= contentHeight - this.scrollView.getHeight()) {
            return 0;
        }
        // Target one row below, then snapped so the distance from the target to the content bottom
        // is a whole number of rows.
        int i2 = scrollY + itemHeight;
        int i3 = (contentHeight - i2) % itemHeight;
        if (i3 == 0) {
            return i2;
        }
        // Remainders above a fifth of a row round back, smaller ones round forward. With rows of
        // 100, content 1050 and scrollY 200, the target is 300 with remainder 50, giving 250;
        // content minus 250 is 800, eight whole rows.
        return i2 + (i3 > itemHeight / 5 ? -(itemHeight - i3) : i3);
    }

    /**
     * Returns a scroll target about one row further up, or 0 when the finger is not within three
     * quarters of a row from the top edge or the view is already at the top.
     */
    private int computeScrollUpTarget(int i) {
        int scrollY = this.scrollView.getScrollY();
        int itemHeight = getItemHeight();
        if (i > ((itemHeight * 3) / 4)) {
            return 0;
        }
        if (1 > scrollY) {
            return 0;
        }
        int i2 = scrollY - itemHeight;
        // 1 is returned instead of 0 for the top, because 0 means no scroll to the caller.
        if (i2 == 0) {
            return 1;
        }
        if (i2 > 0 && i2 < itemHeight) {
            return i2;
        }
        // Less than one row above the top is left, so the target is the top, again written as 1.
        if (scrollY < itemHeight) {
            return 1;
        }
        // Snaps the target to a whole row: a remainder above a fifth of a row rounds up, a smaller
        // one rounds down. With rows of 100, scrollY 370 gives 270 and then 300, while scrollY 315
        // gives 215 and then 200.
        int i3 = i2 % itemHeight;
        if (i3 == 0) {
            return i2;
        }
        return i2 + ((i3 > itemHeight / 5 ? itemHeight - i3 : -i3));
    }

    /**
     * Asks for several local audio files at once, FLAC included, through a chooser; request code 1
     * is the one onActivityResult handles.
     */
    private void launchAudioChooser() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"audio/*", "application/x-flac"});
        startActivityForResult(Intent.createChooser(intent, null), 1);
    }

    /**
     * Rebuilds the rows: registered ids and the AppGlobals list set the selection, its items come
     * first, then newly picked files, and the merged order is saved again.
     */
    @Override
    protected void onDataLoaded() {
        this.mediaSelection.reflectRegisteredIdToSelected();
        restoreSelection();
        this.adapter.clear();
        this.adapter.addAll(buildItemsFromSelection());
        this.adapter.addAll(this.pendingItems);
        // Emptying the pending list keeps the same picked files from being appended again on the
        // next rebuild.
        this.pendingItems.clear();
        saveSelection();
        this.adapter.notifyDataSetChanged();
        updateClearAllVisibility();
        updateListHeight(false);
    }

    /**
     * Hands the loaded contents to the store as registered ids, which onDataLoaded applies to the
     * selection.
     */
    @Override
    protected void onContentsLoaded(List list) {
        super.onContentsLoaded(list);
        this.mediaSelection.setRegisteredIdList(list);
    }

    /**
     * Reads the media id from the last path segment after its last colon, so both "audio:42" and
     * "42" give id 42; a non-numeric segment gives null.
     */
    public ContentUtil.MediaItem getMediaFromContent(Context context, Uri uri) {
        String[] split = uri.getLastPathSegment().split(":");
        if (1 > split.length) {
            return null;
        }
        long mediaId;
        try {
            mediaId = Long.parseLong(split[split.length - 1]);
        } catch (NumberFormatException unused) {
            return null;
        }
        return ContentUtil.getMediaItemById(getActivity(), mediaId);
    }

    public ContentUtil.MediaItem getMediaFromFile(Context context, Uri uri) {
        return ContentUtil.getMediaItemByPath(context, uri);
    }

    public ContentUtil.MediaItem getMediaFromName(Context context, Uri uri) {
        return ContentUtil.getMediaItemFromUriPath(context, uri);
    }

    /**
     * A result code of -1 is RESULT_OK; only the chooser's request code 1 is handled.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i2 != -1) {
            return;
        }

        if (i == 1) {
            Uri data = intent.getData();
            ClipData clipData = intent.getClipData();
            // A single pick arrives as the intent data, several picks as ClipData, and each item
            // goes through onSelectedSingle.
            if (clipData == null && data != null && !onSelectedSingle(data)) {
                showImportError(false);
            }
            if (clipData != null) {
                int i3 = 0;
                for (int i4 = 0; i4 < clipData.getItemCount(); i4++) {
                    if (!onSelectedSingle(clipData.getItemAt(i4).getUri())) {
                        i3++;
                    }
                }
                // One failed file gets the single-failure message, two or more get the
                // several-files message, and none gets no dialog.
                if (i3 == 1) {
                    showImportError(false);
                } else if (i3 >= 2) {
                    showImportError(true);
                }
            }
            updateClearAllVisibility();
            refreshListLayout();
            // Accepted files are only in pendingItems at this point; onDataLoaded turns them into
            // rows and saves them.
            onDataLoaded();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mediaSelection = new UploadContentStore(getActivity(), 2);
        this.mediaSelection.initialize();
        try {
            // The application object is expected to be the AppGlobals subclass; if getActivityEx
            // throws, appGlobals stays null and nothing is written to the page list.
            this.appGlobals = (AppGlobals) getActivityEx().getApplication();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        this.adapter = new BgmAdapter(getActivity());
        this.adapter.setEditable(true);
        this.adapter.notifyDataSetChanged();
        // API 33 and later check READ_MEDIA_AUDIO and request it if it is missing, while older
        // versions check storage permission without requesting it here.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean hasAudioPermission = PermissionUtil.hasAudioPermission(getActivity());
            this.hasMediaPermission = hasAudioPermission;
            if (!hasAudioPermission) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_MEDIA_AUDIO"}, 1);
            }
        } else {
            this.hasMediaPermission = PermissionUtil.hasStoragePermission(getActivity());
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_poster_bgm, viewGroup, false);
        setToolBar((Toolbar) inflate.findViewById(R.id.poster_bgm_toolbar));
        showToolbarUpNavigation(true);
        setToolbarTitle(R.string.poster_fragment_title_bgm);
        this.addButton = (TextView) inflate.findViewById(R.id.button_add);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PosterBgmFragment.this.openFilePicker();
            }
        });
        this.deleteButton = (ImageView) inflate.findViewById(R.id.image_delete);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.removeDeleteCandidate();
                saveSelection();
                updateDeleteButtonState();
                updateClearAllVisibility();
                refreshListLayout();
            }
        });
        this.clearAllButton = (Button) inflate.findViewById(R.id.button_clear_all);
        this.clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearAll();
                refreshListLayout();
            }
        });
        this.scrollView = (ScrollView) inflate.findViewById(R.id.bgm_scroll_view);
        this.listView = (ListView) inflate.findViewById(R.id.bgm_list);
        this.listView.setAdapter(this.adapter);
        TextView textView = (TextView) inflate.findViewById(R.id.view_no_songs);
        this.listView.setEmptyView(textView);
        updateDeleteButtonState();
        updateClearAllVisibility();
        // Without permission, the empty view explains the missing permission and the add button is
        // disabled and greyed.
        if (!this.hasMediaPermission) {
            textView.setText(R.string.error_dialog_storage_permission_denied_add_bgm);
            this.addButton.setEnabled(false);
            this.addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disabled_text_color));
        }
        // Starts the content load whose results arrive through onContentsLoaded and onDataLoaded.
        loadContentsAsync(2);
        return inflate;
    }

    /**
     * Restores the stored device address and checks permission again, so a grant given outside the
     * app enables adding tracks.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeviceAddressStore.restoreDeviceAddress(getActivity());
        boolean hasStoragePermission = true;

        if (Build.VERSION.SDK_INT >= 33) {
            if (!PermissionUtil.hasAudioPermission(getActivity())) {
                hasStoragePermission = false;
            }
        } else if (!PermissionUtil.hasStoragePermission(getActivity())) {
            hasStoragePermission = false;
        }
        // Only a change from denied to granted is handled: the add button is enabled and
        // recolored, the empty text changes, and media data is loaded again.
        if (!this.hasMediaPermission && hasStoragePermission) {
            this.hasMediaPermission = true;
            this.addButton.setEnabled(true);
            this.addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent_color));
            View view = getView();
            if (view != null) {
                ((TextView) view.findViewById(R.id.view_no_songs)).setText(R.string.error_not_found_song);
            }
            reloadMediaData();
        }
    }

    /**
     * Resolves one picked URI to an audio media item and queues it in pendingItems; false means
     * the URI could not be resolved or is not audio.
     */
    public boolean onSelectedSingle(Uri uri) {
        ContentUtil.MediaItem mediaItem;

        try {
            String scheme = uri.getScheme();
            switch (scheme) {
                // A file URI is looked up by its path.
                case "file":
                    mediaItem = getMediaFromFile(getContextEx(), uri);
                    break;
                // A content URI is tried by media id, then by path, then by name, using the first
                // lookup that returns a result.
                case "content":
                    mediaItem = getMediaFromContent(getContextEx(), uri);
                    if (mediaItem == null) {
                        mediaItem = getMediaFromFile(getContextEx(), uri);
                        if (mediaItem == null) {
                            mediaItem = getMediaFromName(getContextEx(), uri);
                        }
                    }
                    break;
                // Any other scheme is logged and counted as a failed file.
                default:
                    Logger.error(LOG_TAG, "[import bgm]scheme is not supported : " + scheme);
                    return false;
            }
            if (mediaItem == null) {
                return false;
            }
            // The store must report the item as audio and its path must pass the audio-file check.
            if (mediaItem.mediaType != AppEnums.ContentType.Audio || !ContentUtil.isAudioFile(mediaItem.path)) {
                return false;
            }
            BgmItem bgmItem = new BgmItem(mediaItem.title);
            mediaItem.setVisible(true);
            mediaItem.setSelected(true);
            bgmItem.setMediaItem(mediaItem);
            // Added to pendingItems instead of the adapter, so onDataLoaded can append it after
            // the restored selection.
            this.pendingItems.add(bgmItem);
        } catch (IllegalAccessException e) {
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Saving on stop keeps the current order and deletions when the user leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveSelection();
    }

    /**
     * Finds the row under the finger after an auto-scroll: the viewport y is turned back into a
     * list y and tested at x = 10; the instanceof check rejects a null result when no row is
     * there.
     */
    public boolean swap() {
        if (this.dragY < 0) {
            return false;
        }
        Object itemAtPosition = this.listView.getItemAtPosition(this.listView.pointToPosition(10, this.scrollView.getScrollY() + this.dragY));
        if ((itemAtPosition instanceof BgmItem) && swap((BgmItem) itemAtPosition)) {
            return true;
        }
        return false;
    }

    public boolean swap(BgmItem bgmItem) {

        return swap(this.draggedItem, bgmItem);
    }

    /**
     * Moves the first item into the position of the second; returns false when both are at the
     * same position, so callers only re-highlight after a real move.
     */
    public boolean swap(BgmItem bgmItem, BgmItem bgmItem2) {
        int position = this.adapter.getPosition(bgmItem2);
        int position2 = this.adapter.getPosition(bgmItem);
        if (position2 == position) {
            return false;
        }
        Logger.debug("ScrollHead", String.format("swap[a(%d/%s)/b(%d/%s)]", new Object[]{Integer.valueOf(position2), bgmItem.getTitle(), Integer.valueOf(position), bgmItem2.getTitle()}));
        this.adapter.moveOrder(position2, position);
        return true;
    }

    /**
     * Speed for one auto-scroll step: duration is the animation length and wait the pause before
     * the next step, both in milliseconds.
     */
    private static class ScrollSpeed {
        public int duration;
        public int wait;

        private static ScrollSpeed computeSpeed(int i) {
            // The step, less one and clamped to 0..8, maps linearly to a slowdown factor from 0 to
            // 0.44; step 5 gives 4 and 0.22.
            double mapLinear = mapLinear((double) Math.min(Math.max(i - 1, 0), 8), 0.0d, 0.44d, 8.0d);
            ScrollSpeed scrollSpeed = new ScrollSpeed();
            // Both times shrink by the factor: step 5 gives 0.78 * 389 = 303 ms and 0.78 * 129.67
            // = 101 ms after truncation.
            scrollSpeed.duration = (int) ((1.0d - mapLinear) * 389.0d);
            scrollSpeed.wait = (int) ((1.0d - mapLinear) * 129.66666666666666d);
            return scrollSpeed;
        }

        private static double mapLinear(double d, double d2, double d3, double d4) {
            return d3 * d / d4 + d2;
        }

        @Override
        public String toString() {
            return String.format("ScrollSpeed[duration:%d/wait:%d]", new Object[]{Integer.valueOf(this.duration), Integer.valueOf(this.wait)});
        }
    }
}
