/*
 * Draws the connection status overlay: dashed lines from a central device icon to three other
 * icons, each with a signal-strength or help bitmap near the line's midpoint, plus a matching
 * accessibility description. bindRectViews registers layout listeners that copy each ImageView's
 * bounds into a RectF field, and the strength setters store levels. Both kinds of setter call
 * postInvalidate, so onDraw runs with the latest values, and each line is drawn only once both of
 * its end rects are known. Bitmaps are decoded in init, recycled when the view is detached and
 * decoded again on the next attach.
 */
package jp.co.draratro.ts.lspxp1.settings.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.draratro.lspx001.R;

/**
 * 接続ステータスを表示する画面
 */
public class WaveStatusView extends View {

    /**
     * 各機器間の線を描くペイント
     */
    private final Paint linePaint = new Paint();

    /**
     * 電波強度アイコン描画用ペイント
     */
    private final Paint iconPaint = new Paint();

    /**
     * 電波強度アイコン
     */
    private final Bitmap[] waveIcons = new Bitmap[4];

    /**
     * ヘルプアイコン(A)
     */
    private Bitmap helpIconA = null;

    /**
     * ヘルプアイコン(B)
     */
    private Bitmap helpIconB = null;

    /**
     * ヘルプアイコン(C)
     */
    private Bitmap helpIconC = null;

    /**
     * 電波強度アイコンの縦横サイズ
     */
    private final float[] iconSize = new float[2];

    // プロパティ
    private int mouleWaveStrength;
    /**
     * As with the module level above, 0 to 3 selects the waveIcons entry and any other value draws
     * a help icon; an int field starts at 0, so the level-0 icon shows until a setter runs.
     */
    private int apWaveStrength;
    private int phoneWaveStrength;

    /**
     * ヘルプ表示モード
     */
    private boolean helpMode = true;

    /**
     * マージン
     */
    private static final int LINE_MARGIN = 16;

    /**
     * アイコン表示位置補正
     */
    private static final int ICON_MARGIN = 30;

    /**
     * コンストラクタ
     *
     * @param context ・・・ The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   ・・・ The attributes of the XML tag that is inflating the view.
     */
    public WaveStatusView(final Context context, final AttributeSet attrs) {
        // Only the constructor used for XML inflation exists, so the view is created from a
        // layout; init decodes the bitmaps that onDraw and the detach logic rely on.
        super(context, attrs);
        init(context);
    }

