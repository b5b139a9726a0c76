// Stand-in for StarrySky (not served here): its null-default helper.
package com.lzx.starrysky.utils

fun Boolean?.orDef(default: Boolean = false): Boolean = this ?: default
