/*
 * Runs a chat-style feedback thread inside the activity: a header and a message list above a
 * divider, with an editor and a send button below. onCreate builds the views. From onStart to
 * onStop the handler listens to the feedback store, and each change refetches the messages,
 * replaces the adapter contents on the UI thread, and marks them read while the screen is active.
 * The active flag, moved by the lifecycle callbacks, tells PushIntentService when the support
 * screen opens or closes. Sending disables the input until the store reports the message sent,
 * then clears and re-enables it. List scroll and editor text are kept across recreation in one
 * sub-bundle.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.android.FeedbackCommand;

import java.util.ArrayList;

import org.json.JSONObject;

final class ThreadFeedbackHandler extends FeedbackCommandBase implements FeedbackStore.ChangeListener
{
    /**
     * Created in onCreate and refilled wholesale by updateMessages.
     */
    private MessageListAdapter adapter;
    private ListView list;
    private EditText editor;
    private final JSONObject config;
    /**
     * True between onStart or onResume and the next onPause or onStop; it is changed only through
     * setActive.
     */
    private boolean active = false;
    /**
     * When set before onCreate, this replaces the configured header text.
     */
    private CharSequence headerText = null;

    ThreadFeedbackHandler(GarroRelBaseActivity activity)
    {
        // Passes a null command and config, so every getFeedbackText call receives a null config.
        this(activity, null, null);
    }

    ThreadFeedbackHandler(GarroRelBaseActivity activity, FeedbackCommand command, JSONObject config)
    {
        super(activity, command);

        this.config = config;
    }

    /**
     * Takes effect only if called before onCreate, which reads headerText once when it builds the
     * header view.
     */
    void setHeaderText(CharSequence headerText)
    {
        this.headerText = headerText;
    }

    /**
     * Kept in its own method so the API 11 call sits behind the version check in onCreate.
     */
    @TargetApi(11)
    private static void enableActionBar(Activity activity)
    {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    @SuppressWarnings("deprecation")
    void onCreate(Bundle bundle)
    {
        // Window features must be requested before setContentView, which runs last in this method.
        if (Build.VERSION.SDK_INT >= 11)
            enableActionBar(activity);

        activity.setTitle(FeedbackDelegate.getFeedbackText(getContext(), config, "title", "Feedback"));

        // Shows the Up affordance; onOptionsItemSelected handles its click by finishing the
        // activity.
        if ((Build.VERSION.SDK_INT >= 11) && (activity.getActionBar() != null))
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);

        Context context = themedContext(activity, getPlatformThemeId(), "feedback", "thread");

        LinearLayout mainLayout = new LinearLayout(context);
        // windowBackground is applied only if the theme resolves it, and -1 means it did not.
        int colorIndex = ThemeUtils.resolveResourceId(context, android.R.attr.windowBackground, -1);
        if (colorIndex != -1)
            mainLayout.setBackgroundResource(colorIndex);

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        Context listContext;
        // The list gets its own theme layer: the feedback.thread.list overlay if one is
        // configured, otherwise the platform theme again on top of the themed context.
        int themeId = resolveThemeValue("feedback.thread.list");
        if (themeId != -1)
        {
            listContext = new ContextThemeWrapper(context, themeId);
        }
        else
        {
            listContext = new ContextThemeWrapper(context, getPlatformThemeId());
        }

        list = new ListView(listContext);
        // A long-press on a row opens the context menu built in onCreateContextMenu.
        activity.registerForContextMenu(list);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(0);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Always scrolls to the bottom when the data changes, so newly arrived messages stay in
        // view.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        TextView headerView = new TextView(listContext);
        int verticalPadding = GarroRelCore.dipToPixels(context, 6);
        if (Build.VERSION.SDK_INT >= 14)
        {
            int leftPadding = (int) ThemeUtils.resolveDimension(listContext, android.R.attr.listPreferredItemPaddingLeft, 0.0f);
            int rightPadding = (int) ThemeUtils.resolveDimension(listContext, android.R.attr.listPreferredItemPaddingRight, 0.0f);
            headerView.setPadding(leftPadding, 0, rightPadding, verticalPadding);
        }
        else
        {
            int horizontalPadding = GarroRelCore.dipToPixels(listContext, 6);
            headerView.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
        }
        ThemeUtils.applyTextAppearance(headerView, android.R.attr.textAppearanceLarge);

        if (headerText != null)
        {
            headerView.setText(headerText);
        }
        else
        {
            headerView.setText(FeedbackDelegate.getFeedbackText(getContext(), config, "header", "Please tell us what you think about this App. Thank you!"));
        }
        // Added before setAdapter, with null data and not selectable, so the header never acts as
        // a message. The list counts it as position 0, which onContextItemSelected accounts for.
        list.addHeaderView(headerView, null, false);

        adapter = new MessageListAdapter(listContext);
        list.setAdapter(adapter);


        FrameLayout listWrapper = new FrameLayout(listContext);
        // Weight 1 lets the list take all the height that the divider and the input row do not
        // use.
        listWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        int backgroundIndex = ThemeUtils.resolveResourceId(listContext, android.R.attr.colorBackground, -1);
        if (backgroundIndex != -1)
            listWrapper.setBackgroundResource(backgroundIndex);
        list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listWrapper.addView(list);
        mainLayout.addView(listWrapper);

        // Setup for UI Separator
        int dividerResourceID = ThemeUtils.resolveResourceId(context, android.R.attr.listDivider, 0);
        // A 0 means the theme defines no divider, and the divider row is then left out.
        if (dividerResourceID != 0)
        {
            ImageView divider = new ImageView(context);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.setImageResource(dividerResourceID);
            divider.setScaleType(ImageView.ScaleType.FIT_XY);
            mainLayout.addView(divider);
        }

        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (Build.VERSION.SDK_INT >= 21)
            inputLayout.setElevation(GarroRelCore.dipToPixels(context, 4));
        inputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Weight 1 gives the editor whatever width the send button leaves, and bottom gravity
        // keeps it level with the button as it grows.
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        messageLayout.gravity = Gravity.BOTTOM;

        editor = new EditText(context);
        editor.setGravity(Gravity.BOTTOM);
        editor.setLayoutParams(messageLayout);
        editor.setHint(FeedbackDelegate.getFeedbackText(getContext(), config, "message", "Message"));
        inputLayout.addView(editor);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The spacer takes the spare height in the button column, pushing the send button to the
        // bottom as the editor grows taller.
        HiddenView spacer = new HiddenView(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonLayout.addView(spacer);

        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sendLayout.gravity = Gravity.BOTTOM;
        final Button sendButton;
        if (Build.VERSION.SDK_INT >= 11)
            sendButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        else
            sendButton = new Button(context);
        sendButton.setLayoutParams(sendLayout);
        sendButton.setText(FeedbackDelegate.getFeedbackText(getContext(), config, "send", "Send"));
        // Starts disabled because the editor starts empty; the watcher below enables it once text
        // is typed.
        sendButton.setEnabled(false);
        buttonLayout.addView(sendButton);

        inputLayout.addView(buttonLayout);
        editor.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s)
            {
                // Disable the button if there's no content
                sendButton.setEnabled(s.length() > 0);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The button and editor stay locked until the send completes, so the same text
                // cannot be sent twice.
                sendButton.setEnabled(false);
                editor.setEnabled(false);
                String text = editor.getText().toString();
                // The thread never collects an email, so null is passed.
                sendFeedbackEvent(text, null, new FeedbackStore.SendCallback()
                {
                    public void onSent()
                    {
                        // post runs the reset on the UI thread. setText("") fires the watcher,
                        // which disables Send again until new text is typed.
                        editor.post(new Runnable()
                        {
                            public void run()
                            {
                                editor.setText("");
                                editor.setEnabled(true);

                            }
                        });
                    }
                });
            }
        });

        mainLayout.addView(inputLayout);
        activity.setContentView(mainLayout);
    }

    private void setActive(boolean active)
    {
        // Only real transitions notify PushIntentService. onStart followed by onResume sends one
        // "opened" notice, and onPause followed by onStop sends one "closed" notice.
        if (this.active == active)
            return;

        if (!active)
            PushIntentService.notifyCustomerSupportClosed(getContext());
        else
            PushIntentService.notifyCustomerSupportOpened(getContext());

        this.active = active;
    }

    @Override
    void onStart()
    {
        super.onStart();
        setActive(true);

        // Registers first, then loads at once, so the list is filled without waiting for a change;
        // a fetch is then scheduled through the command scheduler.
        GarroRelCore.getFeedbackStore(getContext()).addChangeListener(this);
        onChanged();
        GarroRelCore.getCommandScheduler(getContext()).scheduleFetch();
    }

    @Override
    void onPause()
    {
        super.onPause();
        setActive(false);
    }

    @Override
    void onResume()
    {
        super.onResume();
        setActive(true);
    }

    @Override
    void onStop()
    {
        super.onStop();
        setActive(false);

        // Stops refreshing while the screen is not visible; onDestroy removes the listener again.
        GarroRelCore.getFeedbackStore(getContext()).removeChangeListener(this);
    }

    @Override
    void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The outer key and the inner keys must match onRestoreInstanceState.
        Bundle subBundle = new Bundle();

        if (editor != null)
            subBundle.putParcelable("editor", editor.onSaveInstanceState());
        if (list != null)
            subBundle.putParcelable("list", list.onSaveInstanceState());

        bundle.putBundle("garrorel:feedbackThread", subBundle);
    }

    @Override
    void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);

        Bundle subBundle = bundle.getBundle("garrorel:feedbackThread");
        if (subBundle != null)
        {
            // The views exist here because onCreate has already run.
            if (editor != null)
            {
                Parcelable editorBundle = subBundle.getParcelable("editor");
                if (editorBundle != null)
                    editor.onRestoreInstanceState(editorBundle);
            }

            if (list != null)
            {
                Parcelable listBundle = subBundle.getParcelable("list");
                if (listBundle != null)
                    list.onRestoreInstanceState(listBundle);
            }
        }
    }

    @Override
    void onDestroy()
    {
        GarroRelCore.getFeedbackStore(getContext()).removeChangeListener(this);
    }

    @Override
    boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Finishing returns to the previous screen, and returning true marks the item as
            // handled.
            case android.R.id.home:
            {
                // Respond to the action bar's Up/Home button.
                activity.finish();

                return true;
            }

            default:
                return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only list rows supply AdapterContextMenuInfo, so the Copy entry appears just for them.
        // The string resource id serves as both the item id and the title.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            menu.add(0, android.R.string.copy, 0, android.R.string.copy);
    }

    @SuppressWarnings("deprecation")
    @Override
    boolean onContextItemSelected(MenuItem item)
    {
        if ((item.getItemId() == android.R.string.copy) && (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Uses the list's adapter rather than adapter because list positions count the header.
            // The header's data is null, and the null check below skips it.
            FeedbackMessage message = (FeedbackMessage) list.getAdapter().getItem(info.position);

            if (message != null)
            {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies only the message text, not its date.
                clipboard.setText(message.message);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void updateMessages(ArrayList<FeedbackMessage> messages)
    {
        // Notifications stay off during clear and add, so the list is redrawn once by the final
        // notifyDataSetChanged. A null list leaves the adapter empty.
        adapter.setNotifyOnChange(false);

        adapter.clear();

        if (messages != null)
        {
            // addAll exists from API 11 on; older versions add the messages one by one.
            if (Build.VERSION.SDK_INT >= 11)
            {
                adapter.addAll(messages);
            }
            else
            {
                for (FeedbackMessage message : messages) {
                    adapter.add(message);
                }

            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onChanged()
    {
        GarroRelCore.getFeedbackStore(getContext()).fetchMessages(null, 100L, new FeedbackStore.MessagesCallback() {

            @Override
            public void onMessages(final ArrayList<FeedbackMessage> messages)
            {
                // The store callback is moved to the UI thread before it touches the adapter.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateMessages(messages);

                        // Messages count as read only while the screen is active, so a change that
                        // arrives after onPause updates the list but leaves the messages unread.
                        if (active)
                            GarroRelCore.getFeedbackStore(getContext()).markRead();
                    }
                });
            }
        });
    }
}
