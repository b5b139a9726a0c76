/*
 * Update dialog, and an item of the startup display order. checkDisplay asks the server for
 * version info on the main activity's lifecycle scope. A non-empty download URL makes it show this
 * dialog with that info in its arguments; anything else calls next at once. In the dialog, update
 * streams the package into the cache directory on the IO dispatcher, updates the progress bar on
 * the main thread as the whole percent changes, and then opens the installer through a
 * FileProvider URI. Both dismiss and a cancel advance the order, so the next item follows however
 * the dialog closes.
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.display_order.IDisplayOrder
import com.example.sadas.display_order.IDisplayOrderOperator
import com.example.sadas.entity.AppVersionUpdateInfo
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.mapper
import com.example.sadas.view.SadaTextView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Offers a newer app version: "update" downloads its package with a progress bar, then hands it
 * to the system installer. A forced update (canIgnore false) cannot be closed.
 */
class UpdateDialogFragment : BaseVmDialogFragment<BaseViewModel>(), IDisplayOrder {

    /**
     * Set through setDisplayOrderOperator. Both dismiss and onCancel call next on it.
     */
    private var operator: IDisplayOrderOperator? = null

    // Set by show() and kept in the arguments, so a recreated dialog still has it.
    private val updateInfo: AppVersionUpdateInfo
        get() = requireArguments().getParcelable("update_info_key")!!

    companion object {
        fun newInstance() = UpdateDialogFragment()
    }

    override fun layoutRes(): Int = R.layout.dialog_update

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A forced update makes the dialog ignore back and outside touches.
        isCancelable = updateInfo.canIgnore
        return super.onCreateDialog(savedInstanceState)
    }

    override fun initView() {
        requireView().findViewById<SadaTextView>(R.id.tvNewVersion).text =
            "${getString(R.string.new_version_text)} ${updateInfo.versionName}"
        // The adapter gets a mutable copy of the description list.
        requireView().findViewById<RecyclerView>(R.id.rvUpdateInfo).adapter =
            object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_update_info, updateInfo.descriptionList.toMutableList()) {
                override fun convert(holder: BaseViewHolder, item: String) {
                    holder.setText(R.id.tvUpdateInfo, item)
                }
            }
        // A forced update hides the cancel button, so the update button is the only action left.
        requireView().findViewById<SadaTextView>(R.id.tvCancel).visibility =
            if (updateInfo.canIgnore) View.VISIBLE else View.GONE
    }

    override fun initListener() {
        requireView().findViewById<SadaTextView>(R.id.tvCancel).singleClick {
            dismiss()
        }
        requireView().findViewById<SadaTextView>(R.id.tvUpdate).singleClick {
            downloadAndInstall()
        }
    }

    /**
     * Runs the download and install flow. Views are fetched up front so the coroutine can update
     * them later.
     */
    private fun downloadAndInstall() {
        val tvUpdate = requireView().findViewById<SadaTextView>(R.id.tvUpdate)
        val pbDownloadProgress = requireView().findViewById<ProgressBar>(R.id.pbDownloadProgress)
        val tvDownloadProgress = requireView().findViewById<SadaTextView>(R.id.tvDownloadProgress)
        // The button stays disabled for the whole download, which blocks a second concurrent
        // download.
        tvUpdate.isEnabled = false
        tvUpdate.setText(R.string.in_update_text)
        requireView().findViewById<LinearLayout>(R.id.llProgressContainer).visibility = View.VISIBLE
        // Always the same file name in the cache directory, so each download overwrites the
        // previous package.
        val apkFile = File(requireContext().cacheDir, "sada_update.apk")
        // Runs in the fragment's lifecycle scope, so the download is cancelled when the fragment
        // is destroyed.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    OkHttpClient().newCall(Request.Builder().url(updateInfo.downloadUrl).build()).execute().use { response ->
                        val body = response.body
                        // A non-2xx reply or a missing body throws, and the catch below turns that
                        // into the network error toast.
                        if (!response.isSuccessful || body == null) throw IOException("download failed: ${response.code}")
                        // contentLength is -1 when the server sends no length. The percent then
                        // stays 0 for the whole download.
                        val total = body.contentLength()
                        var loaded = 0L
                        var shownPercent = -1
                        body.byteStream().use { input ->
                            apkFile.outputStream().use { output ->
                                val buffer = ByteArray(8 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    loaded += read
                                    // Example: 5,242,880 of 20,971,520 bytes gives 524,288,000 /
                                    // 20,971,520 = 25 %.
                                    val percent = if (total > 0) (loaded * 100 / total).toInt() else 0
                                    // Only a change in whole percent switches to the main thread,
                                    // so a download makes at most about 101 UI updates rather than
                                    // one per 8 KB read.
                                    if (percent != shownPercent) {
                                        shownPercent = percent
                                        // Views may only be touched on the main thread, while the
                                        // loop runs on IO.
                                        withContext(Dispatchers.Main) {
                                            pbDownloadProgress.progress = percent
                                            tvDownloadProgress.text = "$percent%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs on the main thread after the IO block has closed the file. The FileProvider
                // authority is the package name plus ".fileprovider".
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(
                        FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", apkFile),
                        "application/vnd.android.package-archive"
                    )
                    // The read grant lets the installer open the content URI. NEW_TASK starts it
                    // in its own task.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, network or file, shows the network error toast.
                requireContext().showToast(R.string.network_error_text)
            }
            // After success or failure the button is re-enabled with its original text, so the
            // user can try again.
            tvUpdate.isEnabled = true
            tvUpdate.setText(R.string.update_text)
        }
    }

    /**
     * Arguments are set before show, so onCreateDialog and initView can read updateInfo.
     */
    fun show(manager: FragmentManager, updateInfo: AppVersionUpdateInfo) {
        arguments = Bundle().apply { putParcelable("update_info_key", updateInfo) }
        super.show(manager, "UpdateDialogFragment")
    }

    /**
     * Asks the server for the newest version; with none newer, or when asking fails, the order
     * moves on at once.
     */
    override fun checkDisplay() {
        // With no main activity the method returns without next, so the order stops here.
        val activity = SadaActivityManager.mainActivity ?: return
        // The activity's scope is used because this fragment is not attached yet when the check
        // runs.
        activity.lifecycleScope.launch {
            // Any failure in the request or the mapping becomes null, which counts as no update.
            val info = try {
                RetrofitClient.API_SERVICE.checkAppVersion("20240307").apiData().mapper()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // An empty download URL means no newer version, so the order moves on without showing.
            if (info != null && info.downloadUrl.isNotEmpty()) {
                show(activity.supportFragmentManager, info)
            } else {
                operator?.next()
            }
        }
    }

    override fun setDisplayOrderOperator(operator: IDisplayOrderOperator) {
        this.operator = operator
    }

    /**
     * Every dismiss, including cancel tapped on an optional update, advances the order.
     */
    override fun dismiss() {
        super.dismiss()
        operator?.next()
    }

    /**
     * Back or outside touches, possible only when canIgnore is true, close the dialog without
     * calling dismiss() here, so the order is advanced in this method instead.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        operator?.next()
    }
}
