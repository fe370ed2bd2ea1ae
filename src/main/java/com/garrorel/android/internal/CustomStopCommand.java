/*
 * Wraps a custom stop event, with its name, data and id, as an IdentifiedEvent of type CustomStop.
 * It can be passed as a Parcelable: CREATOR rebuilds instances through the Parcel constructor.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * An identified event of type CustomStop.
 */
class CustomStopCommand extends IdentifiedEvent {
    CustomStopCommand(String eventName, Map<String, Object> eventData, String id) {
        super(EventType.CustomStop, eventName, eventData, id);
    }

    /**
     * Used by CREATOR.createFromParcel; the superclass reads every field back from the Parcel.
     */
    CustomStopCommand(Parcel in) {
        super(in);
    }

    /**
     * Creator instance for the CustomStopCommand.
     */
    public static final Parcelable.Creator<CustomStopCommand> CREATOR = new Parcelable.Creator<CustomStopCommand>() {

        @Override
        public CustomStopCommand createFromParcel(Parcel in) {
            return new CustomStopCommand(in);
        }

        @Override
        public CustomStopCommand[] newArray(int capacity) {
            return new CustomStopCommand[capacity];
        }
    };
}
