/*
 * Shows one media item's detail page: it reads the media id from the launch intent, asks the view
 * model to load the details, and fills the header, tags, description and description images when
 * mediaDetailInfo emits. Taps on the collect button and on a sub-episode in the episode dialog go
 * back to the view model, and their results return through subEpisodeHavePermission and the
 * collect events on LiveEventBus. The view model's data must be observed (initObserver) before the
 * results arrive, and the dialog field links the episode picker to the later permission result.
 * Page entry and exit are reported in onResume and onPause, together with the source ids carried
 * in the intent.
 */
package com.example.sadas.ui.media_detail

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.MediaSubEpisodeIndexListDialogFragment
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.gone
import com.example.sadas.ext.singleClick
import com.example.sadas.ext.visible
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.isLogin
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.MEDIA_COLLECT_SUCCESS
import com.example.sadas.utils.MEDIA_UN_COLLECT_SUCCESS
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.play.PlayManager
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.utils.orDef
import java.util.regex.Pattern

class MediaDetailActivity : BaseVmActivity<MediaDetailViewModel>() {

    companion object {

        private const val PAGE_ID = "detailPage"
        private const val MEDIA_ID_KEY = "media_id_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"

        /**
         * Launch helper that puts the media id and the optional source page, event and audio ids
         * into the intent. When context is null it does nothing. Null source ids are stored as
         * null extras, and onPause later reports them as they are.
         */
        fun startActivity(
            context: Context?,
            mediaId: String,
            fromPageId: String? = null,
            fromEventId: String? = null,
            fromAudioId: String? = null,
        ) {
            if (context != null) {
                val intent = Intent(context, MediaDetailActivity::class.java)
                intent.putExtra(MEDIA_ID_KEY, mediaId)
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_AUDIO_ID_KEY, fromAudioId)
                context.startActivity(intent)
            }
        }
    }


    /**
     * Built in initView and filled in the mediaDetailInfo observer, so initView must run before
     * that observer first fires.
     */
    private lateinit var adapter: BaseQuickAdapter<String, BaseViewHolder>


    /**
     * Holds the open episode picker so that the subEpisodeHavePermission observer can dismiss it
     * after a permission check that finishes later.
     */
    private var dialog: DialogFragment? = null

    override fun layoutRes(): Int {
        return R.layout.activity_media_detail
    }

    override fun providePageStateContainer(): View? {
        // Gives the base class the main scrolling content view to use for its page-state handling.
        return findViewById<ConsecutiveScrollerLayout>(R.id.cslMediaContent)
    }


    override fun viewModelClass(): Class<MediaDetailViewModel> {
        return MediaDetailViewModel::class.java
    }

    override fun initView() {
        adapter =
            object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_simple_image) {
                override fun convert(holder: BaseViewHolder, item: String) {
                    var ratioStr = "1:1"
                    // The aspect ratio is read from the last two numbers in the image URL
                    try {
                        // Collects every run of digits in the URL in order. Only the last two are
                        // used, as height and then width.
                        val widthAndHeightList = mutableListOf<String>()
                        val numberPattern = Pattern.compile("\\d+")
                        val numberMatcher = numberPattern.matcher(item)
                        while (numberMatcher.find()) {
                            widthAndHeightList.add(numberMatcher.group())
                        }
                        // Example: if the numbers found end with 750 and 1334, width is 750 and
                        // height is 1334, and the ratio becomes "750:1334". With fewer than two
                        // numbers the index is out of range, the catch swallows the error, and the
                        // ratio stays "1:1". A number too large for Int makes toIntOrNull return
                        // null, so that side falls back to 1.
                        val height = widthAndHeightList[widthAndHeightList.size - 1].toIntOrNull() ?: 1
                        val width = widthAndHeightList[widthAndHeightList.size - 2].toIntOrNull() ?: 1
                        // A zero side would give a ratio the layout cannot use, so the code throws
                        // here and the catch keeps "1:1".
                        if (width == 0 || height == 0) throw IllegalArgumentException()
                        ratioStr = "${width}:${height}"
                    } catch (e: Exception) {
                    }
                    val ivImage = holder.itemView.findViewById<ImageView>(R.id.ivImage)
                    val layoutParams = ivImage.layoutParams as ConstraintLayout.LayoutParams
                    // The ConstraintLayout dimension ratio makes the image height follow its
                    // width, so rows get their size before the image loads.
                    layoutParams.dimensionRatio = ratioStr
                    ivImage.layoutParams = layoutParams
                    ivImage.loadImage(item, ImageOptions())

                }
            }
        findViewById<RecyclerView>(R.id.rvDescImage).adapter = adapter
    }

    override fun initData() {
        // A missing id becomes an empty string rather than null.
        mViewModel.fetchMediaDetail(intent.getStringExtra(MEDIA_ID_KEY).orEmpty())
    }

    override fun initObserver() {
        mViewModel.mediaDetailInfo.observe(this) {
            findViewById<ImageView>(R.id.ivBlurBg).loadImage(
                url = it.imageUrl, imageOptions = ImageOptions().apply { isBlur = true })

            findViewById<SadaTextView>(R.id.tvMediaName).text = it.name

            findViewById<ImageView>(R.id.ivMediaImage).loadImage(
                url = it.imageUrl,
                imageOptions = ImageOptions().apply {
                    cornersRadius = 10f.dpToPx().toInt()
                }
            )

            findViewById<ImageView>(R.id.ivVipFlag).visible(it.needVip)

            findViewById<SadaTextView>(R.id.tvPlayCount).text = it.playCount.toString()

            // A rank of 0 means there is no ranking, so the text is left empty and takes almost no
            // width in the tag calculation below.
            findViewById<TextView>(R.id.tvMediaRank).text = if (it.rank == 0) "" else "NO.${it.rank}"
            // measure(0, 0) uses an unspecified spec, so measuredWidth is the text's natural width
            // even before layout.
            findViewById<TextView>(R.id.tvMediaRank).measure(0, 0)
            // Only add tags while they still fit beside the rank text
            var marginWidth =
                getScreenWidth() - findViewById<TextView>(R.id.tvMediaRank).measuredWidth - 52f.dpToPx()
            // A tag that does not fit is skipped, but the loop goes on, so a shorter tag later in
            // the list can still be added.
            it.typeName.split(",").forEach { item ->
                val sadaTextView = SadaTextView(this)
                sadaTextView.text = item
                sadaTextView.textSize = 12f
                sadaTextView.setTextColor(sadaTextView.context.getColorCompat(R.color.text_color_three))
                sadaTextView.setBackgroundResource(R.drawable.shape_solid_bg_color_twenty_six_3)
                sadaTextView.setPadding(
                    5f.dpToPx().toInt(),
                    3f.dpToPx().toInt(),
                    5f.dpToPx().toInt(),
                    3f.dpToPx().toInt()
                )
                sadaTextView.measure(0, 0)
                if (marginWidth > (sadaTextView.measuredWidth + 12f.dpToPx())) {
                    val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.leftMargin = 12f.dpToPx().toInt()
                    findViewById<LinearLayout>(R.id.llTagContainer).addView(sadaTextView, layoutParams)
                    marginWidth -= sadaTextView.measuredWidth + 12f.dpToPx()
                }
            }

            findViewById<TextView>(R.id.tvMediaRank).typeface = SADA_NUMBER_TYPEFACE

            findViewById<SadaTextView>(R.id.tvUpdateRule).text = it.updateRule

            findViewById<SadaTextView>(R.id.tvMediaDesc).text = it.description
            // post runs after the text has been laid out, so layout is set and the ellipsis count
            // is real. The expand toggle is shown only when the last visible line is cut off.
            findViewById<SadaTextView>(R.id.tvMediaDesc).post {
                findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).visible(
                    findViewById<SadaTextView>(R.id.tvMediaDesc).layout.let {
                        it.getEllipsisCount(it.lineCount - 1) > 0
                    }
                )
            }

            findViewById<LinearLayout>(R.id.llCollectState).isSelected = it.isCollect
            findViewById<SadaTextView>(R.id.tvCollectStateText).setText(
                if (it.isCollect) R.string.collect_text else R.string.not_collect_text
            )


            // With no images the whole image section is hidden, and otherwise the list replaces
            // the adapter's data.
            if (it.descriptionImageList.isEmpty()) {
                findViewById<ConsecutiveScrollerLayout>(R.id.cslDescImageContainer).gone()
            } else {
                adapter.setList(it.descriptionImageList)
            }
        }

        // This result comes from fetchCheckSubEpisodeHavePermissionListen, called by the episode
        // picker. On success, operateParams is passed on as the chosen sub-episode, and the stored
        // dialog is closed only then, so it stays open when the check fails.
        mViewModel.subEpisodeHavePermission.observe(this) { result ->
            if (result.operateSuccess) {
                PlayActivity.startActivity(
                    this,
                    intent.getStringExtra(MEDIA_ID_KEY).orEmpty(),
                    result.operateParams,
                    PAGE_ID,
                    null,
                    intent.getStringExtra(MEDIA_ID_KEY).orEmpty()
                )
                dialog?.dismissAllowingStateLoss()
            }
        }

        // Collect and uncollect events get the same handling. The event's payload is ignored, and
        // the state shown is read again from mediaDetailInfo. If no details have loaded yet,
        // orDef(true) shows the collected state.
        arrayOf(MEDIA_COLLECT_SUCCESS, MEDIA_UN_COLLECT_SUCCESS).forEach {
            LiveEventBus.get(it, String::class.java).observe(this) {
                findViewById<LinearLayout>(R.id.llCollectState).isSelected =
                    mViewModel.mediaDetailInfo.value?.isCollect.orDef(true)
                findViewById<SadaTextView>(R.id.tvCollectStateText).text =
                    if (mViewModel.mediaDetailInfo.value?.isCollect.orDef(true)) {
                        getString(R.string.collect_text)
                    } else {
                        getString(R.string.not_collect_text)
                    }
            }
        }


    }


    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }

        findViewById<LinearLayout>(R.id.llCollectState).singleClick {
            // Users who are not logged in go to the login screen instead of changing the collect
            // state.
            if(!isLogin()){
                LoginActivity.startActivity(this)
            }else{
                mViewModel.fetchCollectOrUnCollectMedia()
            }
        }

        findViewById<LinearLayout>(R.id.llChoosePlaylist).singleClick {
            MediaSubEpisodeIndexListDialogFragment
                .newInstance(intent.getStringExtra(MEDIA_ID_KEY).orEmpty())
                .apply {
                    onSubEpisodeClickListener = {
                        if (intent.getStringExtra(MEDIA_ID_KEY) == PlayManager.currentPlayMediaId) {
                            PlayActivity.startActivity(
                                this@MediaDetailActivity,
                                PlayManager.currentPlayMediaId,
                                it,
                                PAGE_ID,
                                null,
                                intent.getStringExtra(MEDIA_ID_KEY).orEmpty()
                            )
                            dismissAllowingStateLoss()
                        } else {
                            mViewModel.fetchCheckSubEpisodeHavePermissionListen(
                                intent.getStringExtra(MEDIA_ID_KEY).orEmpty(), it
                            )
                        }
                    }
                    // Saved before show so that the asynchronous permission result can still close
                    // this dialog.
                    this@MediaDetailActivity.dialog = this
                    show(this@MediaDetailActivity.supportFragmentManager)
                }
        }

        findViewById<SadaTextView>(R.id.tvMediaDesc).singleClick {
            // Tapping the description acts like tapping the toggle, so both views go through one
            // expand and collapse path.
            findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).performClick()
        }
        findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).singleClick {
            // The selected state doubles as the expanded flag. When selected, all lines are shown;
            // when not selected, the text goes back to 3 lines.
            findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).isSelected =
                !findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).isSelected
            if (findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).isSelected) {
                findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).setText(R.string.retract_text)
                findViewById<SadaTextView>(R.id.tvMediaDesc).maxLines = Int.MAX_VALUE
            } else {
                findViewById<SadaTextView>(R.id.tvExpandOrRetractDesc).setText(R.string.expand_text)
                findViewById<SadaTextView>(R.id.tvMediaDesc).maxLines = 3
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, so each visible stretch of the page is timed.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit report has the page entry time kept by the base class, the time it left, and
        // the source page, event and audio ids passed to startActivity, each of which may be null.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "详情页",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                intent.getStringExtra(FROM_PAGE_ID_KEY),
                intent.getStringExtra(FROM_EVENT_ID_KEY),
                null,
                intent.getStringExtra(FROM_AUDIO_ID_KEY)
            )
        )
    }
}
