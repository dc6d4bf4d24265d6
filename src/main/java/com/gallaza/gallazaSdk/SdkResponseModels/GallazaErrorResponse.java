/*
 * Holds an error identifier and message and passes them through a Parcel as two strings. The
 * Parcel constructor reads the identifier and then the message, matching writeToParcel, so
 * reordering either side swaps the two fields.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error as the host receives it: the backend's or the SDK's identifier and a readable message.
 */
public class GallazaErrorResponse implements Parcelable {
    public String identifier;
    public String message;

    public GallazaErrorResponse(String identifier, String message) {
        this.identifier = identifier;
        this.message = message;
    }

    protected GallazaErrorResponse(Parcel in) {
        this(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a missing identifier or message comes back as null after
        // reading.
        dest.writeString(identifier);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GallazaErrorResponse> CREATOR = new Creator<GallazaErrorResponse>() {
        @Override
        public GallazaErrorResponse createFromParcel(Parcel in) {
            return new GallazaErrorResponse(in);
        }

        @Override
        public GallazaErrorResponse[] newArray(int size) {
            return new GallazaErrorResponse[size];
        }
    };
}
