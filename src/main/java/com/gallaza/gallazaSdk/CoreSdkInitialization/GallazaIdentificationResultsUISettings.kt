/*
 * Bundles the results subtitle settings with one flag for extra upload information and passes both
 * through a Parcel. The nested settings object is written first and the flag second, as a byte,
 * and the parcel constructor reads them in that order.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

class GallazaIdentificationResultsUISettings() : Parcelable {
    var gallazaResultsSubtitleUISettings = GallazaResultsSubtitleUISettings()
    var isAdditionalUploadingInformationVisible: Boolean = false

    constructor(parcel: Parcel) : this() {
        // The subtitle class's loader is passed so that the nested object can be rebuilt through
        // its own CREATOR.
        gallazaResultsSubtitleUISettings = parcel.readParcelable(GallazaResultsSubtitleUISettings::class.java.classLoader)
        isAdditionalUploadingInformationVisible = parcel.readByte() != 0.toByte()
    }

    /**
     * This replaces the whole nested object, and none of its values are merged.
     */
    fun setResultsSubtitleUISettings(gallazaResultsSubtitleUISettings: GallazaResultsSubtitleUISettings) {
        this.gallazaResultsSubtitleUISettings = gallazaResultsSubtitleUISettings
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(gallazaResultsSubtitleUISettings, flags)
        parcel.writeByte(if (isAdditionalUploadingInformationVisible) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GallazaIdentificationResultsUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaIdentificationResultsUISettings {
            return GallazaIdentificationResultsUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaIdentificationResultsUISettings?> {
            return arrayOfNulls(size)
        }
    }
}
