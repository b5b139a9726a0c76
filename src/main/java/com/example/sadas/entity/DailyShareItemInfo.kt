/*
 * Carries one daily share entry with its text, image, audio and like state. It implements
 * Parcelable so it can be passed between Android components. writeToParcel and the Parcel
 * constructor must keep the same field order and types.
 */
package com.example.sadas.entity

import android.os.Parcel
import android.os.Parcelable

data class DailyShareItemInfo(
    val id: String,
    val imageUrl: String,
    val publishYear: String,
    val publishMonth: String,
    val publishDay: String,
    val title: String,
    val content: String,
    var liked: Boolean,
    var likeCount: Int,
    val audioUrl: String,
    val audioDuration: Long,
    val shareUrl: String
) : Parcelable {
    /**
     * Reads values back in exactly the order writeToParcel wrote them. A null string in the parcel
     * makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()!=0,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(imageUrl)
        parcel.writeString(publishYear)
        parcel.writeString(publishMonth)
        parcel.writeString(publishDay)
        parcel.writeString(title)
        parcel.writeString(content)
        // The Boolean is stored as an int, 1 or 0, and the constructor treats any nonzero value as
        // true.
        parcel.writeInt(if (liked) 1 else 0)
        parcel.writeInt(likeCount)
        parcel.writeString(audioUrl)
        parcel.writeLong(audioDuration)
        parcel.writeString(shareUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field Android uses to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<DailyShareItemInfo> {
        override fun createFromParcel(parcel: Parcel): DailyShareItemInfo {
            return DailyShareItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<DailyShareItemInfo?> {
            return arrayOfNulls(size)
        }
    }
}
