/*
 * Carries one VIP package record from API data, with every field nullable.
 */
package com.example.sadas.api.domain

data class VipPackageApiData(
    val id: Int?,
    val name: String?,
    val description: String?,
    val amount: String?,
    val days: Int?,
    val isSale: Boolean?,
    val isEveryday: Boolean?,
)
