/*
 * Shows a text asset by streaming it into a TextView line by line on a background thread. onStart
 * clears the view and starts a reader running readerTask, and onStop ends it. The readerThread
 * field marks the one current reader: the loop, the posted UI updates and the cleanup each compare
 * it with their own thread, so a stopped or replaced reader stops appending. The asset path comes
 * from the provider if one is set, else from setAssetFile, and it is read when onStart runs; if
 * neither gives a path, nothing is started.
 */
package info;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;

public class AssetTextFragment extends BaseFragment {

    public interface AssetPathProvider {
        public String getPath();
    }

    private String assetFile = null;
    private AssetPathProvider pathProvider = null;
    private TextView textView;
    Editable editable;
    /**
     * Written under the fragment's lock by onStart, onStop and the reader's own cleanup, and read
     * by the reader without that lock, so it is volatile.
     */
    private volatile Thread readerThread;
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            BufferedReader reader = null;
            final Thread self = Thread.currentThread();
            try {
                InputStream stream = getActivity().getAssets().open(resolveAssetPath());
                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                // Checked before each line, so the loop ends at end of file or on the next line
                // after onStart or onStop has replaced or cleared readerThread.
                while (readerThread == self && (line = reader.readLine()) != null) {
                    final String text = line + "\n";

                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field when the posted runnable runs, not when it was
                            // queued. While the field is null, or once this reader is no
                            // longer the current one, queued lines are dropped.
                            final Editable target = editable;
                            if (target != null && readerThread == self) {
                                target.append(text);
                            }
                        }
                    });
                    ThreadUtil.sleep(22);
                }
            } catch (IOException | IllegalAccessException ignored) {
            } finally {
                IoUtils.closeQuietly(reader);
                synchronized (AssetTextFragment.this) {
                    // Clears the field only if no newer reader has taken it, so a reader that
                    // finishes late does not erase the current thread's reference.
                    if (readerThread == self) {
                        readerThread = null;
                    }
                }
            }
        }
    };

    private String resolveAssetPath() {
        return (pathProvider != null) ? pathProvider.getPath() : assetFile;
    }

    public void setPathProvider(AssetPathProvider provider) {
        pathProvider = provider;
    }

    public void setAssetFile(String file) {
        assetFile = file;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_info_asset_content_child,
                container, false);

        textView = (TextView) fragmentLayout.findViewById(R.id.text_asset_content);

        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stream the asset contents into the view line by line.
        String file = resolveAssetPath();
        if (file == null) {
            return;
        }

        synchronized (this) {
            if (readerThread != null) {
                // Nulling editable first makes the old reader's already queued lines get dropped
                // before the view is cleared and refilled.
                editable = null;
                readerThread.interrupt();
            }
        }

        editable = textView.getEditableText();
        editable.clear();

        synchronized (this) {
            readerThread = new Thread(readerTask);
            readerThread.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        synchronized (this) {
            if (readerThread != null) {
                readerThread.interrupt();
                readerThread = null;
            }
        }
    }
}
