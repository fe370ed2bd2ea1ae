package com.garrorel.android.internal;

import java.util.Date;

/**
 * Holds a feedback message with its content, date, sync ID, and delivery state.
 */
final class FeedbackMessage implements Comparable {
    /**
     * Enum describing a set of possible feedback message delivery states.
     */
    public static enum DeliveryState {
        /**
         * The message was sent from the current device and has not been delivered yet.
         */
        DeliveryPending,
        /**
         * The message was sent from the current device and was delivered to the server.
         */
        Delivered,
        /**
         * This message was received via a push message.
         */
        FromPush,
        /**
         * This message was fetched from the server.
         */
        FromServer,
        /**
         * This message was sent from the current device and was <strong>not</strong>
         * delivered to the server.
         */
        DeliveryError;
    }
    
    /**
     * Message date
     */
    public final Date date;
    /**
     * If false, the message was sent by the original app user.
     * Otherwise, the message is a reply to the app user.
     */
    public final boolean isReply;
    /**
     * Message content
     */
    public final String message;
    /**
     * Message delivery state
     */
    public final DeliveryState state;
    private final String syncId;
    
    FeedbackMessage(Date date, boolean isReply, String message, DeliveryState state, String syncId) {
        this.date = date;
        this.isReply = isReply;
        this.message = message;
        this.state = state;
        this.syncId = syncId;
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof FeedbackMessage)) {
            return false;
        }
        FeedbackMessage rhs = (FeedbackMessage)object;
        // A message with a sync id equals only one with the same sync id, as hashCode has it.
        if (this.syncId != null || rhs.syncId != null) {
            return this.syncId != null && this.syncId.equals(rhs.syncId);
        }
        return this.date.equals(rhs.date);
    }
    
    @Override
    public int hashCode() {
        if (this.syncId != null)
            return this.syncId.hashCode();
        else
            return this.date.hashCode();
    }
    
    /**
     * Comparison method suitable for sorting messages by date.
     * @param rhs
     * @return -1 if this date is earlier than the rhs date, 0 if they are
     * the same, and 1 if this date is later than the rhs date
     */
    public int compareByDate(FeedbackMessage rhs) {
        return this.date.compareTo(rhs.date);
    }
    
    /**
     * @return the message content
     */
    @Override
    public String toString() {
        return message;
    }
    
    @Override
    public int compareTo(Object another) {
        return this.compareByDate((FeedbackMessage)another);
    }
}
