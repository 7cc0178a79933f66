package com.prisavan

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prisavan.fragment.MyShared
import com.prisavan.fragment.SearchBankActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchBankTest : Host() {

    private fun open(token: String): Pair<SearchBankActivity, RecyclerView> {
        val intent = Intent(app, SearchBankActivity::class.java).putExtra("tokenID", token).putExtra("from_l", "cash")
        val search = Robolectric.buildActivity(SearchBankActivity::class.java, intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.category_rcy_view)
        waitFor { list.childCount > 0 }
        return search to list
    }

    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textFishName).text.toString() }

    @Test
    fun bankListIsSortedCachedSearchableAndPicked() {
        val activity = launch()
        waitFor { activity.findViewById<TabLayout>(R.id.tabs).tabCount == 4 }

        val (search, list) = open(activity.TOKEN)
        assertEquals(listOf("Axis Bank", "Hdfc Bank", "Punjab National Bank", "State Bank Of India"), names(list))
        assertTrue(MyShared(app).aepsBankList.contains("UTIB"))

        val searchView = search.findViewById<Toolbar>(R.id.searchtoolbar).menu
            .findItem(R.id.action_filter_search).actionView as SearchView
        searchView.setQuery("hdfc", false)
        waitFor { list.childCount == 1 }
        assertEquals(listOf("Hdfc Bank"), names(list))
        list.getChildAt(0).performClick()
        val picked = shadowOf(search).resultIntent
        assertEquals(111, shadowOf(search).resultCode)
        assertEquals(listOf("HDFC Bank", "HDFC", "ok"),
            listOf(picked.getStringExtra("bankname"), picked.getStringExtra("bankcode"), picked.getStringExtra("status")))

        // The second open reads the cache: it needs no server. Axis Bank offers no cash withdrawal.
        server.stop()
        val (again, list2) = open(activity.TOKEN)
        assertEquals(4, list2.childCount)
        list2.getChildAt(0).performClick()
        assertEquals("notok", shadowOf(again).resultIntent.getStringExtra("status"))
    }
}
