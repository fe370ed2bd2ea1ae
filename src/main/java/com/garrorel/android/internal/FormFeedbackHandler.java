/*
 * Builds and runs a feedback form as an alert dialog on top of the activity: a header, an optional
 * email field with account-email suggestions, and a message field inside a scroll view. onCreate
 * builds everything and keeps the dialog and both fields in instance fields, which the button
 * listeners, the save/restore pair and onDestroy then use. Send stays disabled while the message
 * is empty. Sending locks the form and finishes the activity once the send callback fires, while
 * cancelling reports a canceled event and finishes at once. Saved state lives in one sub-bundle,
 * which onRestoreInstanceState applies after onCreate has rebuilt the views.
 */
package com.garrorel.android.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrorel.android.FeedbackCommand;

import org.json.JSONObject;

final class FormFeedbackHandler extends FeedbackCommandBase
{
    /**
     * Per-command settings that may be null, so every read goes through FeedbackDelegate or a null
     * check.
     */
    private final JSONObject config;
    /**
     * Assigned near the end of onCreate; the text watcher and the send listener read this field
     * when they run, not when they are created.
     */
    private AlertDialog dialog;
    /**
     * Null when the email field is hidden; the send listener and the save/restore checks rely on
     * that.
     */
    private AutoCompleteTextView emailField;
    private EditText messageField;

    FormFeedbackHandler(GarroRelBaseActivity activity, FeedbackCommand command, JSONObject config)
    {
        super(activity, command);
        this.config = config;
    }

    @Override
    void onCreate(Bundle bundle)
    {
        // Themes are layered: the platform theme with the feedback overrides first, then an
        // optional feedback.dialog overlay. A -1 from resolveThemeValue means no overlay is
        // configured.
        Context context = themedContext(activity, getPlatformThemeId(), "feedback");
        int themeId = resolveThemeValue("feedback.dialog");
        if (themeId != -1)
        {
            context = new ContextThemeWrapper(context, themeId);
        }

        // Must be requested before the window gets content; the dialog, not the activity window,
        // shows the form.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.setTitle(FeedbackDelegate.getFeedbackText(context, config, "title", "Feedback"));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // Only the header uses these params: full width, with an 8dp gap below it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, GarroRelCore.dipToPixels(context, 8));

        TextView header = new TextView(context);
        header.setText(FeedbackDelegate.getFeedbackText(context, config, "header", "Please tell us what you think about this App. Thank you!"));
        header.setLayoutParams(layoutParams);
        layout.addView(header);

        // The email field is shown unless show_email is false, read as FeedbackDelegate reads the
        // texts: from config (which may be null), then from the stored feedback config. Without it
        // emailField stays null and the send passes a null email.
        if ((config != null && config.has("show_email")) ? config.optBoolean("show_email", true)
                : GarroRelCore.getPreferences(context).getBoolean("feedback.show_email", true))
        {
            emailField = new AutoCompleteTextView(context);
            emailField.setSingleLine();
            // Suggestions appear after the first typed character and are drawn from the device's
            // account emails.
            emailField.setThreshold(1);
            ArrayAdapter<String> emailsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, DeviceInfo.getAccountEmails(context));
            emailField.setAdapter(emailsAdapter);
            emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            emailField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            emailField.setHint(FeedbackDelegate.getFeedbackText(context, config, "from", "Email"));
            layout.addView(emailField);
        }
        else
        {
            emailField = null;
        }

       messageField = new EditText(context);
       messageField.setGravity(Gravity.BOTTOM);
       messageField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       messageField.setHint(FeedbackDelegate.getFeedbackText(context, config, "message", "Message"));
       layout.addView(messageField);

