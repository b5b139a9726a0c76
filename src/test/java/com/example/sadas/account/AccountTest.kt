/*
 * Drives the account screens against the test server: phone login with a verification code,
 * nickname change, messages, phone binding, a logout confirm that must survive recreation, and a
 * VIP order paid through the pay callback. Small Activity extensions wrap AppDriver, so a click
 * also settles the looper and open() launches what the activity started. Assertions check both the
 * UI texts and the server's own state, read back through the app's Retrofit API.
 */
package com.example.sadas.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.sadas.AppDriver
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.store.isLogin
import com.example.sadas.store.saveLoginStore
import com.example.sadas.store.userId
import com.example.sadas.store.userToken
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.setting.SettingActivity
import com.example.sadas.ui.vip.VipActivity
import com.example.sadas.utils.putSpValue
import com.example.sadas.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { AppDriver.settle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Takes the next intent this activity started from its shadow; AppDriver.launch then also
     * follows anything that activity starts.
     */
    private fun Activity.open() = AppDriver.launch(shadowOf(this).nextStartedActivity)
    private fun Activity.texts() = AppDriver.texts(window.decorView)
    private fun userPage(): MainActivity {
        // Marks the privacy policy as agreed in preferences before MainActivity starts, and opens
        // tab 0, where the user header these tests tap lives.
        putSpValue("agree_privacy_policy_key", true)
        return AppDriver.launch(Intent(app, MainActivity::class.java).putExtra("select_tab_index_key", 0)) as MainActivity
    }
    private fun serverUser() = runBlocking { RetrofitClient.API_SERVICE.getUserInfo().apiData() }

    @Test
    fun loginNicknameAndMessages() {
        val phone = "13900000022"
        AppDriver.server
        val main = userPage()
        main.click(R.id.ivUserHeadPic)
        val login = main.open()
        login.type(R.id.etInputPhoneNumber, phone)
        login.click(R.id.tvGetVerifyCode)
        val code = AppDriver.server.lastVerifyCode(phone)
        assertNotNull(code)
        login.click(R.id.ivSelectPolicyStateLeft)
        // Types a code sure to differ from the real one: 000000, unless the server's code is
        // 000000 itself, then 111111.
        login.type(R.id.etInputVerifyCode, if (code == "000000") "111111" else "000000")
        login.click(R.id.tvVerifyCodeLogin)
        // A wrong code must leave the user logged out.
        assertFalse(isLogin())
        login.type(R.id.etInputVerifyCode, code)
        login.click(R.id.tvVerifyCodeLogin)
        // The right code saves a login with a non-empty token and closes the login screen.
        assertTrue(isLogin() && userToken.isNotEmpty() && login.isFinishing)
        // The name shown ends with the phone's last four digits, 0022.
        assertTrue(main.texts().contains("用户0022"))

        main.click(R.id.tvUserName)
        val nickname = main.open()
        nickname.type(R.id.etInputNickname, "新的昵称")
        nickname.click(R.id.tvSave)
        assertTrue(nickname.isFinishing)
        // The server, not just the screen, must hold the new nickname.
        assertEquals("新的昵称", serverUser().nickName)
        assertTrue(main.texts().contains("新的昵称"))

        main.click(R.id.ivNormalMsg)
        // The messages screen must list all three expected titles.
        assertTrue(main.open().texts().containsAll(listOf("欢迎使用", "新书上架", "会员优惠")))
    }

    @Test
    fun settingsBindPhoneAndLogout() {
        AppDriver.server
        // Logs in through the WeChat login endpoint with a code that nanoTime makes differ between
        // runs.
        runBlocking { saveLoginStore(RetrofitClient.API_SERVICE.wechatLogin("wx25" + System.nanoTime()).apiData()) }
        val settingScreen = Robolectric.buildActivity(SettingActivity::class.java).setup()
        var setting: SettingActivity = settingScreen.get().also { AppDriver.settle() }
        setting.click(R.id.llBindOrChangeBindPhone)
        val bind = setting.open()
        bind.type(R.id.etInputPhoneNumber, "13900000025")
        bind.click(R.id.tvGetVerifyCode)
        bind.type(R.id.etInputVerifyCode, AppDriver.server.lastVerifyCode("13900000025"))
        bind.click(R.id.tvConfirm)
        assertTrue(bind.isFinishing)
        // The bind is checked on the server's user record.
        assertEquals("13900000025", serverUser().phone)

        setting.click(R.id.tvLoginOrLoginOut)
        // turned with the confirm up: its action cannot come back, so the recreated dialog closes
        setting = settingScreen.recreate().get().also { AppDriver.settle() }
        // No dialog fragment is left and the user is still logged in, so the confirm's action did
        // not run.
        assertTrue(setting.supportFragmentManager.fragments.none { it is DialogFragment } && isLogin())
        setting.click(R.id.tvLoginOrLoginOut)
        // single() also fails if more than one dialog fragment is showing.
        val confirm = setting.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        confirm.requireView().findViewById<TextView>(R.id.tvPositive).performClick()
        // Settling lets the logout finish before the login state is read.
        AppDriver.settle()
        assertFalse(isLogin())
    }

    @Test
    fun vipOrderPaidClosesVipPageAndShowsVip() {
        AppDriver.login("13900000028")
        val main = userPage()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llNotVipInfoContainer).visibility)
        VipActivity.startActivity(main, 1, "soundBook", null, null, null)
        val vip = main.open()
        // The VIP page must show both plans with their prices.
        assertTrue(vip.texts().containsAll(listOf("30天畅听全部有声书", "365天畅听全部有声书", "19.90", "168.00")))
        vip.click(R.id.clCreateOrder)
        val order = AppDriver.server.orders().last()
        assertEquals(userId, order.userId)
        // The new order belongs to this user, is for product "1" and stays unpaid until the server
        // marks it.
        assertEquals("1", order.productIds)
        assertFalse(order.paid)

        assertTrue(AppDriver.server.markOrderPaid(order.orderId))
        // Calls onResp directly with errCode 0 and the extData this test pairs with the VIP page;
        // the checks below expect that to close only the VIP page.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            .onResp(PayResp().apply { errCode = 0; extData = "1=vip_page" })
        AppDriver.settle()
        assertTrue(vip.isFinishing)
        assertFalse(main.isFinishing)
        // The main page now hides the not-VIP block and shows the VIP date view.
        assertEquals(View.GONE, main.findViewById<View>(R.id.llNotVipInfoContainer).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvSoundBookVipInvalidDate).visibility)

        main.click(R.id.llUserPayContainer)
        // The payment list opened from the user page must show the purchase.
        assertTrue(main.open().texts().contains("有声书月卡"))
    }
}
