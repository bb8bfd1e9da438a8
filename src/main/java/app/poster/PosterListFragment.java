/*
 * Abstract list fragment that shows poster items in a ListView and passes actions between the list
 * adapter, a PosterThemeController and the subclass hooks. onCreate builds the controller and
 * reads the stored current theme name. onCreateView fills the adapter from createPosterItems and
 * attaches both listener objects; onDestroy detaches them and releases bitmaps held by item views.
 * List changes caused by controller callbacks are posted to the activity's UI thread through
 * getActivityEx. applyPoster starts a background theme change followed by power-on and marks the
 * chosen row as selected and disabled. Subclasses supply the items and decide what to do with
 * counts, titles, downloads and settings.
 */
package app.poster;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleErrorDialogs;
import app.base.BaseFragment;
import app.base.PowerController;
import app.poster2.PosterUtils;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.view.DistributedPosterItemView;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

/**
 * ポスター選択リストの抽象フラグメント
 */
public abstract class PosterListFragment extends BaseFragment {

    /** 選択位置へのスクロール要否フラグ */
    private boolean restoring;
    /**
     * Preference string of the theme stored as current, or null when none is stored; refreshed by
     * loadCurrentThemeName and applied across the adapter with applySelectionAll.
     */
    private String currentPosterName;
    /**
     * Gate for showApplyDialog: while true, one power-on request may start. It is cleared when a
     * request starts, set again when PowerController reports any result, and reset by
     * reloadPosters.
     */
    private boolean isStartup = true;

    /** ポスター関連のBLE制御を行うクラス */
    PosterThemeController posterService;
    /** ポスター表示リスト */
    ListView listView;
    /** ポスター表示リストアダプター */
    PosterListAdapter adapter;

    /** 未指定を示すポスター識別ID */
    private static final int defaultPosition = PosterThemeUtils.getUnknownThemeValue();
    /**
     * Holds a theme id, not a list row; restoreSelection turns it into a row with
     * findPositionByThemeId. Equal to defaultPosition until setSelectedPosition is called.
     */
    private int selectedPosition = defaultPosition;

