/*
 * Holds four switches, all true by default, that control which identification result screens are
 * shown and whether a retry is offered, and carries them between Android components as a
 * Parcelable. writeToParcel stores each flag as one byte, and the parcel constructor reads them
 * back in the same order, so both lists must change together. CREATOR is the entry point Android
 * uses to rebuild an instance from a parcel.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

class GallazaIdentificationResultsSettings() : Parcelable {
    /**
     * Is success results visible to user.
     */
    var isSuccessResultsViewVisible: Boolean = true
    /**
     * Is retried error results visible to user.
     */
    var isRetryErrorResultsViewVisible: Boolean = true
    /**
     * Is error results visible to user.
     */
    var isErrorResultsViewVisible: Boolean = true
    /**
     * Is retrying identification available in case of error.
     */
    var isRetryingIdentificationAvailable: Boolean = true

    /**
     * this() runs first so the defaults are set, and then every flag is overwritten. Any nonzero
     * byte reads as true, for example 1 gives true and 0 gives false.
     */
    constructor(parcel: Parcel) : this() {
        isSuccessResultsViewVisible = parcel.readByte() != 0.toByte()
        isRetryErrorResultsViewVisible = parcel.readByte() != 0.toByte()
        isErrorResultsViewVisible = parcel.readByte() != 0.toByte()
        isRetryingIdentificationAvailable = parcel.readByte() != 0.toByte()
    }

    override fun toString(): String {
        return "GallazaIdentificationResultsSettings{" +
                "isSuccessResultsViewVisible=" + isSuccessResultsViewVisible +
                ", isRetryErrorResultsViewVisible=" + isRetryErrorResultsViewVisible +
                ", isErrorResultsViewVisible=" + isErrorResultsViewVisible +
                ", isRetryingIdentificationAvailable=" + isRetryingIdentificationAvailable +
                '}'
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isSuccessResultsViewVisible) 1 else 0)
        parcel.writeByte(if (isRetryErrorResultsViewVisible) 1 else 0)
        parcel.writeByte(if (isErrorResultsViewVisible) 1 else 0)
        parcel.writeByte(if (isRetryingIdentificationAvailable) 1 else 0)
    }

    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GallazaIdentificationResultsSettings> {
        override fun createFromParcel(parcel: Parcel): GallazaIdentificationResultsSettings {
            return GallazaIdentificationResultsSettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaIdentificationResultsSettings?> {
            return arrayOfNulls(size)
        }
    }
}
