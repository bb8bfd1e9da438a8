/*
 * Fragment that lists the phone's pictures and videos in a grid so the user can pick which ones to
 * upload to a connected poster device, and that shows the device's storage use and sets the
 * slideshow playback order. The PosterUploader holds the selection. The grid adapter mirrors it,
 * and both are updated together by taps, drag multi-select, folder changes and reloads. An upload
 * runs on a worker thread, and the uploader reports back through Message codes sent to the handler
 * built in initUploader, which drives the progress dialog and the error dialogs on the UI thread.
 * A playback order change seen in onResume is pushed to the device on its own worker thread
 * through PosterCoordinator.
 */
package app.slideshow;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.AppHelper;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.ToastHelper;
import app.util.ViewFadeUtils;
import app.contents.ThumbnailGridAdapter;
import app.poster2.PlaybackOrderFragment;
import app.poster2.PosterBaseFragment;
import app.poster2.PosterUtils;
import app.poster2.ProgressDialogFragment;
import app.projector.SettingFragment;
import device.state.WirelessDisplayState;
import poster.bgm.PosterBgmFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxp1.util.view.ConfirmDialogListener;
import jp.co.draratro.ts.lspxp1.util.view.RapidClickDetector;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.models.PosterContent;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;

/**
 * マイスライドショー画面
 */
