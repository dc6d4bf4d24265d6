/*
 * Groups the results screen and liveness screen settings and parcels them as two nested
 * Parcelables, results first.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

/**
 * The host's settings for the results screen and the liveness screen.
 */
class GallazaUISettings() : Parcelable {
    /**
     * Both start as default instances, so a default GallazaUISettings parcels two non-null values.
     */
    var gallazaIdentificationResultsUISettings = GallazaIdentificationResultsUISettings()
    var gallazaLivenessUISettings = GallazaLivenessUISettings()

    /**
     * Reads in the order writeToParcel writes, results first and then liveness; a value written as
     * null replaces the default with null.
     */
    constructor(parcel: Parcel) : this() {
        gallazaIdentificationResultsUISettings = parcel.readParcelable(GallazaIdentificationResultsUISettings::class.java.classLoader)
        gallazaLivenessUISettings = parcel.readParcelable(GallazaLivenessUISettings::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(gallazaIdentificationResultsUISettings, flags)
        parcel.writeParcelable(gallazaLivenessUISettings, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android sees it as the static CREATOR field that readParcelable in
     * GallazaSettings looks up.
     */
    companion object CREATOR : Parcelable.Creator<GallazaUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaUISettings {
            return GallazaUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaUISettings?> {
            return arrayOfNulls(size)
        }
    }
}
