/*
 * Holds three nullable verdicts (FRONT, BACK and FACE) and parcels them with writeValue, so that
 * null survives the round trip.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The backend's verdict per step: true accepted, false to be retaken, null not judged.
 */
public class RetakeSteps implements Parcelable {
    /**
     * Boxed Boolean, so a missing verdict stays null; code reading these must check for null
     * before unboxing.
     */
    public Boolean FRONT;
    public Boolean BACK;
    public Boolean FACE;

    public RetakeSteps() {
    }

    protected RetakeSteps(Parcel in) {
        // readValue returns exactly what writeValue wrote, null included, unlike the one-byte
        // booleans in GallazaSettings, which cannot carry null.
        FRONT = (Boolean) in.readValue(Boolean.class.getClassLoader());
        BACK = (Boolean) in.readValue(Boolean.class.getClassLoader());
        FACE = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(FRONT);
        dest.writeValue(BACK);
        dest.writeValue(FACE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The static field Android uses to rebuild the nested steps in
     * AuthenticationResultResponseInternal.
     */
    public static final Creator<RetakeSteps> CREATOR = new Creator<RetakeSteps>() {
        @Override
        public RetakeSteps createFromParcel(Parcel in) {
            return new RetakeSteps(in);
        }

        @Override
        public RetakeSteps[] newArray(int size) {
            return new RetakeSteps[size];
        }
    };
}
