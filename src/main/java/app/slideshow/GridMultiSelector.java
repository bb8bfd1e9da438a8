/*
 * Turns touches on a GridView into drag-to-select gestures and reports them through
 * MultiSelectListener as prepare, start, running positions and finished. One touch listener drives
 * a state machine. A down on an item makes the gesture POSSIBLE. Then either the grid's long-click
 * or a mostly horizontal drag seen by the GestureDetector starts a selection, while a clearly
 * vertical drag marks the gesture IMPOSSIBLE so the grid scrolls normally. Once selecting, each
 * move reports the item under the finger, and near the top or bottom edge a handler-driven
 * auto-scroll starts that keeps reporting positions on each tick. Up or cancel ends the selection
 * and stops the auto-scroll.
 */
package app.slideshow;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class GridMultiSelector {

    /**
     * Milliseconds between auto-scroll ticks, also used as the smoothScrollBy duration so each
     * tick's scroll lasts one interval.
     */
    private static final int SCROLL_INTERVAL = 60;
    public static interface MultiSelectListener {
        public void onMultiSelectPrepare();
        public void onMultiSelectStart(int position);
        public void onMultiSelectRunning(int position);
        public void onMultiSelectFinished();
    }

    /**
     * POSSIBLE is the state after a down on an item. Only LONGPRESS_STARTED and
     * HORIZONTAL_SLIDE_STARTED count as a running selection.
     */
    public static enum SelectionState {
        IMPOSSIBLE, // cannot be multi select by area such as empty area
        POSSIBLE, // can be short press or start multi select by long press
        LONGPRESS_STARTED, // long press started
        HORIZONTAL_SLIDE_STARTED // touched for multi select
    }

    private GridView gridView;
    /**
     * Last finger position in grid coordinates, shared by the touch handler and scrollRunnable so
     * auto-scroll ticks report the item under the finger.
     */
    private int lastY = 0;
    private int lastX = 0;
    /**
     * Vertical travel summed since the down. It stops growing once it reaches getScrollThreshold,
     * and edge auto-scroll is only allowed after that.
     */
    private int accumulatedDy = 0;
    private SelectionState state = SelectionState.POSSIBLE;
    private MultiSelectListener listener;
    private GestureDetector gestureDetector;
    /**
     * Pixels per auto-scroll tick: negative scrolls toward the top, and 0 makes a tick do nothing.
     */
    private int scrollSpeed = 0;
    /**
     * True while scrollRunnable is posted, so it is never posted twice.
     */
    private boolean autoScrolling = false;

    public GridMultiSelector(Context context, GridView grid) {
        this.gridView = grid;

        // A long press starts selection only from POSSIBLE. Returning false in any other state
        // leaves the long press to the grid.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (state != SelectionState.POSSIBLE) {
                    return  false;
                }

                state = SelectionState.LONGPRESS_STARTED;
                if (listener != null) {
                    listener.onMultiSelectStart(position);
                }

                return true;
            }
        });

        // onScroll is reached only for moves made while state is POSSIBLE, because onTouch returns
        // before the detector in every other state.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                super.onScroll(e1, e2, distanceX, distanceY);

                if (state == SelectionState.IMPOSSIBLE) {
                    return false;
                }

                // The direction is judged on total travel from the down point. For example, 40 px
                // across and 10 px down starts a slide at the item under the original down point.
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                    // X向への移動の場合
                    int position = getPositionAt(gridView, (int)e1.getX(), (int)e1.getY());
                    if (position != GridView.INVALID_POSITION) {
                        if (listener != null) {
                            listener.onMultiSelectStart(position);
                        }

                        // 横方向移動の開始
                        state = SelectionState.HORIZONTAL_SLIDE_STARTED;
                        return true;
                    }
                }else if(Math.abs(e1.getY() - e2.getY()) > getSlideThreshold()){
                    // 横方向移動かスクロールかわかる距離以上動いたらこれ以降はタップ扱い
                    state = SelectionState.IMPOSSIBLE;
                }

                return false;
            }
        });
        // Returning false from this listener lets the grid run its own scrolling and long-click
        // handling. That is why only selection moves are consumed.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int position = getPositionAt(gridView, (int)event.getX(), (int)event.getY());
                        if (position == GridView.INVALID_POSITION) {
                            // DOWN位置にアイテムがない（アイテムの隙間など）
                            state = SelectionState.IMPOSSIBLE;
                            break;
                        }

                        // Per-gesture values are reset here so the threshold and edge checks
                        // measure from this down.
                        accumulatedDy = 0;
                        lastY = (int)event.getY();
                        lastX = (int)event.getX();
                        state = SelectionState.POSSIBLE;
                        if (listener != null) {
                            listener.onMultiSelectPrepare();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 除外状態ではスクロール処理をリストに実行させるためfalse
                        if (state == SelectionState.IMPOSSIBLE) {
                            return false;
                        }

                        // Counting stops at the threshold, so this acts as a one-way latch. For
                        // example, with column width 300 the threshold is 60, and once 60 px of
                        // vertical travel has built up, edge auto-scroll stays allowed for the
                        // rest of the gesture.
                        if (accumulatedDy < getScrollThreshold()) {
                            // スクロールを開始すべきかを決定させるためのカウンタ
                            accumulatedDy += Math.abs(event.getY() - lastY);
                        }

                        lastY = (int)event.getY();
                        lastX = (int)event.getX();

                        // In POSSIBLE the move falls through to the gesture detector, which
                        // decides between a slide and a scroll.
                        if (state != SelectionState.POSSIBLE) {
                            // すべての条件を通過したら、マルチ選択またはタップ選択中なので現在位置へのマルチ選択処理を実行
                            int item = getSelectionPosition(gridView, lastX, lastY);
                            if (listener != null) {
                                listener.onMultiSelectRunning(item);
                            }

                            int height = gridView.getHeight();
                            // The height of the first visible child sets the size of the edge
                            // bands in updateAutoScroll.
                            int itemHeight = gridView.getChildAt(0).getHeight();
                            if (accumulatedDy >= getScrollThreshold()) {
                                // 基準長分移動していればスクロール処理を実行
                                updateAutoScroll(height, itemHeight, lastY, accumulatedDy);
                            }
                            // Consuming the move keeps the grid from scrolling under the finger
                            // while selecting.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a running selection reports finished; a plain tap or scroll ends
                        // silently.
                        if (isMultiSelectionExecuting()) {
                            if (listener != null) {
                                listener.onMultiSelectFinished();
                            }
                            stopAutoScroll();
                        }
                        break;
                }
                // Every event that did not return earlier, including the down, goes to the
                // detector so it can track the drag from its start.
                return gestureDetector.onTouchEvent(event);
            }
        });

    }

    /**
     * Picks a speed from how deep lastY sits in an edge band one row tall. With itemHeight 200: y
     * below 50 gives -128, below 100 gives -64, below 150 gives -16 and below 175 gives -4, and
     * the same steps measured up from the bottom edge give positive speeds. In the middle the
     * speed becomes 0 and the method returns, leaving an already posted runnable ticking idle.
     */
    private void updateAutoScroll(int height, int itemHeight, int lastY, int dY) {
        int fastScroll = -128;
        int middle3QScroll = -64;
        int middle2QScroll = -16;
        int middleScroll = -4;
        if (lastY < itemHeight / 4) {
            // 上部エリア 上方向に速くスクロール
            scrollSpeed = fastScroll;
        } else if (lastY < itemHeight / 2) {
            // 上部エリア 上方向やや速い
            scrollSpeed = middle3QScroll;
        } else if (lastY < itemHeight * 3 / 4) {
            // 上部エリア 上方向やや遅い
            scrollSpeed = middle2QScroll;
        } else if (lastY < itemHeight * 7 / 8) {
            // 上部エリア 上方向遅い
            scrollSpeed = middleScroll;
        } else if (lastY > height - itemHeight / 4) {
            // 下部エリア 下方向に速くスクロール
            scrollSpeed = -fastScroll;
        } else if (lastY > height - itemHeight / 2) {
            // 下部エリア 下方向やや速い
            scrollSpeed = -middle3QScroll;
        } else if (lastY > height - itemHeight * 3 / 4) {
            // 下部エリア 下方向やや遅い
            scrollSpeed = -middle2QScroll;
        } else if (lastY > height - itemHeight * 7 / 8) {
            // 下部エリア 下方向遅い
            scrollSpeed = -middleScroll;
        } else {
            // 中央エリア
            scrollSpeed = 0;
            return;
        }

        // The runnable is posted once per auto-scroll. Later calls only change scrollSpeed, which
        // the next tick reads.
        if (!autoScrolling) {
            autoScrolling = true;
            handler.postDelayed(scrollRunnable, SCROLL_INTERVAL);
        }
    }

    /**
     * Bound to the looper of the thread that builds this object, so ticks run on that same thread.
     */
    Handler handler = new Handler();

    /**
     * Reposts itself every interval until stopAutoScroll removes it. Each non-zero tick reports
     * the item under the last finger position, because the items move beneath a still finger.
     */
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollSpeed != 0) {
                int mSelection = getSelectionPosition(gridView, lastX, lastY);
                if (listener != null) {
                    listener.onMultiSelectRunning(mSelection);
                }

                gridView.smoothScrollBy(scrollSpeed, SCROLL_INTERVAL);
            }
            handler.postDelayed(this, SCROLL_INTERVAL);
        }
    };

    /**
     * Only stops the auto-scroll; state is left unchanged and the listener is not called.
     */
    public void forceMultiSelectFinish() {
        stopAutoScroll();
    }
    private int getScrollThreshold() {
        // スクロールと判断される距離
        // GridViewの選択とスクロールの両立のため大きく（指を大きく動かさないとそのあとのドラッグでスクロール開始されない）
        return gridView.getColumnWidth() / 5;
    }

    private int getSlideThreshold() {
        // マルチ選択とタップ選択の判定距離
        // 小さめ（これ以上の距離で選択をするときはドラッグ距離なので極僅かしか動いてないときはタップ扱いにする）
        return gridView.getColumnWidth() / 5;
    }

    /**
     * Does nothing when no auto-scroll is running.
     */
    private void stopAutoScroll() {
        if (autoScrolling) {
            autoScrolling = false;
            scrollSpeed = 0;
            handler.removeCallbacks(scrollRunnable);
        }
    }


    /**
     * Hit-tests the visible children and adds the first visible position to the child index; for
     * example, child 2 with first visible 30 gives 32. Points above or below the grid, or in gaps
     * between items, give INVALID_POSITION.
     */
    private int getPositionAt(GridView view, int x, int y) {

        if (y < 0) {
            // Outside of the grid
            return GridView.INVALID_POSITION;
        }
        if (y > view.getHeight()) {
            return GridView.INVALID_POSITION;
        }

        int childCount = view.getChildCount();
        Rect hit = new Rect();
        int mSelection = GridView.INVALID_POSITION;
        for (int i = 0; i < childCount; ++i) {
            View child = view.getChildAt(i);
            child.getHitRect(hit);
            if (hit.contains(x, y)) {
                mSelection = i + view.getFirstVisiblePosition();
                break;
            }
        }
        return mSelection;
    }

    /**
     * Unlike getPositionAt, this never gives INVALID_POSITION. Above the grid it returns the first
     * visible position; below the grid or in a gap it returns the last visible one, so dragging
     * past an edge keeps extending the selection.
     */
    private int getSelectionPosition(GridView view, int x, int y) {
        int visibleHeight = view.getHeight();
        if (y < 0) {
            return view.getFirstVisiblePosition();
        }
        if (y > visibleHeight) {
            return view.getLastVisiblePosition();
        }

        int ret = getPositionAt(view, x, y);
        if (ret == GridView.INVALID_POSITION) {
            return view.getLastVisiblePosition();
        }
        return ret;

    }

    /**
     * True in every state except POSSIBLE, including IMPOSSIBLE.
     */
    public boolean isMultiSelectionExecuted() {
        return state != SelectionState.POSSIBLE;
    }

    /**
     * True only while a long-press or horizontal-slide selection is running.
     */
    public boolean isMultiSelectionExecuting() {
        return state != SelectionState.IMPOSSIBLE
                && state != SelectionState.POSSIBLE;
    }

    public void setOnMultiSelectListener(MultiSelectListener listener) {
        this.listener = listener;
    }
}
