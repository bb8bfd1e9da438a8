/*
 * Shows localized notices in a list, loading them off the UI thread. reload starts one worker that
 * runs loadNotices. The worker then has the UI thread refill the adapter, pick a view state with
 * updateViews, store the latest notice id and hide the overlay. loadNotices filters by the saved
 * region, picks text by language, and records the id of the first notice it keeps in
 * latestNoticeId. onStart wires poster links to open MainActivity, so onCreateView must have
 * created the adapter first.
 */
package info;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ToastHelper;
import app.util.AppHelper;
import app.util.NetworkUtil;
import app.util.Prefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import notice.NoticeUpdater;

public class NoticeFragment extends BaseFragment {

    private NoticeAdapter adapter;
    /**
     * Zero means unset. The first notice kept in a load sets it, and it is saved only after a load
     * that has items while connected.
     */
    private int latestNoticeId;
    private ListView listView;
    private TextView emptyText;
    private Button retryButton;
    private ProgressOverlay loadingView;
    private Thread loadThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_info_notice,
                container, false);

        setToolBar((Toolbar)fragmentLayout.findViewById(R.id.info_notice_toolbar));
        setToolbarTitle(R.string.setting_item_notice);
        showToolbarUpNavigation(true);

        adapter = new NoticeAdapter(getActivity());
        listView = (ListView) fragmentLayout.findViewById(R.id.info_list);
        listView.setAdapter(adapter);

        loadingView = ProgressOverlay.attach(getActivity(), fragmentLayout);
        emptyText = (TextView) fragmentLayout.findViewById(R.id.info_notice_error);
        retryButton = (Button) fragmentLayout.findViewById(R.id.info_connect_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        reload();

        // Only below API 28 is the screen title spoken here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_notice));
        }
        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        adapter.setListener(new NoticeAdapter.PosterListener() {
            @Override
            public void onPosterSelected(int id) {

                popBackStack2();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setAction("ACTION_SHOW_POSTER");
                intent.putExtra("Id", id);

                startActivity(intent);
            }
        });
    }

    private List loadNotices() {
        List result = new ArrayList();

        List notices;
        try {
            // Any failure here yields an empty list, which updateViews then shows as the
            // no-information or not-connected state.
            notices = NoticeUpdater.loadNotices(getActivityEx());
        } catch (Exception ignore) {
            return result;
        }

        // If IllegalAccessException is thrown in this block, the notices gathered so far are
        // returned.
        try {
            Region region = Prefs.getRegion(getActivityEx());

            String tag = AppHelper.getLanguageTag();
            // Tags outside supportedLanguages fall back to en, e.g. pt becomes en.
            if (!supportedLanguages.contains(tag)) {
                tag = "en";
            }

            // Sorts ids as strings in descending order, so ids 9 and 10 come out as 9 then 10.
            Collections.sort(notices, new NoticeDateComparator());

            Iterator iter = notices.iterator();
            while (iter.hasNext()) {
                NoticeItem item = (NoticeItem) iter.next();

                List types = item.getRegions();
                Map contents = item.getContents();

                // A notice with no regions is shown everywhere. One with regions is shown only
                // when the saved region is known and its code is listed.
                if (types.isEmpty()
                        || (region != Region.Unknown && types.contains(region.code()))) {

                    String content;
                    // The text is the one for the language tag, else en, else the first entry the
                    // map's iterator gives. A notice with no contents at all is skipped.
                    if (!contents.containsKey(tag)) {
                        if (contents.containsKey("en")) {
                            content = (String) contents.get("en");
                        }
                        else if (contents.isEmpty()) {
                            continue;
                        }
                        else {
                            Map.Entry entry = (Map.Entry) contents.entrySet().iterator().next();
                            content = (String) contents.get(entry.getKey());
                        }
                    }
                    else {
                        content = (String) contents.get(tag);
                    }

                    result.add(content);
                    // Only the first kept notice sets latestNoticeId, which is the first in the
                    // sorted order; its id must parse as an int.
                    updateLatestId(item);
                }
            }

        } catch (IllegalAccessException ignore) {
        }

        return result;
    }

    private void updateLatestId(NoticeItem item) {
        if (latestNoticeId == 0) {
            latestNoticeId = Integer.parseInt(item.getId());
        }
    }

    /**
     * Picks one of three states. Offline shows the error text with retry. Connected with no items
     * shows the no-information text. Otherwise the list is shown and refreshed.
     */
    private void updateViews() {

        try {
            if (!NetworkUtil.isConnected(getActivityEx())) {
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.info_not_connect_internet));
            } else if (adapter.getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                emptyText.setText(getString(R.string.info_no_information));
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

        } catch (IllegalAccessException e) {

        }
    }

    /**
     * Uses the same checks that updateViews treats as offline or empty, so a failed load keeps the
     * id stored earlier. On success it also resets the page count through the Application, which
     * must be an AppGlobals.
     */
    private void saveLatestNoticeId() {
        try {
            // Not save latest notice id if error happened.
            if (!NetworkUtil.isConnected(getActivityEx()) || adapter.getCount() == 0) {
                return;
            }

            Prefs.putInt(getActivityEx(), "latest_notice_id", latestNoticeId);

            Application application = getActivityEx().getApplication();
            ((AppGlobals)application).setPageCount(0);
        }
        catch (IllegalAccessException e) {
        }
    }

    /**
     * A call while a load is running only shows the overlay and announcement again; that load's UI
     * callback hides the overlay.
     */
    private void reload() {
        loadingView.fadeIn();
        ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));

        if (loadThread == null) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final List notices = loadNotices();

                    try {
                        // Adapter changes and view updates happen on the UI thread, while
                        // loadNotices itself ran on the worker.
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.clear();
                                for (String text : (List<String>) notices) {
                                    adapter.add(text);
                                }

                                updateViews();
                                saveLatestNoticeId();

                                loadingView.fadeOut();
                            }
                        });
                    }
                    catch (IllegalAccessException ignore) {

                    }

                    // The field is cleared as soon as the UI work is posted rather than after it
                    // runs, so a new reload can start before the adapter is refilled.
                    loadThread = null;
                }
            });
            loadThread.start();
        }
    }

    /**
     * Casts both arguments to NoticeItem, so it can only sort lists of notices.
     */
    private static class NoticeDateComparator implements Comparator, Serializable {

        public int compareNotices(NoticeItem o1, NoticeItem o2) {
            String d1 = o1.getId();
            String d2 = o2.getId();

            return d2.compareTo(d1);
        }

        @Override
        public int compare(Object first, Object second) {
            return compareNotices((NoticeItem) first, (NoticeItem) second);
        }
    }

    /**
     * Language tags that have their own notice text, matched exactly against
     * AppHelper.getLanguageTag().
     */
    private final static List supportedLanguages = Arrays.asList(new String[] {
            "ja", "en-US", "en", "de", "es", "fr", "it", "zh-Hans", "zh-Hant",
    });

}
