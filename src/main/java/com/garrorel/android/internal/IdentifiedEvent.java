/*
 * An Event base that adds a fixed identifier. The identifier is written to a parcel after the base
 * Event fields and read back in the same order.
 */
package com.garrorel.android.internal;

import android.os.Parcel;

import java.util.Map;

abstract class IdentifiedEvent extends Event {
    final String eventId;

    IdentifiedEvent(EventType eventType, String eventTag, Map<String, Object> eventAttributes, String eventId) {
        super(eventType, eventTag, eventAttributes);
        this.eventId = eventId;
    }

    IdentifiedEvent(Parcel in) {
        super(in);
        // Reads after super(in) so the parcel position matches the order used in writeToParcel.
        this.eventId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(eventId);
    }
}