       // Copies the message field's padding onto the header so its text lines up with the text
       // inside the fields.
       header.setPadding(messageField.getPaddingLeft(),messageField.getPaddingTop(),messageField.getPaddingRight(),messageField.getPaddingBottom());
       // The scroll view keeps the whole form reachable when the soft keyboard shrinks the dialog
       // window.
       ScrollView scroll = new ScrollView(context);
       scroll.addView(layout);
       messageField.addTextChangedListener(new TextWatcher()
       {
           public void onTextChanged(CharSequence s, int start, int before, int count) {}

           public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

           public void afterTextChanged(Editable s)
           {
               // Disable the send button if there's no message
               boolean enableSend = s.length() > 0;
               dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enableSend);
           }
       });

       // cancel
       builder.setNegativeButton(FeedbackDelegate.getFeedbackText(context, config, "cancel", "Cancel"), new DialogInterface.OnClickListener()
       {
           public void onClick(DialogInterface dialog, int id)
           {
               // cancel, unlike dismiss, fires the OnCancelListener set below, which reports the
               // cancel and finishes the activity.
               dialog.cancel();
           }
       });

       builder.setPositiveButton(FeedbackDelegate.getFeedbackText(context, config, "send", "Send"), new DialogInterface.OnClickListener()
       {
           public void onClick(DialogInterface dialogInterface, int id)
           {
               final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
               final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

               // Both buttons and the message field are locked so the message cannot be edited or
               // sent twice while the send is in progress.
               okButton.setEnabled(false);
               cancelButton.setEnabled(false);
               messageField.setEnabled(false);

               String messageText = messageField.getText().toString();
               String emailText = null;
               if (emailField != null)
                   emailText = emailField.getText().toString();

               // onSent may arrive off the UI thread, so finish is run through runOnUiThread; the
               // activity stays open until the send completes.
               sendFeedbackEvent(messageText, emailText, new FeedbackStore.SendCallback() {
                   public void onSent() {
                       activity.runOnUiThread(new Runnable() {
                           public void run() {
                               activity.finish();
                           }
                       });
                   }
               });
           }
       });

       dialog = builder.create();
       // The initial Send state is set here because the dialog's buttons exist only once it is
       // shown; after that the watcher keeps the state in sync. For example, restored message text
       // "Hi" leaves Send enabled, and an empty field disables it.
       dialog.setOnShowListener(new DialogInterface.OnShowListener()
       {
           @Override
           public void onShow(DialogInterface dialogInterface)
           {
               // Set the positive button's enabled state once the dialog is shown.
               boolean enableSend = (messageField.length() > 0);
               ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableSend);
           }
       });
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       // With outside touches ignored, only the Cancel button or the back key can close the form,
       // and both run the cancel listener.
       dialog.setCanceledOnTouchOutside(false);
       ThemeUtils.applyTextAppearance(header, android.R.attr.textAppearanceLarge);

       // Below API 22 the padding stays 0. Otherwise the theme's preferred dialog padding is
       // applied on the left, top and right, with none at the bottom.
       int padding = 0;
       if (Build.VERSION.SDK_INT >= 22)        // android.R.attr.dialogPreferredPadding
           padding = (int) ThemeUtils.resolveDimension(activity, 0x01010463, 0);

       dialog.setView(scroll, padding, padding, padding, 0);
       dialog.setOnCancelListener((new DialogInterface.OnCancelListener()
       {
           @Override
           public void onCancel(DialogInterface dialogInterface)
           {
               // Runs for the Cancel button and for the back key alike.
               sendFeedbackCanceledEvent();
               activity.finish();
           }
       }));

        // Resizes the dialog window when the soft keyboard opens, so the scrolling form shrinks
        // instead of being covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // On recreation the dialog is shown from onRestoreInstanceState instead. Restoring its saved
        // state reshows it if it was showing; if no dialog state was saved, it is shown directly.
        if (bundle == null)
            dialog.show();
    }

    /**
     * All state goes under one sub-bundle; its key and the inner keys must match
     * onRestoreInstanceState.
     */
    @Override
    void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        Bundle subBundle = new Bundle();

        if (dialog != null)
        {
            // Captures whether the dialog was showing. A null result leaves the "dialog" key out,
            // which makes restore show the dialog directly.
            Bundle dialogBundle = dialog.onSaveInstanceState();
            if (dialogBundle != null)
                subBundle.putParcelable("dialog", dialogBundle);
        }

        // The view states carry the typed text, so the email and the message survive activity
        // recreation.
        if (emailField != null)
            subBundle.putParcelable("email", emailField.onSaveInstanceState());
        if (messageField != null)
            subBundle.putParcelable("message", messageField.onSaveInstanceState());

        bundle.putBundle("garrorel:feedback", subBundle);
    }

    @Override
    void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);

        Bundle subBundle = bundle.getBundle("garrorel:feedback");
        if (subBundle != null)
        {
            // The dialog and fields are present here because onCreate has already run and rebuilt
            // them.
            if (dialog != null)
            {
                Bundle dialogBundle = subBundle.getBundle("dialog");
                if (dialogBundle != null)
                    dialog.onRestoreInstanceState(dialogBundle);
                else
                    dialog.show();
            }

            // emailField is null when show_email was false, and any saved email state is then
            // ignored.
            if (emailField != null)
            {
                Parcelable emailBundle = subBundle.getParcelable("email");
                if (emailBundle != null)
                    emailField.onRestoreInstanceState(emailBundle);
            }

            if (messageField != null)
            {
                Parcelable messageBundle = subBundle.getParcelable("message");
                if (messageBundle != null)
                    messageField.onRestoreInstanceState(messageBundle);
            }
        }
    }

    @Override
    void onDestroy()
    {
        // Dismissing here keeps the dialog window from outliving the destroyed activity.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
