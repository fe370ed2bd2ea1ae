/*
 * Shows a feedback conversation as a list of chat bubbles. Each FeedbackMessage is either a reply
 * or a request, and that choice sets the bubble's mirroring, fill colour, text colour and the side
 * it hugs. The constructor decodes one nine-patch bubble image a single time, and createBubble
 * clones it per row and adds a pressed-state tint. getView builds or reuses a row through
 * bindView, and the two view types keep recycled rows from crossing between the reply and request
 * layouts. Item ids come from the message dates.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

final class MessageListAdapter extends ArrayAdapter<FeedbackMessage>
{
    /**
     * Shared template: rows never draw it directly, only fresh drawables built from its constant
     * state.
     */
    private final Drawable bubbleDrawable;

    private enum MessageType
    {
        REQUEST,
        REPLY,
        ;

        static MessageType of(FeedbackMessage msg)
        {
            // isReply true gives REPLY; everything else is a REQUEST.
            return msg.isReply ? REPLY : REQUEST;
        }
    }

    private MessageType messageTypeAt(int position)
    {
        FeedbackMessage msg = getItem(position);
        return MessageType.of(msg);
    }

    public MessageListAdapter(Context context)
    {
        // The layout resource only satisfies ArrayAdapter's constructor, because getView builds
        // every row in code.
        super(context, android.R.layout.simple_list_item_1);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is treated as xxhdpi (480 dpi) and scaled to the screen density, so on a 240
        // dpi screen it decodes at half size.
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;

        Rect padding = new Rect();
        // decodeStream fills padding from the nine-patch's padding box, and the drawable then uses
        // it as content padding around the message text.
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(MessageBubblePng.getPngData()), padding, options);
        bubbleDrawable = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), padding, "message_bubble.png");
    }

    private static int darken(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only the HSV value by 0.75, keeping hue and saturation. The request fill
        // rgb(43,119,250) has value 250/255 and ends near 187/255.
        hsv[2] *= 0.75f;
        return Color.HSVToColor(hsv);
    }

    private static int textColorFor(int backgroundColor)
    {
        // standard perceived brightness algorithm
        float r = ((backgroundColor >> 16) & 0xFF) / 255.0f;
        float g = ((backgroundColor >> 8) & 0xFF) / 255.0f;
        float b = (backgroundColor & 0xFF) / 255.0f;
        // The weights are per thousand, so yiq runs from 0 to 1, and alpha is ignored because only
        // the low 24 bits are read. The request fill rgb(43,119,250) gives about 0.44, below 0.5,
        // so its text is white; the reply fill rgb(229,229,234) gives about 0.90, so its text is
        // black.
        float yiq = (299*r + 587*g + 114*b) / 1000;
        return (yiq < 0.5) ? Color.WHITE : Color.BLACK;
    }

    private static int bubbleColor(MessageListAdapter.MessageType bubbleType)
    {
        // Replies get a light grey bubble and requests a saturated blue; darken and textColorFor
        // both derive from this value.
        return bubbleType == MessageType.REPLY ? Color.rgb(229, 229, 234) : Color.rgb(43, 119, 250);
    }

    @SuppressWarnings("deprecation")
    private Drawable createBubble(MessageListAdapter.MessageType bubbleType)
    {
        // Work on independent copies of the base bubble drawable.
        Drawable base = bubbleDrawable.getConstantState().newDrawable();
        // Replies use the same image wrapped in MirroredDrawable, while requests keep it as
        // decoded.
        if (bubbleType == MessageType.REPLY)
        {
            base = new MirroredDrawable(base);
        }

        int fill = MessageListAdapter.bubbleColor(bubbleType);
        int pressedFill = MessageListAdapter.darken(fill);
        // ColorStateList takes the first matching state set, so the pressed entry must come before
        // the wildcard, which matches every state.
        ColorStateList fills = new ColorStateList(
                new int[][]
                {
                        new int[] { android.R.attr.state_pressed },
                        StateSet.WILD_CARD
                },
                new int[] { pressedFill, fill }
        );

        Drawable inner = base.getConstantState().newDrawable();
        return new TintedStateDrawable(inner, fills, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are message timestamps in milliseconds, so two messages with the same date share an
        // id.
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        return getItem(position).date.getTime();
    }

    @Override
    public int getViewTypeCount()
    {
        // Must stay in step with getItemViewType, which returns only 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Separate types make the ListView hand bindView only convertViews built for the same
        // message kind. This matters because bindView reuses a row without rebuilding its bubble,
        // padding or text colour.
        return (messageTypeAt(position) == MessageType.REPLY) ? 0 : 1;
    }

    private View bindView(FeedbackMessage msg, View view)
    {
        TextView msgView = null;
        TextView dateView = null;

        // Try to re-use view
        if (view != null)
        {
            // A row is reused only if both tagged text views are found; otherwise a new row is
            // built from scratch.
            msgView = (TextView) view.findViewWithTag("ap:text");
            dateView = (TextView) view.findViewWithTag("ap:time");

            if ((msgView == null) || (dateView == null))
                view = null;
        }

        if ((msgView == null) || (dateView == null))
        {
            Context context = getContext();

            LinearLayout wrapperView = new LinearLayout(context);
            wrapperView.setBaselineAligned(false);
            wrapperView.setOrientation(LinearLayout.VERTICAL);
            // On API 14+ the horizontal padding comes from the theme's list item padding, and
            // older versions use a fixed 6dp.
            int verticalPadding = GarroRelCore.dipToPixels(context, 2);
            if (Build.VERSION.SDK_INT >= 14)
            {
                int leftPadding = (int) ThemeUtils.resolveDimension(context, android.R.attr.listPreferredItemPaddingLeft, 0);
                int rightPadding = (int) ThemeUtils.resolveDimension(context, android.R.attr.listPreferredItemPaddingRight, 0);
                wrapperView.setPadding(leftPadding, 0, rightPadding, verticalPadding);
            }
            else
            {
                int horizontalPadding = GarroRelCore.dipToPixels(context, 6);
                wrapperView.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
            }

            view = wrapperView;

            dateView = new TextView(context);
            dateView.setTag("ap:time");
            dateView.setGravity(Gravity.CENTER);
            dateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17f));
            ThemeUtils.applyTextAppearance(dateView, android.R.attr.textAppearanceSmall);
            wrapperView.addView(dateView);

            FrameLayout messageWrapper = new FrameLayout(context);
            messageWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            FrameLayout bubbleWrapper = new FrameLayout(context);
            MessageType msgType = MessageType.of(msg);
            // The bubble type is fixed when the row is built, and later rebinds change only the
            // texts.
            ThemeUtils.setBackground(bubbleWrapper, createBubble(msgType));

            switch (msgType)
            {
                case REQUEST:
                    // Requests leave a 30dp gap on the left and align their bubble to the end
                    // side; replies mirror this on the right and start side.
                    messageWrapper.setPadding(GarroRelCore.dipToPixels(context, 30), 0, 0, 0);
                    bubbleParams.gravity = Gravity.BOTTOM | Gravity.END;
                    break;

                case REPLY:
                    messageWrapper.setPadding(0, 0, GarroRelCore.dipToPixels(context, 30), 0);
                    bubbleParams.gravity = Gravity.BOTTOM | Gravity.START;
                    break;
            }

            bubbleWrapper.setLayoutParams(bubbleParams);

            msgView = new TextView(context);
            msgView.setTag("ap:text");
            msgView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ThemeUtils.applyTextAppearance(msgView, android.R.attr.textAppearance);
            // The text colour is derived from the bubble fill, giving white on the blue request
            // bubble and black on the grey reply bubble.
            msgView.setTextColor(MessageListAdapter.textColorFor(MessageListAdapter.bubbleColor(msgType)));

            bubbleWrapper.addView(msgView);
            messageWrapper.addView(bubbleWrapper);
            wrapperView.addView(messageWrapper);
        }

        // Every bind refreshes the date and the text, whether the row is new or reused. The date
        // shows the time with an abbreviated weekday and month.
        dateView.setText(DateUtils.formatDateTime(getContext(), msg.date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));
        msgView.setText(msg.message);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FeedbackMessage msg = getItem(position);
        return bindView(msg, convertView);
    }
}
