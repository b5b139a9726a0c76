/*
 * Shows the listening-time rank and the signed-in user's own row. initData asks RankViewModel for
 * the list, and the rankList observer fills the adapter. The userInfo observer then looks up that
 * user in the list already held by rankList to show their place and minutes. The own row relies on
 * rankList being set before userInfo arrives. When the user is not found, the place falls back to
 * a text and the time is left blank.
 */
package com.example.sadas.ui.rank

import android.content.Context
import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.singleClick
import com.example.sadas.store.userId as storedUserId
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import kotlinx.android.synthetic.main.activity_rank.*
import kotlinx.android.synthetic.main.item_rank.view.*

/**
 * The users ranked by listening time, with the signed-in user's own place below the list.
 */
class RankActivity : BaseVmActivity<RankViewModel>() {

    companion object {
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, RankActivity::class.java))
        }
    }

    private lateinit var adapter: BaseQuickAdapter<RankUserInfo, BaseViewHolder>

    // A getter, so each call builds a fresh circle-cropped options object that uses the default
    // head picture while loading and on error.
    private val headPicOptions
        get() = ImageOptions().apply {
            circleCrop = true
            placeholder = R.drawable.ic_user_head_pic_default
            error = R.drawable.ic_user_head_pic_default
        }

    override fun layoutRes(): Int = R.layout.activity_rank

    override fun viewModelClass(): Class<RankViewModel> = RankViewModel::class.java

    override fun initView() {
        adapter = object : BaseQuickAdapter<RankUserInfo, BaseViewHolder>(R.layout.item_rank) {
            override fun convert(holder: BaseViewHolder, item: RankUserInfo) {
                holder.itemView.apply {
                    // The first three places get a medal instead of the number.
                    val rankFlag = when (item.rank) {
                        1 -> R.drawable.ic_rank_1
                        2 -> R.drawable.ic_rank_2
                        3 -> R.drawable.ic_rank_3
                        else -> 0
                    }
                    // A rankFlag of 0 means no medal: rank 4 hides the icon and shows the number,
                    // while rank 2 shows only the medal.
                    ivRankFlag.visibility = if (rankFlag != 0) View.VISIBLE else View.GONE
                    if (rankFlag != 0) ivRankFlag.setImageResource(rankFlag)
                    tvRank.visibility = if (rankFlag != 0) View.GONE else View.VISIBLE
                    // The number is set even when hidden, so the text is current whenever a
                    // recycled row shows it again.
                    tvRank.text = item.rank.toString()
                    ivUserHeadPic.loadImage(item.headPicUrl, headPicOptions)
                    tvUserName.text = item.nickname
                    tvListenTime.text = listenTimeText(item.listenSeconds)
                }
            }
        }
        rvRankList.adapter = adapter
    }

    override fun initListener() {
        ivBack.singleClick {
            finish()
        }
    }

    override fun initObserver() {
        mViewModel.rankList.observe(this) {
            adapter.setList(it)
        }
        // The own entry is matched by the stored user id; if rankList has no value yet, myRank is
        // null and the fallback texts are used.
        mViewModel.userInfo.observe(this) { userInfo ->
            val myRank = mViewModel.rankList.value?.firstOrNull { it.userId == storedUserId }
            llMeRankInfoContainer.visibility = View.VISIBLE
            // A user outside the list gets the not_in_top_rank_text string instead of a number.
            tvMeRank.text = myRank?.rank?.toString() ?: getString(R.string.not_in_top_rank_text)
            ivMeUserHeadPic.loadImage(userInfo.headPicUrl, headPicOptions)
            tvMeUsername.text = userInfo.nickname
            // Minutes appear only for a ranked user; otherwise the field is emptied.
            tvMeListenTime.text = myRank?.let { listenTimeText(it.listenSeconds) } ?: ""
        }
    }

    override fun initData() {
        mViewModel.fetchRankList()
    }

    // The rank list view is the container handed to the base class for the page states.
    override fun providePageStateContainer(): View = rvRankList

    // Retrying from the error state fetches the rank again.
    override fun pageStateErrorRetryAction() {
        initData()
    }

    // Whole minutes, rounded down: 150 seconds gives 2.
    private fun listenTimeText(listenSeconds: Long): String =
        String.format(getString(R.string.how_much_minutes_text), listenSeconds / 60)
}
