/*
 * Lets a screen pick an image from the gallery and publishes the path of a private copy of it. The
 * constructor registers a GetContent launcher on the given activity or fragment, so the helper
 * must be built before that owner is started, which is an AndroidX rule for
 * registerForActivityResult. doLaunchChoosePic opens the picker only when READ_MEDIA_IMAGES is
 * held; otherwise it shows a confirm dialog whose positive button requests the permission, and a
 * grant re-enters doLaunchChoosePic. A picked Uri is copied into the cache directory on an IO
 * coroutine, and the copy's path is posted to selectPicImagePath.
 */
package com.example.sadas.utils

import android.Manifest
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.dialog.ConfirmDialogConfig
import com.example.sadas.dialog.ConfirmDialogFragment
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.hasPermissions
import com.example.sadas.ext.requestPermissionsUseXXPermission
import com.example.sadas.ext.showToast
import com.example.sadas.store.userLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * The activity wins when both arguments are given; when both are null no launcher is registered
 * and launching later does nothing.
 */
class ImageSelectHelper(activity: FragmentActivity?, fragment: Fragment?) {
    /**
     * Filled with postValue from a background thread, so observers receive the path on the main
     * thread.
     */
    val selectPicImagePath: MutableLiveData<String> = MutableLiveData()

    private var chooseImageFromGalleryLauncher: ActivityResultLauncher<String>? = null

    init {
        // FragmentActivity and Fragment both implement ActivityResultCaller, so the cast only
        // turns a null pair into a null launcher.
        chooseImageFromGalleryLauncher = ((activity ?: fragment) as ActivityResultCaller?)?.registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null) {
                // GetContent hands back null when the user leaves the picker without choosing, and
                // then nothing is copied.
                transSelectedPic(uri)
            }
        }
    }

    fun doLaunchChoosePic() {
        // Permission checks and the dialog use the activity reported by SadaActivityManager, not
        // the owner passed to the constructor; with none reported the call returns silently.
        val top = SadaActivityManager.topActivity ?: return
        if (top.hasPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))) {
            chooseImageFromGalleryLauncher?.launch("image/*")
        } else {
            val title = top.getStringCompat(R.string.request_permission_text)
            val content = top.getStringCompat(R.string.storage_permission_use_reason_text)
            val cancelText = top.getStringCompat(R.string.cancel_text)
            // Uyghur text runs right to left
            val contentDirection = if (userLanguage == "uy") {
                View.TEXT_DIRECTION_RTL
            } else {
                View.TEXT_DIRECTION_LTR
            }
            val confirmText = top.getStringCompat(R.string.goto_request_permission_text)
            val dialogFragment =
                ConfirmDialogFragment.newInstance(
                    ConfirmDialogConfig(
                        title = title,
                        content = content,
                        negativeText = cancelText,
                        positiveText = confirmText,
                        contentDirection = contentDirection,
                        onPositiveClickListener = {
                            top.requestPermissionsUseXXPermission(
                                arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                                imageSelectPermissionCallback(this@ImageSelectHelper)
                            )
                        }
                    )
                )
            (top as? FragmentActivity)?.supportFragmentManager?.let { dialogFragment.show(it) }
        }
    }

    private fun transSelectedPic(imageUri: Uri?) {
        if (imageUri == null) {
            return
        }
        // GlobalScope is not tied to the screen's lifecycle, so the copy finishes even if the
        // screen is closed first.
        GlobalScope.launch(Dispatchers.IO) {
            transSelectedPicCoroutine(imageUri, this@ImageSelectHelper)
        }
    }

}

/**
 * Once the permission is granted the picker is opened again; a refusal is told with a toast.
 */
fun imageSelectPermissionCallback(helper: ImageSelectHelper): (Boolean) -> Unit = { granted ->
    if (granted) {
        helper.doLaunchChoosePic()
    } else {
        SadaActivityManager.topActivity.showToast(R.string.not_allow_permission_text)
    }
}

/**
 * Copies the picked image into the cache folder and posts the copy's path; call it off the main
 * thread. A picture that cannot be read posts nothing.
 */
suspend fun transSelectedPicCoroutine(imageUri: Uri, helper: ImageSelectHelper) {
    val context = SadaApplication.application
    // Each pick gets a new name from the current time, for example select_pic_1700000000000.jpg,
    // and always a .jpg extension whatever the source format is.
    val file = File(context.cacheDir, "select_pic_${System.currentTimeMillis()}.jpg")
    // copied is the byte count from copyTo, or null when the resolver gives no stream for the Uri.
    val copied = context.contentResolver.openInputStream(imageUri)?.use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    if (copied != null) {
        helper.selectPicImagePath.postValue(file.absolutePath)
    }
}
