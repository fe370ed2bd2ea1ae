/*
 * Builds Notifications across platform levels: NotificationBuilder stores some settings directly
 * in a Notification it owns and keeps others in its own fields, and build hands it to the
 * NotificationImpl chosen once by SDK level. API 16 and up uses Notification.Builder with an
 * optional big-text style, API 11 to 15 uses Notification.Builder without styles, and older levels
 * fill the owned Notification through a reflective setLatestEventInfo call. Text values are cut to
 * 5120 characters as they are set. A style and a builder link to each other in both directions.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple utility class to assist with creating notifications.
 */
public class NotificationHelper {

    /**
     * setBuilder and NotificationBuilder.setStyle call each other; the inequality guard on both
     * sides ends the cycle after one round trip.
     */
    public static abstract class NotificationStyle {
        NotificationBuilder builder;
        CharSequence contentTitle;
        /**
         * Used only when showSummary is true, and only by the API 16 path.
         */
        CharSequence summaryText;
        boolean showSummary;

        public NotificationStyle() {
            showSummary = false;
        }

        public void setBuilder(NotificationBuilder builder) {
            if (this.builder != builder) {
                this.builder = builder;
                if (this.builder != null) {
                    this.builder.setStyle(this);
                }
            }
        }
    }

    public static class BigTextStyle extends NotificationStyle {
        CharSequence bigText;

        public BigTextStyle setBigText(CharSequence bigText) {
            this.bigText = NotificationBuilder.truncate(bigText);
            return this;
        }
    }

    static interface NotificationImpl {
        Notification build(NotificationBuilder builder);
    }

    /**
     * Icon, ticker, delete intent, sound, defaults and flags go straight into the owned
     * Notification; title, text, content intent, large icon and priority are held here until
     * build.
     */
    public static class NotificationBuilder {
        final Context context;
        final Notification notification;
        CharSequence title;
        CharSequence text;
        PendingIntent contentIntent;
        Bitmap largeIcon;
        int priority;

        NotificationStyle style;

        public NotificationBuilder(Context context) {
            this.notification = new Notification();
            this.context = context;
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            this.priority = 0;
        }

        public NotificationBuilder setIcon(int icon) {
            notification.icon = icon;
            return this;
        }

        public NotificationBuilder setContentTitle(CharSequence title) {
            this.title = truncate(title);
            return this;
        }

        public NotificationBuilder setContentText(CharSequence text) {
            this.text = truncate(text);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public NotificationBuilder setDeleteIntent(PendingIntent deleteIntent) {
            this.notification.deleteIntent = deleteIntent;
            return this;
        }

        public NotificationBuilder setTicker(CharSequence txt) {
            this.notification.tickerText = truncate(txt);
            return this;
        }

        public NotificationBuilder setSound(Uri sound) {
            this.notification.sound = sound;
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        /**
         * DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS; a later call without it replaces the defaults
         * but leaves that flag set.
         */
        public NotificationBuilder setDefaults(int defaults) {
            this.notification.defaults = defaults;
            if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
                this.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            return this;
        }

        /**
         * Sets or clears only the bits in mask, leaving the other flags untouched.
         */
        private void setFlag(int mask, boolean value) {
            if (value) {
                this.notification.flags |= mask;
            } else {
                this.notification.flags &= ~mask;
            }
        }

        /**
         * Only the legacy path reads priority, turning any value above zero into
         * FLAG_HIGH_PRIORITY; the other paths ignore it.
         */
        public NotificationBuilder setPriority(int pri) {
            this.priority = pri;
            return this;
        }

        public NotificationBuilder setStyle(NotificationStyle style) {
            if (this.style != style) {
                this.style = style;
                if (this.style != null) {
                    this.style.setBuilder(this);
                }
            }

            return this;
        }

        /**
         * The legacy path returns the builder's own Notification, so building twice yields the
         * same object; the other paths create a new one each time.
         */
        public Notification build() {
            return NotificationHelper.impl.build(this);
        }

        /**
         * Null stays null; example: a 6000-character value keeps its first 5120 characters.
         */
        protected static CharSequence truncate(CharSequence value) {
            return (value == null) ? null
                    : (value.length() > 5120) ? value.subSequence(0, 5120) : value;
        }
    }

    static class LegacyNotificationBuilder implements NotificationImpl {

        @Override
        public Notification build(NotificationBuilder builder) {
            // Title, text and content intent are applied through setLatestEventInfo looked up by
            // reflection; any reflective failure is rethrown as a RuntimeException.
            Notification notification = builder.notification;

            try {
                Method m = notification.getClass().getMethod("setLatestEventInfo", Context.class,
                        CharSequence.class, CharSequence.class, PendingIntent.class);
                m.invoke(notification, builder.context, builder.title,
                        builder.text, builder.contentIntent);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            if (builder.priority > 0) {
                //noinspection deprecation
                notification.flags |= Notification.FLAG_HIGH_PRIORITY;
            }

            return notification;
        }
    }

    /**
     * Copies the stored settings into a Notification.Builder; style and priority are not applied
     * on this path.
     */
    @TargetApi(11)
    static class HoneycombNotificationBuilder extends LegacyNotificationBuilder {
        @Override
        public Notification build(NotificationBuilder builder) {
            Notification.Builder build = new Notification.Builder(builder.context);
            build.setContentTitle(builder.title);
            build.setContentText(builder.text);
            build.setTicker(builder.notification.tickerText);
            build.setSmallIcon(builder.notification.icon, builder.notification.iconLevel);
            build.setContentIntent(builder.contentIntent);
            build.setDeleteIntent(builder.notification.deleteIntent);
            build.setAutoCancel((builder.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            build.setLargeIcon(builder.largeIcon);
            build.setDefaults(builder.notification.defaults);
            build.setSound(builder.notification.sound);
            return build.getNotification();
        }
    }

    /**
     * Same copying as the Honeycomb path, plus the attached style, and build() instead of
     * getNotification.
     */
    @TargetApi(16)
    static class JellyBeanNotificationBuilder extends LegacyNotificationBuilder {

        @Override
        public Notification build(NotificationBuilder builder) {
            Notification.Builder build = new Notification.Builder(builder.context);
            build.setContentTitle(builder.title);
            build.setContentText(builder.text);
            build.setTicker(builder.notification.tickerText);
            build.setSmallIcon(builder.notification.icon, builder.notification.iconLevel);
            build.setContentIntent(builder.contentIntent);
            build.setDeleteIntent(builder.notification.deleteIntent);
            build.setAutoCancel((builder.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            build.setLargeIcon(builder.largeIcon);
            build.setDefaults(builder.notification.defaults);
            build.setSound(builder.notification.sound);
            applyStyle(build, builder.style);
            return build.build();
        }
    }

    /**
     * Only BigTextStyle is applied; a null style or any other subclass leaves the builder
     * unchanged. The BigTextStyle constructor taking a builder attaches the style to it.
     */
    @TargetApi(16)
    private static void applyStyle(Notification.Builder builder, NotificationStyle style) {
        if (style != null) {
            if (style instanceof BigTextStyle) {
                BigTextStyle bigStyle = (BigTextStyle)style;
                Notification.BigTextStyle bt = new Notification.BigTextStyle(builder);
                bt.setBigContentTitle(bigStyle.contentTitle);
                bt.bigText(bigStyle.bigText);
                if (bigStyle.showSummary) {
                    bt.setSummaryText(bigStyle.summaryText);
                }
            }
        }
    }

    private static NotificationImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new JellyBeanNotificationBuilder();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new HoneycombNotificationBuilder();
        } else {
            impl = new LegacyNotificationBuilder();
        }
    }
}
