/*
 * Shows and edits the connected device's name. After the activity is created, loadDeviceName runs
 * a background thread that saves the device's IP address and asks for the name, either directly
 * through DeviceController when an address is stored or through the web API pass-through
 * otherwise. If that name differs from the BLE name, it is pushed to BLE, and the edit field is
 * then filled on the UI thread. On pause, renameDevice sends the edited text over BLE first, then
 * to the device on a background thread, falling back to the web API and restoring the old BLE name
 * if that also fails. connectThread and renameThread keep loads and renames from overlapping, and
 * nameFilter restricts what can be typed.
 */
package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleErrorDialogs;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import app.util.ViewUtil;

import java.io.IOException;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;

public class DeviceNameFragment extends BaseFragment implements View.OnClickListener {
    private static final String logTag = "z.f";
    /**
     * Length limit applied by nameFilter and formatted into every length and character error
     * message.
     */
    private static int maxNameLength = 29;

    /**
     * Static and volatile because the rename thread writes it while isRenaming may read it from
     * another thread; it is true from just before renameThread starts until that thread's finally
     * block.
     */
    private static volatile boolean renaming = false;
    private EditText nameEdit;
    private TextView errorText;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it is used only to schedule the error-text fade-out.
     */
    Handler handler = new Handler();
    private Thread renameThread;
    /**
     * Set when the progress dialog could not be dismissed, either because the fragment was not
     * resumed or because the dismissal threw, so that onResume retries it.
     */
    private boolean deferredResume;
    private Thread connectThread;
    /**
     * An empty value means no name has been loaded yet, which makes onResume fetch one. It is also
     * compared with the edited text so that an unchanged name is never sent, and background
     * threads write it as well.
     */
    private String currentName = "";

    /**
     * Override methods of BaseFragment
     */

    @Override
    protected String getLogTag() {
        return logTag;
    }

    /**
     * Override System-Callback methods of Fragment
     */

    @Override
    public void onResume() {
        super.onResume();

        // Finishes a dialog dismissal that hideProgressDialog had to postpone while the fragment
        // was paused.
        if(deferredResume) {
            hideProgressDialog();
        }

        // The first onResume after onActivityCreated reaches loadDeviceName while the first load
        // is still running, and the connectThread check makes that call return at once; later
        // resumes show the known name without reconnecting.
        if(MessageFormatter.isEmpty(currentName)) {
            loadDeviceName();
        }
        else {
            setNameText(currentName);
        }
    }

    @Override
    protected boolean handleBleError(BleCommandType command, BleError error) {
        // The base class gets the first chance to handle the error; after that, this override
        // returns true for every command.
        if (super.handleBleError(command, error) == true) {
            return true;
        }

        switch (command) {
            case PAIRING_PAIR:
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onNameSaved(String name, boolean sameAsOld, boolean locallyEdited) {
        super.onNameSaved(name, sameAsOld, locallyEdited);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
    }

    /**
     * Leaving the screen commits the edit. renameDevice sends nothing if a load is still running,
     * the text is empty, or it equals currentName.
     */
    @Override
    public void onPause() {
        super.onPause();

        //デバイス接続中はBLE名更新を保留する
        renameDevice(nameEdit.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadDeviceName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting_network_device_name, container, false);

        setToolBar((Toolbar)v.findViewById(R.id.toolbar));
        setToolbarTitle(R.string.setting_item_device_name);
        showToolbarUpNavigation(true);

        // The edit field is looked up inside the settings_ble_name container.
        nameEdit = (EditText)((RelativeLayout)v.findViewById(R.id.settings_ble_name)).findViewById(R.id.edit_text);

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // フォーカスを失ったらキーボードを隠す
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Every insertion passes through nameFilter, which enforces both the length limit and the
        // allowed characters.
        nameEdit.setFilters(new android.text.InputFilter[]{nameFilter});
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nameEdit.setHint(R.string.accessibility_enter_device_name);

        errorText = (TextView)v.findViewById(R.id.text_error);

        View tb = v.findViewById(R.id.button_text_delete);
        tb.setOnClickListener(this);

        // Announce the screen title on older platforms.
        if (Build.VERSION.SDK_INT < 33) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_device_name));
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the clear button is handled; setNameText(null) empties the field but keeps focus
        // and the keyboard.
        switch(v.getId()) {
            case R.id.button_text_delete:
                setNameText(null);
                break;
        }
    }

    /**
     * When the fragment is not resumed, the dismissal is only recorded for onResume. A failure to
     * obtain the activity is treated the same way.
     */
    private void hideProgressDialog() {
        if(!isResumed()) {
            deferredResume = true;
            return;
        }

        try {
            DialogHelper.dismissProgressDialog(getActivityEx());
            deferredResume = false;
        } catch(IllegalAccessException e) {
            // 再開時に再度閉じる
            deferredResume = true;
        }
    }

    /**
     * Holds the pending fade-out so that a newer error can cancel it and start the five-second
     * period again.
     */
    private Runnable clearErrorTask = null;

