/*
 * Concrete poster list offering a fixed set of five theme posters, one weather poster and four
 * clocks, and handling taps on them. The count, title, download and delete hooks do nothing, and
 * only the weather row opens a settings screen. onCreateView restores the selection once the base
 * view exists, then installs a click listener. A tap either requests power-on for the poster
 * already applied or applies the tapped poster, first sending the user to the weather screen when
 * no location is stored.
 */
package app.poster;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.util.Prefs;
import hdmi.HdmiConnectionManager;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.PosterThemeUtils;
import jp.co.draratro.ts.lspxp1.poster.weather.WeatherPosterFragment;

/**
 * テーマポスター選択リストのフラグメント
 */
public class ThemePosterListFragment extends PosterListFragment {

    @Override
    protected List createPosterItems() {
        // List order fixes the row positions that applyPoster and the click listener use.
        ArrayList<PosterItem> posterItems = new ArrayList<>();
        posterItems.add(new PosterItem(getString(R.string.poster_item_weather),
                PosterThemeUtils.PosterType.Weather));
        posterItems.add(new PosterItem(getString(R.string.poster_item_clock_1),
                PosterThemeUtils.PosterType.Digital2));
        posterItems.add(new PosterItem(getString(R.string.poster_item_clock_2),
                PosterThemeUtils.PosterType.Digital1));
        posterItems.add(new PosterItem(getString(R.string.poster_item_clock_3),
                PosterThemeUtils.PosterType.Analog1));
        posterItems.add(new PosterItem(getString(R.string.poster_item_clock_4),
                PosterThemeUtils.PosterType.Analog2));
        return posterItems;
    }

    @Override
    void onCurrentPoster(String poster) {
        // NOP
    }

    @Override
    void onPosterCount(String poster, int count) {
        // NOP
    }

    @Override
    void onPosterTitle(String poster, String title) {
        // NOP
    }

    @Override
    void onDownloadCancel(PosterItem poster) {
        // NOP
    }

    @Override
    void onDeleteContents(PosterItem poster) {
        // NOP
    }

    @Override
    protected void onSettingSelected(PosterItem poster) {
        // Only the weather row has a settings screen; settings on other rows do nothing.
        if(poster.getPosterInfo().isWeather()) {
            replaceFragment(new WeatherPosterFragment());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // restoreSelection needs the adapter and listView that super.onCreateView sets up, so it
        // must run after it.
        restoreSelection();

        // リスト選択
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // 既にダウンロード中の場合は無視する
                if(adapter.hasPendingDownload()) {
                    return;
                }

                final PosterItem poster = adapter.getItem(position);
                if(poster == null) {
                    return;
                }

                // すでにリストからポスターを選択している場合、ポスター画面表示確認のダイアログを表示する
                if(canApplyPoster(poster)){
                    showApplyDialog();
                } else {

                    if(poster.getPosterInfo().isWeather()) {
                        // -1 is the default when no location number is stored; any negative value
                        // opens the weather screen instead of applying the poster.
                        int location = Prefs.getInt2(getActivity(),
                                "latest_weather_number", -1);
                        if(location < 0) {
                            // 現在地の情報が無い場合は画面遷移
                            replaceFragment(new WeatherPosterFragment());
                            return;
                        }
                    }

                    // 強制アクティブを解除してポスターを適用する
                    setPosterIdPreference();
                    HdmiConnectionManager.setForcedActive(false);
                    applyPoster(position, poster);
                }
            }
        });
        return root;
    }
}
