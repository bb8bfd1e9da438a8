/*
 * Lets the user choose the language of the device whose address DeviceAddressStore holds, through
 * a DeviceController. On activity creation a background thread fetches the available and selected
 * codes, and the UI thread lists them with the selected one first. Tapping a row asks for
 * confirmation and checks the row at once. A second thread then sends the code, and its result
 * comes back to the UI thread, which shows an error dialog and restores the reported selection
 * when the device did not switch. loadThread and applyThread are non-null while their work runs,
 * so neither operation starts twice, and no load happens while WirelessDisplayState reports
 * active.
 */
package app.language;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.ble.BaseFragment;

import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import util.VersionUtils;

import device.state.WirelessDisplayState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.models.SettingsLanguage;

public class LanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String screenName = "x.c";
    @Override
    protected String getScreenName() {
        return screenName;
    }

    private ListView listView;
    ProgressOverlay progressOverlay;
    private RelativeLayout rootLayout;

    /**
     * Non-null while a load runs and set back to null at the end of that thread, so a second
     * loadLanguages call returns at once during a load.
     */
    private Thread loadThread;
    /**
     * Non-null from startLanguageChange until ApplyTask finishes; onItemClick and
     * startLanguageChange return early while it is set.
     */
    Thread applyThread;

    // 選択中の言語を先頭に、残りは各言語自身での表示名順に並べる
    private Comparator languageOrder = new Comparator() {
        // A selected item1 sorts first and a selected item2 sorts after. Otherwise native names
        // compare with String.compareTo, by UTF-16 code units rather than locale collation, so
        // "Deutsch" comes before "日本語" because 'D' is lower than '日'.
        int compareItems(LanguageItem item1, LanguageItem item2) {
            if (item1.isSelected())
                return -1;

            if (item2.isSelected())
                return 1;

            return item1.getNativeName().compareTo(item2.getNativeName());
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((LanguageItem)object1, (LanguageItem)object2);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has set progressOverlay and listView, both of
        // which loadLanguages and its callback use.
        loadLanguages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_language, container, false);

        // ツールバー設定
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        // The title is a string resource formatted with the product name; if the context accessor
        // throws, the title stays unset.
        try {
            setToolbarTitle(MessageFormatter.format(getContextEx(),R.string.setting_item_language, AppHelper.getProductName(getContextEx())));
        } catch (IllegalAccessException e) {
        }
        showToolbarUpNavigation(true);

        progressOverlay = ProgressOverlay.attach(getActivity(), rootView);

        listView = (ListView)rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // フラグメントタイトルを設定する
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.setting_language);
        // API 28 and later get an accessibility pane title on the root layout; older versions
        // announce the same text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootLayout.setAccessibilityPaneTitle(MessageFormatter.format(getContext(), R.string.setting_item_language, AppHelper.getProductName(getContext())));
        } else {
            ToastHelper.announce(getContext(),MessageFormatter.format(getContext(), R.string.setting_item_language, AppHelper.getProductName(getContext())));
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps are ignored while a change is still being sent.
        if (applyThread != null)
            return;

        LanguageItem item = (LanguageItem)listView.getAdapter().getItem(position);
        if (item == null)
            return;

        // Only the OK button acts; cancel has no listener, so the list stays as it was.
        try {
            String title = getContextEx().getString(R.string.dialog_title_language);
            String msg   = MessageFormatter.format(getContextEx(), R.string.dialog_set_language, AppHelper.getProductName(getContextEx()), item.getDisplayName());
            DialogHelper.showOkCancelMessage(getActivityEx(), title, msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLanguageChange(item);
                    }
                },
                null
            );
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Returns the first checked item in adapter order, or null when none is checked, as when the
     * selected code matched none of the available codes.
     */
    private LanguageItem getSelectedItem() {
        for (int index = 0; index < listView.getAdapter().getCount(); index++) {
            LanguageItem item = (LanguageItem)listView.getAdapter().getItem(index);
            if (item.isSelected())
                return item;
        }

        return null;
    }

    /**
     * Blocking device I/O on a new connection to the stored address; it is called only from
     * loadThread.
     */
    private SettingsLanguage fetchLanguages() throws IOException, IllegalAccessException {
        String BDAddress = DeviceAddressStore.getDeviceAddress(getContextEx());
        DeviceController controller = DeviceController.connect(BDAddress);
        return controller.getAvailableLanguages();
    }

    /**
     * Builds a new adapter each time, dropping earlier items and their flags;
     * LanguageAdapter.getView inflates its own row, so it does not use the 0 resource id.
     */
    private void showLanguages(final String[] languageList, final String languageName) {
        // 取得したリストと選択言語をリストに表示する
        try {
            // 表示用リストを作る
            List itemList = new ArrayList<LanguageItem>();
            // Each code becomes an item that is checked when it equals languageName exactly; with
            // "en" selected among {"ja", "en"}, only the "en" item is checked.
            for (String language : languageList) {
                LanguageItem listItem = LanguageItem.fromCode(language);
                listItem.setSelected(language.compareTo(languageName) == 0);
                itemList.add(listItem);
            }
            // ソートする
            Collections.sort(itemList, languageOrder);
            // 設定する
            listView.setAdapter(new LanguageAdapter(getContextEx(), 0, itemList));
        } catch(IllegalAccessException e) {
        }
    }

    /**
     * Checks each row whose code equals languageName, unchecks the rest and refreshes the list;
     * both callers run on the UI thread. The order is not re-sorted, so a newly checked row stays
     * where it is.
     */
    final void updateSelection(final String languageName) {
        for (int index = 0; index < listView.getAdapter().getCount(); index++) {
            LanguageItem item = (LanguageItem)listView.getAdapter().getItem(index);
            item.setSelected(item.getCode().compareTo(languageName) == 0);
        }
        ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread with the fetch result; a null list or a null selected code, which the
     * load thread passes after any failure, leads to an error dialog whose button leaves the
     * screen.
     */
    private void onLanguagesLoaded(final String[] languageList, final String languageName) {
        // リストをクリアする
        listView.setAdapter(null);

        try {
            if (languageList == null || languageName == null) {
                // 取得できなかったので、ダイアログでエラー通知する
                final String title = getContextEx().getString(R.string.dialog_not_get);
                String    msg   = MessageFormatter.format(getContextEx(), R.string.error_dialog_not_found_projector, AppHelper.getProductName(getContextEx()));

                try {
                    // When isVersionAtLeast returns false for "1.5.1", the message instead asks
                    // the user to update; a VersionFormatException keeps the not-found message.
                    if (!AppHelper.isVersionAtLeast(getContextEx(), "1.5.1"))
                        msg = MessageFormatter.format(getContextEx(), R.string.error_not_update_by_ver, AppHelper.getProductName(getContextEx()), getContextEx().getString(R.string.setting_item_update));
                }
                catch (VersionUtils.VersionFormatException e) { }

                // 一覧に戻る
                DialogHelper.showMessageDialogWithListener(getActivityEx(), title, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                });
            } else {
                showLanguages(languageList, languageName);
            }
        } catch (IllegalAccessException e) { }
    }

    /**
     * Sends the new code over a new connection and returns the code the controller reports back,
     * which ApplyTask turns into its result.
     */
    final String applyLanguage(LanguageItem item) throws IOException, IllegalAccessException {
        String BDAddress = DeviceAddressStore.getDeviceAddress(getContextEx());
        DeviceController controller = DeviceController.connect(BDAddress);
        return controller.setLanguage(item.getCode());
    }

    /**
     * Runs on applyThread and holds the fragment, the item checked before the tap and the
     * requested item.
     */
    private class ApplyTask implements Runnable {
        final LanguageFragment fragment;

        final LanguageItem previousItem;
        final LanguageItem newItem;

        ApplyTask(LanguageFragment fragment, LanguageItem previousItem, LanguageItem newItem) {
            this.fragment      = fragment;
            this.previousItem  = previousItem;
            this.newItem       = newItem;
        }

        /**
         * Posted to the UI thread with the language the device reported, or the previous item when
         * the request failed.
         */
        private class ApplyResult implements Runnable {
            final ApplyTask task;
            final LanguageItem item;

            ApplyResult(ApplyTask task, LanguageItem item) {
                this.task          = task;
                this.item          = item;
            }

            /**
             * After the error dialog closes, moves the check to the language held in the result.
             */
            private class ResultDismissListener implements DialogInterface.OnDismissListener {
                final ApplyResult result;

                ResultDismissListener(ApplyResult result) {
                    this.result        = result;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    result.task.fragment.updateSelection(result.item.getCode());
                }
            }

            @Override
            public void run() {
                // プログレスダイアログを消す
                task.fragment.progressOverlay.fadeOut();

                // The completion announcement is made whether or not the change succeeded.
                ToastHelper.announce(task.fragment.getContext(), task.fragment.getContext().getString(R.string.dialog_title_complete));

                // The dialog opens only when a result exists and differs from the request. With
                // previous "en", requested "fr" and a failing send, item is "en", so the dialog
                // opens and dismissing it checks "en" again. With no previous item, item is null
                // and the early check stays.
                if (item != null && !item.equals(task.newItem)) {
                    // その他のエラー時は、エラーダイアログを出す
                    try {
                        String title = task.fragment.getContextEx().getString(R.string.error_setting);
                        String msg   = MessageFormatter.format(task.fragment.getContextEx(), R.string.error_dialog_not_found_projector, AppHelper.getProductName(task.fragment.getContextEx()));
                        DialogHelper.showHighPriorityMessageWithDismiss(task.fragment.getActivityEx(), title, msg, new ResultDismissListener(this));
                    } catch (IllegalAccessException e) { }
                }
            }
        }

        public void run() {
            // Falls back to the previous item: any Throwable from the send, including the one
            // fromCode throws when the returned code is null, leaves this value.
            LanguageItem result = previousItem;

            try {
                String resultLanguage = fragment.applyLanguage(newItem);
                result = LanguageItem.fromCode(resultLanguage);
            } catch (Throwable ex) {
            } finally {
                // In finally, so the UI is notified and applyThread is cleared after a failure
                // too; applyThread is cleared only after the result is posted.
                try {
                    fragment.getActivityEx().runOnUiThread(new ApplyResult(this, result));           // 実行結果をUIスレッドに通知する
                } catch (IllegalAccessException e) { }
                fragment.applyThread = null;
            }
        }
    }

    /**
     * Saves the current selection before checking the tapped row so ApplyTask can restore it, then
     * covers the list with the overlay while the new thread sends the change.
     */
    private void startLanguageChange(LanguageItem item) {
        if (applyThread != null)
            // 実行中
            return;

        final LanguageItem previousItem = getSelectedItem();      // 次へ進まなければ元に戻す
        updateSelection(item.getCode());                          // とりあえずチェックを付けてみる

        try {
            progressOverlay.show(getContextEx().getString(R.string.dialog_setting));
            ToastHelper.announce(getContext(), getContextEx().getString(R.string.dialog_setting));
        } catch (IllegalAccessException e) { }

        applyThread = new Thread(new ApplyTask(this, previousItem, item));
        applyThread.start();
    }

    /**
     * While a wireless display is active it shows a dialog that leaves the screen and starts no
     * thread; otherwise it shows the overlay and fetches on loadThread.
     */
    private void loadLanguages() {
        if (loadThread != null)
            return;

        try {
            if (WirelessDisplayState.isWirelessDisplayActive()) {
                // HDMI または Miracast 時のみ 言語選択不可

                // 取得できなかったので、ダイアログでエラー通知する
                final String title = getContextEx().getString(R.string.dialog_not_get);
                String[]  args  = {
                        getContextEx().getString(R.string.name_hdmi)
                };
                String    msg   = MessageFormatter.format(getContextEx(), R.string.error_dialog_cant_setting_because_hdmi_or_miracast, args);

                // 一覧に戻る
                DialogHelper.showMessageDialogWithListener(getActivityEx(), title, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                });
                return;
            }

            // 読み込み中を表示
            progressOverlay.show(getContextEx().getString(R.string.dialog_getting));
        } catch (IllegalAccessException e) {
            // If a context accessor throws, the trace is printed and loading still starts,
            // possibly without the overlay.
            e.printStackTrace();
        }

        // 別スレッドで読み込みを行うようにする
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null after any failure, which the UI callback receives as two nulls and so
                // shows the error dialog.
                SettingsLanguage lang = null;
                // プロジェクタから取得する
                try {
                    lang = fetchLanguages();
                } catch (Throwable e) {
                    e.printStackTrace();
                    // 例外はすべて無視する
                } finally {
                    try {
                        // Both values are null when lang is null; otherwise they are read from the
                        // object as the controller returned it.
                        final String[] list = (lang != null) ? lang.available : null;
                        final String selectedLang = (lang != null) ? lang.selected : null;

                        // 取得結果をUIスレッドに通知する
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // プログレスダイアログを消す
                                progressOverlay.fadeOut();

                                // リストを再構築する
                                onLanguagesLoaded(list, selectedLang);
                            }
                        });
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }

                    // Cleared even when posting to the UI failed, so a later loadLanguages call
                    // can start again.
                    loadThread = null;
                }
            }
        });
        loadThread.start();
    }
}
