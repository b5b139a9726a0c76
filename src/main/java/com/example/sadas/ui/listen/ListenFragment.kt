package com.example.sadas.ui.listen

import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment

/**
 * MainActivity's centre page. Its tab never selects it: a tap on the listen tab opens the player.
 */
class ListenFragment : BaseVmFragment<BaseViewModel>() {
    companion object {
        fun newInstance() = ListenFragment()
    }

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.fragment_listen
}
