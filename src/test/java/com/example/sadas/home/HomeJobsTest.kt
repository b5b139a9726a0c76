/*
 * Hosts each home-area fragment in a bare AppCompatActivity, or launches the list activities, and
 * checks against the test server's data what is shown and which activity a tap starts. host
 * commits the fragment synchronously and settles for two seconds so its loads can finish.
 * nextStarted reduces a started intent to its class name. The short-video flag is global, so the
 * first test turns it off again in finally whatever happens.
 */
package com.example.sadas.home

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.sadas.AppDriver
import com.example.sadas.AppDriver.settle
import com.example.sadas.AppDriver.texts
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.ui.daily_share.DailyShareFragment
import com.example.sadas.ui.daily_share.DailyShareItemFragment
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.ui.found.FoundFragment
import com.example.sadas.ui.have_fun.HaveFunFragment
import com.example.sadas.ui.home.HomeFragment
import com.example.sadas.ui.history.HistoryFragment
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.recommend.RecommendFragment
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.ui.short_video.ShortVideoMediaFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private fun host(fragment: Fragment): AppCompatActivity {
        AppDriver.server
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its view exists when the test reads it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle(2000)
        return activity
    }

    private fun shown(activity: AppCompatActivity) = texts(activity.window.decorView)

    private fun nextStarted(activity: AppCompatActivity): String? = AppDriver.nextStarted(activity)?.component?.className

    @Test
    fun recommendFeedInHomeShowsTemplatesAndTypeTapsOpenTabsRankAndType() {
        // The flag must be on before the home fragment is created, as the pager's layout depends
        // on it here.
        enableShortVideoModule = true
        try {
            val home = HomeFragment.newInstance()
            val activity = host(home)
            val pager = home.requireView().findViewById<ViewPager>(R.id.vpHomeContent)
            // The pager starts on item 3; the third type tap below must move it to 0.
            assertEquals(3, pager.currentItem)
            val recommend = home.childFragmentManager.fragments.filterIsInstance<RecommendFragment>().single().requireView()
            assertTrue(texts(recommend).toString(), texts(recommend).containsAll(listOf("发现", "排行榜", "儿童故事", "换一换", "小熊的森林冒险")))
            // banner, type row, turn page, top rank, album, slide rows, short-video slide, then the waterfall
            val rows = (recommend.findViewById<RecyclerView>(R.id.rvRecommendList).adapter as RecommendListAdapter).data
            // distinct() keeps first appearances in order, so this checks both which row types
            // exist and the order they first appear in: 1 to 6, then 8, then 0.
            assertEquals(listOf(1, 2, 3, 4, 5, 6, 8, 0), rows.map { it.itemType }.distinct())
            val types = recommend.findViewById<RecyclerView>(R.id.rvMediaTypeList)
            // Type row children are tapped by position: 1 must start the rank, 3 a media type
            // list, and 2 switch the pager; each settle lets one start finish before the next tap.
            types.getChildAt(1).performClick()
            assertEquals(RankActivity::class.java.name, nextStarted(activity))
            settle(600)
            types.getChildAt(3).performClick()
            assertEquals(MediaTypeActivity::class.java.name, nextStarted(activity))
            settle(600)
            types.getChildAt(2).performClick()
            settle(300)
            assertEquals(0, pager.currentItem)
        } finally {
            enableShortVideoModule = false
        }
    }

    @Test
    fun foundPageShowsTypeGridAndTemplates() {
        val texts = shown(host(FoundFragment.newInstance()))
        assertTrue(texts.toString(), texts.containsAll(listOf("儿童故事", "相声", "好看好玩")))
    }

    @Test
    fun mediaTypeListFollowsTheEndStatusFilterAndRankShowsListeners() {
        AppDriver.server
        val context = RuntimeEnvironment.getApplication()
        // Opens media type "1" through the id extra.
        val activity = AppDriver.launch(Intent(context, MediaTypeActivity::class.java).putExtra("media_type_id_key", "1"))
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("历史", "小熊的森林冒险", "睡前童话")))
        // The finished filter must keep one title and drop the other.
        activity.findViewById<View>(R.id.tvFinished).performClick()
        settle()
        val finished = texts(activity.window.decorView)
        assertTrue(finished.toString(), finished.contains("小熊的森林冒险") && !finished.contains("睡前童话"))

        val rank = AppDriver.launch(Intent(context, RankActivity::class.java))
        // The rank must list both listeners' names.
        assertTrue(texts(rank.window.decorView).containsAll(listOf("阿依", "小明")))
    }

    @Test
    fun dramaAndHaveFunListsShowTheServersMedia() {
        val dramas = host(ShortVideoMediaFragment.newInstance())
        assertTrue(shown(dramas).contains("重返十八岁"))
        // Tapping the first drama row must start its detail activity.
        dramas.findViewById<RecyclerView>(R.id.rvShortVideoMediaList).getChildAt(0).performClick()
        assertEquals(ShortVideoDetailActivity::class.java.name, nextStarted(dramas))
        assertTrue(shown(host(HaveFunFragment.newInstance())).contains("小熊的森林冒险"))
    }

    @Test
    fun dailyShareLikeWhileLoggedInChangesTheServersCount() {
        AppDriver.login("13900002101")
        fun serverFirst() = runBlocking { RetrofitClient.API_SERVICE.getDailyShareList().apiData().first() }
        // The server's first daily share is read before the like, so its card can be found by
        // content and its count compared.
        val before = serverFirst()
        val list = DailyShareFragment.newInstance()
        val activity = host(list)
        assertTrue(shown(activity).contains(before.content))
        val card = list.childFragmentManager.fragments.filterIsInstance<DailyShareItemFragment>()
            .first { texts(it.requireView()).contains(before.content) }
        card.requireView().findViewById<View>(R.id.llLikeContainer).performClick()
        settle()
        val after = serverFirst()
        // The server's like count must rise by exactly one, and the card must show the new number.
        assertEquals(before.likeCount!! + 1, after.likeCount)
        assertTrue(texts(card.requireView()).contains(after.likeCount.toString()))
    }

    @Test
    fun collectListShowsTheUsersCollectsAndEmptyStateWhenLoggedOut() {
        val empty = shown(host(HistoryFragment.newInstance(1)))
        // Logged out, the list shows the empty-state text.
        assertTrue(empty.toString(), empty.contains("去首页收藏"))
        AppDriver.login("13900002102")
        // Collects medium 104 straight through the API; a newly hosted list must then show it and
        // drop the empty-state text.
        runBlocking { RetrofitClient.API_SERVICE.collectMedia("104") }
        val texts = shown(host(HistoryFragment.newInstance(1)))
        assertTrue(texts.toString(), texts.contains("沙漠中的星星"))
        assertFalse(texts.contains("去首页收藏"))
    }
}
