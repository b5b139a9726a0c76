/*
 * Value for one package; only isSelected is a var, so selection can change in place.
 */
package com.example.sadas.entity

data class VipPackageInfo(
    val id:Int,
    val discountInTime:Boolean,
    val perDayMoney:String,
    val description:String,
    val money:String,
    val buyVipDayCount:Int,
    var isSelected:Boolean
)
