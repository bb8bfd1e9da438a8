/*
 * Shows the update's license text with an agree button. onActivityCreated starts a thread that
 * parses a cached eula.xml through a SystemUpdateChecker set to EULA_INFO, falls back to the
 * remote source named by the "eula_url" key, and posts the parsed body text to eulaTextView. That
 * view is assigned in onCreateView, which runs before onActivityCreated, so it exists when the
 * thread posts. Agreeing replaces this screen with the update screen, and onStop interrupts the
 * loader.
 */
package app.firmware;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.log.Logger;

import java.io.File;

import jp.co.draratro.lspx001.R;

/**
 * アップデートの使用許諾表示画面
 */
public class SystemUpdateEulaFragment extends BaseFragment implements View.OnClickListener {

    private TextView eulaTextView;
    /**
     * Set in onActivityCreated and cleared only in onStop; the thread itself never resets it.
     */
    private Thread eulaThread;

    public SystemUpdateEulaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eulaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getActivity();
                // A detached fragment has no activity, and the thread then ends without loading
                // anything.
                if (context == null)
                    return;
                context = context.getApplicationContext();
                SystemUpdateChecker checker = new SystemUpdateChecker(context);
                checker.setFileKind(SystemUpdateChecker.FileKind.EULA_INFO);
                boolean succeed = false;
                String eulaInfoPath = "eula.xml";
                // The local copy is tried first; the network is used only when reading or parsing
                // it throws.
                File localPath = UpdateCache.getFile(context, eulaInfoPath);
                try {
                    checker.loadLocal(localPath).parse();
                    succeed = true;
                } catch (Exception e) {
                    Logger.error("SystemUpdate", "fetch EULA from local:" + e.toString());
                    // The unreadable cached file is deleted before falling back to the network.
                    UpdateCache.deleteFile(context, eulaInfoPath);
                }
                if (!succeed) {
                    try {
                        checker.loadRemote("eula_url").parse();
                    } catch (Exception e) {
                        Logger.error("SystemUpdate", "fetch EULA from network:" + e.toString());
                        UpdateCache.deleteFile(context, eulaInfoPath);
                        // When both sources fail, the file is removed again and the text view
                        // stays empty, with no dialog shown.
                        return;
                    }
                }
                // The text is copied out before clear() so the posted Runnable keeps it after the
                // checker is reset.
                final String eulaText = checker.getInfo().body.text;
                checker.clear();
                // The thread may not touch views, so the text is set on the UI thread through the
                // view's post.
                eulaTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        eulaTextView.setText(eulaText);
                    }
                });
            }
        });
        eulaThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_agree:
                // No record of the agreement is written here; this screen is removed and the
                // update screen opened.
                popBackStack2();
                replaceFragment(new SystemUpdateFragment());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_update_eula, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_update);
        showToolbarUpNavigation(true);
        rootView.findViewById(R.id.button_agree).setOnClickListener(this);

        eulaTextView = (TextView) rootView.findViewById(R.id.text_eula);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != eulaThread) {
            // Interrupts the loader when the screen stops and drops the reference; a later
            // onActivityCreated starts a new thread.
            eulaThread.interrupt();
            eulaThread = null;
        }
    }
}
