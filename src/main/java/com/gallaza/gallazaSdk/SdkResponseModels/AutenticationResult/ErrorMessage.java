/*
 * Holds one reason in four languages (en, lt, ru and pl) and parcels them as four strings in that
 * order.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reason of a denied identification in the languages the results screen shows.
 */
public class ErrorMessage implements Parcelable {
    /**
     * Any of the four may be null; Parcel writes and reads null strings as null.
     */
    public String en;
    public String lt;
    public String ru;
    public String pl;

    public ErrorMessage(String en, String lt, String ru, String pl) {
        this.en = en;
        this.lt = lt;
        this.ru = ru;
        this.pl = pl;
    }

    protected ErrorMessage(Parcel in) {
        // Constructor arguments are evaluated left to right, so the reads fill en, lt, ru and pl
        // in write order.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(en);
        dest.writeString(lt);
        dest.writeString(ru);
        dest.writeString(pl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The static field Android looks up to rebuild a nested ErrorMessage, such as the one inside
     * AuthenticationResultResponse.
     */
    public static final Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };
}
