/*
 * Shows the VIP screen by placing a VipFragment in flVipContent. startActivity writes the chosen
 * package id, active VIP type and origin page, video and audio ids into Intent extras, and
 * initView reads them back to build the fragment. The base class gets a plain BaseViewModel and
 * the activity_vip layout from the overrides.
 */
package com.example.sadas.ui.vip

import android.content.Context
import android.content.Intent
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity

class VipActivity : BaseVmActivity<BaseViewModel>() {

    companion object {
        /**
         * These extra keys are shared by startActivity and initView, so renaming one on a single
         * side makes the fragment receive defaults.
         */
        private const val SELECT_VIP_PACKAGE_ID_KEY = "select_vip_package_id_key"
        private const val ACTIVE_VIP_TYPE_KEY = "active_vip_type_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"
        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"

        fun startActivity(
            context: Context?,
            selectVipPackageId: Int,
            activeVipType: String,
            fromPageId: String?,
            fromVideoId: String?,
            fromAudioId: String?
        ) {
            // With a null context nothing is launched.
            context?.apply {
                val intent = Intent(this, VipActivity::class.java)
                intent.putExtra(SELECT_VIP_PACKAGE_ID_KEY,selectVipPackageId)
                intent.putExtra(ACTIVE_VIP_TYPE_KEY,activeVipType)
                intent.putExtra(FROM_PAGE_ID_KEY,fromPageId)
                intent.putExtra(FROM_VIDEO_ID_KEY,fromVideoId)
                intent.putExtra(FROM_AUDIO_ID_KEY,fromAudioId)
                startActivity(intent)
            }
        }
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun layoutRes(): Int {
        return R.layout.activity_vip
    }

    override fun initView() {
        // Missing extras fall back to package id -1, type "soundBook" and null origin ids. The
        // fragment is added synchronously, even after state has been saved.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.flVipContent, VipFragment.newInstance(
                    intent.getIntExtra(SELECT_VIP_PACKAGE_ID_KEY,-1),
                    intent.getStringExtra(ACTIVE_VIP_TYPE_KEY)?:"soundBook",
                    intent.getStringExtra(FROM_PAGE_ID_KEY),
                    intent.getStringExtra(FROM_VIDEO_ID_KEY),
                    intent.getStringExtra(FROM_AUDIO_ID_KEY)
                )
            )
            .commitNowAllowingStateLoss()
    }

}
