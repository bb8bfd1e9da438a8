/*
 * Supplies the two pages of the poster pager: position 0 builds a ThemePosterListFragment and
 * position 1 a DistributedPosterListFragment. Each is told the current theme id when it is known
 * and is given animationEnabled as its restoring flag. FragmentPagerAdapter calls getItem only
 * when it has no fragment for a position, so setThemeId and setAnimationEnabled affect only
 * fragments created after they are called.
 */
package app.poster;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils;

/**
 * Poster用ViewPagerのAdapter
 */
class PosterPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fixed at 2 with no setter, and getItem and getPageTitle return null for any other position.
     */
    private int pageCount = 2;
    /**
     * The unknown theme value means no row should be preselected, so getItem skips
     * setSelectedPosition.
     */
    private int themeId = PosterThemeUtils.getUnknownThemeValue();
    private boolean animationEnabled = false;
    private final Context context;

    void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    PosterPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        PosterListFragment posterListFragment;
        switch (position) {
            case 0:
                posterListFragment = new ThemePosterListFragment();

                if (themeId != PosterThemeUtils.getUnknownThemeValue()) {
                    posterListFragment.setSelectedPosition(themeId);
                }
                break;
            case 1:
                posterListFragment = new DistributedPosterListFragment();

                if (themeId != PosterThemeUtils.getUnknownThemeValue()) {
                    posterListFragment.setSelectedPosition(themeId);
                }
                break;

            default:
                return null;
        }
        posterListFragment.setRestoring(animationEnabled);
        return posterListFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return this.context.getResources().getString(R.string.poster_tab_weatherclock);
            case 1:
                return this.context.getResources().getString(R.string.poster_tab_theme);
            default:
                return null;
        }
    }
}