    /**
     * 初期化処理
     *
     * @param context ・・・ リソース取得用のContext
     */
    private void init(final Context context) {
        // Draws this view through a software layer; init runs again on reattach, and repeating
        // this call and the paint settings below only overwrites the same values.
        super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        linePaint.setAntiAlias(true);
        linePaint.setColor(ContextCompat.getColor(context, R.color.primary_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(8f);
        // Dashes are 5 px drawn and 10 px skipped, starting at phase 0, on an 8 px anti-aliased
        // stroke.
        PathEffect effect = new DashPathEffect(new float[]{5, 10}, 0);
        linePaint.setPathEffect(effect);

        iconPaint.setAntiAlias(true);

        // The array index equals the strength level, so onDraw can index it directly with a level
        // from 0 to 3.
        this.waveIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_strength_01);
        this.waveIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_strength_02);
        this.waveIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_strength_03);
        this.waveIcons[3] = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_strength_04);

        // The width and height of the level-0 icon are used to center every icon, whichever level
        // or help bitmap is drawn.
        iconSize[0] = this.waveIcons [0].getWidth();
        iconSize[1] = this.waveIcons [0].getHeight();

        // onDraw uses help icon C for the module line in help mode, A for the module line
        // otherwise and for the phone line, and B for the AP line.
        this.helpIconA = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_help_a);
        this.helpIconB = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_help_b);
        this.helpIconC = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_help_c);
    }

    /**
     * MOULE電波強度設定
     *
     * @param strength ・・・ 電波強度
     * @param helpMode ・・・ help表示
     */
    public void setMouleWaveStrength(int strength, boolean helpMode) {
        // helpMode only changes the module line's out-of-range icon; setApWaveStrength and
        // setPhoneWaveStrength set it back to true.
        this.helpMode = helpMode;
        this.mouleWaveStrength = strength;
        // postInvalidate only schedules a redraw, so this setter can be called from a thread other
        // than the UI thread.
        this.postInvalidate();
    }

    /**
     * 関係するViewとペアで初期化
     *
     * @param lspxp1Icon ・・・ lspxp1Icon
     * @param mouleImage ・・・ mouleImage
     * @param apImage    ・・・ apImage
     * @param phoneImage ・・・ phoneImage
     */
    public void bindRectViews(
            final ImageView lspxp1Icon,
            final ImageView mouleImage,
            final ImageView apImage,
            final ImageView phoneImage
    ) {

        // Each listener copies the image's new bounds, in its parent's coordinates, into one rect
        // on every layout change; onDraw uses these numbers unchanged on this view's canvas.
        lspxp1Icon.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    final View v,
                    final int left,
                    final int top,
                    final int right,
                    final int bottom,
                    final int oldLeft,
                    final int oldTop,
                    final int oldRight,
                    final int oldBottom) {
                setLspxp1Rect(new RectF(left, top, right, bottom));
            }
        });

        mouleImage.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    final View v,
                    final int left,
                    final int top,
                    final int right,
                    final int bottom,
                    final int oldLeft,
                    final int oldTop,
                    final int oldRight,
                    final int oldBottom) {
                setMouleRect(new RectF(left, top, right, bottom));
            }
        });

        apImage.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    final View v,
                    final int left,
                    final int top,
                    final int right,
                    final int bottom,
                    final int oldLeft,
                    final int oldTop,
                    final int oldRight,
                    final int oldBottom) {
                setApRect(new RectF(left, top, right, bottom));
            }
        });

        phoneImage.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    final View v,
                    final int left,
                    final int top,
                    final int right,
                    final int bottom,
                    final int oldLeft,
                    final int oldTop,
                    final int oldRight,
                    final int oldBottom) {
                setPhoneRect(new RectF(left, top, right, bottom));
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A recycled first icon shows that onDetachedFromWindow ran, so all bitmaps are decoded
        // again before the next draw.
        if (this.waveIcons[0].isRecycled()) {
            init(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Bitmaps recycled here are decoded again in onAttachedToWindow when this view is
        // attached again.
        for (Bitmap waveIcon : this.waveIcons) {
            // Recycled bitmaps can't be drawn, so drawing after this point depends on the
            // re-decode in onAttachedToWindow.
            waveIcon.recycle();
        }

        this.helpIconA.recycle();
        this.helpIconB.recycle();
        this.helpIconC.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each description stays empty when its pair of rects is missing, which leaves an empty
        // line in the joined content description.
        String appCationDescrtion = "";
        String mouleDescription = "";
        String phoneCationDescription = "";

        if (null != lspxp1Rect && null != mouleRect) {

            // LSPXP1_MOULE間
            final float lspxp1Right = lspxp1Rect.right + LINE_MARGIN;
            // The line runs from 16 px right of the central icon's right edge to 16 px left of the
            // module's left edge, each at its vertical center; e.g. a central rect from 100 to 180
            // in y with right edge 200 gives the point (216, 140).
            final float lspxp1CenterY = lspxp1Rect.top + (lspxp1Rect.bottom - lspxp1Rect.top) / 2;

            final float mouleLeft = mouleRect.left - LINE_MARGIN;
            final float mouleCenterY = mouleRect.top + (mouleRect.bottom - mouleRect.top) / 2;

            canvas.drawLine(mouleLeft, mouleCenterY, lspxp1Right, lspxp1CenterY, linePaint);

            // x puts the icon's center on the line's midpoint and y puts its top edge 30 px below
            // the midpoint; e.g. ends at 216 and 484 with a 40 px icon give x = 350 - 20 = 330.
            final float xFlag = lspxp1Right + (mouleLeft - lspxp1Right) / 2 - iconSize[0] / 2;
            final float yFlag = mouleCenterY + (lspxp1CenterY - mouleCenterY) / 2 + ICON_MARGIN;

            // Only levels 0 to 3 have an icon; any other value shows a help icon, chosen by
            // helpMode.
            if (this.mouleWaveStrength >= 0 && this.mouleWaveStrength <= 3) {
                canvas.drawBitmap(this.waveIcons[this.mouleWaveStrength], xFlag, yFlag, this.iconPaint);
                mouleDescription = String.format(
                        getContext().getString(R.string.accessibility_setting_item_signal_strength_mark),
                        this.getContext().getString(R.string.name_product),
                        this.getContext().getString(R.string.name_wireless_hdmi),
                        this.mouleWaveStrength);
            } else {
                if (this.helpMode) {
                    canvas.drawBitmap(this.helpIconC, xFlag, yFlag, this.iconPaint);
                    mouleDescription = String.format(
                            getContext().getString(R.string.accessibility_setting_item_signal_strength_question),
                            this.getContext().getString(R.string.name_product),
                            this.getContext().getString(R.string.name_wireless_hdmi),
                            this.getContext().getString(R.string.accessibility_setting_item_signal_strength_purple));
                } else {
                    canvas.drawBitmap(this.helpIconA, xFlag, yFlag, this.iconPaint);
                    mouleDescription = String.format(
                            getContext().getString(R.string.accessibility_setting_item_signal_strength_question),
                            this.getContext().getString(R.string.name_product),
                            this.getContext().getString(R.string.name_wireless_hdmi),
                            this.getContext().getString(R.string.accessibility_setting_item_signal_strength_blue));
                }
            }
        }

        if (null != lspxp1Rect && null != apRect) {
            // AP_LSPXP1間
            final float apRight = apRect.right + LINE_MARGIN;
            // Mirrors the module line on the other side: it goes from 16 px right of the AP's
            // right edge to 16 px left of the central icon's left edge.
            final float apCenterY = apRect.top + (apRect.bottom - apRect.top) / 2;

            final float lspxp1Left = lspxp1Rect.left - LINE_MARGIN;
            final float lspCenterY = lspxp1Rect.top + (lspxp1Rect.bottom - lspxp1Rect.top) / 2;

            canvas.drawLine(apRight, apCenterY, lspxp1Left, lspCenterY, linePaint);

            // Same midpoint placement as the module icon: centered horizontally and 30 px below
            // the line's midpoint.
            final float xFlag = apRight + (lspxp1Left - apRight) / 2 - iconSize[0] / 2;
            final float yFlag = apCenterY + (lspCenterY - apCenterY) / 2 + ICON_MARGIN;

            // The same 0 to 3 range test as for the module, with the branches in the opposite
            // order; out-of-range values always use help icon B.
            if (this.apWaveStrength < 0 || this.apWaveStrength > 3) {
                canvas.drawBitmap(this.helpIconB, xFlag, yFlag, this.iconPaint);
                appCationDescrtion = String.format(
                        getContext().getString(R.string.accessibility_setting_item_signal_strength_question),
                        this.getContext().getString(R.string.name_product),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_ap),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_red));
            } else {
                canvas.drawBitmap(this.waveIcons[this.apWaveStrength], xFlag, yFlag, this.iconPaint);
                appCationDescrtion = String.format(
                        getContext().getString(R.string.accessibility_setting_item_signal_strength_mark),
                        this.getContext().getString(R.string.name_product),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_ap),
                        this.apWaveStrength);
            }
        }

        if (null != lspxp1Rect && null != phoneRect) {
            // LSPXP1_PHONE間
            final float centerX = lspxp1Rect.left + (lspxp1Rect.right - lspxp1Rect.left) / 2;
            // The phone line is vertical at the central icon's center x, from 16 px below its
            // bottom edge to 16 px above the phone's top edge.
            final float topY = lspxp1Rect.bottom + LINE_MARGIN;
            final float bottomY = phoneRect.top - LINE_MARGIN;

            canvas.drawLine(centerX, topY, centerX, bottomY, linePaint);

            // The icon sits 30 px right of the vertical line and is centered on its midpoint; e.g.
            // topY 196 and bottomY 404 with a 40 px icon give yFlag = 300 - 20 = 280.
            final float xFlag = centerX + ICON_MARGIN;
            final float yFlag = topY + (bottomY - topY) / 2 - iconSize[1] / 2;

            if (this.phoneWaveStrength < 0 || this.phoneWaveStrength > 3) {
                canvas.drawBitmap(this.helpIconA, xFlag, yFlag, this.iconPaint);
                phoneCationDescription = String.format(
                        getContext().getString(R.string.accessibility_setting_item_signal_strength_question),
                        this.getContext().getString(R.string.name_product),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_phone),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_blue));
            } else {
                canvas.drawBitmap(this.waveIcons[this.phoneWaveStrength], xFlag, yFlag, this.iconPaint);
                phoneCationDescription = String.format(
                        getContext().getString(R.string.accessibility_setting_item_signal_strength_mark),
                        this.getContext().getString(R.string.name_product),
                        this.getContext().getString(R.string.accessibility_setting_item_signal_strength_phone),
                        this.phoneWaveStrength);
            }
        }

        // The description is rebuilt on every draw and joined in AP, module, phone order, which
        // differs from the order the lines are drawn in.
        setContentDescription(appCationDescrtion + "\n" + mouleDescription + "\n" + phoneCationDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is replaced by the raw spec sizes in any mode, so with wrap_content
        // the view takes the full space offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //onDrawで画面を占有したいのでview Rectと同じ大きさにする
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    //region APIs


    /**
     * apRect プロパティ
     */
    private RectF apRect;

    /**
     * lspxp1Rect プロパティ
     */
    private RectF lspxp1Rect;

    /**
     * mouleRect プロパティ
     */
    private RectF mouleRect;

    /**
     * phoneRect プロパティ
     */
    private RectF phoneRect;


    /**
     * apWaveStrengthプロパティ設定
     *
     * @param apWaveStrength ・・・ apWaveStrength
     */
    public void setApWaveStrength(int apWaveStrength) {
        // Setting helpMode to true here means that, on the next draw, an out-of-range module level
        // shows help icon C, even if setMouleWaveStrength last passed false.
        this.helpMode = true;
        this.apWaveStrength = apWaveStrength;
        this.postInvalidate();
    }

    /**
     * AP Rectプロパティ設定
     *
     * @param apRect ・・・ ImageViewのレイアウト位置
     */
    public void setApRect(final RectF apRect) {
        // Each rect setter keeps the given object without copying it and schedules a redraw; it is
        // called from the listeners in bindRectViews.
        this.apRect = apRect;
        this.postInvalidate();
    }

    /**
     * lspxp1Rect Rectプロパティ設定
     *
     * @param lspxp1Rect ・・・ ImageViewのレイアウト位置
     */
    public void setLspxp1Rect(final RectF lspxp1Rect) {
        this.lspxp1Rect = lspxp1Rect;
        this.postInvalidate();
    }

    /**
     * Moule Rectプロパティ設定
     *
     * @param moduleRect ・・・ ImageViewのレイアウト位置
     */
    public void setMouleRect(final RectF moduleRect) {
        this.mouleRect = moduleRect;
        this.postInvalidate();
    }

    /**
     * スマホRectプロパティ設定
     *
     * @param phoneRect ・・・ ImageViewのレイアウト位置
     */
    public void setPhoneRect(final RectF phoneRect) {
        this.phoneRect = phoneRect;
        this.postInvalidate();
    }

    /**
     * Phone電波強度設定
     *
     * @param strength ・・・ 電波強度
     */
    public void setPhoneWaveStrength(int strength) {
        // Like setApWaveStrength, this also sets helpMode back to true, which affects the module
        // line's help icon.
        this.helpMode = true;
        this.phoneWaveStrength = strength;
        this.postInvalidate();
    }
    //endregion
}
