/*
 * Base class for the setup-flow screens. It swaps the next screen into the shared
 * R.id.oobe_fragment_root container and offers a BLE pairing check. It also wraps getActivity() so
 * that a detached fragment raises a checked IllegalAccessException instead of yielding null. Every
 * replaceFragment variant funnels into replaceFragmentInternal. One resume listener can be
 * registered; it is stored under lock and called from onResume after the framework resume and a
 * debug log, so registration, removal and notification never interleave.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import app.base.ResumeAware;
import app.ble.BleAccess;
import app.log.Logger;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * OOBE用Fragmentの基底クラス
 *
 */
public abstract class BaseOobeFragment extends Fragment implements ResumeAware {
    /**
     * ログ用タグ
     */
    private final static String LOG_TAG = "jp.co.draratro.ts.lspxp1.oobe.a";

    /**
     * ロックオブジェクト
     */
    private final Object lock = new Object();

    /**
     * フラグメント置換（画面遷移）を行う
     * @param fragment    置換用Fragment
     */
    protected void replaceFragment(Fragment fragment) {
        // Plain transition with no arguments and no tag, so the new fragment is added untagged.
        replaceFragmentInternal(fragment, null, null);
    }

    /**
     * ペアリング済みかどうかの確認
     * @return    true; ペアリング済み
     */
    protected boolean hasPairedDevice() {
        // Pairing is inferred from a successful read of the device's own name over BLE. Any
        // BleError, such as when nothing is paired, or a detached fragment leaves the result
        // false.
        boolean result = false;
        try {
            BleAccess.getConnection(getContextEx()).getPairingIfs().getMyName();
            result = true;
        } catch (BleError e) {
            // 未ペアリングなど
        } catch (IllegalAccessException e) {
            // Activityが取得できない場合
        }
        return result;
    }

    /**
     * リージュームリスナーの登録
     * @param listener    登録するリージュームリスナーのインスタンス
     * @Override ResumeAware
     */
    @Override
    public void setOnResumeListener(ResumeListener listener) {
        // Replaces any earlier listener, since only one is held at a time; the lock pairs with the
        // read in onResume.
        synchronized (lock) {
            resumeListener = listener;
        }
    }
    /**
     * Current resume listener, or null; this class reads and writes it only while holding lock.
     */
    protected ResumeListener resumeListener;
    /**
     * リージュームリスナーの登録解除
     * @Override ResumeAware
     */
    @Override
    public void removeOnResumeListener() {
        synchronized (lock) {
            resumeListener = null;
        }
    }

    /**
     * フラグメント置換（画面遷移）を行う
     * @param fragment
     *            置換用Fragment
     */
    protected void replaceFragmentWithArgs(Fragment fragment, Bundle args) {
        replaceFragmentInternal(fragment, args, null);
    }

    /**
     * フラグメント置換（画面遷移）を行う
     * @param fragment    置換用Fragment
     * @param tag        遷移先に設定するタグ
     */
    protected void replaceFragmentInternal(Fragment fragment, Bundle args, String tag) {
        // A null manager means the fragment is not attached, so the transition is skipped without
        // error.
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        // The transaction is not added to the back stack, so Back does not return to the replaced
        // screen. It is committed with commitAllowingStateLoss, which does not throw if the
        // activity has already saved its state.
        FragmentTransaction transaction = manager.beginTransaction();
        // アニメーションを有効化
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Null args leaves whatever arguments the fragment already carries.
        if (args != null) {
            fragment.setArguments(args);
        }

        // A null or empty tag adds the fragment untagged; a tag such as FinishFragment.TAG lets
        // FragmentManager look the fragment up by that name.
        if (!TextUtils.isEmpty(tag)) {
            transaction.replace(R.id.oobe_fragment_root, fragment, tag);
        } else {
            transaction.replace(R.id.oobe_fragment_root, fragment);
        }
        // コミット
        transaction.commitAllowingStateLoss();
    }
    /**
     * フラグメント置換（画面遷移）を行う
     * @param fragment    置換用Fragment
     * @param tag        遷移先に設定するタグ
     */
    protected void replaceFragment(Fragment fragment, String tag) {
        replaceFragmentInternal(fragment, null, tag);
    }

    /**
     * Synchronized on this, like onAttach and onDetach, so the lookup cannot run while either
     * callback is in progress; it throws instead of returning null when detached.
     */
    public synchronized FragmentActivity getActivityEx() throws IllegalAccessException {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalAccessException("getActivity() returned null");
        }
        return activity;
    }

    /**
     * Returns the application context of the attached activity, which outlives the activity
     * itself; it throws when detached or when no application context is available.
     */
    public synchronized Context getContextEx() throws IllegalAccessException {
        Context activity = getActivity();
        if (activity == null) {
            throw new IllegalAccessException("getActivity() returned null");
        }
        Context contextEx = activity.getApplicationContext();
        if (contextEx == null) {
            throw new IllegalAccessException("getApplicationContext() returned null");
        }
        return contextEx;
    }

    public Fragment getFragment() {
        return this;
    }

    /**
     * Synchronized only to share the instance lock with getActivityEx and getContextEx.
     */
    @Override
    public synchronized void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public synchronized void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(LOG_TAG, "onResume");

        // Notification runs under lock, so a concurrent setOnResumeListener or
        // removeOnResumeListener waits until the callback returns.
        synchronized (lock) {
            if (resumeListener != null) {
                // リージュームリスナーに通知
                resumeListener.onResumed();
            }
        }
    }
}