public class PosterSlideshowFragment extends PosterBaseFragment implements GridMultiSelector.MultiSelectListener {
    /**
     * Reloads contents after an upload or resize error dialog closes, using the same
     * loadContentsAsync(3) request as onResume, so the grid and storage figures are rebuilt from
     * what is loaded afterwards.
     */
    private class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            loadContentsAsync(3);
        }
    }

    /**
     * Listener for the upload confirmation dialog: dismissal stores the dialog's stop-confirming
     * state, and the positive button starts the upload.
     */
    private class UploadConfirmListener implements ConfirmDialogListener {

        @Override
        public void onDissmiss() {
            // Stored on every dismissal, whichever button closed the dialog;
            // isUploadConfirmStopped reads this key so showUploadConfirm can go straight to
            // startUpload next time.
            boolean stopped = replaceImageDialog.isConfirmStopped();
            Prefs.putBoolean(getActivity(),
                KEY_UPLOAD_STOPPED,
                stopped);
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onPositiveClick() {
            startUpload();
        }
    }

    /**
     * Listener for the upload progress dialog: the negative button cancels the running upload, and
     * the positive button refreshes the buttons and reloads the contents.
     */
    private class UploadProgressListener implements ConfirmDialogListener {

        @Override
        public void onDissmiss() {
        }

        @Override
        public void onNegativeClick() {
            uploader.cancelUpload();
        }

        @Override
        public void onPositiveClick() {
            // The selection count may have changed during the upload, so the footer, BGM and Clear
            // buttons are re-evaluated before the reload.
            updateButtons(uploader.getSelectedItemCount());
            loadContentsAsync(3);
        }
    }

    /**
     * Message codes in msg.what that the uploader sends to the handler built in initUploader; each
     * code has its own case in handleMessage.
     */
    private static final int HANDLE_UPDATE_STORAGE_INFO = 1;

    private static final int HANDLE_UPDATE_SPEAKER_VOLUME = 2;

    private static final int HANDLE_MESSAGE_BOX = 3;

    private static final int HANDLE_UPDATE_TOTAL_COUNT = 4;

    private static final int HANDLE_UPDATE_PROGRESS_STATUS = 5;

    private static final int HANDLE_UPDATE_RESIZE_PROGRESS = 6;

    private static final int HANDLE_UPDATE_SEND_COUNT = 7;

    private static final int HANDLE_UPDATE_RESIZE_PERCENT = 8;

    private static final int HANDLE_UPDATE_ERROR_UPLOAD = 9;

    private static final int HANDLE_UPDATE_REEOR_RESIZE = 10;

    private static final int HANDLE_UPDATE_COMPLETE_PROGRESS = 11;

    private static final int HANDLE_UPDATE_CANCEL_PROGRESS = 12;

    private static final int HANDLE_UREQUEST_PICTURES_ON_UI_THREAD = 13;

    private static final int HANDLE_UREQUEST_VIDEOS_ON_UI_THREAD = 14;

    private static final int HANDLE_UPDATE_DELETED_ITEMS = 15;

    /**
     * Progress units given to one item, so a per-item percentage can be added to the finished
     * items. With 3 items the bar's maximum is 300, and after 1 item sent plus 40 percent of the
     * next one it reads 140.
     */
    private static final int UPLOAD_RESIZE_WEIGHT = 100;

    /**
     * Preference key for the flag that skips the upload confirmation dialog.
     */
    private static final String KEY_UPLOAD_STOPPED = "upload_confirm_stopped";

    /**
     * Set only by the HANDLE_UPDATE_TOTAL_COUNT message and used to scale every later progress
     * value; sentCount counts HANDLE_UPDATE_SEND_COUNT messages since the last
     * HANDLE_UPDATE_PROGRESS_STATUS.
     */
    protected int totalCount;

    protected int sentCount;

    private GridView contentGrid;

    private ThumbnailGridAdapter adapter;

    private ProgressDialogFragment progressDialog = null;

    private ReplaceImageDialog replaceImageDialog = null;

    private AppGlobals appGlobals;

    private PosterUploader uploader;

    private TextView clearButton;

    private CommonFooterButton footerButton;

    private ImageView bgmButton;

    private GridMultiSelector multiSelector;

    private boolean hasMediaPermission;

    /**
     * Set only when the user confirms leaving with unsaved selection changes; onStop then skips
     * saveSelectedItems, so those changes are dropped.
     */
    private boolean exiting;
    // 選択状態になったアイテムの位置
    private int selectedPosition = -1;
    // 前回の位置（複数選択判定用）
    private int lastPosition = -1;
    // 選択中のアイテム（複数選択判定用）
    private List selectedItems = null;

    /**
     * Null until a folder is chosen; getFolderName then treats it as "gallery", the all-media
     * listing.
     */
    private String folderName = null;

    /**
     * Spinner position last handled, so a repeated onItemSelected for the same position is
     * ignored.
     */
    private int spinnerSelection = 0;

    private String unitGbFormat;

    private String unitMbFormat;

    private int accentColor;

    private int secondaryTextColor;

    private ProgressBar storageProgress;

    private TextView volumeFullText;

    private TextView volumeFreeText;

    private Handler handler;

    /**
     * Playback order last applied or loaded; onResume compares it with the order held in
     * AppGlobals to decide whether applySlideshowOrder must run.
     */
    private AppEnums.SortOrder playbackOrder = PosterUtils.DEFAULT_PLAYBACK_ORDER;

    private RapidClickDetector rapidClickDetector = new RapidClickDetector();

    /**
     * 終了前処理を実施する 更新されていない場合終了<br>
     * 更新されている場合確認ダイアログを表示し、OKなら終了しCancelなら何もしない
     */
    private void confirmExit() {
        // 更新されていなければ終了
        if (!uploader.isSelectedContentChanged()) {
            popBackStack2();
            return;
        }

        // 設定ボタンを押下する前に遷移する旨を通知するダイアログ表示
        DialogHelper.showOkCancelMessage(getActivity(),
            getString(R.string.error_dialog_title_oobe_complete),
            getString(R.string.dialog_transition_before_setting, getString(R.string.poster_button_set)),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before leaving so onStop will not save the changed
                    // selection, and the AppGlobals lists are cleared as well.
                    exiting = true;
                    loadAppGlobals();
                    popBackStack2();
                }
            },
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
    }

    /**
     * Fetches the application as AppGlobals again and clears its lists. If getActivityEx throws
     * IllegalAccessException the stack trace is printed and the lists stay as they were.
     */
    private void loadAppGlobals() {
        try {
            Application application = getActivityEx().getApplication();
            appGlobals = (AppGlobals)application;
            appGlobals.clearLists();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearボタンが押された時、全ての選択状態を解除する
     */
    private void clearContents() {
        // The adapter's marks are cleared first, then the uploader's selection, so the button
        // update sees a count of 0 and disables the footer, BGM and Clear buttons.
        adapter.deselectAll();
        adapter.notifyDataSetChanged();
        uploader.clearSelection();
        updateButtons(uploader.getSelectedItemCount());
    }

    /**
     * Any exception from dismiss, such as the IllegalStateException a DialogFragment commit raises
     * after state is saved, is swallowed, so the handler cases can call this whether or not the
     * dialog is still showing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    private void initUploader() {
        uploader = new PosterUploader(getActivity());
        // A Handler built without a Looper binds to the looper of the calling thread. initUploader
        // runs from onCreateView on the UI thread, so messages sent from the upload thread are
        // handled on the UI thread here.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLE_UPDATE_STORAGE_INFO:
                    // アップロード後のストレージ情報更新
                    updateStorageInfo((SettingsStorage)msg.obj);
                    break;
                // Despite its name, this code carries upload figures: arg1 is the planned upload
                // size and arg2 the remaining storage in MB.
                case HANDLE_UPDATE_SPEAKER_VOLUME:
                    // アップロードの残り容量
                    updateUploadProgress(msg.arg1, msg.arg2);
                    break;
                case HANDLE_MESSAGE_BOX:
                    dismissProgressDialog();
                    DialogHelper.showSimpleMessage(getActivity(),
                        getString(R.string.error_setting),
                        getProjectorNotFoundMessage());
                    break;
                // The total is both shown in the dialog and kept, because the progress status,
                // send count and resize cases all scale by it.
                case HANDLE_UPDATE_TOTAL_COUNT:
                    int max = msg.arg1;
                    progressDialog.setTotalCount(max);
                    progressDialog.displayCountText();
                    totalCount = max;
                    break;
                // Starts a new bar whose maximum is totalCount * 100. With 4 items the maximum is
                // 400 and the sent count shows 0.
                case HANDLE_UPDATE_PROGRESS_STATUS:
                    sentCount = 0;
                    progressDialog.startProgress(totalCount * UPLOAD_RESIZE_WEIGHT);
                    progressDialog.setSentCount(sentCount);
                    break;
                // Each message stands for one finished item. Reaching the total pins the bar at
                // its maximum and drops any queued duplicates so the count never passes the total.
                // With a total of 2, the first message sets 100 and the second sets 200 and clears
                // the queue.
                case HANDLE_UPDATE_SEND_COUNT:
                    sentCount++;
                    if (sentCount >= totalCount) {
                        progressDialog.setProgress(totalCount * UPLOAD_RESIZE_WEIGHT);
                        progressDialog.setSentCount(totalCount);
                        handler.removeMessages(HANDLE_UPDATE_SEND_COUNT);
                    } else {
                        progressDialog.setProgress(sentCount * UPLOAD_RESIZE_WEIGHT);
                        progressDialog.setSentCount(sentCount);
                    }
                    break;
                // Final step of the resize phase: fills the bar completely. With zero items a
                // 100-unit bar is started and filled, so the dialog still shows a full bar.
                // Pending percent and send-count messages are removed so a stale one cannot move
                // the bar back.
                case HANDLE_UPDATE_RESIZE_PROGRESS:
                    if (totalCount == 0) {
                        progressDialog.startProgress(UPLOAD_RESIZE_WEIGHT);
                        progressDialog.setProgress(UPLOAD_RESIZE_WEIGHT);
                    } else {
                        progressDialog.setProgress(totalCount * UPLOAD_RESIZE_WEIGHT);
                        progressDialog.setSentCount(totalCount);
                    }
                    handler.removeMessages(HANDLE_UPDATE_RESIZE_PERCENT);
                    handler.removeMessages(HANDLE_UPDATE_SEND_COUNT);
                    break;
                // Adds the percentage of the item in progress to the finished items' units. With
                // sentCount 1 and percent 40 the bar is set to 140.
                case HANDLE_UPDATE_RESIZE_PERCENT:
                    int percent = msg.arg1;
                    int progress;
                    progress = sentCount * UPLOAD_RESIZE_WEIGHT + percent;
                    progressDialog.setProgress(progress);
                    break;
                // msg.obj holds the error text; the progress dialog is closed first, and closing
                // the error dialog reloads the contents through DismissListener.
                case HANDLE_UPDATE_ERROR_UPLOAD:
                    dismissProgressDialog();
                    DialogHelper.showSimpleMessageWithDismiss(getActivity(),
                        getString(R.string.error_dialog_title_upload),
                        (String)msg.obj,
                        new DismissListener());
                    break;
                case HANDLE_UPDATE_COMPLETE_PROGRESS:
                    progressDialog.setCompleteStyle();
                    // The completion announcement is made by toast only below API 26; on newer
                    // versions only the dialog style changes.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                        ToastHelper.announce(getContext(), getString(R.string.dialog_title_complete));
                    }
                    break;
                case HANDLE_UPDATE_CANCEL_PROGRESS:
                    dismissProgressDialog();
                    break;
                // Picture and video reload requests both lead to the same content reload.
                case HANDLE_UREQUEST_PICTURES_ON_UI_THREAD:
                    loadContentsAsync(3);
                    break;
                case HANDLE_UREQUEST_VIDEOS_ON_UI_THREAD:
                    loadContentsAsync(3);
                    break;
                // Same dialog as an upload error, but onDataLoaded also runs at once to reapply
                // the uploader's selection to the grid and refresh the buttons.
                case HANDLE_UPDATE_REEOR_RESIZE:
                    dismissProgressDialog();
                    DialogHelper.showSimpleMessageWithDismiss(getActivity(),
                        getString(R.string.error_dialog_title_upload),
                        (String)msg.obj,
                        new DismissListener());
                    onDataLoaded();
                    break;
                // msg.obj is a list of content ids. Each id still present in the adapter has its
                // item made visible again, and ids with no matching item are skipped.
                case HANDLE_UPDATE_DELETED_ITEMS:
                    List<Long> deleteList = (List<Long>) msg.obj;
                    ContentUtil.MediaItem deleteItem;
                    for (Long id:deleteList){
                        deleteItem = adapter.getItemById(id);
                        if (deleteItem != null) deleteItem.setVisible(true);
                    }
                    break;
                }
            }
        };
        // The uploader gets the handler and the application globals only after the handler exists,
        // so every message it sends has a receiver.
        uploader.setHandler(handler);
        uploader.setAppGlobals((AppGlobals)getActivity().getApplication());
    }

    /**
     * プログレスダイアログを非表示にします
     */
    private void hideLoadingDialog() {
        // Called from the worker thread in applySlideshowOrder, so the dismissal is posted to the
        // UI thread. If getActivityEx throws, the loading dialog stays open.
        try {
            getActivityEx().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogHelper.dismissProgressDialog(getActivity());
                }
            });
        } catch (IllegalAccessException e) {
        }
    }

    private String getFolderName() {
        if (folderName == null) {
            folderName = "gallery";
        }
        return folderName;
    }

    /**
     * 最終ソート順を読み込む
     */
    private void loadLastOrder() {
        // A stored Invalid order, or none stored, falls back to the default playback order.
        AppEnums.SortOrder sortOrder = PosterUtils.getLastOrderForSlideshow(getActivity());
        playbackOrder = sortOrder == AppEnums.SortOrder.Invalid ? PosterUtils.DEFAULT_PLAYBACK_ORDER : sortOrder;
    }

    private AppEnums.SortOrder getCurrentOrder() {
        // Returns Invalid when appGlobals is null, which onResume treats as no order change.
        return appGlobals != null ? appGlobals.getSortOrder() : AppEnums.SortOrder.Invalid;
    }

    /**
     * Wraps each entry, which must be a String URI or the cast throws ClassCastException, in a
     * PosterContent whose other fields are null or zero, because the order calls only need the
     * URIs.
     */
    private List toPosterContents(final List list) {
        ArrayList posterContents = new ArrayList();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            String uri = (String)i.next();
            posterContents.add(new PosterContent(uri,
                null,
                0,
                null,
                0,
                0,
                0,
                0,
                null,
                0,
                0,
                0,
                null));
        }
        return posterContents;
    }

    /**
     * ストレージ残容量プログレスバー初期化
     */
    private void resetStorageProgress() {
        // Clears the maximum, progress and the secondary upload-preview progress that
        // updateUploadProgress sets.
        storageProgress.setMax(0);
        storageProgress.setProgress(0);
        storageProgress.setSecondaryProgress(0);
    }

    /**
     * Any exception while reading, such as getContextEx failing, gives false, so the confirmation
     * dialog is shown.
     */
    private boolean isUploadConfirmStopped() {
        boolean stopped = false;
        try {
            Context context = getContextEx();
            stopped = Prefs.getBoolean2(context, KEY_UPLOAD_STOPPED, false);
        } catch (Exception e) {

        }
        return stopped;
    }

    /**
     * 外部ストレージへのアクセス権限をリクエストします
     */
    private void requestStoragePermission(){
        // 対応OS
        if (Build.VERSION.SDK_INT < 23){
            return;
        }
        FragmentActivity activity = getActivity();
        // API 33 and later ask for the separate image and video read permissions through the
        // activity. Earlier versions ask for WRITE_EXTERNAL_STORAGE through the fragment, and only
        // when no rationale is due, so no request is made when a rationale would be shown.
        // onResume rechecks the permission and reloads if it was granted.
        if (Build.VERSION.SDK_INT >= 33){
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO}, 1);
        }else{
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldShow){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

    }

    /**
     * バケットが再選択された時処理する
     *
     * @param bucketId
     */
    private void changeFolder(String bucketId) {
        // 選択フォルダを更新
        folderName = bucketId;
        // 内容を差し替え
        if (adapter != null && !adapter.isEmpty()) {
            // loadContents appends to the adapter, so the old folder's items are removed first.
            adapter.clear();
        }
        loadContents();
        // With no anchor there is nothing to reset, so the result is ignored. With an anchor, a
        // false result means none of the selected items are in the new folder, and the anchor is
        // reset so a drag cannot start from a stale position.
        if (selectedPosition == -1) {
            // データ更新後、選択位置、選択状態を復元
            reloadItems(false);
        } else if (!reloadItems(false)) {
            // 選択したアイテムが含まれてないフォルダに変更された時、選択状態解除
            selectedPosition = -1;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the uploader to restore its selection, then marks the matching grid items. It returns
     * true when at least one selected item was found, or when nothing is selected, and false when
     * selected items exist but none are in the grid. On a match, the first marked position becomes
     * the drag anchor.
     */
    private boolean reloadItems(boolean setSelections) {
        uploader.restoreSelection(setSelections);
        List selectedItems = uploader.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            adapter.deselectAll();
            boolean selected = adapter.updateItems(selectedItems);
            if (selected) {
                selectedPosition = adapter.getFirstSelectedPosition();
            }
            return selected;
        }
        // An empty selection still clears every mark, so the grid never shows items the uploader
        // no longer holds.
        adapter.deselectAll();
        return true;
    }

    /**
     * Runs after media permission is granted while the fragment is alive: rebuilds the folder
     * spinner and grid, reapplies the selection, reloads the upload data, then requests the same
     * loadContentsAsync(1) used when the view is first created.
     */
    private void restartMediaScan() {
        setupFolderSpinner();
        loadContents();

        reloadItems(false);
        uploader.reloadUploadData();
        loadContentsAsync(1);
    }

    /**
     * スライドショーのソート順変更した際に呼び出される
     */
    private void applySlideshowOrder() {
        // ダイアログ表示
        showUploadPreparing();

        // The device work runs off the UI thread; every path, including the early returns, ends in
        // the finally block that hides the loading dialog.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // スライドショーの順番変更
                AppEnums.SortOrder lastOrder = PosterUtils.getLastOrderForSlideshow(getActivity());
                try {
                    // 前回と変更がない場合は前回の状態
                    if (lastOrder != AppEnums.SortOrder.Invalid && lastOrder == playbackOrder) {
                        return;
                    }

                    // 現在投入しているコンテンツのuri一覧を取得
                    List list = uploader.getRegisteredContents();
                    List posterContentList = toPosterContents(list);

                    // コンテンツが1つもない場合、SDKの呼び出しは行わない
                    if (posterContentList.size() == 0) {
                        // With no registered contents the device is not contacted, but the order
                        // is still stored so it is not applied again.
                        PosterUtils.setLastOrderForSlideshow(getActivity(), playbackOrder);
                        return;
                    }
                    // 接続
                    String deviceAddress = DeviceAddressStore.getDeviceAddress(getActivity());
                    // The mode flag for the connection comes from AppHelper.isAtLeastVersion2.
                    boolean isHiresMode = AppHelper.isAtLeastVersion2(getActivity());
                    PosterCoordinator coordinator = PosterCoordinator.connect(deviceAddress,isHiresMode);
                    if (coordinator != null) {
                        // Ascending and Descending map to their own calls; any other order value,
                        // Random included, is sent as a random order.
                        if (playbackOrder == AppEnums.SortOrder.Ascending) {
                            coordinator.orderByAscending(
                                    (PosterContent[]) posterContentList.toArray(new PosterContent[posterContentList.size()]), null);
                        } else if (playbackOrder == AppEnums.SortOrder.Descending) {
                            coordinator.orderByDescending(
                                    (PosterContent[]) posterContentList.toArray(new PosterContent[posterContentList.size()]), null);
                        } else {
                            coordinator.orderByAtRandom(
                                    (PosterContent[]) posterContentList.toArray(new PosterContent[posterContentList.size()]), null);
                        }
                        //スライドショー状態の場合はSlideShowStartを呼ぶ
                        if (coordinator.getCurrentTheme() == PosterCoordinator.PosterState.MySlideshow && uploader.getRegisteredContents().size() > 0) {
                            coordinator.startSlideshow();
                        }
                        // The order is stored only after the device calls returned, so a failure
                        // leaves the previous stored order in place.
                        PosterUtils.setLastOrderForSlideshow(getActivity(), playbackOrder);
                    } else {
                        // スライドショーソート順復元
                        playbackOrder = lastOrder;
                        sendErrorMessage(getProjectorNotFoundMessage());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // スライドショーソート順復元
                    playbackOrder = lastOrder;
                    sendErrorMessage(getProjectorNotFoundMessage());
                } finally {
                    hideLoadingDialog();
                }
            }
        });

        thread.start();
    }

    @Override
    protected void onContentsLoaded(List contents) {
        super.onContentsLoaded(contents);

        // The contents loaded from the device become the uploader's registered ids, which
        // applySlideshowOrder later reads through getRegisteredContents.
        uploader.setRegisteredIds(contents);
    }

    @Override
    protected void onStorageStateLoaded(SettingsStorage storage) {
        uploader.setStorage(storage);
    }

    @Override
    protected void onDataLoaded() {
        // Restores with setSelections true and redraws only when the restore matched grid items;
        // the buttons are refreshed either way.
        if (reloadItems(true)) {
            adapter.notifyDataSetChanged();
        }
        updateButtons(uploader.getSelectedItemCount());
    }

    /**
     * 壁紙リストをロードします
     */
    private void loadContents(){
        // Also called from changeFolder and restartMediaScan, so it returns quietly before
        // onCreateView has made the adapter.
        if (adapter == null) {
            return;
        }
        // The empty-view text is reset to the no-contents message here, replacing any mount or
        // permission message set in onCreateView.
        View parent = getView();
        if (parent != null) {
        TextView noContentView = parent.findViewById(R.id.view_no_content);
        noContentView.setText(getString(R.string.error_not_found_contents));
        }
        String folder = getFolderName();
        // "gallery" lists every media file, "sample" adds nothing, and any other value is taken as
        // a bucket id and lists only that bucket.
        if ("gallery".equals(folder)) {
            // 全フォルダ
            adapter.addAll(ContentUtil.getAllMediaFiles(getActivity()));
        } else if ("sample".equals(folder)) {
            // サンプル
        } else {
            adapter.addAll(ContentUtil.getMediaFilesInBucket(getActivity(), folder));
        }
    }

    /**
     * Spinnerの準備を行います
     */
    private void setupFolderSpinner() {
        final FolderListAdapter folderAdapter = new FolderListAdapter(getActivity());
        folderAdapter.setSampleContent(true);
        folderAdapter.addFolderList(ContentUtil.getAllAlbums(getActivity()));

        // The adapter includes a sample entry ahead of the device's albums.
        setToolbarSpinner(folderAdapter, spinnerSelection, new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignoring the stored position keeps the first selection callback after setup from
                // reloading the same folder.
                if (position == spinnerSelection) {
                    return;
                }
                // SpinnerでBucketが選ばれた?
                ContentUtil.AlbumItem item = (ContentUtil.AlbumItem)folderAdapter.getItem(position);
                if (item != null) {
                    String bucketId = item.bucketId;
                    if (bucketId != null) {
                        // バケットが再選択された
                        changeFolder(bucketId);
                    }
                }
                // The position is recorded even when the entry has no bucket id, so selecting it
                // again is ignored.
                spinnerSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 残り容量を表示
     *
     * @param freeSize 残り容量(MB)
     */
    private void updateVolumeText(int freeSize) {
        // Zero or negative free space is shown as 0 MB in the accent color. From 1000 MB upward
        // the value is shown in GB divided by 1024, so 2048 shows 2.0 GB and 1000 shows about 0.98
        // GB.
        if (freeSize <= 0) {
            String text = String.format(unitMbFormat, 0);
            volumeFreeText.setText(text);
            volumeFreeText.setTextColor(accentColor);
        } else {
            String text = null;
            if ((freeSize / 1000) > 0) {
                // GB表示
                text = String.format(unitGbFormat, freeSize / 1024f);
            } else {
                // MB表示
                text = String.format(unitMbFormat, freeSize);
            }
            volumeFreeText.setText(text);
            volumeFreeText.setTextColor(secondaryTextColor);
        }
    }

    /**
     * ボタンの有効/無効を切り替える
     *
     * @param selectedItemCount 選択枚数
     */
    private void updateButtons(int selectedItemCount) {
        // The footer upload button, BGM button and Clear button share one rule: they are enabled
        // only while at least one item is selected.
        boolean enabled = selectedItemCount > 0;
        ViewFadeUtils.setEnabledWithFade(footerButton, enabled);
        ViewFadeUtils.setEnabledWithFade(bgmButton, enabled);
        ViewFadeUtils.setEnabledWithFade(clearButton, enabled);
    }

    /**
     * アイテムが押されて選択状態になった時、選択したアイテム・位置・選択状態を記録する
     *
     * @param position gridviewのポジション
     * @param item     クリックされたアイテム
     */
    private void selectItem(int position, ContentUtil.MediaItem item) {
        // Toggles the item, makes its position the drag anchor, redraws, and passes the toggled
        // item to the uploader so its selection follows the grid.
        item.toggleSelected();
        selectedPosition = position;
        adapter.notifyDataSetChanged();
        // アップロード予約
        uploader.selectItem(item);
    }

    /**
     * 複数アイテムが選択状態になった場合、併せてアイテム・位置・選択状態を更新する
     *
     * @param start 開始位置
     * @param end   選択した位置
     */
    private void updateSelectionRange(int start, int end) {
        // Handles drag multi-select, called with the anchor from onMultiSelectStart and the
        // current position, while lastPosition holds the previous end. It builds two inclusive
        // ranges: positions newly inside the drag take the anchor's state, and positions the drag
        // has left go back to their state before the drag. For example, anchor 5 dragged from 5 to
        // 8 selects 6 to 8. Dragging back to 6 then reverts 7 to 8. Dragging on to 3 sets 3 to 4
        // and reverts 6 to 8.
        final ThumbnailGridAdapter adapter = this.adapter;
        ContentUtil.MediaItem first = (ContentUtil.MediaItem)adapter.getItem(start);
        if (first == null) {
            return;
        }
        // An unchanged end position means nothing has moved since the last call.
        if (end == lastPosition) {
            return;
        }
        // 選択済み範囲の更新（初期値は空の範囲）
        int selectStart = 1;
        int selectEnd = 0;
        int unselectStart = 1;
        int unselectEnd = 0;
        // The branches compare the previous end with the anchor, so a drag that crosses the anchor
        // both reverts the side it left and fills the side it entered.
        if (end > lastPosition) {
            // 下方向に選択
            if (lastPosition <= start) {
                if (end < start) {
                    // 初期選択項目に達していない
                    unselectStart = lastPosition;
                    unselectEnd = end - 1;
                } else {
                    // 初期選択項目を越えた
                    selectStart = start + 1;
                    selectEnd = end;
                    unselectStart = lastPosition;
                    unselectEnd = start - 1;
                }
            } else {
                // 初期選択位置より後ろで範囲拡大
                selectStart = lastPosition + 1;
                selectEnd = end;
            }
        } else {
            // 上方向に選択
            if (lastPosition >= start) {
                if (end > start) {
                    // 初期選択位置に達していない
                    unselectStart = end + 1;
                    unselectEnd = lastPosition;
                } else {
                    // 初期選択位置を越えた
                    selectStart = end;
                    selectEnd = start - 1;
                    unselectStart = start + 1;
                    unselectEnd = lastPosition;
                }
            } else {
                // 初期選択位置より前で範囲拡大
                selectStart = end;
                selectEnd = lastPosition - 1;
            }
        }
        // 初期選択アイテムと同じ選択状態に変更
        for (int i = selectStart; i <= selectEnd; i++) {
            // An item's state from before the drag is recorded in selectedItems when the item was
            // already selected, so the revert loop can restore it. A null item ends the whole
            // update early, without redrawing or moving lastPosition.
            ContentUtil.MediaItem item = (ContentUtil.MediaItem)adapter.getItem(i);
            if (item == null) {
                return;
            }
            boolean selectedFirst = first.isSelected();
            boolean selectedItem = item.isSelected();
            if (selectedFirst != selectedItem) {
                item.setSelected(selectedFirst);
                uploader.selectItem(item);
            }
            if (selectedItem && !selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }
        // 範囲外になったアイテムを元の選択状態に戻す
        for (int i = unselectStart; i <= unselectEnd; i++) {
            // An item goes back to selected only when it was recorded as selected before the drag
            // reached it, and is then removed from the record so it can be recorded again.
            ContentUtil.MediaItem item = (ContentUtil.MediaItem)adapter.getItem(i);
            if (item == null) {
                return;
            }
            boolean selected = selectedItems.contains(item);
            if (selected != item.isSelected()) {
                item.setSelected(selected);
                uploader.selectItem(item);
            }
            if (selected) {
                selectedItems.remove(item);
            }
        }
        // lastPosition becomes the new end only after both loops finish, so the next call measures
        // its movement from here.
        adapter.notifyDataSetChanged();
        lastPosition = end;
    }

    /**
     * ストレージの空き容量を表示する
     */
    private void updateStorageInfo(SettingsStorage storage) {
        // A null storage shows "--" for both sizes and an empty bar; onCreateView uses this until
        // the device's storage arrives through the handler.
        if (storage == null) {
            storageProgress.setMax(0);
            storageProgress.setProgress(0);
            // 空き容量
            volumeFreeText.setText("--");
            // 全体容量
            volumeFullText.setText("--");
        } else {
            // Byte counts become whole MB by integer division. For example, 8,000,000,000 bytes
            // gives 7629 MB, shown as about 7.45 GB.
            int size = (int)(storage.size / (1024 * 1024));
            storageProgress.setMax(size);
            int used = (int)(storage.used / (1024 * 1024));
            storageProgress.setProgress(used);
            // 空き容量
            int avail = (int)(storage.avail / (1024 * 1024));
            updateVolumeText(avail);
            // 全体容量
            String text = null;
            int fullSize = size;
            if ((fullSize / 1000) > 0) {
                // GB表示
                text = String.format(unitGbFormat, fullSize / 1024f);
            } else {
                // MB表示
                text = String.format(unitMbFormat, (float)fullSize);
            }
            volumeFullText.setText(text);

            // With fresh storage figures the uploader recomputes its selection data.
            uploader.refreshSelection();
        }
    }

    private void openBgmSettings() {
        PosterBgmFragment f = new PosterBgmFragment();
        replaceFragment(f);
    }

    private void showUploadConfirm() {
        // When the skip flag was stored the upload starts without asking.
        if (isUploadConfirmStopped()) {
            // アップロード確認スキップONの場合
            startUpload();
            return;
        }
        if (replaceImageDialog == null) {
            replaceImageDialog = new ReplaceImageDialog();
            replaceImageDialog.setDialogListener(new UploadConfirmListener());
        }
        // The single dialog instance is reused. If it is still attached, it is removed and the
        // transaction is run at once so show does not fail on a fragment that is already added. An
        // IllegalStateException from show is swallowed.
        if (replaceImageDialog.isAdded()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(replaceImageDialog);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
        try {
            replaceImageDialog.show(getFragmentManager(), "UploadConfirm");
        } catch (IllegalStateException e) {
        }
    }

    private void openOrderDialog() {
        Fragment fragment;
        // When AppHelper.isAtLeastVersion31 is true the newer order screen opens without
        // arguments; otherwise the older one receives the current order under "slideshow_order".
        // onResume later compares the order held in AppGlobals with playbackOrder.
        if (AppHelper.isAtLeastVersion31(getContext())) {
            fragment = new PlaybackOrderFragment();
        } else {
            fragment = new PosterSlideshowOrderFragment();
            Bundle args = new Bundle();
            args.putSerializable("slideshow_order", playbackOrder);
            fragment.setArguments(args);
        }
        replaceFragment(fragment);
    }

    private void showUploadPreparing() {
        DialogHelper.showProgressDialog(getActivity());
    }

    private void startUpload() {
        // The progress dialog is created once and reset on every upload: not cancelable, progress
        // style, sent count 0.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
            progressDialog.setDialogListener(new UploadProgressListener());
        }
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle();
        progressDialog.setSentCount(0);
        // Removed and re-added in the same way as the confirmation dialog, so a dialog left
        // attached from an earlier upload can be shown again.
        if (progressDialog.isAdded()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(progressDialog);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
        try {
            progressDialog.show(getFragmentManager(), "upload_progress");
        } catch (IllegalStateException e) {
        }
        // uploader.startUpload runs on its own thread; all progress, completion and errors come
        // back as handler messages.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                uploader.startUpload();
            }
        });
        thread.start();
    }

    /**
     * アップロード予定容量と残りストレージの容量表示更新
     *
     * @param diffSize            アップロード予定容量
     * @param allRemainingStorage 残容量(MB)
     */
    private void updateUploadProgress(int diffSize, int allRemainingStorage) {
        // The secondary progress previews the planned upload on top of the used space, while the
        // remaining figure updates the free-space text.
        int used = storageProgress.getProgress();
        storageProgress.setSecondaryProgress(used + diffSize);
        updateVolumeText(allRemainingStorage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the storage bar after onCreateView has found it, which also clears the secondary
        // progress that updateStorageInfo(null) leaves alone.
        resetStorageProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors for the free-space text: accent when storage is full, secondary otherwise.
        accentColor = getResources().getColor(R.color.accent_color);
        secondaryTextColor = getResources().getColor(R.color.secondary_text_color);
        // app global変数読み込み
        appGlobals = (AppGlobals)getActivity().getApplication();
        // playbackOrder starts from the stored order, so onResume only applies a real change.
        loadLastOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new ThumbnailGridAdapter(getActivity());
        // On API 33 and later both the image and video permissions are needed; earlier versions
        // check storage permission. The grid is filled now only when storage is readable and
        // permission is held; otherwise restartMediaScan fills it after a later grant.
        hasMediaPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PermissionUtil.hasImagePermission(getActivity())
                && PermissionUtil.hasVideoPermission(getActivity())
                : PermissionUtil.hasStoragePermission(getActivity());
        // 壁紙リスト取得処理の判定をSDKバージョンによって変える
        if (isExternalStorageReadable() && hasMediaPermission) {
            loadContents();
        }
        View view = inflater.inflate(R.layout.fragment_poster_slideshow, container, false);
        // タイトル設定
        ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_user_slideshow));
        // ツールバー設定
        setToolBar((Toolbar)view.findViewById(R.id.poster_slideshow_toolbar));
        // 戻るボタン
        showToolbarUpNavigationWithClickListener(true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setupFolderSpinner();
        setToolbarMenu(R.menu.menu_poster_main_settings, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                replaceFragment(new SettingFragment());
                return true;
            }
        });

        // キーを押したときのイベントを取得
        // ボタンを押した場合Fragmentにフォーカスを渡す
        view.setFocusableInTouchMode(true);
        // The root view takes focus so the key listener below receives the back key, which goes
        // through confirmExit just like the toolbar up button.
        view.requestFocus();
        view.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 戻るボタンを押したときの処理
                    confirmExit();
                    return true;
                }
                return false;
            }
        });

        // Sets up the uploader and its handler before any listener or the updateButtons call below
        // uses them.
        initUploader();
        clearButton = (TextView)view.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.onScrollIdle();
                clearContents();
            }
        });
        ImageView orderTextView = view.findViewById(R.id.btn_show_order_dialog);

        orderTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selection is saved before leaving for the order or BGM screens, so it can be
                // restored when the user returns.
                uploader.saveSelectedItems();
                openOrderDialog();
            }
        });

        bgmButton = view.findViewById(R.id.btn_bgm_settings);
        bgmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uploader.saveSelectedItems();
                openBgmSettings();
            }

        });

        storageProgress = (ProgressBar)view.findViewById(R.id.progress_storage);
        volumeFreeText = (TextView)view.findViewById(R.id.text_volume_free);
        volumeFullText = (TextView)view.findViewById(R.id.text_volume_full);
        unitGbFormat = getString(R.string.unit_memory_gb);
        unitMbFormat = getString(R.string.unit_memory_mb);
        updateStorageInfo(null);
        contentGrid = (GridView)view.findViewById(R.id.content_list_of_slideshow);
        contentGrid.setAdapter(adapter);
        contentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a multi-select gesture is in effect, so lifting the
                // finger after a drag does not toggle one more item.
                if (multiSelector.isMultiSelectionExecuted()) {
                    return;
                }
                ContentUtil.MediaItem item = (ContentUtil.MediaItem)adapter.getItem(position);
                if (item == null) {
                    return;
                }
                adapter.onScrollIdle();
                selectItem(position, item);
                updateButtons(uploader.getSelectedItemCount());
            }
        });
        TextView view_no_content = (TextView)view.findViewById(R.id.view_no_content);
        // The missing-permission message takes precedence over the mount error; the permission
        // request follows at once.
        if (!hasMediaPermission){
            view_no_content.setText(R.string.error_storage_permission_denied);
            requestStoragePermission();
        }else if (!isExternalStorageReadable()){
            view_no_content.setText(R.string.error_dialog_mount);//ストレージマウントエラーメッセージ
        }

        contentGrid.setEmptyView(view_no_content);
        contentGrid.setOnScrollListener(adapter.scrollListener);
        // selectedItems must exist before the multi-selector starts sending drag callbacks to this
        // fragment.
        selectedItems = new ArrayList();
        multiSelector = new GridMultiSelector(appGlobals.getApplicationContext(), contentGrid);
        multiSelector.setOnMultiSelectListener(this);

        footerButton = (CommonFooterButton)view.findViewById(R.id.operation_view);
        footerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While a wireless display is active the upload is refused with an error message.
                if (WirelessDisplayState.isWirelessDisplayActive()) {
                    sendErrorMessage(getHdmiErrorMessage());
                    return;
                }
                int selectedItemCount = uploader.getSelectedItemCount();
                if (selectedItemCount > 0) {
                    showUploadConfirm();
                }
            }
        });
        updateButtons(uploader.getSelectedItemCount());
        // The first load of device data; its results reach onContentsLoaded, onStorageStateLoaded
        // and onDataLoaded.
        loadContentsAsync(1);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is released and the grid detached from it before the view is dropped, and
        // any loading dialog still open is dismissed.
        adapter.release();
        contentGrid.setAdapter(null);
        DialogHelper.dismissProgressDialog(getActivity());
    }

    @Override
    public void onMultiSelectFinished() {
        // Ends a drag: refreshes the buttons and leaves selection mode, then clears lastPosition
        // and the saved states so the next drag starts fresh.
        updateButtons(uploader.getSelectedItemCount());
        adapter.endSelectionMode();
        lastPosition = -1;
        selectedItems.clear();
    }

    @Override
    public void onMultiSelectPrepare() {
    }

    @Override
    public void onMultiSelectRunning(int position) {
        // The anchor is the position onMultiSelectStart passed to selectItem.
        updateSelectionRange(selectedPosition, position);
    }

    @Override
    public void onMultiSelectStart(int position) {
        ContentUtil.MediaItem item = (ContentUtil.MediaItem)adapter.getItem(position);
        if (item == null) {
            return;
        }
        // lastPosition equals the start, so a first running callback at the same position is a
        // no-op.
        lastPosition = position;
        selectItem(position, item);
        updateButtons(uploader.getSelectedItemCount());
        adapter.startSelectionMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending device-not-found message is dropped so no dialog appears while the fragment is
        // paused.
        handler.removeMessages(HANDLE_MESSAGE_BOX);
        if (multiSelector.isMultiSelectionExecuting()) {
            // 選択が終了していなければ選択を終了させる
            // （onMultiSelectFinishedを呼ぶため）
            multiSelector.forceMultiSelectFinish();
            onMultiSelectFinished();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null){
            adapter.resetSelectedView();
        }

        // DeviceAddress復元
        DeviceAddressStore.restoreDeviceAddress(getActivity());

        AppEnums.SortOrder newOrder = getCurrentOrder();
        // An order changed on another screen is applied to the device; an Invalid or unchanged
        // order is skipped.
        if (newOrder != AppEnums.SortOrder.Invalid && playbackOrder != newOrder) {
            playbackOrder = newOrder;
            applySlideshowOrder();
        }
        loadContentsAsync(3);
        boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PermissionUtil.hasImagePermission(getActivity()) && PermissionUtil.hasVideoPermission(getActivity())
                : PermissionUtil.hasStoragePermission(getActivity());
        // Permission that was missing when the view was created and is granted now triggers a full
        // media reload; the flag ensures this happens once.
        if ((!hasMediaPermission)
            && hasPermission) {
            hasMediaPermission = true;
            restartMediaScan();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The selection is saved on every stop except when the user has confirmed leaving without
        // saving.
        if (!exiting) {
            uploader.saveSelectedItems();
        }
    }
}
