/*
 * Carries the status, the attempts left and an optional reason across a Parcel; CREATOR rebuilds
 * the object through the public constructor.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The identification result as the host receives it.
 */
public class AuthenticationResultResponse implements Parcelable {
    public String identificationStatus;
    /**
     * Kept as a String, so no numeric parsing happens here.
     */
    public String attemptsLeft;
    /**
     * May be null; writeParcelable writes a null marker and readParcelable returns null.
     */
    public ErrorMessage errorMessage;

    public AuthenticationResultResponse(String identificationStatus, String attemptsLeft, ErrorMessage errorMessage) {
        this.identificationStatus = identificationStatus;
        this.attemptsLeft = attemptsLeft;
        this.errorMessage = errorMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identificationStatus);
        dest.writeString(attemptsLeft);
        dest.writeParcelable(errorMessage, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthenticationResultResponse> CREATOR = new Creator<AuthenticationResultResponse>() {
        @Override
        public AuthenticationResultResponse createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the write order:
            // status, then attempts, then errorMessage.
            return new AuthenticationResultResponse(in.readString(), in.readString(), in.readParcelable(ErrorMessage.class.getClassLoader()));
        }

        @Override
        public AuthenticationResultResponse[] newArray(int size) {
            return new AuthenticationResultResponse[size];
        }
    };
}
