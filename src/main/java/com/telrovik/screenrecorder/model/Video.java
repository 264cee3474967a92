/*
 * Holds one video's fields as public mutable values and carries them between components as a
 * Parcelable. The Parcel constructor and writeToParcel handle every field in one fixed order, and
 * CREATOR rebuilds instances from a Parcel through that constructor. equals and hashCode both look
 * only at id, so sets and maps treat instances with the same id as one entry.
 */
package com.telrovik.screenrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable video record passed between components in intents. Identity is id alone, so two
 * instances with different other fields still compare equal.
 */
public class Video implements Parcelable {
    /**
     * Starts at -1 until a real id is assigned; equality and hashing depend on this field alone.
     */
    public long id = -1;
    public String path;
    public String name;
    public long size = 0;
    /**
     * Length in milliseconds.
     */
    public int duration = 0;
    public String mimeType = "video";
    public String description;
    public long dateAdded = 0;
    public long dateModified = 0;
    public int deleted = 0;
    public int favorite = 0;
    public String extra1;
    public String extra2;
    public String extra3;
    public String orientation;
    public String type;
    public String screenType;
    public String thumb;
    public int selectState = 0;
    public int editState = 0;

    public Video() {

    }

    @Override
    public boolean equals(Object obj) {
        // A null argument also fails instanceof, so equals(null) returns false without a separate
        // check.
        if (!(obj instanceof Video)) {
            return false;
        }

        // Videos that keep the default id of -1 all equal one another.
        return ((Video) obj).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, matching Long.hashCode, so equal ids give
        // equal hashes; for example, id 2^32 + 5 hashes to 4.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Every field is listed, separated by single quotes, for logging.
        return "Video{" +
                "ID = " + id
                + "'url = " + path
                + "'display_name = " + name
                + "'size = " + size
                + "'duration = " + duration
                + "'mime_type = " + mimeType
                + "'description = " + description
                + "'date_added = " + dateAdded
                + "'date_modified = " + dateModified
                + "'delete = " + deleted
                + "'favorite = " + favorite
                + "'field_1 = " + extra1
                + "'field_2 = " + extra2
                + "'field_3 = " + extra3
                + "'orientation = " + orientation
                + "'type = " + type
                + "'screen_type = " + screenType
                + "'thumb = " + thumb
                + "'select_state = " + selectState
                + "'edit_state = " + editState
                + "'}";
    }

    /**
     * Reads must follow writeToParcel's order and types exactly.
     */
    public Video(Parcel source) {
        // Each read has to match the type of the matching write: reading an int where a long was
        // written would shift every later field.
        id = source.readLong();
        path = source.readString();
        name = source.readString();
        size = source.readLong();
        duration = source.readInt();
        mimeType = source.readString();
        description = source.readString();
        dateAdded = source.readLong();
        dateModified = source.readLong();
        deleted = source.readInt();
        favorite = source.readInt();
        extra1 = source.readString();
        extra2 = source.readString();
        extra3 = source.readString();
        orientation = source.readString();
        type = source.readString();
        screenType = source.readString();
        thumb = source.readString();
        selectState = source.readInt();
        editState = source.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR when it reads a Video from a Parcel, so the
     * name must not change.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            // Gives a typed array of empty slots for Parcel to fill when it reads arrays of
            // videos.
            return new Video[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read in Video(Parcel) at the same position, or the
        // fields after it will be read wrong.
        dest.writeLong(id);
        // Null strings survive the round trip, since Parcel.writeString handles null and
        // readString returns it.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(deleted);
        dest.writeInt(favorite);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeString(orientation);
        dest.writeString(type);
        dest.writeString(screenType);
        dest.writeString(thumb);
        dest.writeInt(selectState);
        dest.writeInt(editState);
    }
}
