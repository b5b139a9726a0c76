package com.example.sadas.ui.message_center

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.entity.MessageInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick

class MessageCenterActivity : BaseVmActivity<MessageCenterViewModel>() {
    companion object {
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, MessageCenterActivity::class.java))
            }
        }
    }

    private val adapter = object : SimpleBaseQuickAdapter<MessageInfo, BaseViewHolder>(R.layout.item_message, ArrayList()) {
        override fun convert(holder: BaseViewHolder, item: MessageInfo) {
            holder.setText(R.id.tvMessageTime, item.createTime)
                .setText(R.id.tvMessageTitle, item.title)
                .setText(R.id.tvMessageContent, item.content)
        }
    }.apply {
        setOnLoadMoreListener {
            mViewModel.fetchMessageMorePageData()
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        findViewById<RecyclerView>(R.id.rvMessageList).adapter = adapter
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
    }

    override fun initObserver() {
        mViewModel.loadMoreStatus.observe(this) { adapter.setLoadMoreStatus(it) }
        mViewModel.messageFirstPageData.observe(this) { adapter.setList(it) }
        mViewModel.messageMorePageData.observe(this) { adapter.addData(it) }
    }

    override fun initData() {
        mViewModel.fetchMessageFirstPageData()
    }

    override fun providePageStateContainer(): View = findViewById<RecyclerView>(R.id.rvMessageList)

    override fun pageStateErrorRetryAction() {
        mViewModel.fetchMessageFirstPageData()
    }

    override fun layoutRes(): Int = R.layout.activity_message_center

    override fun viewModelClass(): Class<MessageCenterViewModel> = MessageCenterViewModel::class.java
}
