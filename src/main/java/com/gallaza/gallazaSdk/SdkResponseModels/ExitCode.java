/*
 * Carries one int across a Parcel so an exit code can travel in an Intent or Bundle; writeToParcel
 * writes that int and CREATOR reads it back.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why the user left the identification; 1 is leaving through the abort dialog.
 */
public class ExitCode implements Parcelable {
    public int code;

    public ExitCode(int code) {
        this.code = code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExitCode> CREATOR = new Creator<ExitCode>() {
        @Override
        public ExitCode createFromParcel(Parcel in) {
            // Reads back the single int that writeToParcel wrote, so any added field must be
            // written and read in the same order.
            return new ExitCode(in.readInt());
        }

        @Override
        public ExitCode[] newArray(int size) {
            return new ExitCode[size];
        }
    };
}
