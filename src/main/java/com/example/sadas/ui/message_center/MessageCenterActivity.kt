/*
 * Shows the message list through PagedListActivity, which is given the list id, the item layout
 * and a convert that fills each row with a message's time, title and content.
 * MessageCenterViewModel supplies the pages.
 */
package com.example.sadas.ui.message_center

import android.content.Context
import android.content.Intent
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.PagedListActivity
import com.example.sadas.entity.MessageInfo

class MessageCenterActivity : PagedListActivity<MessageInfo, MessageCenterViewModel>() {
    companion object {
        /**
         * A null context starts nothing.
         */
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, MessageCenterActivity::class.java))
            }
        }
    }

    override val listId: Int = R.id.rvMessageList

    override val itemLayoutRes: Int = R.layout.item_message

    override fun convert(holder: BaseViewHolder, item: MessageInfo) {
        // Each setText returns the holder, so the three calls chain on one row.
        holder.setText(R.id.tvMessageTime, item.createTime)
            .setText(R.id.tvMessageTitle, item.title)
            .setText(R.id.tvMessageContent, item.content)
    }

    override fun layoutRes(): Int = R.layout.activity_message_center

    override fun viewModelClass(): Class<MessageCenterViewModel> = MessageCenterViewModel::class.java
}
