/*
 * Checks and requests runtime permissions. Both functions pass each name through compatPermission
 * before the system sees it, so the gallery-image permission is asked and checked as the storage
 * permission on older Android.
 */
package com.example.sadas.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Before Android 13 gallery images are covered by the storage permission.
 */
private fun String.compatPermission(): String =
    if (this == Manifest.permission.READ_MEDIA_IMAGES && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_EXTERNAL_STORAGE else this

/**
 * True only when every mapped permission is granted. An empty array gives true.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean = permissions.all {
    ContextCompat.checkSelfPermission(this, it.compatPermission()) == PackageManager.PERMISSION_GRANTED
}

/**
 * Asks for [permissions] through the system dialog; [callback] gets whether all were granted.
 */
fun Activity.requestPermissionsUseXXPermission(permissions: Array<String>, callback: (Boolean) -> Unit) {
    // A receiver that is not a ComponentActivity returns here, before anything is registered, and
    // callback is never called.
    val registry = (this as? ComponentActivity)?.activityResultRegistry ?: return
    var launcher: ActivityResultLauncher<Array<String>>? = null
    // Each call registers under a new key from nanoTime. The launcher unregisters itself inside
    // its own result, so repeated requests do not leave registrations behind.
    launcher = registry.register(
        "request_permissions_${System.nanoTime()}",
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        // An empty result map gives true, since all holds on no values.
        callback(result.values.all { it })
    }
    launcher.launch(permissions.map { it.compatPermission() }.toTypedArray())
}
