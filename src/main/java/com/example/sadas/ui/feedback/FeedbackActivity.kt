/*
 * Problem chips in flProblemContainer toggle their selected state, and the text box updates a
 * length counter; both rerun updateConfirmState. Confirm disables itself, then sends the selected
 * chip texts plus the trimmed text, joined by commas. The view model's result either closes the
 * page or re-enables sending.
 */
package com.example.sadas.ui.feedback

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.activity_feedback.*

/**
 * Feedback on the sub-episode being played: the problems picked from the list plus an optional
 * description.
 */
class FeedbackActivity : BaseVmActivity<FeedbackViewModel>() {

    companion object {
        private const val MEDIA_ID_KEY = "media_id_key"
        private const val SUB_EPISODE_ID_KEY = "sub_episode_id_key"

        fun startActivity(context: Context?, mediaId: String, subEpisodeId: String) {
            context?.startActivity(Intent(context, FeedbackActivity::class.java).apply {
                putExtra(MEDIA_ID_KEY, mediaId)
                putExtra(SUB_EPISODE_ID_KEY, subEpisodeId)
            })
        }
    }

    override fun layoutRes(): Int = R.layout.activity_feedback

    override fun viewModelClass(): Class<FeedbackViewModel> = FeedbackViewModel::class.java

    override fun initListener() {
        ivBack.singleClick {
            finish()
        }
        // Every child of the container is treated as a chip, and selectedProblems casts each one
        // to TextView.
        flProblemContainer.children.forEach { problem ->
            problem.singleClick {
                it.isSelected = !it.isSelected
                updateConfirmState()
            }
        }
        etInputProblem.doAfterTextChanged {
            // The counter shows the current length, for example 12/30. A null text counts as 0.
            tvInputTextLimit.text = "${it?.length ?: 0}/30"
            updateConfirmState()
        }
        tvConfirm.singleClick {
            // Disabled at once, so repeated taps do not send again while the request runs.
            tvConfirm.isEnabled = false
            // For example, chips A and B with empty text give "A,B". The empty text is filtered
            // out, so no trailing comma appears.
            mViewModel.fetchUploadFeedback(
                intent.getStringExtra(MEDIA_ID_KEY).orEmpty(),
                intent.getStringExtra(SUB_EPISODE_ID_KEY).orEmpty(),
                (selectedProblems() + etInputProblem.text.toString().trim())
                    .filter { it.isNotEmpty() }
                    .joinToString(",")
            )
        }
    }

    override fun initObserver() {
        mViewModel.uploadFeedbackSuccess.observe(this) { success ->
            if (success) {
                showToast(R.string.feedback_success_text)
                finish()
            } else {
                // The form stays as it was, so it can be sent again.
                updateConfirmState()
            }
        }
    }

    private fun selectedProblems(): List<String> =
        flProblemContainer.children.filter { it.isSelected }.map { (it as TextView).text.toString() }.toList()

    // Sending needs a picked problem or some text.
    private fun updateConfirmState() {
        // Blank text with no chip picked leaves the button disabled.
        tvConfirm.isEnabled = selectedProblems().isNotEmpty() || etInputProblem.text.toString().isNotBlank()
    }
}
