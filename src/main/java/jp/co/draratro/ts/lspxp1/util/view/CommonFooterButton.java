/*
 * Compound footer view that inflates a layout holding a single Button and forwards its text,
 * enabled state and click listener to that button. The initial text comes from the first attribute
 * in ThemeAttrIds.tabAttrIds.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.base.ThemeAttrIds;

import jp.co.draratro.lspx001.R;

public class CommonFooterButton extends LinearLayout {
	
	private Button footerButton;
	
	public void setText(int resid) {
		// An unknown resource id makes getString throw before anything changes.
		setText(getResources().getString(resid));
	}
	
	public void setText(String text) {
		if (footerButton != null) {
			footerButton.setText(text);
		}
	}
	
	public CommonFooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as the root attaches the layout as children, so findViewById
		// searches inside this view.
		View root = inflater.inflate(R.layout.common_footer_button, this);

		footerButton = (Button) root.findViewById(R.id.footer_button);


        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.tabAttrIds);
        // When the attribute is absent, getString returns null, which the button shows as empty
        // text.
        String text = a.getString(0);
        setText(text);
        a.recycle();
	}

	public CharSequence getText() {
		if (footerButton != null) {
			return footerButton.getText();
		} else {
			return null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (footerButton != null) {
			footerButton.setEnabled(enabled);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		if (footerButton != null) {
			footerButton.setOnClickListener(l);
		}
	}

}
