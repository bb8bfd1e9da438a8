/*
 * Shows a tabbed pager of poster lists and decides which tab opens. A focus poster passed in the
 * arguments wins; otherwise the tab follows the current theme stored in preferences. On a first
 * start with no focus poster, the device is asked for its current theme through
 * PosterThemeController. When the reported theme differs from the stored one, onPageSelected
 * switches to the matching tab and reloads that tab's list. The selected tab is kept in a static
 * field that other classes can query, and onCreate resets it to -1.
 */
package app.poster;

import app.ble.BleCommandDefs.BleCommandType;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.poster2.PosterUtils;
import app.projector.SettingFragment;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * ポスターを一覧するFragment.
 */
public class PosterMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public static final String TAG = "j.e";

    /**
     * Sentinel meaning no poster is focused; focusPage keeps this value unless the arguments ask
     * for a focus poster.
     */
    private static final int defaultPage = PosterThemeUtils.getUnknownThemeValue();
    /**
     * Shared by every instance and read through isPageOneSelected; -1 means no tab has been chosen
     * yet, which onResume and onStart both test.
     */
    private static int currentPage = -1;

    private ViewPager viewPager;
    private PosterPagerAdapter pagerAdapter;
    private PosterThemeController controller;
    /**
     * Set in onStop so that the next onStart rereads the stored theme, which may have changed
     * while the fragment was stopped.
     */
    private boolean pendingRefresh = false;
    private String currentTheme = null;

    /**
     * Comes from the scroll_position argument; onResume turns it into the adapter's animation
     * switch.
     */
    private boolean scrollPosition;

    private int focusPage = defaultPage;

    private void loadCurrentTheme() {
        currentTheme = PosterUtils.getCurrentThemeFromPreference(getActivity());
    }

    private int getThemePageIndex() {
        // currentThemeの値からタブ番号を求める
        return PosterUtils.isSelectedWeatherOrClock(currentTheme) ? 0 : 1;
    }

    private int getPosterPageIndex(int poster) {
        // 指定されたポスターの値からタブ番号を求める
        return PosterThemeUtils.isClockTheme(poster) ? 0 : 1;
    }

    /**
     * Returns false when the stored theme is null or empty, so any reported theme then counts as a
     * change.
     */
    private boolean isCurrentTheme(String theme) {
        return !TextUtils.isEmpty(currentTheme) && currentTheme.equals(theme);
    }

    static boolean isPageOneSelected() {
        return currentPage == 1;
    }

    private static void setCurrentPage(int page) {
        currentPage = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadCurrentTheme();

        controller = new PosterThemeController(getActivity());

        // Arguments are read only on a fresh creation; after a state restore, focusPage and
        // scrollPosition keep their defaults. Example: is_focus_poster true with focused_poster_id
        // 5 sets focusPage to 5, and onResume then opens the tab for poster 5.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();

            if (bundle != null) {
                final Bundle bundleFocusId = bundle;
                focusPage = bundleFocusId.getBoolean("is_focus_poster") ?
                        bundleFocusId.getInt("focused_poster_id") : defaultPage;

                scrollPosition = bundleFocusId.getBoolean("scroll_position");
            }
        }

        // Resetting the tab here makes onStart treat the fragment as not yet placed, which allows
        // fetchCurrentTheme to run when no poster is focused.
        setCurrentPage(-1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_poster_main, container, false);

        Toolbar toolbar = view.findViewById(R.id.poster_main_toolbar);
        setToolBar(toolbar);
        String title = getString(R.string.top_change_poster);
        setToolbarTitle(title);
        showToolbarUpNavigation(true);

        setToolbarMenu(R.menu.menu_poster_main_settings, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                replaceFragment(new SettingFragment());
                return true;
            }
        });

        pagerAdapter = new PosterPagerAdapter(getChildFragmentManager(), getContext());
        viewPager = view.findViewById(R.id.poster_view_pager);
        viewPager.addOnPageChangeListener(this);

        viewPager.setAdapter(pagerAdapter);

        // タブとViewPagerを連携させる
        TabLayout tabLayout = view.findViewById(R.id.poster_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // 各タブにContentDescriptionを設定
        if(tabLayout.getTabCount() > 0) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // The spoken label is the tab text followed by a fixed accessibility suffix.
                tab.setContentDescription(tab.getText() + getString(R.string.accessibility_poster_tab));
            }
        }

        // Android P未満の機種ではToastHelper.showでタイトルを表示
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), title);
        }

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(final int position) {
        setCurrentPage(position);
        loadCurrentTheme();
        // The pager work is posted to the UI thread because this method is also reached from
        // onNotifyCurrentPoster, which the controller calls from its worker thread.
        // instantiateItem hands back the adapter's fragment for the position, so that list is
        // reloaded. If getActivityEx throws IllegalAccessException, nothing is switched or
        // reloaded.
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position);
                    PosterListFragment fragment =
                            (PosterListFragment)pagerAdapter.instantiateItem(viewPager, position);
                    fragment.reloadPosters();
                }
            });
        } catch (IllegalAccessException ignore) {}
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a fresh instance still has -1 here. Example: a stored weather or clock theme gives
        // tab 0, and any other theme gives tab 1.
        if (currentPage == -1) {
            setCurrentPage(getThemePageIndex());
        }

        // A focus poster overrides the stored theme: clock themes go to tab 0 and all others to
        // tab 1, and the adapter is told which poster to mark.
        if (focusPage != defaultPage) {
            setCurrentPage(getPosterPageIndex(focusPage));
            pagerAdapter.setThemeId(focusPage);
        } else {
            pagerAdapter.setThemeId(defaultPage);
        }

        if (scrollPosition) {
            pagerAdapter.setAnimationEnabled(true);
        } else {
            pagerAdapter.setAnimationEnabled(false);
        }

        viewPager.setCurrentItem(currentPage, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops any cached coordinator so that the next request opens a fresh connection.
        controller.disconnectCoordinator();

        if (pendingRefresh) {
            loadCurrentTheme();
            pendingRefresh = false;
        }

        controller.setListener(new PosterThemeController.PosterThemeListener() {
            @Override
            public void onNotifyPosterChanged() {}

            @Override
            public void onNotifyPosterCount(String path, int count) {}

            @Override
            public void onNotifyPosterTitle(String title, String posterId) {}

            @Override
            public void onNotifyBleError(BleCommandType command, BleError cause) {}

            @Override
            public void onNotifyCurrentPoster(String theme) {
                // Only a real change moves the tab, so repeated reports of the same theme cause no
                // reload.
                if (!isCurrentTheme(theme)) {
                    currentTheme = theme;
                    onPageSelected(getThemePageIndex());
                }
            }
        });

        // The device is asked only on the first start with no focus poster: onCreate has reset
        // currentPage, and onStart runs before onResume sets it.
        if (focusPage == defaultPage && currentPage == -1) {
            controller.fetchCurrentTheme();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pendingRefresh = true;
    }
}
