package com.example.sadas.ui.discover

import com.example.sadas.base.BaseViewModel

/**
 * 追剧ViewModel
 */
class DiscoverViewModel: BaseViewModel()