    /**
     *  Loads the current device name in a background thread and shows it in the edit field.
     */
    private void loadDeviceName() {

        // Only one load runs at a time; the thread clears connectThread in its finally block.
        if(connectThread != null) return;

        // A BleError here shows an error dialog and stops before any progress dialog or thread is
        // started.
        try {
            BleAccess.getSelectedDevice(getContextEx());
        } catch(BleError e) {
            BleErrorDialogs.showErrorDialogWithCallback(this, e, null);
            return;
        } catch(IllegalAccessException e) {
            // 例外発生時は何もできないので無視する
            return;
        }

        try {
            DialogHelper.showCancelableProgress(getActivityEx(), null, getContextEx().getString(R.string.dialog_connecting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConnectingCanceled();
                }
            });
        } catch(IllegalAccessException e) {
            // プログレスダイアログが表示されなくても無視
        }

        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Save the device's IP address for later web api communication
                    EndPoint ep = BleConnector.getIpNoException(getContextEx());
                    if (ep != null) {
                        DeviceAddressStore.saveAddress(getContextEx(), ep.host);
                    }

                    String name = null;

                    if(DeviceAddressStore.hasDeviceAddress(getContextEx()) == true) {

                        //アドレスが保存されている場合はデバイスに直接問い合わせる
                        name = fetchNameFromDevice();
                    } else {

                        //アドレスが保存されていない場合はBLE-APIを試す
                        name = fetchNameFromWebApi();
                    }

                    // currentName is replaced by the BLE-side name; on BleError it keeps its
                    // previous value.
                    try {
                        BleDevice selectedDevice = BleAccess.getSelectedDevice(getContextEx());
                        currentName = selectedDevice.getName();
                    }
                    catch (BleError e) {
                    }

                    // Example: the BLE name is "LampA" and the device reports "LampB", so
                    // currentName becomes "LampB" and BLE is renamed. A null or empty result keeps
                    // the BLE name.
                    if(MessageFormatter.isEmpty(name) == false && MessageFormatter.isSame(name, currentName) == false) {
                        currentName = name;
                        BleAccess.renameBle(getContextEx(), currentName);
                    }

