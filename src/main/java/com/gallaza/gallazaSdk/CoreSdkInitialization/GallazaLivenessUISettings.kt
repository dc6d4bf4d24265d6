/*
 * Carries no values across a Parcel: nothing is written and nothing is read, so a round trip
 * yields a fresh instance.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

/**
 * Settings the host gives the liveness screen; there are none to set yet.
 */
class GallazaLivenessUISettings() : Parcelable {
    /**
     * Reads nothing, matching writeToParcel, which writes nothing, so the parcel position is left
     * unchanged.
     */
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that the companion appears as the static CREATOR field Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<GallazaLivenessUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaLivenessUISettings {
            return GallazaLivenessUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaLivenessUISettings?> {
            return arrayOfNulls(size)
        }
    }
}
