/*
 * Shows app dialogs on a FragmentActivity as fragments tagged with their class name, and dismisses
 * them again. Show helpers return on a null or finishing activity, most skip when their tag is
 * already added, and build a MessageDialogFragment or ProgressDialogFragment with title, message
 * and button flags in its arguments. MessageDialogFragment.show adds the dialog only while the
 * root fragment is resumed. Otherwise it waits in pendingShows for that fragment's resume
 * callback, and with no root fragment it is dropped. Dismissal cancels such a waiting show, then
 * dismisses the fragment, defers that to onResume, or looks again 1.5 seconds later. High-priority
 * messages are also tracked per activity under a shared lock.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import app.base.ResumeAware;
import app.poster2.WelraRoUtil;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.view.CheckBoxFromUser;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;

/**
 * Holds only static helpers and nested types; being abstract, it is never instantiated directly.
 */
public abstract class DialogHelper {
    /**
     * Matches by tag, which is dialogClass.getName(), not by Java type, so any fragment added
     * under that tag is affected whatever its class.
     */
    private static void dismissDialog(final FragmentActivity activity, final Class dialogClass) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }
        // A dialog of this class waiting for the root fragment to resume must not be shown any more.
        Fragment rf = findRootFragment(activity.getSupportFragmentManager());
        // pendingShows holds at most one waiting dialog per root fragment, and pendingTag records
        // which tag that dialog will use when it is finally shown.
        MessageDialogFragment pending = (rf != null) ? MessageDialogFragment.pendingShows.get(rf) : null;
        // The ResumeAware cast cannot fail here, because show only parks a dialog after casting
        // this same root fragment. Removing the listener is what stops the waiting show from ever
        // running.
        if (pending != null && dialogClass.getName().equals(pending.pendingTag)) {
            ((ResumeAware) rf).removeOnResumeListener();
            MessageDialogFragment.pendingShows.remove(rf);
            // The high-priority helper may have recorded this parked dialog for the activity. The
            // entry is dropped only if it is this same instance, and under the lock that guards
            // dialogsByActivity, because this dialog will now never be shown.
            synchronized (MessageDialogFragment.lock) {
                if (MessageDialogFragment.dialogsByActivity.get(activity) == pending) {
                    MessageDialogFragment.dialogsByActivity.remove(activity);
                }
            }
        }

        // A cancelled waiting show was never added, so this lookup then usually misses and the
        // delayed retry below is scheduled as well.
        MessageDialogFragment df = findDialogFragment(activity, dialogClass);
        if (df != null) {
            // Before the fragment resumes, it only records the request; its onResume then performs
            // the dismiss.
            if (df.isResumed()) {
                df.dismiss();
            }
            else {
                df.markDismissPending();
            }
        }
        else {
            // When no fragment is found yet, the lookup is tried once more after a delay rather
            // than abandoned.
            dismissDialogDelayed(activity, dialogClass);
        }
    }

    /**
     * This also cancels a message dialog that is still waiting for the root fragment to resume.
     */
    public static void dismissMessageDialog(FragmentActivity activity) {
        dismissDialog(activity, MessageDialogFragment.class);
    }

    /**
     * Every progress variant uses this tag, so this closes whichever one is showing, or cancels it
     * while it is still waiting.
     */
    public static void dismissProgressDialog(FragmentActivity activity) {
        dismissDialog(activity, ProgressDialogFragment.class);
    }

    /**
     * Prefers the R.id.root_fragment container and falls back to R.id.oobe_fragment_root. It
     * returns null when neither holds a fragment, and MessageDialogFragment.show then drops the
     * dialog.
     */
    private static Fragment findRootFragment(FragmentManager fm) {
        Fragment rf = fm.findFragmentById(R.id.root_fragment);
        if (rf == null) {
            rf = fm.findFragmentById(R.id.oobe_fragment_root);
        }
        return rf;
    }

    /**
     * The cast holds for both tags because ProgressDialogFragment extends MessageDialogFragment.
     * The result is null when nothing is added under the tag.
     */
    private static MessageDialogFragment findDialogFragment(FragmentActivity activity, Class dialogClass) {
        return (MessageDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(dialogClass.getName());
    }

    /**
     * A show still waiting for the root fragment to resume has not been added, so this reports
     * false for it. A dialog that has been added but not yet resumed reports true.
     */
    public static boolean isMessageDialogShowing(FragmentActivity activity) {
        return null != findDialogFragment(activity, MessageDialogFragment.class);
    }

    // The dialog may not be added yet, so look for it again after a delay.
    private static void dismissDialogDelayed(final FragmentActivity activity, final Class dialogClass) {
        // new Handler() binds to the calling thread's Looper, so the runnable runs on that thread,
        // which must have a Looper.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may have started finishing during the 1500 ms
                // wait.
                if (activity == null || activity.isFinishing()) return;

                MessageDialogFragment df = (MessageDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(dialogClass.getName());
                // There is only this one retry; if the fragment is still absent, nothing more
                // happens.
                if (df != null) {
                    if (df.isResumed()) {
                        df.dismiss();
                    }
                    else {
                        df.markDismissPending();
                    }
                }
            }
        }, 1500);
    }

    /**
     * Builds a plain AlertDialog, not a fragment. No tag is set, so the tag checks and dismiss
     * helpers here never see it, and each call shows another dialog.
     */
    public static void showDeletePairingDialog(final Fragment fragment, String gClientName) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        String title = fragment.getString(R.string.error_dialog_title_delete_pairing);
        // The format arguments are the client name, an opening link built from the localized help
        // URL, and a closing </a>, so the resource text decides where the link starts and ends.
        // Newlines become <br> because Html.fromHtml treats plain newlines as whitespace.
        String deletePairingText = MessageFormatter.format(activity,
                R.string.dialog_info_delete_pairing, gClientName,
                WelraRoUtil.createHtmlLink(
                        AppHelper.getLocalizedUrl(
                                R.string.help_guid_url_for_bluetooth_paring, activity
                        )),
                "</a>").replace("\n", "<br>");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_with_linked_text, null);
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_message);
        builder.setTitle(title);
        // LinkMovementMethod makes the anchor in the formatted text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(deletePairingText));
        builder.setView(dialog);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK starts the system Bluetooth settings in a task of its
                // own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the fragment is no longer resumed when OK is tapped, the settings screen is
                // not opened and the tap only closes the dialog.
                if (fragment.isResumed()) {
                    fragment.startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * For convenience create resources and pass them to main method.
     */
    public static void showMessageDialogFromResources(FragmentActivity activity, int titleId, int messageId) {
        // Checked here because getString would otherwise dereference null; the finishing check
        // happens later, in showMessageDialog.
        if (activity == null) return;
        String title = activity.getString(titleId);
        String message = activity.getString(messageId);
        showMessageDialog(activity, title, message);
    }

    /**
     * Create and show "OK" message dialog in the most common case.
     */
    public static void showMessageDialog(FragmentActivity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        // Each helper that shows or dismisses through an activity first sets started on a
        // MainActivity host.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }
        // At most one dialog exists under the message tag, so a second request is dropped, not
        // queued. This check sees only added fragments, not a show still waiting in pendingShows.
        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        // Flags ok=true, cancel=false: there is a single OK button with no listener, and clicking
        // it only closes the dialog.
        MessageDialogFragment md = MessageDialogFragment.newInstance(title, message, true, false);
        md.show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    public static void showMessageDialogWithListener(FragmentActivity activity, String title, String message, DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        MessageDialogFragment md = MessageDialogFragment.newInstance(title, message, true, false);
        // Listeners are plain fields set after newInstance; only title, message and button flags
        // live in the arguments Bundle.
        md.positiveListener = listener;
        md.negativeListener = null;
        md.show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    public static void showMessageDialogWithListeners(FragmentActivity activity, String title, String message, DialogInterface.OnClickListener pos, DialogInterface.OnDismissListener dismiss) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        // Each chained setter returns the same instance, so show is called on the fully configured
        // fragment.
        MessageDialogFragment.newInstance(title, message, true, false)
                .setPositiveListener(pos)
                .setDismissListener(dismiss)
                .show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * High has value 1, so it replaces Normal (2) and Low (3) dialogs but yields to an existing
     * High or Top dialog.
     */
    public static void showHighPriorityMessage(FragmentActivity activity, String title, String message) {
        showHighPriorityMessageWithDismiss(activity, title, message, null);
    }

    public static void showHighPriorityMessageWithDismiss(FragmentActivity activity,
                                           String title, String message, DialogInterface.OnDismissListener dismiss) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }
        MessageDialogFragment.Priority priority = MessageDialogFragment.Priority.High;
        // The lock serializes this check, dismiss, show and record sequence with onDismiss, which
        // removes entries under the same lock. Java monitors are reentrant, so an onDismiss run on
        // this thread from inside the block does not block.
        synchronized (MessageDialogFragment.lock) {
            // dialogsByActivity is a raw HashMap keyed by activity, which is why the cast is
            // needed.
            MessageDialogFragment df = (MessageDialogFragment)MessageDialogFragment.dialogsByActivity.get(activity);
            // new dialog will be show up if and only if the old one has lower priority
            if (df != null) {
                // Worked case: if the tracked dialog is Normal, High.isHigher(Normal) is 1 < 2,
                // true, so it is dismissed. If it is High, 1 < 1 is false and this call shows
                // nothing.
                if (!priority.isHigher(df.getPriority())) {
                    return;
                }
                df.dismiss();
            }

            // Also check the dialog registered under the message dialog tag.
            df = (MessageDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName());
            // A message dialog from the other helpers keeps the default Normal priority, so a
            // high-priority message replaces it.
            if (df != null) {
                if (!priority.isHigher(df.getPriority())) {
                    return;
                }
                df.dismiss();
            }

            // Now show new dialog and save it for later tracking (associate with the same activity)
            df = MessageDialogFragment.newInstance(title, message, true, false);
            // showAndReturn hands back the instance because DialogFragment.show returns void.
            df = df.setPriority(priority).setDismissListener(dismiss)
                    .showAndReturn(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
            // onDismiss removes this entry. Until then, later high-priority calls for this
            // activity compare against this dialog. A show dropped for lack of a root fragment is
            // not tracked.
            if (findRootFragment(activity.getSupportFragmentManager()) != null) {
                MessageDialogFragment.dialogsByActivity.put(activity, df);
            }
        }
    }

    /**
     * Shows a message without checking for an already shown message dialog.
     */
    public static void showSimpleMessage(FragmentActivity activity, String title, String message) {
        showSimpleMessageWithDismiss(activity, title, message, null);
    }

    public static void showSimpleMessageWithDismiss(FragmentActivity activity,
                                                    String title, String message, DialogInterface.OnDismissListener dismiss) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }
        // There is no tag check here, so several fragments can share the message tag. While any of
        // them is added, the checking helpers show nothing.
        MessageDialogFragment md = MessageDialogFragment.newInstance(title, message, true, false);
        md.setDismissListener(dismiss).show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Shows a message with OK and Cancel buttons.
     */
    public static void showOkCancelMessage(
            FragmentActivity activity, String title, String message,
            DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        // hasCancel true adds a Cancel button wired to negative, and onCancel also calls negative.
        MessageDialogFragment md = MessageDialogFragment.newInstance(title, message, true, true);
        md.positiveListener = positive;
        md.negativeListener = negative;
        md.show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    public static void showCheckboxMessage(FragmentActivity activity, String title, String message, String checkMessage,
                                           boolean checkedByDefault, CheckedChangeListener checkListener) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        // setCheckbox writes the label and its default into the arguments, so it must run on an
        // instance built by newInstance. onCreateDialog adds the checkbox only when the label is
        // non-empty.
        MessageDialogFragment.newInstance(title, message, true, false)
                .setCheckbox(checkMessage, checkedByDefault, checkListener)
                .show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    public static void showOkRetryMessage(
            FragmentActivity activity, String title, String message,
            DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener retry) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }
        // Flags ok=true, cancel=false, retry=true: onCreateDialog puts OK on the positive button
        // and Retry on the negative one.
        MessageDialogFragment md
                = MessageDialogFragment.newInstanceWithRetry(title, message, true, false, true);
        md.setPositiveListener(positive);
        md.setRetryListener(retry);
        md.show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    public static void showItemsDialog(FragmentActivity activity, String title,
                                       CharSequence[] items, ItemSelectListener itemListener,
                                       DialogInterface.OnClickListener negListener) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        // Uses the progress tag, so an items dialog and a progress dialog exclude each other, and
        // dismissProgressDialog closes either one.
        if (activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) != null) {
            return;
        }
        // There is no message and no OK button: the list rows form the body and only Cancel is
        // added.
        MessageDialogFragment md = MessageDialogFragment.newInstance(title, null, false, true);
        md.setItems(items, itemListener).setNegativeListener(negListener)
                .show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }

    public static void showProgressDialog(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) != null) {
            return;
        }
        // Null arguments select the message-less layout with a transparent theme in
        // onCreateDialog.
        ProgressDialogFragment pd = ProgressDialogFragment.newInstance();
        pd.show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }

    public static void showProgressMessage(FragmentActivity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) != null) {
            return;
        }

        // There are no buttons here. Because the dialog is not cancelable and consumes Back, only
        // a dismiss call such as dismissProgressDialog closes it.
        ProgressDialogFragment pd = ProgressDialogFragment.newInstanceWithMessage(title, message, false, false);
        pd.show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }

    /**
     * Waiting dialog which has a cancel action
     */
    public static void showCancelableProgress(FragmentActivity activity, String title, String message, DialogInterface.OnClickListener negListener) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) != null) {
            return;
        }

        // Adds only a Cancel button; by default a click calls negListener and also closes the
        // dialog.
        ProgressDialogFragment pd = ProgressDialogFragment.newInstanceWithMessage(title, message, false, true);
        pd.setNegativeListener(negListener);
        pd.show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }

    /**
     * Progress dialog with a dismiss listener whose buttons do not close it on click.
     */
    public static void showProgressWithDismiss(FragmentActivity activity, String title, String message, DialogInterface.OnDismissListener dismiss) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) != null) {
            return;
        }

        // The dismiss listener runs from onDismiss, for example when dismissProgressDialog closes
        // this dialog.
        ProgressDialogFragment
                .newInstanceWithMessage(title, message, false, false)
                .setDismissListener(dismiss)
                .enableKeepOpenOnClick()
                .show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }

    public static void showRetryMessage(FragmentActivity activity, String title, String message, DialogInterface.OnClickListener retry) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.started = true;
        }

        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()) != null) {
            return;
        }

        // hasOk false with hasRetry true makes Retry the only button, on the positive side, so a
        // click calls retry and closes the dialog.
        MessageDialogFragment.newInstanceWithRetry(title, message, false, false, true)
                .setRetryListener(retry)
                .show(activity.getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Reuses the parent's listener fields, priority, deferred show and keep-open wiring, but
     * builds its own progress layout.
     */
    public static class ProgressDialogFragment extends MessageDialogFragment {
        public static ProgressDialogFragment newInstance() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            // Explicit null arguments mark the bare, message-less variant.
            fragment.setArguments(null);
            return fragment;
        }

        /**
         * Stores no retry flag; onCreateDialog here reads only title, message, ok and cancel.
         */
        public static ProgressDialogFragment newInstanceWithMessage(String title, String message, boolean hasOk, boolean hasCancel) {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("ok", hasOk);
            args.putBoolean("cancel", hasCancel);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            AlertDialog.Builder builder;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v;
            // With null arguments it uses a layout without a message view and a transparent theme.
            // Otherwise it uses the layout that holds text_message.
            if (args == null) {
                v = inflater.inflate(R.layout.dialog_progress_nomessage, null);
                builder = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogTheme);
            }
            else {
                v = inflater.inflate(R.layout.dialog_progress, null);
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setView(v);

            if (args != null) {
                String title = args.getString("title");
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                if (args.getBoolean("ok")) {
                    builder.setPositiveButton(R.string.button_ok, positiveListener);
                }
                if (args.getBoolean("cancel")) {
                    builder.setNegativeButton(R.string.button_cancel, negativeListener);
                }
            }
            // Consume the Back key so the dialog is not cancelled by it.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returns true for both the down and up Back events; other keys fall through
                    // to the default handling.
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Because the dialog is not cancelable, neither Back nor an outside touch reaches
            // onCancel. It closes only through a button or a dismiss call.
            dialog.setCancelable(false);

            if (args == null) {
                // transparent background
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            else {
                String msg = args.getString("message");
                TextView messageView = (TextView) v.findViewById(R.id.text_message);
                // The message goes into the layout's own text view; builder.setMessage is not used
                // for this dialog.
                messageView.setText(msg);
            }

            // This must happen before the dialog is shown, since the rewiring runs from the
            // dialog's show listener.
            if (keepOpenOnClick) {
                setupButtonListeners(dialog);
            }
            return dialog;
        }
    }

    /**
     * The arguments Bundle carries title, message, button flags and an optional checkbox label.
     * Listeners, items, priority and the keep-open flag are plain fields, set by the chained
     * setters before show.
     */
    public static class MessageDialogFragment extends DialogFragment {

        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener retryListener;
        CheckedChangeListener checkListener;
        DialogInterface.OnDismissListener dismissListener;
        CharSequence[] items;
        ItemSelectListener itemListener;
        /**
         * When true, button clicks call their listeners but leave the dialog open; see
         * setupButtonListeners.
         */
        boolean keepOpenOnClick = false;

        /**
         * Of these values, the shown helpers assign only High; every other dialog keeps Normal.
         */
        enum Priority {
            Top(0),
            High(1),
            Normal(2),
            Low(3);

            private final int value;

            Priority(int value) {
                this.value = value;
            }
            // A lower value means a higher priority
            public boolean isHigher(Priority givenPriority) {
                // For example, High.isHigher(Low) is 1 < 3, true, while equal priorities are never
                // higher.
                return this.value < givenPriority.value;
            }
        }
        Priority priority = Priority.Normal;

        /**
         * Guards dialogsByActivity in the high-priority helper, in onDismiss and in dismissDialog.
         */
        private static final Object lock = new Object(); ///lock for multi-thread oriented code
        /**
         * Maps an activity to the high-priority dialog last recorded for it. Entries are removed
         * in onDismiss and when dismissDialog cancels that dialog's waiting show.
         */
        private static HashMap dialogsByActivity = new HashMap();
        // Deferred shows by root fragment, and the tag each of them waits to show under.
        private static final Map<Fragment, MessageDialogFragment> pendingShows =
                Collections.synchronizedMap(new WeakHashMap<Fragment, MessageDialogFragment>());
        /**
         * Holds the tag a deferred show will use; dismissDialog compares it with the requested
         * class name.
         */
        private String pendingTag;

        // set when dismiss is requested before the dialog is resumed; handled in onResume
        private boolean dismissOnResume = false;
        /**
         * Synchronized on this fragment, like onResume, so the flag written here is visible to the
         * resume check.
         */
        public synchronized void markDismissPending() {
            dismissOnResume = true;
        }

        /**
         * retry is stored as false so that onCreateDialog always reads a defined flag.
         */
        public static MessageDialogFragment newInstance(String title, String message, boolean hasOk, boolean hasCancel) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("ok", hasOk);
            args.putBoolean("cancel", hasCancel);
            args.putBoolean("retry", false);
            fragment.setArguments(args);
            return fragment;
        }

        // Same as newInstance but with an optional Retry button
        public static MessageDialogFragment newInstanceWithRetry(String title, String message, boolean hasOk, boolean hasCancel, boolean hasRetry) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("ok", hasOk);
            args.putBoolean("cancel", hasCancel);
            args.putBoolean("retry", hasRetry);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Rows are built in onCreateDialog. A row click calls itemListener with the row index, and
         * AlertDialog then closes the dialog.
         */
        MessageDialogFragment setItems(CharSequence[] items, ItemSelectListener itemListener) {
            this.items = items;
            this.itemListener = itemListener;
            return this;
        }

        MessageDialogFragment setNegativeListener(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        MessageDialogFragment setDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        MessageDialogFragment setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        MessageDialogFragment setRetryListener(DialogInterface.OnClickListener retryListener) {
            this.retryListener = retryListener;
            return this;
        }

        MessageDialogFragment setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public MessageDialogFragment showAndReturn(FragmentManager fm, String tag) {
            show(fm, tag);
            return this;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Calls negativeListener with which = 0, whereas the default Cancel button passes
            // BUTTON_NEGATIVE (-2), so a shared listener can tell the two cases apart.
            super.onCancel(dialog);
            if (negativeListener != null) {
                negativeListener.onClick(dialog, 0);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments must be non-null here. Both factories set them, and ProgressDialogFragment
            // overrides this method for its null case.
            Bundle args = getArguments();

            Dialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String title = args.getString("title");
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            String message = args.getString("message");
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }

            String checkMessage = args.getString("check");
            if (!TextUtils.isEmpty(checkMessage)) {
                ViewGroup checkView = (ViewGroup) View.inflate(getActivity(), R.layout.dialog_check_show_never, null);
                CheckBoxFromUser checkBox = (CheckBoxFromUser) checkView.findViewById(R.id.checkbox);
                checkBox.setText(checkMessage);
                checkBox.setCheckedFromCode(args.getBoolean("check_default"));
                checkBox.setOnCheckedChangeListener(checkListener);
                builder.setView(checkView);
            }

            if (args.getBoolean("ok")) {
                builder.setPositiveButton(R.string.button_ok, positiveListener);
            }
            if (args.getBoolean("cancel")) {
                builder.setNegativeButton(R.string.button_cancel, negativeListener);
            }


            // Retry overwrites OK on the positive button when both flags are set, and the block
            // below then moves Retry to the negative side.
            if (args.getBoolean("retry")) {
                builder.setPositiveButton(R.string.button_retry, retryListener);
            }

            // With both OK and Retry, Retry becomes the negative button.
            if (args.getBoolean("ok") && args.getBoolean("retry")) {
                // Trace for ok=true, retry=true: OK, then Retry, then Retry on negative and OK
                // back on positive. Any Cancel set earlier is replaced by Retry.
                builder.setNegativeButton(R.string.button_retry, retryListener);
                builder.setPositiveButton(R.string.button_ok, positiveListener);
            }
            // Consume the Back key so the dialog is not cancelled by it.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });

            // itemListener is read at click time, so whichever listener is set when the row is
            // tapped gets called.
            if (null != this.items) {
                builder.setItems(this.items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != itemListener) {
                            itemListener.onItemSelected(which);
                        }
                    }
                });
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            if (keepOpenOnClick) {
                setupButtonListeners(dialog);
            }
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Held so the map removal cannot interleave with the high-priority helper's check and
            // replace. The dismiss listener also runs while the lock is held.
            synchronized (lock) {
                super.onDismiss(dialog);
                if (null != dismissListener) {
                    dismissListener.onDismiss(dialog);
                }
                // Removes the activity's entry whichever dialog is being dismissed, including
                // dialogs that were never tracked.
                dialogsByActivity.remove(getActivity());
            }
        }

        @Override
        public synchronized void onResume() {
            super.onResume();
            // Completes a dismiss that markDismissPending requested before the fragment resumed.
            if (dismissOnResume) {
                dismiss();
            }
        }

        @Override
        public void show(final FragmentManager manager, final String tag) {
            // Overrides DialogFragment.show, so every show path here, including the retry from
            // onResumed, passes through this gate.
            final Fragment rf = findRootFragment(manager);
            if (null == rf) {
                // With no root fragment, the dialog is dropped silently rather than queued.
                return;
            }
            if (rf.isResumed()) {
                super.show(manager, tag);
            }
            else {
                // Show the dialog once the root fragment is resumed
                final ResumeAware resumeAware = (ResumeAware) rf;
                // Recorded so that dismissDialog can cancel this show by its tag.
                pendingTag = tag;
                // Replaces the map entry of any earlier dialog waiting on the same root fragment.
                pendingShows.put(rf, this);
                // Root fragments must implement ResumeAware or this cast throws. dismissDialog for
                // the same tag removes this listener, which cancels a show that is still waiting.
                resumeAware.setOnResumeListener(new ResumeAware.ResumeListener() {
                    @Override
                    public void onResumed() {
                        // The listener unregisters itself first so it fires only once. The call
                        // then re-enters this method, which adds the dialog if the root fragment
                        // reports resumed, or waits again.
                        resumeAware.removeOnResumeListener();
                        pendingShows.remove(rf);
                        MessageDialogFragment.this.show(manager, tag);
                    }
                });
            }
        }

        MessageDialogFragment setCheckbox(String checkMessage, boolean checkedByDefault, CheckedChangeListener checkListener) {
            // getArguments() must be non-null, so this only works on factory-built instances.
            // onCreateDialog reads these values under the check and check_default keys.
            getArguments().putString("check", checkMessage);
            getArguments().putBoolean("check_default", checkedByDefault);
            this.checkListener = checkListener;
            return this;
        }

        /**
         * Makes the dialog buttons call their listeners without closing the dialog.
         */
        MessageDialogFragment enableKeepOpenOnClick() {
            this.keepOpenOnClick = true;
            return this;
        }

        /**
         * Rewires the buttons once the dialog is shown, since AlertDialog.getButton returns them
         * only after the dialog is created. The new handlers never dismiss the dialog.
         */
        protected void setupButtonListeners(Dialog dialog) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    AlertDialog alert = (AlertDialog) dialogInterface;
                    final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    final Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

                    // a click disables both buttons and calls the listener
                    if (positive != null) {
                        positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Disabling both buttons lets at most one of the two listeners
                                // fire per dialog; the caller then closes the dialog with a
                                // dismiss call.
                                positive.setEnabled(false);
                                if (null != negative) {
                                    negative.setEnabled(false);
                                }
                                if (null != positiveListener) {
                                    // which is passed as 0 here, not BUTTON_POSITIVE.
                                    positiveListener.onClick(dialogInterface, 0);
                                }
                            }
                        });
                    }

                    if (negative != null) {
                        negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                negative.setEnabled(false);
                                if (null != positive) {
                                    positive.setEnabled(false);
                                }
                                if (null != negativeListener) {
                                    negativeListener.onClick(dialogInterface, 0);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Read by the high-priority helper to decide whether an existing dialog gets replaced.
         */
        Priority getPriority() {
            return this.priority;
        }
    }

    /**
     * Receives the index of the tapped row from the items dialog.
     */
    public interface ItemSelectListener {
        /**
         * @param item index of the selected item
         */
        void onItemSelected(int item);
    }
}
