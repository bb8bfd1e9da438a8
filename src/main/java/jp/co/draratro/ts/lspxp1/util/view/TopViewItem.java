/*
 * A panel view inflated from panel_item. It shows a title, a description, optional left and right
 * menu texts, a popup icon, a progress view, an on-air badge, a shadow and a dimmer. The inherited
 * expanded flag drives visibility: expanded shows the function menu and shadow, and collapsed
 * shows the popup and dimmer. The view with id panel_view_hdmi counts as the HDMI panel for the
 * badge. showProgress and showOnAirState share a force-refresh flag on the AppGlobals application
 * object to announce processing and its completion.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

public class TopViewItem extends ExpandableImagePanel {

    private final TextView descriptionView;

    private final TextView leftMenuView;

    private final TextView rightMenuView;

    private final ImageView popupView;

    private final TextView onAirView;

    private final View functionMenuArea;

    private final View shadowArea;

    private final View dimmerView;

    private View.OnClickListener popupClickListener;

    private View.OnClickListener leftClickListener;

    private View.OnClickListener rightClickListener;

    private boolean popupHidden = false;

    private final TextView titleView;

    private boolean onAirVisible = false;

    /**
     * Marks the detail as shown and hides the progress view and dimmer. When canShow is false, the
     * badge shows the cannot-display text with a multiplied error colour. Otherwise the DST filter
     * keeps the background's own pixels, which removes that tint. The badge is made visible only
     * when updateOnAirVisibility last received true.
     */
    private void showOnAirState(boolean canShow) {

        this.detailShown = true;

        this.detailView.setVisibility(View.GONE);

        // The application object must be AppGlobals, or this cast throws.
        AppGlobals globals = (AppGlobals)getContext().getApplicationContext();

        // Any panel's showProgress can set this flag. It is cleared here, so completion is
        // announced once.
        if (globals.isForceRefresh()) {
            // 処理中だった場合は完了を通知する
            ToastHelper.announce(
                    this.getContext(),
                    this.getContext().getString(R.string.dialog_title_complete));

            globals.setForceRefresh(false);
        }

        this.dimmerView.setVisibility(View.GONE);

        int txtID = R.string.top_poster_displaying;

        if (!canShow) {
            this.onAirView.getBackground().setColorFilter(
                    ContextCompat.getColor(this.getContext(), R.color.panel_hdmi_error_color),
                    PorterDuff.Mode.MULTIPLY);

            txtID = R.string.top_poster_cannot_display;
        } else {
            this.onAirView.getBackground().setColorFilter(
                    ContextCompat.getColor(this.getContext(), R.color.panel_on_air_color),
                    PorterDuff.Mode.DST);
        }

        this.onAirView.setText(this.getResources().getString(txtID));

        if (this.onAirVisible)
            this.onAirView.setVisibility(View.VISIBLE);
    }

    private boolean isHdmiPanel() {

        // Identity is by view id, so only the view with panel_view_hdmi counts.
        return this.getId() == R.id.panel_view_hdmi;
    }

    private void showFunctionMenu() {

        this.functionMenuArea.setVisibility(View.VISIBLE);
    }

    /**
     * Affects only the HDMI panel. Other panels ignore the call.
     */
    public void setOnAirVisible(boolean canShow) {

        if (this.isHdmiPanel())
            this.onAirView.setVisibility(canShow ? View.VISIBLE : View.GONE);
    }

    public void showProgress() {

        this.detailView.setVisibility(View.VISIBLE);

        // Announces processing for accessibility and raises the shared flag that showOnAirState
        // later clears.
        ToastHelper.announce(this.getContext(), this.getContext().getString(R.string.accessibility_common_processing));

        AppGlobals globals = (AppGlobals)getContext().getApplicationContext();

        globals.setForceRefresh(true);
    }

    @Override
    public void updateTextColors() {

        // Title and description share one colour: the selected title colour when expanded, the
        // unselected colour otherwise.
        int id = this.expanded ? R.color.selected_title_text_color : R.color.unselected_text_color;

        this.titleView.setTextColor(ContextCompat.getColor(this.getContext(), id));
        this.descriptionView.setTextColor(ContextCompat.getColor(this.getContext(), id));
    }

    @Override
    public void updateIcons() {

        // popupHidden is never cleared, so after hidePopup a collapse no longer brings the popup
        // back.
        if (this.expanded) {
            this.showFunctionMenu();
            this.popupView.setVisibility(View.GONE);
            this.shadowArea.setVisibility(View.VISIBLE);
        } else {
            if (!this.popupHidden)
                this.popupView.setVisibility(View.VISIBLE);
            this.functionMenuArea.setVisibility(View.GONE);
            this.detailView.setVisibility(View.GONE);
            this.onAirView.setVisibility(View.GONE);

            this.shadowArea.setVisibility(View.GONE);
            this.dimmerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selection is tied to expansion, and the on-air methods below test it.
     */
    @Override
    public boolean isSelected() {

        return this.expanded;
    }

    public void hidePopup() {

        this.popupView.setVisibility(View.GONE);
        this.popupHidden = true;
    }

    public boolean isExpandedWithoutDetail() {

        return this.expanded && !this.detailShown;
    }

    public void updateOnAirIfSelected(boolean canShow) {

        if (this.isSelected() && this.isHdmiPanel())
            this.showOnAirState(canShow);
    }

    /**
     * HDMIパネル選択中、以外のパネルが選択されたときに放送中であることを伝えるために、
     * 放送中を表示します。
     */
    public void showOnAirForOtherPanel() {

        // A non-HDMI panel always gets the can-display state. Only updateOnAirIfSelected passes
        // the real canShow, and only to the HDMI panel.
        if (this.isSelected() && !this.isHdmiPanel())
            this.showOnAirState(true);
    }

    /**
     * 他のパネルが選択されたときは放送中を出さないがこのパネルが選択されてるときは出す
     */
    public void updateOnAirVisibility(boolean hdmiAvailable) {

        this.onAirVisible = hdmiAvailable;

        // Cases: when selected with detail shown, non-HDMI panels show the badge and the HDMI
        // panel's badge is left as it is. When selected without detail, the badge is hidden. When
        // unselected or without HDMI, both the badge and the progress view are hidden.
        if (hdmiAvailable && this.isSelected()) {

            if (this.detailShown) {
                if (!this.isHdmiPanel()) {
                    this.onAirView.setVisibility(View.VISIBLE);
                }
            } else {
                this.onAirView.setVisibility(View.GONE);
            }

        } else {
            this.onAirView.setVisibility(View.GONE);

            this.detailView.setVisibility(View.GONE);
        }
    }

    public void updateDimmer(boolean isDarkBackground, boolean enabled) {

        super.setEnabled(enabled);

        // On a dark background the dimmer is hidden once detail is shown and otherwise gets the
        // black drawable. On a light background it always gets the white drawable. Neither
        // drawable branch changes visibility.
        if (isDarkBackground) {
            if (this.detailShown) {
                this.dimmerView.setVisibility(View.GONE);
            } else {
                this.dimmerView.setBackgroundResource(R.drawable.mainview_round_dimmer_black);
            }
        } else {
            this.dimmerView.setBackgroundResource(R.drawable.mainview_round_dimmer_white);
        }
    }

    public void setClickListeners(View.OnClickListener popupClickListener,
                                  View.OnClickListener leftClickListener,
                                  View.OnClickListener rightClickListener) {

        this.popupClickListener = popupClickListener;

        this.leftClickListener = leftClickListener;

        this.rightClickListener = rightClickListener;
    }

    public void setTitleAndDescription(int titleID, int descriptionID) {

        this.setAllTexts(titleID, descriptionID, -1, -1);
    }

    public void setTitleDescriptionAndLeft(int titleID, int descriptionID, int leftID) {

        this.setAllTexts(titleID, descriptionID, leftID, -1);
    }

    public void setAllTexts(int titleID, int descriptionID, int leftID, int rightID) {

        this.titleView.setText(titleID);

        this.descriptionView.setText(descriptionID);

        // -1 means no menu text. A real id only sets the text and does not make a view hidden by
        // an earlier -1 visible again.
        if (leftID == -1)
            this.leftMenuView.setVisibility(View.GONE);
        else
            this.leftMenuView.setText(leftID);

        if (rightID == -1)
            this.rightMenuView.setVisibility(View.GONE);
        else
            this.rightMenuView.setText(rightID);
    }

    public TopViewItem(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Inflating with this as root adds panel_item's views into the panel. imageView and
        // detailView are inherited fields filled from it.
        View view = LayoutInflater.from(context).inflate(R.layout.panel_item, this);

        this.imageView = view.findViewById(R.id.panel_background);

        this.titleView = view.findViewById(R.id.panel_title);

        this.descriptionView = view.findViewById(R.id.panel_description);

        this.leftMenuView = view.findViewById(R.id.panel_left_menu);

        this.rightMenuView = view.findViewById(R.id.panel_right_menu);

        this.functionMenuArea = view.findViewById(R.id.panel_function_menu_area);
        this.functionMenuArea.setVisibility(View.GONE);

        this.popupView = view.findViewById(R.id.panel_popup);

        this.onAirView = view.findViewById(R.id.panel_on_air);

        this.detailView = view.findViewById(R.id.panel_progress);

        this.shadowArea = view.findViewById(R.id.panel_shadow_area);

        this.dimmerView = view.findViewById(R.id.panel_dimmer);

        ((RoundImageView)view.findViewById(R.id.panel_shadow)).setMask(R.drawable.mainview_round_gradation_mask);

        // Clicks go through forwarding listeners that read the fields at click time, so
        // setClickListeners may be called later or with nulls.
        this.popupView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TopViewItem.this.popupClickListener != null)
                    TopViewItem.this.popupClickListener.onClick(v);
            }

        });

        this.leftMenuView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (TopViewItem.this.leftClickListener != null)
                    TopViewItem.this.leftClickListener.onClick(v);
            }

        });

        this.rightMenuView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (TopViewItem.this.rightClickListener != null)
                    TopViewItem.this.rightClickListener.onClick(v);
            }

        });
    }

    public void setPopupDescription(int id) {

        // Sets the popup's accessibility label from a string resource.
        this.popupView.setContentDescription(this.getResources().getString(id));
    }
}
