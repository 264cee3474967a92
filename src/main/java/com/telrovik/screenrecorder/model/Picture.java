/*
 * A parcelable record describing one stored picture: its media id, location, name, size, type,
 * description, timestamps, flags and three spare text fields, plus a selection flag. Equality and
 * hashing use only mediaId, so two instances with the same id are treated as the same picture in
 * sets and lists. writeToParcel and the Parcel constructor must stay in step field by field, and
 * CREATOR rebuilds an instance through that constructor.
 */
package com.telrovik.screenrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Picture implements Parcelable {
    /**
     * Defaults to -1 until a real id is set; because equals compares only this field, two pictures
     * still holding -1 count as equal.
     */
    public long mediaId = -1;
    public String uri;
    public String displayName;
    public long size = 0;
    public String mimeType = "image";
    public String description;
    public long dateAdded = 0;
    public long dateModified = 0;
    public int deleted = 0;
    public int favorite = 0;
    public String extra1;
    public String extra2;
    public String extra3;

    public int selected = 0;

    public Picture() {

    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof Picture)) {
            return false;
        }

        return ((Picture) obj).mediaId == this.mediaId;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together, consistent with equals; for example
        // id 5 gives 5 ^ 0 = 5.
        return (int) (mediaId ^ (mediaId >>> 32));
    }

    @Override
    public String toString() {
        return "Picture{" +
                "ID = " + mediaId
                + "'url = " + uri
                + "'display_name = " + displayName
                + "'size = " + size
                + "'mime_type = " + mimeType
                + "'description = " + description
                + "'date_added = " + dateAdded
                + "'date_modified = " + dateModified
                + "'delete = " + deleted
                + "'favorite = " + favorite
                + "'field_1 = " + extra1
                + "'field_2 = " + extra2
                + "'field_3 = " + extra3
                + "'selected = " + selected
                + "'}";
    }

    public Picture(Parcel source) {
        // Each read takes the next value from the parcel, so the order here must match
        // writeToParcel exactly; moving one line shifts every later field.
        mediaId = source.readLong();
        uri = source.readString();
        displayName = source.readString();
        size = source.readLong();
        mimeType = source.readString();
        description = source.readString();
        dateAdded = source.readLong();
        dateModified = source.readLong();
        deleted = source.readInt();
        favorite = source.readInt();
        extra1 = source.readString();
        extra2 = source.readString();
        extra3 = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the flattened content carries no file descriptors.
        return 0;
    }

    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract read back by Picture(Parcel); add new fields at the same
        // position in both places.
        dest.writeLong(mediaId);
        dest.writeString(uri);
        dest.writeString(displayName);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(deleted);
        dest.writeInt(favorite);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
    }
}
