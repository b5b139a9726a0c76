/*
 * Page states that setLoadContentStatus maps onto LoadSir callback pages.
 */
package com.example.sadas.loadsir

enum class LoadContentStatus {
    DEFAULT_LOADING,
    SUCCESS,
    EMPTY,
    EMPTY_NEED_GOTO_HOME,
    ERROR
}
