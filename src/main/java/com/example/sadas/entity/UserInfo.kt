/*
 * Carries a user's profile, VIP states and binding flags between Android components by writing
 * itself into a Parcel and rebuilding itself from one. writeToParcel and Creator.createFromParcel
 * must handle the fields in exactly the same order and encoding, because a Parcel stores no field
 * names. The platform finds the Creator through the public static CREATOR field. Booleans travel
 * as ints, and strings travel as plain strings.
 */
package com.example.sadas.entity

import android.os.Parcel
import android.os.Parcelable

// 用户信息类
data class UserInfo(
    val id: String,
    val nickname: String,
    val headPicUrl: String,
    var bindPhone: String,
    val female: Boolean?,
    val age: String,
    val city: String,
    val bindWechatName: String,
    val isSoundBookVip: Boolean,
    val soundBookVipInvalidTime: String,
    val isShortVideoVip: Boolean,
    val shortVideoVipInvalidTime: String,
    val bindWechat: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format, so adding or moving a field means changing
     * createFromParcel the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.nickname)
        parcel.writeString(this.headPicUrl)
        parcel.writeString(this.bindPhone)
        // A null flag of 0 marks a missing value; otherwise 1 is followed by the value itself
        parcel.writeInt(if (this.female == null) 0 else {
            // The presence flag lands first because Kotlin evaluates this argument, including this
            // inner write, before the outer writeInt stores the value: true becomes 1 then 1, and
            // false becomes 1 then 0.
            parcel.writeInt(1)
            if (this.female) 1 else 0
        })
        parcel.writeString(this.age)
        parcel.writeString(this.city)
        parcel.writeString(this.bindWechatName)
        parcel.writeInt(if (this.isSoundBookVip) 1 else 0)
        parcel.writeString(this.soundBookVipInvalidTime)
        parcel.writeInt(if (this.isShortVideoVip) 1 else 0)
        parcel.writeString(this.shortVideoVipInvalidTime)
        parcel.writeInt(if (this.bindWechat) 1 else 0)
    }

    class Creator : Parcelable.Creator<UserInfo> {
        /**
         * Each readString result is asserted non-null, so a Parcel holding a null string for any
         * of these fields throws here.
         */
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(
                id = parcel.readString()!!,
                nickname = parcel.readString()!!,
                headPicUrl = parcel.readString()!!,
                bindPhone = parcel.readString()!!,
                female = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                age = parcel.readString()!!,
                city = parcel.readString()!!,
                bindWechatName = parcel.readString()!!,
                isSoundBookVip = parcel.readInt() != 0,
                soundBookVipInvalidTime = parcel.readString()!!,
                isShortVideoVip = parcel.readInt() != 0,
                shortVideoVipInvalidTime = parcel.readString()!!,
                bindWechat = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<UserInfo?>? {
            return arrayOfNulls<UserInfo>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = Creator()
    }
}
