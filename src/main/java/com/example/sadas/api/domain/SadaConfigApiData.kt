/*
 * Immutable holder for one nullable comment flag, compared by value.
 */
package com.example.sadas.api.domain

data class SadaConfigApiData(
    val isComment: Boolean?
)
