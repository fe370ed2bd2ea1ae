/*
 * Shows an AlertCommand as an AlertDialog inside the hosting GarroRelBaseActivity and completes
 * the command with whichever button is chosen. onCreate picks one of three layouts: rating buttons
 * by type, up to three plain buttons as dialog buttons, or a centered list for more. Any choice
 * calls command.complete and then finishes the activity. The dialog cannot be cancelled, so a
 * button is the only way out. The dialog's own state is saved and restored under one bundle key
 * across recreation.
 */
package com.garrorel.android.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrorel.android.AlertCommand;

import java.lang.reflect.Constructor;
import java.util.List;

final class AlertCommandFragment extends CommandHolder<AlertCommand> {

    /**
     * Created in onCreate; shown there only on a fresh start, otherwise by onRestoreInstanceState.
     */
    private AlertDialog dialog;

    AlertCommandFragment(GarroRelBaseActivity activity, AlertCommand command) {
        super(activity, command);
    }

    /**
     * On API 11 and above, a theme resolved from alert.dialog is passed to the two-argument
     * Builder constructor, looked up by reflection; a -1 from the lookup or any failure falls back
     * to the one-argument constructor.
     */
    private AlertDialog.Builder createBuilder(Context themedContext) {
        AlertDialog.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int dialogTheme = resolveThemeValue("alert.dialog");
            if (dialogTheme != -1) {
                try {
                    Constructor<AlertDialog.Builder> constructor = AlertDialog.Builder.class.getConstructor(Context.class, int.class);
                    builder = constructor.newInstance(themedContext, dialogTheme);
                } catch (Throwable t) {
                }
            }
        }

        if (builder == null) {
            builder = new AlertDialog.Builder(themedContext);
        }

        return builder;
    }

    /**
     * The activity is finished even when complete throws, so a failing callback still closes the
     * host.
     */
    private void onButtonClicked(AlertCommand.Button button) {
        try {
            command.complete(button);
        } catch (Exception e) {
            Log.e("PromptKit", "Error sending command complete", e);
        }

        activity.finish();
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Context ctx = themedContext(activity, getPlatformThemeId(), "alert");
        AlertDialog.Builder builder = createBuilder(ctx);
        // Back presses and outside touches do not dismiss the dialog.
        builder.setCancelable(false);

        final List<AlertCommand.Button> buttons = command.buttons;

        // Rating buttons map by type to positive, negative and neutral; a button of any other type
        // is left out.
        if (command.alertType == AlertCommand.AlertType.RATING) {
            if (command.message != null)
                builder.setMessage(command.message);
            if (command.title != null)
                builder.setTitle(command.title);

            for (final AlertCommand.Button button : buttons) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClicked(button);
                    }
                };

                switch (button.type) {
                    case RATING_YES:
                        builder.setPositiveButton(button.text, onClickListener);
                        break;
                    case RATING_NO:
                        builder.setNegativeButton(button.text, onClickListener);
                        break;
                    case RATING_REMINDME:
                        builder.setNeutralButton(button.text, onClickListener);
                        break;
                }
            }

        } else if (buttons.size() <= 3) {
            // With up to three buttons, cancel buttons become negative, the first other button
            // positive and the rest neutral. A later button for a taken slot replaces the earlier
            // one, so three plain buttons end up as the first (positive) and the third (neutral).
            if (command.message != null)
                builder.setMessage(command.message);
            if (command.title != null)
                builder.setTitle(command.title);

            boolean hasPositive = false;

            for (final AlertCommand.Button button: buttons) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClicked(button);
                    }
                };

                if (button.cancel) {
                    builder.setNegativeButton(button.text, onClickListener);
                } else {
                    if (!hasPositive) {
                        hasPositive = true;
                        builder.setPositiveButton(button.text, onClickListener);
                    } else {
                        builder.setNeutralButton(button.text, onClickListener);
                    }
                }
            }
        } else {
            // AlertDialog shows a message in place of a list, so in list mode the message, or else
            // the title, is used as the title.
            if (command.message != null)
                builder.setTitle(command.message);
            else if (command.title != null)
                builder.setTitle(command.title);

            // Row text comes from each Button's toString, centered in the standard
            // select_dialog_item layout.
            ListAdapter listAdapter = new ArrayAdapter<AlertCommand.Button>(themedContext(ctx, -1, "alert", "dialog", "button"), android.R.layout.select_dialog_item, buttons) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View superView = super.getView(position, convertView, parent);
                    if (superView instanceof TextView) {
                        ((TextView) superView).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    return superView;
                }
            };

            // which is the row index, matching the order of buttons.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onButtonClicked(buttons.get(which));
                }
            };
            builder.setAdapter(listAdapter, onClickListener);
        }

        dialog = builder.create();

        // After recreation, onRestoreInstanceState shows the dialog instead, from the saved state
        // or afresh.
        if (savedInstanceState == null)
            dialog.show();
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialog != null) {
            Bundle dialogState = dialog.onSaveInstanceState();
            if (dialogState != null)
                outState.putBundle("garrorel:alert", dialogState);
        }
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the saved dialog state, which reshows it if it was showing; without saved state
        // the dialog is shown anew.
        if (dialog != null) {
            Bundle dialogState = savedInstanceState.getBundle("garrorel:alert");
            if (dialogState != null)
                dialog.onRestoreInstanceState(dialogState);
            else
                dialog.show();
        }
    }

    @Override
    void onDestroy() {
        // Dismisses the dialog when the host goes away.
        if (dialog != null)
            dialog.dismiss();
    }

}
