package com.example.sadas.api

/**
 * One page of a list; total counts the items of every page.
 */
data class PagingApiData<T>(
    val records: List<T>?,
    val total: Int?
)
