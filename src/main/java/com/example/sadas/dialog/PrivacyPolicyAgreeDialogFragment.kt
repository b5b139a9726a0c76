/*
 * Builds the startup dialog that asks the user to accept the service and privacy policies, in
 * Chinese and in Uyghur text, with each policy name a tappable link to its web page. As an
 * IDisplayOrder it is driven by an operator. checkDisplay skips straight to the next item when
 * agreement is already stored, and otherwise shows the dialog. Closing it through dismiss moves
 * the order on. Agreeing stores the flag and starts the third-party SDKs. Disagreeing clears the
 * operator so nothing follows, then finishes the activity.
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.api.USER_PRIVACY_POLICY_URL
import com.example.sadas.api.USER_SERVICE_POLICY_URL
import com.example.sadas.api.withApiHost
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.display_order.IDisplayOrder
import com.example.sadas.display_order.IDisplayOrderOperator
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.AGREE_PRIVACY_POLICY_KEY
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.SadaTextView

/**
 * [text] with each policy name of [policies] (name to page URL) that it holds opening that page
 * when tapped. The text view needs LinkMovementMethod.
 */
fun Context.buildPolicySpannableString(text: String, vararg policies: Pair<String, String>): CharSequence =
    SpannableString(text).apply {
        // Each name-to-URL pair gets its own span.
        policies.forEach { (name, url) ->
            val start = text.indexOf(name)
            // indexOf finds only the first occurrence, so a name used twice is linked once. A name
            // not in the text is skipped with no error.
            if (start < 0) return@forEach
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The policy URL goes through withApiHost before opening, and the name becomes
                    // the page title.
                    WebActivity.startActivity(widget.context, withApiHost(url), name)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The link colour is resolved from the receiver Context each time the span is
                    // drawn.
                    ds.color = getColorCompat(R.color.text_color_seven)
                    ds.isUnderlineText = false
                }
            }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

/**
 * First item of the startup order: until the user agrees to the service and privacy policies no
 * third-party SDK starts. Agreeing is stored and starts them; disagreeing closes the app.
 */
class PrivacyPolicyAgreeDialogFragment : BaseVmDialogFragment<BaseViewModel>(), IDisplayOrder {

    /**
     * Set by the display order through setDisplayOrderOperator. It is null when the dialog is
     * shown outside an order.
     */
    private var operator: IDisplayOrderOperator? = null

    companion object {
        fun newInstance() = PrivacyPolicyAgreeDialogFragment()
    }

    override fun layoutRes(): Int = R.layout.dialog_privacy_policy_agree

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A non-cancelable dialog ignores back and outside touches, so only the agree and disagree
        // buttons can close it.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    override fun initView() {
        // These strings are both inserted into the text and used as link keys, so they match the
        // text exactly and are always found.
        val servicePolicy = getString(R.string.user_service_policy_text)
        val privacyPolicy = getString(R.string.user_privacy_policy_text)
        requireView().findViewById<SadaTextView>(R.id.tvPrivacyPolicyTextCn).apply {
            text = context.buildPolicySpannableString(
                "欢迎使用${getString(R.string.app_name)}！使用前请仔细阅读《$servicePolicy》和《$privacyPolicy》，" +
                        "了解我们如何收集、使用和保护你的个人信息。点击“${getString(R.string.read_and_agree_text)}”即表示你同意上述协议。",
                servicePolicy to USER_SERVICE_POLICY_URL,
                privacyPolicy to USER_PRIVACY_POLICY_URL
            )
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireView().findViewById<SadaTextView>(R.id.tvPrivacyPolicyTextUy).apply {
            // The Uyghur text carries its own policy names, and the link keys repeat them
            // character for character.
            text = context.buildPolicySpannableString(
                "ئىشلىتىشتىن بۇرۇن «ئىشلەتكۈچى مۇلازىمەت كېلىشىمى» ۋە «شەخسىي ئۇچۇر سىياسىتى» نى ئەستايىدىل ئوقۇپ چىقىڭ. " +
                        "«قوشۇلىمەن» نى بېسىش بۇ كېلىشىملەرگە قوشۇلغانلىقىڭىزنى بىلدۈرىدۇ.",
                "ئىشلەتكۈچى مۇلازىمەت كېلىشىمى" to USER_SERVICE_POLICY_URL,
                "شەخسىي ئۇچۇر سىياسىتى" to USER_PRIVACY_POLICY_URL
            )
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun initListener() {
        requireView().findViewById<SadaTextView>(R.id.tvAgree).singleClick {
            // The agreement is stored before the SDKs start and before dismiss moves the order on,
            // so any later checkDisplay sees it.
            putSpValue(AGREE_PRIVACY_POLICY_KEY, true)
            SadaApplication.application.initThirdPartySdkWhenAgreePolicy()
            dismiss()
        }
        requireView().findViewById<SadaTextView>(R.id.tvDisagree).singleClick {
            // Nothing else is shown on the way out.
            operator = null
            dismiss()
            // The host activity may already be gone, in which case only the dismiss happens.
            activity?.finish()
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "PrivacyPolicyAgreeDialogFragment")
    }

    override fun checkDisplay() {
        // A stored agreement skips the dialog and hands on at once.
        if (getSpValue(AGREE_PRIVACY_POLICY_KEY, false)) {
            operator?.next()
        } else {
            // With no main activity the method returns without showing and without calling next,
            // so the order stops here.
            show(SadaActivityManager.mainActivity?.supportFragmentManager ?: return)
        }
    }

    override fun setDisplayOrderOperator(operator: IDisplayOrderOperator) {
        this.operator = operator
    }

    /**
     * Every close through dismiss, including agree, advances the order. Disagree clears the
     * operator first, so it does not.
     */
    override fun dismiss() {
        super.dismiss()
        operator?.next()
    }
}
