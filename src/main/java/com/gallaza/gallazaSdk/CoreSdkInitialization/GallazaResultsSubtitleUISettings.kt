/*
 * Describes when a results subtitle is visible, holds the text for error, success and loading, and
 * records whether a hidden subtitle is gone or only invisible, and carries all of it through a
 * Parcel. Three booleans, three nullable strings and two more booleans are written and read in one
 * fixed order.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

class GallazaResultsSubtitleUISettings() : Parcelable {
    var isVisibleOnSuccess = false
    var isVisibleOnError = false
    var isVisibleOnLoading = false
    var errorSubtitle: String? = null
    var successSubtitle: String? = null
    var loadingSubtitle: String? = null
    var visibilitySetAsGone = false
    var visibilitySetAsInvisible = true

    constructor(parcel: Parcel) : this() {
        isVisibleOnSuccess = parcel.readByte() != 0.toByte()
        isVisibleOnError = parcel.readByte() != 0.toByte()
        isVisibleOnLoading = parcel.readByte() != 0.toByte()
        // readString returns null for a string that was written as null, so subtitles that were
        // never set stay null after the round trip.
        errorSubtitle = parcel.readString()
        successSubtitle = parcel.readString()
        loadingSubtitle = parcel.readString()
        visibilitySetAsGone = parcel.readByte() != 0.toByte()
        visibilitySetAsInvisible = parcel.readByte() != 0.toByte()
    }

    /**
     * setSubtitleAsGone and setSubtitleAsInvisible each set one of the two hide flags and clear
     * the other. Assigning the properties directly does not keep them paired.
     */
    fun setSubtitleAsGone() {
        visibilitySetAsGone = true
        visibilitySetAsInvisible = false
    }

    fun setSubtitleAsInvisible() {
        visibilitySetAsGone = false
        visibilitySetAsInvisible = true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isVisibleOnSuccess) 1 else 0)
        parcel.writeByte(if (isVisibleOnError) 1 else 0)
        parcel.writeByte(if (isVisibleOnLoading) 1 else 0)
        parcel.writeString(errorSubtitle)
        parcel.writeString(successSubtitle)
        parcel.writeString(loadingSubtitle)
        parcel.writeByte(if (visibilitySetAsGone) 1 else 0)
        parcel.writeByte(if (visibilitySetAsInvisible) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GallazaResultsSubtitleUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaResultsSubtitleUISettings {
            return GallazaResultsSubtitleUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaResultsSubtitleUISettings?> {
            return arrayOfNulls(size)
        }
    }
}
