/*
 * Empty view model that fills HomeFragment's BaseVmFragment type parameter.
 */
package com.example.sadas.ui.home

import com.example.sadas.base.BaseViewModel

class HomeViewModel : BaseViewModel() {
}
