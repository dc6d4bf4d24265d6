/*
 * Bundles an error response with two ending options and makes the whole bundle Parcelable. The
 * shorter constructors fill in false and 0. The Parcel constructor reads the fields in the order
 * writeToParcel writes them: the nested response, the Boolean, then the int.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error that ends the identification: what the host gets, whether to end without waiting for
 * a result, and the delay in milliseconds before ending (0 keeps the activity's current delay).
 */
public class GallazaError implements Parcelable {
    public GallazaErrorResponse gallazaErrorResponse;
    public Boolean terminateWithoutWaitingResult;
    public int delayMillis;

    public GallazaError(GallazaErrorResponse gallazaErrorResponse) {
        this(gallazaErrorResponse, false, 0);
    }

    public GallazaError(GallazaErrorResponse gallazaErrorResponse, Boolean terminateWithoutWaitingResult) {
        this(gallazaErrorResponse, terminateWithoutWaitingResult, 0);
    }

    public GallazaError(GallazaErrorResponse gallazaErrorResponse, Boolean terminateWithoutWaitingResult, int delayMillis) {
        this.gallazaErrorResponse = gallazaErrorResponse;
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
        this.delayMillis = delayMillis;
    }

    protected GallazaError(Parcel in) {
        // The nested response is rebuilt with its own class loader, and the Boolean is cast back
        // from readValue, which can return null.
        this(in.<GallazaErrorResponse>readParcelable(GallazaErrorResponse.class.getClassLoader()),
                (Boolean) in.readValue(Boolean.class.getClassLoader()), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gallazaErrorResponse, flags);
        // writeValue is used because the field is a boxed Boolean that may be null; writeValue
        // records the null and readValue gives it back, where writeByte would need a value.
        dest.writeValue(terminateWithoutWaitingResult);
        // The delay is written last, after the nested response and the Boolean, matching the read
        // order in the Parcel constructor.
        dest.writeInt(delayMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GallazaError> CREATOR = new Creator<GallazaError>() {
        @Override
        public GallazaError createFromParcel(Parcel in) {
            return new GallazaError(in);
        }

        @Override
        public GallazaError[] newArray(int size) {
            return new GallazaError[size];
        }
    };
}