                    // UI changes must run on the main thread. If the activity cannot be obtained,
                    // neither the text nor the dialog is updated, but connectThread is still
                    // cleared.
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNameText(currentName);
                            hideProgressDialog();
                        }
                    });
                } catch(IllegalAccessException e) {
                    // intentionally empty
                } finally {
                    // Clearing this lets later loads and renames proceed.
                    connectThread = null;
                }
            }
        });
        connectThread.start();
    }

    /**
     * Returns null on BleError or IllegalAccessException, which loadDeviceName treats as having no
     * name and so keeps the BLE name.
     */
    private String fetchNameFromWebApi() {
        try {
            return BleAccess.getConnection(getContextEx()).getWebApiPassThroghtIfs().getSettingsGeneral().name;
        }
        catch (BleError | IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Opens a new connection to the stored address on every call and returns null if any step
     * fails.
     */
    private String fetchNameFromDevice() {
        DeviceController controller;

        try {
            controller = DeviceController.connect(DeviceAddressStore.getDeviceAddress(getContextEx()));
            return controller.getName();
        } catch (IOException | BleError | IllegalAccessException e) {
        }
        return null;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = null;

        try {
            imm = (InputMethodManager)getContextEx().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(IllegalAccessException e) {
            // 意図的に空ブロック
        }
    }

    // リネーム処理中かどうか
    public static boolean isRenaming() {
        return renaming;
    }

    /**
     * Writes the given device's name back over BLE; renameDevice uses this to roll back after both
     * device-side routes fail.
     */
    private void restoreName(final BleDevice d) {
        try {
            BleAccess.renameBle(getContextEx(), d.getName());
        } catch(IllegalAccessException e) {
            // 意図的に握りつぶす
        }
    }

    /**
     * Requests focus, sets the text, moves the cursor to the end and shows the keyboard. A null
     * name clears the field.
     */
    private void setNameText(String name) {
        nameEdit.requestFocus();
        nameEdit.setText(name);
        nameEdit.setSelection(nameEdit.getText().length());

        showKeyboard(nameEdit);
    }

    /**
     * Rename device
     * - renames over BLE first, then via DeviceController, falling back to the web api pass-through
     * - restores the previous BLE name if both fail
     */

    private void renameDevice(final String name) {
        // These guards end the method without any BLE write. For example, if currentName is
        // "Lamp1" and the field still holds "Lamp1", nothing is sent.
        if(connectThread != null) return;
        if(renameThread != null) return;
        if(MessageFormatter.isEmpty(name)) return;
        if(MessageFormatter.isSame(currentName, name)) return;
        // Records the BLE name from before the change so that it can be restored if the rename
        // fails.
        final BleDevice oldDevice = new BleDevice(null, null);

        try {
            BleDevice selectedDevice = BleAccess.getSelectedDevice(getContextEx());
            oldDevice.setName(selectedDevice.getName());

            // A BleError from either call is swallowed, and the device-side rename below still
            // runs.
            BleAccess.renameBle(getContextEx(), name);
        } catch(BleError e) {
        } catch(IllegalAccessException e) {
            return;
        }

        final String address;

        try {
            address = DeviceAddressStore.getDeviceAddress(getContextEx());
        } catch(IllegalAccessException e) {
            return;
        }

        // The context is taken now so that the thread never calls getContextEx; if that fails, it
        // stays null.
        Context context = null;

        try {
            context = getContextEx();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        
        final Context finalContext = context;
        // currentName is set before the rename is confirmed and is set back only when the web API
        // fallback fails.
        currentName = name;
        renaming = true;

        renameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The direct route is tried first. Only an IOException switches to the web API
                    // pass-through.
                    DeviceController controller = DeviceController.connect(address);
                    if(controller != null) {
                        controller.setName(name);
                    }
                } catch(IOException e) {
                    try {
                        BleAccess.getConnection(finalContext).getWebApiPassThroghtIfs().setDeviceName(name);

                    } catch (BleError ex) {         //webAPIもfail->名前もどす
                        restoreName(oldDevice);
                        currentName = oldDevice.getName();
                    }
                } finally {
                    // Clearing both values allows the next pause to start a new rename and makes
                    // isRenaming report false.
                    renameThread = null;
                    renaming = false;
                }
            }
        });
        renameThread.start();
    }

    /**
     * Android calls this with the source range chars[i, len) replacing dest[dstart, dend).
     * Returning chars keeps the input as typed, "" rejects it, and any other string is inserted
     * instead.
     */
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence chars, int i, int len, Spanned dest, int dstart, int dend) {
            // Empty sources, such as deletions, are always accepted.
            if(chars.length() == 0) {
                return chars;
            }

            String str = chars.toString();

            // This is how many characters the insertion would exceed the limit by, after the
            // replaced range is removed. For example, 3 chars typed (i=0, len=3) into 27 existing
            // gives 3 + 27 - 29 = 1 over.
            int spareSpaceShort = (len - i) + dest.length() - (dend - dstart) - maxNameLength;

            // A single space typed at or beyond the limit is dropped silently. Below the limit, a
            // space fails the character check further down.
            if (str.compareTo(" ") == 0 && spareSpaceShort >= 0) {
                return "";
            }

            AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

            // When the insertion would exceed the limit, accessibility users get a dialog and the
            // whole insertion is rejected. Otherwise the insertion is truncated to fit and an
            // inline error is shown.
            if(spareSpaceShort > 0) {
                // アクセシビリティ有効時はダイアログで通知する
                if (am.isEnabled()) {
                    String message = MessageFormatter.format(getContext(), R.string.error_password_length, maxNameLength);
                    DialogHelper.showMessageDialog(getActivity(), "", message);

                    return "";
                }
                else {
                    showErrorTemporarily();
                    // The insertion is cut by the overflow. With 1 over and nothing replaced,
                    // subSequence(0, 2) keeps 2 chars, reaching 29.
                    str = chars.subSequence(i, len - spareSpaceShort).toString();
                }
            }

            // The possibly truncated text is checked as a whole. For example, "ab!" is rejected
            // entirely even though "ab" alone would pass.
            if (!str.matches("^[0-9a-zA-Z_-]+$")) {
                // アクセシビリティ有効時はダイアログで通知する
                if (am.isEnabled()) {
                    String message = MessageFormatter.format(getContext(), R.string.error_password_length, maxNameLength);
                    DialogHelper.showMessageDialog(getActivity(), "", message);
                }
                else {
                    showErrorTemporarily();
                }

                return "";
            }

            return str;
        }
    };
        
    /**
     * Shows the inline error and schedules it to fade out. It does nothing if the view has not
     * been created yet.
     */
    private void showErrorTemporarily() {
        if (errorText == null) {
            return;
        }
        if(clearErrorTask != null) {
            handler.removeCallbacks(clearErrorTask);
        }

        try {
            String errorMessage = MessageFormatter.format(getContextEx(), R.string.error_password_length, maxNameLength);
            errorText.setText(errorMessage);
            ViewUtil.fadeIn(errorText, 456);
            clearErrorTask = new Runnable() {
                @Override
                public void run() {
                    clearErrorTask = null;
                    ViewUtil.fadeOut(errorText, 789);
                }
            };

            // The fade-out starts 5000 ms after the latest error, because any earlier pending task
            // was removed above, so repeated errors keep the message visible longer.
            handler.postDelayed(clearErrorTask, 5000);
        } catch(IllegalAccessException e) {
            // 表示されなくても無視
        }
    }

    /**
     * Focuses the view and asks the input method to show the keyboard. If no context is available,
     * nothing happens.
     */
    private void showKeyboard(final View v) {
        try {
            v.requestFocus();

            InputMethodManager imm = (InputMethodManager)getContextEx().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        } catch(IllegalAccessException e) {
            // キーボード表示されなくても無視
        }
    }
}
