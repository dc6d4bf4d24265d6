/*
 * Packs two boolean flags as a Parcelable so they can be saved and restored with the activity.
 * Each flag is written as one byte, 1 or 0, and read back in the same order, where any nonzero
 * byte is true.
 */
package com.gallaza.idenfysdk.core.internal.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Session state that must survive the activity being recreated: whether the backend session was
 * started and whether the initial agreement was closed.
 */
public class GallazaInternalSettings implements Parcelable {
    public boolean sessionsStarted;
    public boolean initialViewClosed;

    /**
     * A new instance starts with both flags false.
     */
    public GallazaInternalSettings() {
    }

    protected GallazaInternalSettings(Parcel in) {
        sessionsStarted = in.readByte() != 0;
        initialViewClosed = in.readByte() != 0;
    }

    public boolean isSessionsStarted() {
        return sessionsStarted;
    }

    public boolean isInitialViewClosed() {
        return initialViewClosed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor; a new field has to go in the same position
        // on both sides.
        dest.writeByte((byte) (sessionsStarted ? 1 : 0));
        dest.writeByte((byte) (initialViewClosed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GallazaInternalSettings> CREATOR = new Creator<GallazaInternalSettings>() {
        @Override
        public GallazaInternalSettings createFromParcel(Parcel in) {
            return new GallazaInternalSettings(in);
        }

        @Override
        public GallazaInternalSettings[] newArray(int size) {
            return new GallazaInternalSettings[size];
        }
    };
}
