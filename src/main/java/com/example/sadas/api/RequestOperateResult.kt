package com.example.sadas.api

/**
 * Outcome of an operation with the parameter it was made for, e.g. the sub-episode id.
 */
data class RequestOperateResult(
    val operateSuccess: Boolean,
    val operateParams: String
)