    /** ポスター切替用スレッド */
    private Thread thread = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The controller is created here so that it already exists when onCreateView attaches
        // serviceListener to it.
        super.onCreate(savedInstanceState);
        posterService = new PosterThemeController(getActivity());
        currentPosterName = loadCurrentThemeName();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poster_list_view, container, false);

        // フッター部にダミーを追加
        View footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footer_view, null);
        adapter = new PosterListAdapter(getActivity());
        List<PosterItem> posterItems = createPosterItems();
        adapter.addAll(posterItems);
        listView = (ListView) view.findViewById(R.id.poster_list);
        // The footer is passed as not selectable, so taps on it give no item click. It is added
        // before setAdapter because older platform versions reject footers added afterwards.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // NOP
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any touch scroll or fling clears the adapter's marks; the idle state leaves them
                // as they are.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.clearMarks();
                }
            }
        });
        // Listeners are attached last, so callbacks that use adapter and listView find both fields
        // set.
        adapter.setListener(adapterListener);
        posterService.setListener(serviceListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching both listeners stops the controller and the adapter from calling back into
        // this destroyed fragment.
        if(posterService != null) {
            posterService.setListener(null);
        }
        if(adapter != null) {
            adapter.setListener(null);
        }

        // 子ビューの後始末
        if(listView != null) {
            // Only child views currently attached to the ListView are visited; each poster item
            // view frees its bitmap and drops its title listener.
            final int count = listView.getChildCount();
            for(int i = 0; i < count; i++) {
                final View child = listView.getChildAt(i);
                if(child instanceof DistributedPosterItemView) {
                    final DistributedPosterItemView view = (DistributedPosterItemView) child;
                    view.recycleBitmap();
                    view.clearTitleListener();
                }
            }
        }
    }

    /**
     * Returns a raw List that onCreateView adds straight to the adapter, so every entry must be a
     * PosterItem.
     */
    abstract List createPosterItems();

    abstract void onCurrentPoster(String poster);

    abstract void onPosterCount(String poster, int count);

    abstract void onPosterTitle(String poster, String title);

    abstract void onDownloadCancel(PosterItem poster);

    abstract void onDeleteContents(PosterItem poster);

    abstract void onSettingSelected(PosterItem poster);

    /**
     * Forwards the adapter's delete, download-cancel and settings actions to the abstract hooks.
     * It is a field set at construction, so it exists before onCreateView attaches it.
     */
    private final PosterListAdapter.Listener adapterListener = new PosterListAdapter.Listener() {

        @Override
        public void onNotifyDistPosterDeleteContents(PosterItem poster) {
            PosterListFragment.this.onDeleteContents(poster);
        }

        @Override
        public void onNotifyDistPosterDownloadCancel(PosterItem poster) {
            PosterListFragment.this.onDownloadCancel(poster);
        }

        @Override
        public void onNotifySetting(PosterItem poster) {
            PosterListFragment.this.onSettingSelected(poster);
        }
    };

    /**
     * Errors and poster changes are handled in this class; current poster, count and title
     * notifications go straight to the subclass hooks.
     */
    private final PosterThemeController.PosterThemeListener serviceListener = new PosterThemeController.PosterThemeListener() {

        @Override
        public void onNotifyBleError(BleCommandType command,BleError error) {
            PosterListFragment.this.onBleError(command, error);
        }

        @Override
        public void onNotifyPosterChanged() {
            PosterListFragment.this.onPosterChanged();
        }

        @Override
        public void onNotifyCurrentPoster(String poster) {
            PosterListFragment.this.onCurrentPoster(poster);
        }

        @Override
        public void onNotifyPosterCount(String poster, int count) {
            PosterListFragment.this.onPosterCount(poster, count);
        }

        @Override
        public void onNotifyPosterTitle(String poster, String title) {
            PosterListFragment.this.onPosterTitle(poster, title);
        }
    };

    private SocAppState getSocAppState() {
        // Null when the controller has not been created yet; canApplyPoster then sees a state
        // other than Poster.
        return posterService != null ? posterService.getAppState() : null;
    }

    private String loadCurrentThemeName() {
        // Reads the stored theme id and maps it through PosterType to its preference string;
        // returns null when no id is stored.
        String id = PosterUtils.getCurrentThemeFromPreference(getActivity());
        if (id != null) {
            return PosterThemeUtils.PosterType.getPosterFromPreference(id).getPreferenceString();
        }
        return null;
    }

    private boolean isAppUnlocked() {
        // Needs an attached fragment, because the application object is reached through
        // getActivity.
        return ((AppGlobals)getActivity().getApplication()).isInitialized();
    }

    private void onBleError(BleCommandType command, BleError error) {
        boolean handleShowDialog = false;
        // Errors from the listed count, title and power queries and from stopping the SoC app are
        // ignored entirely: no dialog is shown and the selection stays.
        if(command != BleCommandType.POSTER_PRESET_COUNT_GET
                && command != BleCommandType.POSTER_USER_COUNT_GET
                && command != BleCommandType.POSTER_USER_TITLE_GET
                && command != BleCommandType.DEVICE_POWER_GET
                && command != BleCommandType.SOC_APP_STOP) {

            // Four error codes get a dialog specific to the error and command; any other code
            // falls through to the generic dialog below.
            switch(error.code) {
                case NOT_PAIRED:
                case NOT_SUPPORTED:
                case SUSPECT_DEAD_BLE:
                case ACCESS_DENIED:
                    BleErrorDialogs.showErrorDialogFor(this, error, command, true);
                    handleShowDialog = true;
                    break;
                default:
                    break;
            }

            if(!handleShowDialog) {
                try{
                    // When getActivityEx throws, no dialog is shown and the error is otherwise
                    // dropped.
                    showBleErrorDialog(getActivityEx());
                } catch(IllegalAccessException e) {
                   //NOP
                }
            }

            // After a handled error, every row is deselected on the UI thread so the list no
            // longer shows the poster whose command failed.
            try{
                final Activity activity = getActivityEx();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < adapter.getCount(); i++) {
                            PosterItem item = adapter.getItem(i);
                            if(item != null) {
                                item.setSelected(false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch(IllegalAccessException e) {
                //NOP
            }
        }

    }

    private void onPosterChanged() {
        try{
            final Activity activity = getActivityEx();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null) {
                        // Marked rows are acknowledged once the controller reports that the poster
                        // changed; then the list is redrawn.
                        adapter.acknowledgeMarked();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch(IllegalAccessException e) {
            //NOP
        }
    }

    /**
     * position is an adapter row index. On a successful power-on, waitForWirelessHdmi runs on a
     * separate thread; on failure nothing more happens.
     */
    void applyPoster(int position, final PosterItem poster) {

        final FragmentActivity activity = getActivity();
        final PowerController powerController = new PowerController(activity);
        powerController.setResultListener(new PowerController.PowerResultListener() {

            @Override
            public void onNotifyResult(boolean success, final boolean isWireless) {
                if(!success) {
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        posterService.waitForWirelessHdmi(isWireless);
                    }
                }).start();
            }
        });

        // At most one change thread runs at a time. A call made while it runs skips the device
        // change but still updates the list selection below.
        if(thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    posterService.changeHome(poster);
                    powerController.powerOn();
                    // Clearing the field after powerOn returns lets the next applyPoster start a
                    // thread; changeHome always finishes before power-on begins.
                    thread = null;
                }
            });
            thread.start();
        }

        // リストを選択状態に変更する
        if(adapter != null) {
            // Example with five rows and position 2: row 2 becomes selected, disabled and marked,
            // and rows 0, 1, 3 and 4 become deselected and enabled. Marks already set on other
            // rows stay.
            for(int i = 0; i < adapter.getCount(); i++) {
                PosterItem item = adapter.getItem(i);
                if(item != null) {
                    if(position == i) {
                        item.setSelected(true);
                        item.setEnabled(false);
                        // HDMIインジゲーターを表示
                        item.setMarked(true);
                    } else {
                        item.setSelected(false);
                        item.setEnabled(true);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * アプリがLSをポスター状態に変更しても良いか確認する
     *
     * @param poster 判定するポスター
     * @return リストを適用しても良い場合、true
     */
    boolean canApplyPoster(PosterItem poster) {
        // All three must hold: the row is already selected, the device reports the Poster app
        // state, and the application is initialized (set through setPosterIdPreference).
        return poster.isSelected()
                && getSocAppState() == SocAppState.Poster
                && isAppUnlocked();
    }

    void restoreSelection() {
        // With no explicit theme id, the selection is reloaded from preferences and applied to
        // every row.
        if(selectedPosition == defaultPosition) {
            currentPosterName = loadCurrentThemeName();
            if(adapter != null) {
                adapter.applySelectionAll(currentPosterName);
            }
        }

        // Scrolling happens only when setRestoring(true) was called, either to the row of the
        // stored theme id or to the marked row; the flag is then cleared, so each request scrolls
        // once.
        if(adapter != null && restoring) {
            if(selectedPosition != defaultPosition) {
                int pos = adapter.findPositionByThemeId(selectedPosition);
                listView.setSelection(pos);
            } else {
                int index = adapter.findMarkedIndex();
                listView.setSelection(index);
            }
        }
        restoring = false;
    }

    void reloadPosters() {
        // Reopens the showApplyDialog gate and cancels any pending scroll. The selection and marks
        // change on the calling thread; only the redraw is posted to the UI thread.
        isStartup = true;
        restoring = false;

        try{
            currentPosterName = loadCurrentThemeName();
            if(adapter != null) {
                adapter.applySelectionAll(currentPosterName);
                adapter.clearMarks();

                final Activity activity = getActivityEx();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch(IllegalAccessException e) {
            //NOP
        }
    }

    /**
     * Starts a background power-on, at most once until PowerController reports a result. Returns
     * early when the gate is closed or the fragment is detached.
     */
    void showApplyDialog() {
        if(!isStartup) {
            return;
        }

        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // The gate closes before the thread starts, so repeated taps do not start a second
        // power-on.
        isStartup = false;

        final PowerController powerController = new PowerController(activity);
        powerController.setResultListener(new PowerController.PowerResultListener() {

            @Override
            public void onNotifyResult(boolean success, final boolean isWireless) {
                // Success and failure both reopen the gate.
                isStartup = true;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                powerController.powerOn();
            }
        }).start();
    }

    void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    void setPosterIdPreference() {
        ((AppGlobals)getActivity().getApplication()).setInitialized(true);
    }

    void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    void refreshList() {
        try{
            final Activity activity = getActivityEx();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraw is posted to the UI thread; it is skipped when getActivityEx throws.
                    adapter.notifyDataSetChanged();
                }
            });
        } catch(IllegalAccessException e) {
            //NOP
        }
    }
}
