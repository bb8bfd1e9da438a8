/*
 * A check box that plays the click sound on each click, fades an optional overlay view in when
 * checked and out when unchecked, and shows the overlay as pressed while a touch is down. The
 * overlay comes from setLayer. Until then, checked changes and touches affect only the button
 * itself.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public class PowerButton extends CheckBoxFromUser {

    private View layer;

    private ObjectAnimator animator;

    private void setupClickSound(Context context) {

        // This takes the view's click listener slot, so a later setOnClickListener call would
        // replace it and drop the sound.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }

        });
    }

    private void animateLayer(boolean checked) {

        if (this.layer == null)
            return;

        if (checked)
            this.fadeIn();
        else
            this.fadeOut();
    }

    /**
     * If an earlier animation exists, it is paused and its last animated alpha becomes the start
     * value, so reversing mid-fade is smooth. For example, a fade-in stopped at 0.4 fades out from
     * 0.4 to 0 over 234 ms.
     */
    private synchronized void fadeOut() {

        float alpha = 1.0f;

        if (this.animator != null) {
            this.animator.pause();
            alpha = (Float)this.animator.getAnimatedValue();
        }

        this.animator = ObjectAnimator.ofFloat(this.layer, "alpha", alpha, 0.0f);

        this.animator.setDuration(234);

        this.animator.start();
    }

    private synchronized void fadeIn() {

        float alpha = 0.0f;

        if (this.animator != null) {
            this.animator.pause();
            alpha = (Float)this.animator.getAnimatedValue();
        }

        this.animator = ObjectAnimator.ofFloat(this.layer, "alpha", alpha, 1.0f);

        this.animator.setDuration(345);

        this.animator.start();
    }

    public PowerButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.setupClickSound(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measures with the width spec for both dimensions, so the height is constrained the same
        // way as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.layer != null)
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                this.layer.setPressed(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.layer.setPressed(false);
                break;
            }

        return super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked) {

        super.setChecked(checked);

        this.animateLayer(checked);
    }

    @Override
    public synchronized void setCheckedFromCode(boolean checked) {

        super.setCheckedFromCode(checked);

        this.animateLayer(checked);
    }

    public void setLayer(View layer) {

        this.layer = layer;

        // Applies the current checked state to the new layer at once.
        this.animateLayer(this.isChecked());
    }
}
