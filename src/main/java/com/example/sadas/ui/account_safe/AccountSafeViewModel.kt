/*
 * Adds the unregister call to the shared verify-code logic. On success the login store is cleared
 * first, and only then is the activity told to finish.
 */
package com.example.sadas.ui.account_safe

import androidx.lifecycle.MutableLiveData
import com.example.sadas.store.clearLoginStore
import com.example.sadas.ui.login.VerifyCodeViewModel

class AccountSafeViewModel : VerifyCodeViewModel() {

    val unregisterSuccess = MutableLiveData<Boolean>()

    /**
     * An unregistered account is logged out here.
     */
    fun fetchUnregisterAccount(verifyCode: String) {
        launch({
            // The logout and success lines run only if this returns without throwing.
            apiService.unregisterAccount(verifyCode).apiData()
            clearLoginStore()
            unregisterSuccess.value = true
        })
    }
}
