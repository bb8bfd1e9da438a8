package app.contents;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.util.ViewTags;
import app.util.ViewUtil;

import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import jp.co.draratro.lspx001.R;

/**
 * GridViewに表示する画像リストの Adapter.
 */
public class ThumbnailGridAdapter extends ArrayAdapter {
    private Activity activity = null;
    private boolean released = false;

    private ThumbLoader loader = new ThumbLoader();
    private int visibleCount = 20;
    private int fadeDuration = 345;
    private boolean scrolling = false;
    private boolean selectionMode = false;

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int lastFirstVisible = 0;
        private long lastTime = 0;
        private float speed = 0.0f;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            setVisibleCount(visibleItemCount);

            // 先頭の表示アイテムが変わるたびに実施
            if (lastFirstVisible != firstVisibleItem) {
                long now = System.currentTimeMillis();
                // The value is in milliseconds. On the first change lastTime is 0, so speed is
                // near zero; a 0 ms gap makes speed infinite, which updateFadeDuration caps at 50.
                long durationSec = now - lastTime;

                // 1 アイテム分のスクロールにかかった時間の逆数
                speed = 1 / (float) durationSec;
                // 時間はミリ秒なので 1000 を掛けて 1 秒あたりに換算
                speed *= 1000.0;

                lastFirstVisible = firstVisibleItem;
                lastTime = now;

                updateFadeDuration(speed);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                onScrollIdle();
            } else {
                onScrollStart();
            }
        }
    };

    private LayoutInflater inflater = null;

    // 表示中の Bitmap、clear() で recycle する
    private List bitmaps = new LinkedList();

    // レイアウトから MediaItem へのマップ、ListView の Layout として View を再利用するので必要
    private HashMap boundItems = new HashMap();

    // position 0 に表示中の View
    private View selectedView = null;

    // 小サムネイルの読み込み完了時の処理をメインスレッド上で行う
    private ThumbCallback thumbCallback = new ThumbCallback() {
        @Override
        public void onLoaded(View view, Bitmap bitmap, int rotation) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap image = bitmap;
                    // A missing thumbnail falls back to a freshly decoded default, so every bitmap
                    // added to bitmaps is separate and recycling it touches no other view.
                    if (image == null) {
                        image = loadDefaultThumb();
                    }
                    ImageView imageView = (ImageView) view;
                    // bitmaps is changed only inside runOnUiThread here, so these edits stay on
                    // the main thread.
                    bitmaps.remove(ViewTags.getBitmap(imageView));
                    // After release() a late result is recycled instead of shown, because clear()
                    // has already emptied bitmaps and would not recycle it.
                    if (released) {
                        image.recycle();
                        return;
                    }
                    imageView.setRotation(rotation);
                    imageView.setImageBitmap(image);
                    ViewUtil.fadeIn(imageView, fadeDuration);
                    bitmaps.add(image);
                }
            });
        }
    };

    // 大サムネイルの読み込み完了時の処理をメインスレッド上で行う
    private ThumbCallback highCallback = new ThumbCallback() {
        @Override
        public void onLoaded(View view, Bitmap bitmap, int rotation) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap image = bitmap;
                    if (image == null) {
                        image = loadDefaultThumb();
                    }
                    ImageView imageView = (ImageView) view;
                    bitmaps.remove(ViewTags.getBitmap(imageView));
                    if (released) {
                        image.recycle();
                        return;
                    }
                    imageView.setRotation(rotation);
                    imageView.setImageBitmap(image);
                    ViewUtil.fadeIn(imageView, 456L);
                    bitmaps.add(image);
                }
            });
        }
    };

    public ThumbnailGridAdapter(Activity activity) {
        super(activity, R.layout.grid_item_content);
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    // スクロール速度と fadeDuration の関係を二次関数で定義する
    private float computeDuration(float x, float a, float b, float threshold) {
        return a + b * (x / threshold) * (x / threshold);
    }

    // Default サムネイル読み込み専用
    private synchronized Bitmap loadDefaultThumb() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                jp.co.draratro.lspx001.R.drawable.img_default_thum);
    }

    // Bitmap リストから全部取り出して recycle する
    @Override
    public void clear() {
        // Recycled after super.clear(), and boundItems and selectedView are reset, so every later
        // getView reloads from scratch.
        super.clear();
        Iterator it = bitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bm = (Bitmap) it.next();
            bm.recycle();
        }
        bitmaps.clear();
        boundItems.clear();
        selectedView = null;
    }

    // 全アイテムを選択解除する
    public void deselectAll() {
        for (int i = 0, sz = getCount(); i < sz; i++) {
            ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(i);
            if (item != null) {
                item.setSelected(false);
            }
        }
    }

    // リソース解放用メソッド、明示的に呼び出す
    public void release() {
        // The flag makes callbacks still in flight recycle their bitmaps.
        clear();
        released = true;
    }

    // サムネイルの読み込みはワーカースレッドで行う
    @Override
    public View getView(int position, View useView, ViewGroup parent) {

        View converted = useView;
        if (converted == null) {
            converted = inflater.inflate(R.layout.grid_item_content, null);
        }
        // position 0 の View が再度要求された場合はそのまま返す
        if (position == 0) {
            if (selectedView != converted) {
                selectedView = converted;
            } else {
                return converted;
            }
        } else if (selectedView == converted) {
            selectedView = null;
        }

        ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(position);
        final ImageView selectedImage = (ImageView) converted.findViewById(R.id.content_selected);

        if (item == null) {
            return converted;
        }

        // スクロール中は選択マークを非表示
        if (scrolling) {
            selectedImage.setVisibility(View.GONE);
        }
        // 選択表示
        if (selectionMode) {
            if (item.isSelected()) {
                // 選択モード中はアニメーションせず即時表示
                selectedImage.setAlpha(1.0f);
                selectedImage.setVisibility(View.VISIBLE);
            } else {
                selectedImage.setVisibility(View.GONE);
            }
        } else {
            if (item.isSelected()) {
                if (selectedImage.getVisibility() != View.VISIBLE) {
                    ViewUtil.fadeIn(selectedImage, scrolling ? fadeDuration : 234L);
                }
            } else if (!scrolling && selectedImage.getVisibility() == View.VISIBLE) {
                ViewUtil.fadeOut(selectedImage, 123L);
            } else {
                selectedImage.setVisibility(View.GONE);
            }
        }

        // 同じ View に同じアイテムが表示済みならサムネイルを読み直さない
        ContentUtil.MediaItem bound = (ContentUtil.MediaItem) boundItems.get(converted);
        if (bound == item) {
            return converted;
        }
        boundItems.put(converted, item);

        // 小サムネイル
        ImageView image = (ImageView) converted.findViewById(R.id.content_image);
        // 大サムネイル
        ImageView image_high = (ImageView) converted.findViewById(R.id.content_image_high);
        // Bitmaps about to be replaced leave the list, so clear() does not recycle images the
        // loader results will take over.
        bitmaps.remove(ViewTags.getBitmap(image));
        bitmaps.remove(ViewTags.getBitmap(image_high));

        // 大サムネイルを不可視にする
        image_high.setVisibility(View.GONE);
        // 小サムネイルの読み込みを依頼
        loader.submit(this.activity, image, item, MediaStore.Images.Thumbnails.MICRO_KIND, thumbCallback);
        // 大サムネイルの読み込みを依頼
        loader.submit(this.activity, image_high, item, MediaStore.Images.Thumbnails.MINI_KIND, highCallback);

        // 動画の場合はオーバーレイを表示
        ImageView overlap = (ImageView) converted.findViewById(R.id.content_overlap);
        // Hidden first because the view may be reused from a video item.
        overlap.setVisibility(View.GONE);
        if (item.mediaType == AppEnums.ContentType.Video) {
            ViewUtil.fadeIn(overlap, fadeDuration);
        }

        Date date = ContentUtil.getMediaDate(item);
        AppEnums.ContentType type = ContentUtil.getMediaType(item);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        if (type == AppEnums.ContentType.Image) {
            converted.setContentDescription(new StringBuilder()
                            .append(activity.getString(R.string.accessibility_viewer_photo))
                            .append(activity.getString(R.string.accessibility_grid_item_content_break))
                            .append(format.format(date))
                            .toString()

            );
        } else if (type == AppEnums.ContentType.Video) {
            converted.setContentDescription(new StringBuilder()
                            .append(activity.getString(R.string.accessibility_viewer_video))
                            .append(activity.getString(R.string.accessibility_grid_item_content_break))
                            .append(format.format(date))
                            .toString()

            );
        } else {
            return converted;
        }

        return converted;
    }

    // ID が一致するアイテムを返す、なければ null
    public ContentUtil.MediaItem getItemById(long id) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(i);
            if (item != null && item.mediaId == id) {
                return item;
            }
        }
        return null;
    }

    // ID が一致するアイテムの位置を返す、なければ -1
    public int getPositionById(long id) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(i);
            if (item != null && item.mediaId == id) {
                return i;
            }
        }
        return -1;
    }

    // 最初の選択中アイテムの位置を返す、なければ -1
    public int getFirstSelectedPosition() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(i);
            if (item != null && item.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public void onScrollIdle() {
        // Speed 0 restores the full 345 ms fade; the worker is restarted because it may have
        // stopped on an empty queue.
        scrolling = false;
        updateFadeDuration(0.0F);
        loader.resume();
        loader.startWorker();
    }

    public void updateFadeDuration(float speed) {
        // fadeDuration = 345 - 279 * (x / 50)^2 with x = min(speed * visibleCount / 20, 50). Idle
        // (speed 0) gives 345 ms; 10 items/s with 20 visible gives x = 10 and 333 ms; x at the cap
        // of 50 gives 66 ms.
        fadeDuration = (int) computeDuration(Math.min(speed * (visibleCount / 20.0F), 50.0F), 345.0F, -279.0F, 50.0F);
    }

    public void onScrollStart() {
        // Only the loader is paused; submitted requests stay queued.
        scrolling = true;
        loader.pause();
    }

    public void endSelectionMode() {
        selectionMode = false;
    }

    public void startSelectionMode() {
        selectionMode = true;
    }

    public void resetSelectedView() {
        selectedView = null;
    }

    public void setVisibleCount(int count) {
        visibleCount = count;
    }

    // 同じ ID のアイテムを選択状態にして内容を更新し、その位置を返す、なければ -1
    public int updateItem(ContentUtil.MediaItem source) {
        // Marks the matching item selected and copies path, duration and size from source; the
        // item object itself is kept.
        int position = getPositionById(source.mediaId);
        if (position >= 0) {
            ContentUtil.MediaItem item = (ContentUtil.MediaItem) getItem(position);
            if (item != null) {
                item.setSelected(true);
                item.setPath(source.getPath());
                item.setDuration(source.getDuration());
                item.setSize(source.getSize());
                return position;
            }
        }
        return -1;
    }

    // いずれかのアイテムが更新されたら true
    public boolean updateItems(List list) {
        // Every entry is applied; the result is true if at least one id matched.
        boolean updated = false;
        for (int i = 0; i < list.size(); i++) {
            if (updateItem((ContentUtil.MediaItem) list.get(i)) >= 0) {
                updated = true;
            }
        }
        return updated;
    }

    // サムネイルをワーカースレッドで読み込む
    private static class ThumbLoader {
        private RequestQueue queue = new RequestQueue(LoadRequest.PRIORITY_ORDER);
        private Thread worker = null;
        private boolean paused = false;

        private Bitmap loadThumbnail(LoadRequest request) {
            AppEnums.ContentType type = request.item.mediaType;
            Bitmap bitmap = null;
            if (type == AppEnums.ContentType.Video) {
                if (!hasThumbnail(request)) {
                    return null;
                }
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(request.context.getContentResolver(),
                        request.item.mediaId, request.kind, null);
            } else if (type == AppEnums.ContentType.Image) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(request.context.getContentResolver(),
                        request.item.mediaId, request.kind, null);
            }
            return bitmap;
        }

        private void startWorker() {
            if (worker != null) {
                return;
            }
            (worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            LoadRequest request = (LoadRequest) queue.poll();
                            if (request == null) {
                                return;
                            }
                            // 一時停止中は小サムネイル以外を後回しにする
                            if (paused && request.kind != 3) {
                                queue.addIfAbsent(request);
                                ThreadUtil.sleep(0L);
                                continue;
                            }
                            Bitmap bitmap = loadThumbnail(request);
                            int orientation = ContentUtil.getOrientation(request.item);
                            // Above SDK 28 the bitmap itself is turned by the opposite angle: 90
                            // becomes 270, 180 stays 180, 270 becomes 90, anything else 0.
                            if (Build.VERSION.SDK_INT > 28 && orientation != 0) {
                                bitmap = ContentUtil.rotateBitmap(bitmap,
                                        orientation != 90 ? orientation != 180 ? orientation != 270 ? 0.0F : 90.0F : 180.0F : 270.0F);
                            }
                            // 同じ依頼が再度積まれていれば結果は捨てる
                            if (!queue.contains(request)) {
                                request.callback.onLoaded(request.view, bitmap, orientation);
                                continue;
                            }
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    } finally {
                        // Cleared when the queue runs empty, so the next submit() or
                        // onScrollIdle() starts a fresh worker.
                        worker = null;
                    }
                }
            })).start();
        }

        private boolean hasThumbnail(LoadRequest request) {
            AppEnums.ContentType type = request.item.mediaType;
            boolean found;
            Cursor cursor;
            if (type == AppEnums.ContentType.Image) {
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(request.context.getContentResolver(),
                        request.item.mediaId, 1, null);
            } else {
                String selection = "video_id = " + String.valueOf(request.item.mediaId) + " AND kind = 1";
                cursor = request.context.getContentResolver()
                        .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, selection, null, null);
            }
            // Up to SDK 28 a thumbnail counts only if the cursor has a row; above that any
            // non-null cursor counts. The cursor is closed either way.
            if (Build.VERSION.SDK_INT <= 28) {
                found = cursor != null && cursor.getCount() > 0;
            } else {
                found = cursor != null;
            }
            if (cursor != null) {
                cursor.close();
            }
            return found;
        }

        void submit(Context context, View view, ContentUtil.MediaItem item, int kind, ThumbCallback callback) {
            LoadRequest request = new LoadRequest(context, view, item, kind, callback);
            queue.push(request);
            startWorker();
        }

        void pause() {
            paused = true;
        }

        void resume() {
            paused = false;
        }
    }

    interface ThumbCallback {
        void onLoaded(View view, Bitmap bitmap, int rotation);
    }

    // 読み込み依頼の優先度付きキュー
    private static class RequestQueue {
        private Queue queue;

        RequestQueue(Comparator comparator) {
            // 200 is only the starting capacity; the queue grows past it.
            queue = new PriorityQueue<>(200, comparator);
        }

        synchronized Object poll() {
            return queue.poll();
        }

        // 同じ依頼があれば置き換えて積む
        synchronized Object push(Object o) {
            // The remove makes the queue hold at most one request per view and kind, so a recycled
            // view loads only its latest item.
            queue.remove(o);
            queue.add(o);
            return o;
        }

        /**
         * Relies on find(), which holds the queue lock.
         */
        boolean contains(Object o) {
            return find(o) != null;
        }

        public synchronized Object find(Object o) {
            for (Object element : queue) {
                if (element.equals(o)) {
                    return element;
                }
            }
            return null;
        }

        synchronized Object addIfAbsent(Object o) {
            Object existing = find(o);
            if (existing != null) {
                return existing;
            }
            queue.add(o);
            return o;
        }
    }

    // サムネイル読み込み依頼、同じ View と種類なら同一とみなす
    private static class LoadRequest {
        // kind の大きい順に処理する
        static final Comparator PRIORITY_ORDER = new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                int kind = ((LoadRequest) o).kind;
                return ((LoadRequest) o1).kind - kind;
            }
        };
        final Context context;
        final ContentUtil.MediaItem item;
        final View view;
        final int kind;
        public final ThumbCallback callback;

        LoadRequest(Context context, View view, ContentUtil.MediaItem item, int kind, ThumbCallback callback) {
            this.context = context;
            this.item = item;
            this.view = view;
            this.kind = kind;
            this.callback = callback;
        }

        @Override
        public boolean equals(Object o) {
            boolean same = false;
            if (o != null && o instanceof LoadRequest) {
                LoadRequest other = (LoadRequest) o;
                if (other.view == view && other.kind == kind) {
                    same = true;
                }
            }
            return same;
        }

        @Override
        public int hashCode() {
            return kind;
        }
    }
}
