/*
 * Holds the answer that Gson parses from the processing result call, and can also travel through a
 * Parcel. In both directions the parcel order is processingStatus, identificationStatus,
 * retakeSteps, errorMessage, attemptsLeft.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The backend's answer about the identification: processing status, then, once FINISHED, the
 * identification status, the steps to retake and the attempts left.
 */
public class AuthenticationResultResponseInternal implements Parcelable {
    public String processingStatus;
    public String identificationStatus;
    /**
     * Starts as an empty RetakeSteps, so a JSON answer without this field still gives non-null
     * steps whose three verdicts are null.
     */
    public RetakeSteps retakeSteps = new RetakeSteps();
    public ErrorMessage errorMessage;
    public String attemptsLeft;

    /**
     * Gson uses a no-arg constructor when one exists, which is what keeps the retakeSteps default
     * for missing fields.
     */
    public AuthenticationResultResponseInternal() {
    }

    protected AuthenticationResultResponseInternal(Parcel in) {
        processingStatus = in.readString();
        identificationStatus = in.readString();
        // A null written here reads back as null and overrides the default instance.
        retakeSteps = in.readParcelable(RetakeSteps.class.getClassLoader());
        errorMessage = in.readParcelable(ErrorMessage.class.getClassLoader());
        attemptsLeft = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor, field for field.
        dest.writeString(processingStatus);
        dest.writeString(identificationStatus);
        dest.writeParcelable(retakeSteps, flags);
        dest.writeParcelable(errorMessage, flags);
        dest.writeString(attemptsLeft);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthenticationResultResponseInternal> CREATOR = new Creator<AuthenticationResultResponseInternal>() {
        @Override
        public AuthenticationResultResponseInternal createFromParcel(Parcel in) {
            return new AuthenticationResultResponseInternal(in);
        }

        @Override
        public AuthenticationResultResponseInternal[] newArray(int size) {
            return new AuthenticationResultResponseInternal[size];
        }
    };
}
