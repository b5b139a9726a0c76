package com.example.sadas.api

/**
 * A response whose code is not 200 or that lacks its result; code 510 means the content must be
 * bought (or VIP opened) first.
 */
class ApiException(val code: Int, override val message: String) : Exception(message)
