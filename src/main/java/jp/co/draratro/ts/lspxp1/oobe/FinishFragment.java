/*
 * Final setup screen. Creating its view marks setup finished, clears the "oneshot_update_url"
 * preference, and starts a background pass that syncs the device clock and, before step two, its
 * language. It also plays a bundled tutorial video whose position and user-pause state survive
 * pause, resume and instance-state saving. The finish button hands over to the main screen and,
 * unless the device already reported mode Ready, starts a second pass that sets mode Ready, the
 * default poster theme and the Home topology. socMode links the two passes: the first writes it
 * and the second reads it.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.ble.BleAccess;
import app.log.Logger;
import app.notification.PreferenceStore;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;

import java.io.IOException;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;

public class FinishFragment extends BaseOobeFragment {
    /**
     * Tag passed by other screens when they replace the content with this fragment, so
     * FragmentManager can find it by that name.
     */
    public static final String TAG = "jp.co.draratro.ts.lspxp1.oobe.f";

    /**
     * ビデオプレイヤー
     */
    private VideoView videoView;
    /**
     * ビデオポジション
     */
    private int seekPosition = 0;
    /**
     * ポーズフラグ
     */
    private boolean pausedByUser = false;
    /**
     * 一時停止アイコン
     */
    private ImageView pauseIcon;
    /**
     * 規定のモード
     */
    private SocMode socMode = SocMode.Unknown;

    private void initializeDevice(final Context context) {
        // socMode is written by the thread from initDeviceWithRetry. If that read has not finished
        // or has failed, socMode is still Unknown and the initialisation runs anyway.
        if (socMode == SocMode.Ready) {
            return;
        }

        // OOBE完了後の初期処理
        Thread setTask = new Thread(new Runnable() {

            @Override
            public void run() {
                // The three steps run in order inside one try, so a BleError at any step skips the
                // rest; for example, a failure while setting the poster leaves the topology
                // unchanged. Nothing is retried.
                try {
                    setSocModeReady(context);
                    Logger.debug("Oobe initializing [mode] end");
                    BleAccess.getConnection(context).getPosterIfs().setPoster(PosterTheme.DEFAULT);
                    Logger.debug("Oobe initializing [theme] end");
                    setHomeTopology(context);
                    Logger.debug("Oobe initializing [NetworkTopology] end");
                } catch (BleError e) {
                    Logger.debug("Oobe initializing failed. " + e);
                }
            }
        });
        setTask.start();
    }

    private void resumeVideo() {
        // 最後に停止された位置から開始
        videoView.seekTo(seekPosition);
        // A user pause or finished playback keeps the video still at the restored position;
        // otherwise playback restarts and the icon is hidden.
        if (!pausedByUser) {
            videoView.start();
            pauseIcon.setVisibility(View.GONE);
        }
    }

    /**
     * BleError propagates to the caller, so the single catch in initializeDevice handles every
     * step's failure.
     */
    private void setSocModeReady(Context context)
            throws BleError {
        // 送信
        BleAccess.getConnection(context).getSocIfs().setAppMode(SocMode.Ready);
        Logger.debug("Exit initial setup: set mode Ready");
    }

    private void setHomeTopology(Context context)
            throws BleError {
        // 取得
        NetworkTopology topology = BleAccess.getConnection(context).getSocIfs().getNetworkTopology();
        // Read before write: the topology is sent only when it is not already Home.
        if (topology != NetworkTopology.Home) {
            // 送信
            BleAccess.getConnection(context).getSocIfs().setNetworkTopology(NetworkTopology.Home);
            Logger.debug("Exit initial setup: set topology Home");
        }
    }

    private void setDeviceLanguage(Context context, DeviceController ctl)
            throws IOException {
        // The tag comes from a string resource, so it follows the app's active locale resources.
        String languageTag = context.getString(R.string.projector_lang_code);
        // With a DeviceController the language is set through it. Without one, because there was
        // no usable endpoint or the connect failed, the BLE pass-through interface is used.
        if (ctl != null) {
            // DeviceControllerが作成された場合
            ctl.setLanguage(languageTag);
        } else {
            // ペアリング直後など
            BleAccess.getConnection(context).getWebApiPassThroghtIfs().setLanguage(languageTag);
        }
    }

    /**
     * retryCount starts at 0 from onCreateView. Each failed time or language step starts a fresh
     * thread with count+1 while count is below 3, so at most four attempts run (counts 0 to 3).
     * Each attempt redoes the mode and endpoint reads.
     */
    private void initDeviceWithRetry(final Context context, final int retryCount) {
        Thread task = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.debug("Oobe initializing [start]");
                DeviceController ctl = null;
                EndPoint ep = null;
                // A BLE failure here is only logged. socMode keeps its previous value and ep stays
                // null, which forces the pass-through path below.
                try {
                    socMode = BleAccess.getConnection(context).getSocIfs().getAppMode();
                    ep = BleAccess.getConnection(context).getDeviceIfs().getEndPoint();
                } catch (BleError ble) {
                    Logger.debug("BLE can not connect @ Oobe initializing");
                }
                boolean isValid = ep != null && ep.isValid();
                // A controller is attempted only for a valid endpoint that is not direct. Its host
                // is stored first and then read back from DeviceAddressStore as the connection
                // URL.
                if (isValid && !ep.isDirect()) {
                    Logger.debug("Oobe initializing [ep] " + ep.host);
                    DeviceAddressStore.saveAddress(context, ep.host);
                    try {
                        String url = DeviceAddressStore.getDeviceAddress(context);
                        // A missing stored address becomes an IOException, so it shares the
                        // connection-failure logging.
                        if (url == null) {
                            throw new IOException("url is null");
                        }
                        ctl = DeviceController.connect(url);
                    } catch (IOException io) {
                        Logger.debug(ep.host + " can not connect @ Oobe initializing. " + io);
                    }
                }
                Logger.debug("Oobe initializing [dc] " + (ctl != null));

                try {
                    syncDeviceTime(context, ctl);
                    // Language is sent only while OobeMainActivity reports being before step two;
                    // the time is synced on every attempt.
                    if (OobeMainActivity.isBeforeStepTwo()) {
                        setDeviceLanguage(context, ctl);
                    }
                } catch (IOException | BleError e) {
                    if (retryCount < 3) { // retry
                        initDeviceWithRetry(context, retryCount + 1);
                    }
                }
                // Logged whether the step succeeded or a retry was started.
                Logger.debug("Oobe initializing [time & language] end");
            }
        });
        task.start();
    }

    private void syncDeviceTime(Context context, DeviceController ctl)
            throws BleError {
        // The time is taken as whole Unix seconds just before sending.
        long currTime = DeviceTimeSync.currentUnixSeconds();
        // Same routing as the language: through the controller when one exists, otherwise through
        // the BLE pass-through chain.
        if (ctl != null) {
            // DeviceControllerが作成された場合
            ctl.setLocalTime(currTime);
        } else {
            // ペアリング直後など
            BleAccess.getConnection(context).getWebApiPassThroghtIfs().getWebApiPassThroghtIfs().setTime(currTime);
        }
    }

    /**
     * Toggle driven by the touch listener. Pausing records the position and sets pausedByUser, so
     * resumeVideo will not auto-start. Resuming clears the flag and continues from the player's
     * current position.
     */
    private void toggleVideoPlayback() {
        if (videoView.isPlaying()) {
            // 再生中の場合は一時停止
            videoView.pause();
            // 停止フラグ設定
            pausedByUser = true;
            // 現在のポジションを記録
            seekPosition = videoView.getCurrentPosition();
            // 一時停止アイコン表示
            pauseIcon.setVisibility(View.VISIBLE);
        } else {
            // 停止フラグクリア
            pausedByUser = false;
            // 一時停止アイコン非表示
            pauseIcon.setVisibility(View.GONE);
            // 継続再生
            videoView.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // オブジェクト生成
        View view = inflater.inflate(R.layout.fragment_oobe_finish, container, false);
        // プロダクト名取得
        String prodName = getString(R.string.name_product);
        // ビデオ説明
        TextView videoText = (TextView) view.findViewById(R.id.oobe_finish_video_title);
        videoText.setText(getString(R.string.oobe_title_video, prodName));
        // 配置説明
        TextView placeText = (TextView) view.findViewById(R.id.oobe_finish_caption);
        placeText.setText(getString(R.string.oobe_info_placement, prodName));

        // VideoView初期化
        videoView = (VideoView) view.findViewById(R.id.oobe_tutorial_video);
        // フォーカス
        videoView.requestFocus();
        // Resourceに含まれるビデオを設定
        String videoPath = "android.resource://" + getActivity().getPackageName() + "/"
                + R.raw.oobe_video;
        // The URI points at the raw resource oobe_video inside this app's own package.
        Uri videoUri = Uri.parse(videoPath);
        videoView.setVideoURI(videoUri);
        // ビデオビューにTouchイベントを追加し、再生・停止を可能
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 再生／一時停止切り替え
                toggleVideoPlayback();
                // Returning false leaves the touch event unconsumed, so the view's own handling
                // still runs.
                return false;
            }
        });
        // ビデオビュー再生完了時
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // When playback ends, the video is rewound to 0 and treated as user-paused, so a later
            // resume shows the start with the pause icon instead of replaying.
            @Override
            public void onCompletion(MediaPlayer mp) {
                // ポジションクリア
                seekPosition = 0;
                // 再生位置を0へ
                videoView.seekTo(seekPosition);
                // 一時停止
                videoView.pause();
                // 一時停止アイコン表示
                pauseIcon.setVisibility(View.VISIBLE);
                // 手動停止フラグ設定
                pausedByUser = true;
            }
        });

        // アイコン
        pauseIcon = (ImageView) view.findViewById(R.id.oobe_tutorial_pause_icon);
        // 復元を試す
        if (savedInstanceState != null) {
            // ポジション
            seekPosition = savedInstanceState.getInt("SeekPosition");
            // 再生/停止
            pausedByUser = savedInstanceState.getBoolean("PauseByUser");
            // 再生位置を設定
            videoView.seekTo(seekPosition);
        }

        // 終了ボタン
        CommonFooterButton finishButton = (CommonFooterButton)
                view.findViewById(R.id.oobe_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // メイン画面に切り替え
                ((OobeMainActivity) getActivity()).goToMain();
                // goToMain runs first; initializeDevice only needs the application context, which
                // stays valid after this screen leaves.
                initializeDevice(getActivity().getApplicationContext());
            }
        });
        // OOBE完了記録
        OobeMainActivity.markOobeFinished(getActivity().getApplicationContext());
        // Setup completion is recorded and the one-shot update URL flag is reset as soon as the
        // view is created, before the finish button is pressed.
        PreferenceStore.getInstance().putBoolean(getActivity().getApplicationContext(), "oneshot_update_url", false);

        // Time and language sync starts with retry count 0 every time the view is created,
        // including after recreation.
        initDeviceWithRetry(getActivity().getApplicationContext(), 0);

        StackTraceElement element = new Throwable().getStackTrace()[0];
        element.getClassName();
        element.getMethodName();
        return view;
    }

    @Override
    public void onPause() {
        // Pausing here does not set pausedByUser, so onResume restarts playback from the recorded
        // position; a video that is already paused keeps its earlier position.
        super.onPause();

        // 再生中の場合
        if (videoView.isPlaying()) {
            // 一時停止
            videoView.pause();
            // 現在再生位置を取得
            seekPosition = videoView.getCurrentPosition();
            // 一時停止アイコン表示
            pauseIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // resumeVideo seeks to seekPosition and starts playback only if the user has not paused
        // it.
        super.onResume();

        // ビデオ再生
        resumeVideo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones read back in onCreateView; the position is in milliseconds, as
        // returned by VideoView.getCurrentPosition.
        super.onSaveInstanceState(outState);

        // 再生位置を保存
        outState.putInt("SeekPosition", seekPosition);
        // 停止/再生
        outState.putBoolean("PauseByUser", pausedByUser);
    }
}
