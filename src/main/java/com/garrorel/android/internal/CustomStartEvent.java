/*
 * A start event for a custom timed action that gets a new random id. createStopEvent builds the
 * matching stop command with the same name and id, so the two can be paired later. The parcel
 * constructor and CREATOR rebuild an instance from a Parcel.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.UUID;

public final class CustomStartEvent extends IdentifiedEvent {

    CustomStartEvent(String eventTag, Map<String, Object> eventAttributes) {
        super(EventType.CustomStart, eventTag, eventAttributes, UUID.randomUUID().toString());
    }

    private CustomStartEvent(Parcel in) {
        super(in);
    }

    /**
     * The stop command receives this event's name and eventId, so start and stop share one
     * identifier.
     */
    Event createStopEvent(Map<String, Object> eventAttributes) {
        return new CustomStopCommand(name, eventAttributes, eventId);
    }

    public static final Parcelable.Creator<CustomStartEvent> CREATOR = new Parcelable.Creator<CustomStartEvent>() {

        @Override
        public CustomStartEvent createFromParcel(Parcel source) {
            return new CustomStartEvent(source);
        }

        @Override
        public CustomStartEvent[] newArray(int size) {
            return new CustomStartEvent[size];
        }

    };

}
