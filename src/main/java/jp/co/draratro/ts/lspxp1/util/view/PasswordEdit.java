/*
 * Password field built from an inflated layout holding a PasswordText and a toggle icon. The field
 * starts hidden and only accepts input passing WifiConnectTask.asciiFilter. Tapping the icon
 * switches between hidden and visible input types and keeps the cursor at the end. setEnabled
 * greys out both children together.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.WifiConnectTask;

public class PasswordEdit extends RelativeLayout {

    private PasswordText passwordText;
    private ImageView toggleIcon;

    public PasswordEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.common_edit_password, this);

        passwordText = (PasswordText) root.findViewById(R.id.edit_password);
        passwordText.setHint(R.string.hint_password);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setFilters replaces every filter, including one added by a maxLength attribute in the
        // layout.
        passwordText.setFilters(new InputFilter[] {WifiConnectTask.asciiFilter});

        toggleIcon = (ImageView) root.findViewById(R.id.img_password_mode);
        toggleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any input type other than the exact hidden value counts as visible, so the tap
                // switches it to hidden.
                if (passwordText.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    // set to password text
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // visibility_off marks the hidden state and visibility_on the shown one.
                    toggleIcon.setImageResource(R.drawable.ic_visibility_off);
                } else {
                    // set to plain text
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    toggleIcon.setImageResource(R.drawable.ic_visibility_on);
                }
                // restore cursor position.
                int textLen = passwordText.getText().length();
                // Changing the input type can move the cursor, so it is put back after the last
                // character, for example at 8 for an 8-character text.
                passwordText.setSelection(textLen);
            }
        });
    }

    public int getInputWordCount() {
        // Counts characters, for example 8 for "abcd1234".
        return passwordText.length();
    }

    public String getPassword() {
        return passwordText.getText().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        passwordText.setEnabled(enabled);
        toggleIcon.setEnabled(enabled);
        // Disabled children drop to a quarter opacity, and enabled ones return to full.
        float alpha = enabled ? 1.0f : 0.25f;
        toggleIcon.setAlpha(alpha);
        passwordText.setAlpha(alpha);
    }

    public void setTextChangedListener(TextWatcher watcher) {
        // Watchers are added, never replaced, so each call registers one more.
        passwordText.addTextChangedListener(watcher);
    }
}
