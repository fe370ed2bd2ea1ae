/*
 * Holds one analytics event: its type, its creation time, an optional name and a parameter map.
 * Parcelable support lets the event be written into a Parcel and rebuilt. The parcel layout, which
 * is type ordinal, timestamp, name flag, optional name and then the map, must match between
 * writeToParcel and the Parcel constructor.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

class Event implements Parcelable{
	final EventType type;
	final long timestamp;
	final String name;
	final Map<String,Object> params;
	
	enum EventType {
		Startup((byte)0x01),
		Shutdown((byte)0x02),
		Environment((byte)0x03),
		Custom((byte)0x04),
		UserData((byte)0x07),
		Command((byte)0x08),
		CustomStart((byte)0x09),
		CustomStop((byte)0x0A),
		TagRequest((byte)0x0B),
		RegisterPush((byte)0x0C),
		OpenedPush((byte)0x0D),
		AdImpression((byte)0x0E),
		AdClick((byte)0x0F),
		AdStatus((byte)0x10),
		AdClose((byte)0x11),
		Feedback((byte)0x12),
		DismissedPush((byte)0x13), 
		UnregisterPush((byte)0x14);
		
		/**
		 * This byte is separate from the ordinal, which is what the parcel stores. Reordering the
		 * constants changes how an ordinal read from a parcel maps back to a type.
		 */
		private final byte code;
		
		private EventType(byte code){
			this.code = code;
		}

		public byte getCode() {
			return code;
		}
	}
	
	Event(EventType type, String name, Map<String, Object> params){
		this.type = type;
		// Milliseconds since the epoch, taken at construction time.
		timestamp = System.currentTimeMillis();
		this.name = name;
		this.params = params;
	}
	
	@SuppressWarnings("unchecked")
	Event(Parcel parcel){
		type = EventType.values()[parcel.readInt()];
		timestamp = parcel.readLong();
		// A leading int of 0 means the name is null and no string follows.
		if (parcel.readInt()==0) name = null; else name = parcel.readString();
	    // This class's loader is used to rebuild the map's values.
	    this.params = parcel.readHashMap(getClass().getClassLoader());
	}
	
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
    {	
		@Override
        public Event createFromParcel(Parcel in) { return new Event(in); }
		@Override
        public Event[] newArray(int size) { return new Event[size]; }
    };
    @Override
    public int describeContents()
    {
        return 0;
    }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal is stored, not the code byte.
		dest.writeInt(type.ordinal());
	    dest.writeLong(timestamp);
	    if (name==null) dest.writeInt(0); else { dest.writeInt(1); dest.writeString(name);}
	    dest.writeMap(params);
		
	}
	
}
