/*
 * Settings screen for update options. Two switches save the notification and auto-download flags
 * to Prefs and reschedule SystemUpdateService, a badge shows when UpdateCache reports an available
 * update, and a button opens the confirmation screen. onCreateView wires the listeners, applies
 * the stored values through setCheckedFromCode, then clears any forced-update flag and the check
 * state. A debug button sets the forced-update flag after rapid clicks and clears it again on a
 * long press. Every getContextEx call can throw IllegalAccessException, which is swallowed, so the
 * remaining steps of that block are silently skipped.
 */
package app.firmware;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.base.BaseFragment;
import app.util.Prefs;
import app.util.ToastHelper;
import app.util.ViewUtil;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.oobe.SettingSwitchItemView;
import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.Direction;
import jp.co.draratro.ts.lspxp1.util.view.DirectionalNavigator;
import jp.co.draratro.ts.lspxp1.util.view.NavigationCallback;
import jp.co.draratro.ts.lspxp1.util.view.RapidClickDetector;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;

/**
 * アップデート設定表示画面
 */
public class SettingUpdateFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener, CheckedChangeListener,
        MainActivity.FragmentRefreshListener, NavigationCallback {

    // 更新通知
    private SwitchFromUser switchUpdateNotification;
    // 自動更新
    private SettingSwitchItemView switchAutoUpdate;

    /**
     * Polled once per debug-button click in triggerDebugUpdate; the force flag is set only when it
     * reports a rapid series.
     */
    private RapidClickDetector rapidClickDetector = new RapidClickDetector();
    /**
     * Assigned in onCreateView; onStart, refresh and the notification switch handler all change
     * its visibility.
     */
    private View badgeUpdate;
    /**
     * Kept only so triggerDebugUpdate can play the click sound on it.
     */
    private View layoutUpdateNotification;

    // 上上下下左右左右の入力シーケンス
    private DirectionalNavigator navigator = new DirectionalNavigator(0,
            new Direction[]{Direction.Up, Direction.Up, Direction.Down, Direction.Down, Direction.Left,
                    Direction.Right, Direction.Left, Direction.Right, Direction.None, Direction.None}, this);

    public SettingUpdateFragment() {
    }
    
    /**
     * 連打された場合、強制アップデートを有効にする
     */
    private void triggerDebugUpdate() {
        try {
            // The sound plays only when the force flag is about to be set, so an ordinary single
            // click stays silent.
            if (rapidClickDetector.isRapidClick()) {
                layoutUpdateNotification.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                SystemUpdateChecker.setForceUpdate(getContextEx(), true);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * 設定をリセットする
     */
    private void resetUpdateSettings() {
        try {
            // Runs on every view creation and on a long press of the debug button, so a forced
            // update set by rapid clicks does not outlive the screen being rebuilt.
            SystemUpdateChecker.setForceUpdate(getContextEx(), false);
            SystemUpdateChecker.resetCheckState(getContextEx());
        } catch (IllegalAccessException ignored) {
        }
    }

    @Override
    public void refresh() {
        try {
            Context context = getContextEx();
            // Fades the badge in only while it is hidden, so repeated refresh calls do not replay
            // the animation; this method never hides the badge.
            if (UpdateCache.isUpdateAvailable(context) && (badgeUpdate.getVisibility() != View.VISIBLE)) {
                ViewUtil.fadeIn(badgeUpdate, 789);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean byUserOperation) {
        // スイッチ切り替えではないトリガーで発生した場合、制御を戻す
        if (!byUserOperation) {
            // setCheckedFromCode in onCreateView arrives here with byUserOperation false, so
            // restoring stored values neither rewrites Prefs nor enqueues the service.
            return;
        }

        try {
            int id = buttonView.getId();

            if (id == R.id.switch_update_notification) {
                // Same key and default true as the read in onCreateView; a mismatch would make the
                // switch show a different value than it saved.
                Prefs.putBoolean(buttonView.getContext(), "updater_notification", isChecked);
                if (isChecked) {
                    // ローカルにアップデートがある場合、バッジ表示を行う
                    Context applicationContext = getActivity().getApplicationContext();
                    if (null != badgeUpdate) {
                        // Visibility is set directly first and the matching fade is then run on
                        // top, so the badge ends visible only when UpdateCache still reports an
                        // update.
                        badgeUpdate.setVisibility(UpdateCache.isUpdateAvailable(applicationContext) ? View.VISIBLE : View.GONE);
                        if (UpdateCache.isUpdateAvailable(applicationContext)) {
                            ViewUtil.fadeIn(badgeUpdate, 789);
                        } else {
                            ViewUtil.fadeOut(badgeUpdate);
                        }
                    }
                }
                // The service is enqueued with the new state in both directions; turning the
                // switch off also clears the posted notification and fades out a visible badge.
                SystemUpdateService.enqueueUpdate(getContextEx(), isChecked);
                if (!isChecked) {
                    // 更新通知をクリア
                    SystemUpdateService.cancelUpdateNotification(getContextEx());
                    // バッジを非表示にする
                    if (badgeUpdate.getVisibility() == View.VISIBLE) {
                        ViewUtil.fadeOut(badgeUpdate);
                    }
                }
            } else if (id == switchAutoUpdate.getSwitchId()) {
                // This key must match the one read in onCreateView; the service is re-enqueued the
                // same way as for the notification switch.
                Prefs.putBoolean(buttonView.getContext(), "updater_auto_download_110", isChecked);
                SystemUpdateService.enqueueUpdate(getContextEx(), isChecked);
            }
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_update_notification:
                // Tapping anywhere on the row flips the switch, making the whole row act as its
                // touch target.
                switchUpdateNotification.setChecked(!switchUpdateNotification.isChecked());
                break;
            case R.id.button_update:
                // The confirmation screen runs its own update check when it is created.
                replaceFragment(new SystemUpdateConfirmFragment());
                break;
            case R.id.button_update_debug:
                triggerDebugUpdate();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting_update, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_update);
        showToolbarUpNavigation(true);

        try {
            v.findViewById(R.id.layout_update_notification).setOnClickListener(this);
            v.findViewById(R.id.button_update).setOnClickListener(this);
            v.findViewById(R.id.button_update_debug).setOnClickListener(this);
            // The same button counts rapid clicks to force an update and uses a long press to undo
            // that through resetUpdateSettings.
            v.findViewById(R.id.button_update_debug).setOnLongClickListener(this);
            switchUpdateNotification = (SwitchFromUser) v.findViewById(R.id.switch_update_notification);
            switchAutoUpdate = (SettingSwitchItemView) v.findViewById(R.id.switch_update_auto);
            switchAutoUpdate.setSummary(getContextEx().getString(R.string.setting_item_info_auto_dl));

            // Listeners are attached before the stored values are applied, which are set from
            // code so that onCheckedChanged skips them.
            switchUpdateNotification.setOnCheckedChangeListener(this);
            switchAutoUpdate.setOnCheckedChangeListener(this);
            Context context = inflater.getContext();
            boolean notifEnabled = Prefs.getBoolean2(context, "updater_notification", true);
            switchUpdateNotification.setCheckedFromCode(notifEnabled);
            boolean autoDlEnabled = Prefs.getBoolean2(context, "updater_auto_download_110", true);
            switchAutoUpdate.setCheckedFromCode(autoDlEnabled);

            badgeUpdate = v.findViewById(R.id.badge_update);
            layoutUpdateNotification = v.findViewById(R.id.layout_update_notification);

            // Runs after the switches are restored and after badgeUpdate and
            // layoutUpdateNotification are found, clearing any leftover forced update each time
            // the view is built.
            resetUpdateSettings();
        } catch (IllegalAccessException ignored) {
        }

        // On versions before P the screen title is announced for accessibility when the view is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_update));
        }

        return v;
    }

    @Override
    public void showNotice() {

    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() != R.id.button_update_debug) {
            // Long presses on any other view are left unconsumed.
            return false;
        }

        resetUpdateSettings();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the fragment is detached the badge keeps its previous visibility.
        if (null != getActivity()) {
            Context applicationContext = getActivity().getApplicationContext();
            // Unlike refresh, this sets visibility immediately without a fade, matching the badge
            // to the cache every time the screen starts.
            badgeUpdate.setVisibility(UpdateCache.isUpdateAvailable(applicationContext) ? View.VISIBLE : View.GONE);
        }

    }
}
