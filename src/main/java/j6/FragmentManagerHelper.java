/*
 * Builds prompt dialogs from a Bundle of options and shows each one as a tagged DialogFragment on
 * the main looper. A request made while not in the foreground waits in static fields until
 * showPendingPrompt passes it back through showPrompt. PromptFragment reports each dialog's
 * outcome to the JavaScript callback at most once. It sends "buttonClicked" with the button or
 * item index, adding the typed text when an input field exists, or it sends "dismissed".
 */
package j6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

/**
 * Shows the prompts of promptWithArgs. A prompt asked for in the background is kept until
 * showPendingPrompt shows it; it is static because the module makes a new helper for each call.
 */
public class FragmentManagerHelper {
  /**
   * Each prompt uses this single tag, so a new prompt can find the one on screen and replace it.
   */
  private static final String FRAGMENT_TAG = "GalberiaPrompt";
  private static Bundle pendingArgs;
  private static Callback pendingCallback;
  private final FragmentManager fragmentManager;

  public FragmentManagerHelper(FragmentManager fragmentManager, ReactContext reactContext) {
    this.fragmentManager = fragmentManager;
  }

  public void showPrompt(boolean inForeground, final Bundle args, final Callback callback) {
    if (!inForeground) {
      // A later background request overwrites an earlier one, so only the most recent waits.
      pendingArgs = args;
      pendingCallback = callback;
      return;
    }

    // Fragment transactions and dialogs run on the main thread. Because the work is posted, the
    // dialog appears only after the main looper runs, which the tests force with runToEndOfTasks.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Dismissing the previous prompt triggers its onDismiss. If that prompt was never
        // answered, its callback receives "dismissed" before the new prompt appears.
        DialogFragment shown = (DialogFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (shown != null) shown.dismiss();

        PromptFragment prompt = new PromptFragment();
        prompt.setArguments(args);
        // The callback lives only on this fragment instance and is not in its arguments. A
        // fragment recreated from saved state therefore has a null callback and reports nothing.
        prompt.callback = callback;
        prompt.show(fragmentManager, FRAGMENT_TAG);
      }
    });
  }

  public void showPendingPrompt() {
    // With nothing pending, resuming does nothing.
    if (pendingArgs == null) return;

    Bundle args = pendingArgs;
    // The field is cleared before the prompt is shown, so a second resume does not show it again.
    pendingArgs = null;
    showPrompt(true, args, pendingCallback);
  }

  public static class PromptFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private Callback callback;
    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      // "dark" and "light" select the device default themes. Any other value, or a missing one,
      // passes 0, so the builder falls back to the activity's alert theme.
      int theme = "dark".equals(args.getString("style")) ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
        : "light".equals(args.getString("style")) ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : 0;

      // A null label leaves that button out, so only the buttons named in args appear.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme)
        .setTitle(args.getString("title"))
        .setMessage(args.getString("message"))
        .setPositiveButton(args.getString("button_positive"), this)
        .setNegativeButton(args.getString("button_negative"), this)
        .setNeutralButton(args.getString("button_neutral"), this);

      // Items use the same listener, and their which value is the zero-based index. Buttons report
      // negative values (positive -1, negative -2, neutral -3), so JavaScript can tell the two
      // apart.
      if (args.containsKey("items")) builder.setItems(args.getCharSequenceArray("items"), this);
      // Any "type" adds a text field. Only "secure-text" masks the input as a password.
      if (args.containsKey("type")) {
        input = new EditText(getActivity());
        input.setText(args.getString("defaultValue"));
        input.setHint(args.getString("placeholder"));
        if ("secure-text".equals(args.getString("type"))) {
          input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        builder.setView(input);
      }

      // Prompts are cancelable unless args say otherwise. Cancelling ends in onDismiss, which
      // reports "dismissed".
      setCancelable(args.getBoolean("cancelable", true));
      return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (callback == null) return;

      // When a text field is present, its current text is added as a third argument.
      if (input != null) callback.invoke("buttonClicked", which, input.getText().toString());
      else callback.invoke("buttonClicked", which);
      // A click is followed by a dismiss. Clearing the callback here keeps onDismiss from also
      // reporting "dismissed".
      callback = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);

      // The callback is still set only when no button or item was clicked, such as after a cancel
      // or a replacement by a newer prompt.
      if (callback != null) callback.invoke("dismissed");
      callback = null;
    }
  }
}
