/*
 * Lets the user pick a bank from a list and hands the choice back to the calling screen as an
 * activity result with code 111. onCreate calls init, which either fetches the list in the
 * background with getAePSBank or rebuilds it from the JSON held by myShared. Both paths end in
 * setdata, which sorts dataList, binds it to BankAdapter and wires row clicks. A click checks the
 * bank's flag for the "from_l" mode to choose status "ok" or "notok". A second toolbar holds a
 * SearchView whose text filters the adapter; it is shown and hidden with a circular reveal.
 */
package com.prisavan.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavan.CallWebService
import com.prisavan.R
import com.prisavan.Util
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

import org.json.JSONArray

class SearchBankActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var myShared: MyShared
    lateinit var recyclerViewCategory: RecyclerView
    lateinit var prefs: SharedPreferences
    lateinit var progressDialog: ProgressDialog
    lateinit var dataList: ArrayList<BankDetail>
    lateinit var allAdapter: BankAdapter
    lateinit var searchToolbar: Toolbar
    lateinit var search_menu: Menu
    lateinit var item_search: MenuItem
    lateinit var titleText: TextView

    /**
     * Compares names without regard to case first, and breaks ties with the case-sensitive order
     * so that sorting stays stable. For example, "hdfc" and "HDFC" tie on the first compare, and
     * "HDFC" then sorts first because 'H' is 72 and 'h' is 104.
     */
    private val ALPHABETICAL_ORDER: Comparator<BankDetail> =
        Comparator { o1, o2 ->
            var res = String.CASE_INSENSITIVE_ORDER.compare(o1.bankName, o2.bankName)
            if (res == 0) {
                res = o1.bankName.compareTo(o2.bankName)
            }
            res
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_bank_activity)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow only appears because of these flags; its click is handled by the listener
        // below, not by onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Leaving by the up arrow returns empty bank extras and an empty status, so the caller
        // gets code 111 with no bank chosen.
        toolbar.setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("bankname", "")
            intent.putExtra("bankcode", "")
            intent.putExtra("status", "")
            setResult(111, intent)
            finish()
        }

        progressDialog = ProgressDialog(this)
        myShared = MyShared(this)
        prefs = getSharedPreferences("MY_SHARED_PREFGB", Context.MODE_PRIVATE)
        init()
    }

    /**
     * The list is never loaded while offline, so dataList stays uninitialized and the search
     * action refuses to open. The search toolbar is still set up in every case.
     */
    private fun init() {
        recyclerViewCategory = findViewById<RecyclerView>(R.id.category_rcy_view)
        val accessToken = intent.getStringExtra("tokenID").toString()
        if (!Util.isConnected(this)) {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        } else {
            // An empty cached string means nothing has been stored yet, so the list is fetched.
            // Otherwise the cached JSON is parsed without touching the network.
            if (myShared.aepsBankList == "") {
                // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
                // dismisses it on every path.
                progressDialog = ProgressDialog(this)
                progressDialog.setCancelable(false)
                progressDialog.show()
                getAePSBank().execute()
            } else {
                loadData()
            }
        }
        setSearchToolbar()
    }

    private fun setdata() {
        // Sorting happens before binding, so the positions the click handler uses index into the
        // sorted dataList.
        Collections.sort(dataList, ALPHABETICAL_ORDER)
        allAdapter = BankAdapter(this)
        recyclerViewCategory.setLayoutManager(
            LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
            )
        )
        recyclerViewCategory.setAdapter(allAdapter)
        allAdapter.setHistoryListItems(this, dataList)
        addOnItemClickListener(
            recyclerViewCategory,
            object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {

                    // This intent is still the activity's launch intent; the local val below only
                    // shadows it from its own declaration onward. A null "from_l" matches none of
                    // the three modes and falls through to "notok".
                    if (intent.getStringExtra("from_l").equals("balance", ignoreCase = false)) {
                        // Each mode reads its own flag, so the same bank can be "ok" for one mode
                        // and "notok" for another. For example, with "from_l" = "mini" and mini =
                        // "True", the click skips to the "notok" result.
                        if (dataList[position].balance == "False") {
                            val intent = Intent()
                            intent.putExtra("bankname", dataList[position].bankName.toString())
                            intent.putExtra("bankcode", dataList[position].bankCode.toString())
                            intent.putExtra("status", "ok")
                            setResult(111, intent)
                            finish()
                            return
                        }
                    }
                    if (intent.getStringExtra("from_l").equals("mini", ignoreCase = false)) {
                        if (dataList[position].mini == "False") {
                            val intent = Intent()
                            intent.putExtra("bankname", dataList[position].bankName.toString())
                            intent.putExtra("bankcode", dataList[position].bankCode.toString())
                            intent.putExtra("status", "ok")
                            setResult(111, intent)
                            finish()
                            return
                        }
                    }
                    if (intent.getStringExtra("from_l").equals("cash", ignoreCase = false)) {
                        if (dataList[position].cash == "False") {
                            val intent = Intent()
                            intent.putExtra("bankname", dataList[position].bankName.toString())
                            intent.putExtra("bankcode", dataList[position].bankCode.toString())
                            intent.putExtra("status", "ok")
                            setResult(111, intent)
                            finish()
                            return
                        }
                    }
                    // This is reached when the mode is unknown or the bank's flag for that mode is
                    // not the exact string "False".
                    val intent = Intent()
                    intent.putExtra("bankname", dataList[position].bankName.toString())
                    intent.putExtra("bankcode", dataList[position].bankCode.toString())
                    intent.putExtra("status", "notok")
                    setResult(111, intent)
                    finish()
                }
            }
        )
    }

    /**
     * Writes the current list as a JSON array under "AepsBanks" in the "MY_SHARED_PREFGB"
     * preferences. commit blocks until the write finishes.
     */
    fun savedata() {
        val gson = Gson()
        val json = gson.toJson(dataList)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString("AepsBanks", json)
        editor.commit()
    }

    fun loadData() {
        val gson = Gson()
        val json: String = myShared.aepsBankList
        // The TypeToken keeps the generic element type, so Gson builds BankDetail objects instead
        // of generic maps.
        val type = object : TypeToken<ArrayList<BankDetail>>() {}.type
        dataList = gson.fromJson<ArrayList<BankDetail>>(json, type)
        setdata()
    }


    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }

    /**
     * Performs an action on click event of the [RecyclerView] item.
     *
     * @param recyclerView on which click action to be performed.
     * @param onClickListener that defines the action to be performed for the click event.
     */
    fun addOnItemClickListener(
        recyclerView: RecyclerView,
        onClickListener: OnItemClickListener
    ) {
        // Click listeners are attached as rows enter the window and removed as they leave.
        // Recycled views therefore never keep a stale handler.
        recyclerView.addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }

            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    // The position is looked up at click time rather than at attach time, so it
                    // follows the holder through any rebinding.
                    val holder = recyclerView.getChildViewHolder(view)
                    onClickListener.onItemClicked(holder.adapterPosition, view)
                }
            }
        })
    }

    /**
     * Unlike the up arrow, this result carries no "status" extra at all.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("bankname", "")
        intent.putExtra("bankcode", "")
        setResult(111, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        if (item.itemId == R.id.action_search) {
            // The bank list is not set while offline or while it is still loading
            if (::dataList.isInitialized && dataList.size > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    circleReveal(R.id.searchtoolbar, 1, true, true)
                } else {
                    searchToolbar.visibility = View.VISIBLE
                }
                item_search.expandActionView()
                // The main toolbar is hidden while searching; the search toolbar's close and
                // collapse handlers bring it back.
                toolbar.visibility = View.GONE
            }
        } else {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    private fun setSearchToolbar() {
        searchToolbar = findViewById<Toolbar>(R.id.searchtoolbar)
        // findViewById can return null if the layout lacks this id. In that case search_menu and
        // item_search stay unset and the search is never wired.
        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search)
            search_menu = searchToolbar.getMenu()
            // The navigation button and collapsing the action view both run the same hide
            // animation and restore the main toolbar.
            searchToolbar.setNavigationOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    circleReveal(
                        R.id.searchtoolbar,
                        1,
                        true,
                        false
                    )
                } else {
                    searchToolbar.setVisibility(View.GONE)
                }
                toolbar.visibility = View.VISIBLE
            }
            item_search = search_menu.findItem(R.id.action_filter_search)
            MenuItemCompat.setOnActionExpandListener(item_search,
                object : MenuItemCompat.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // Do something when collapsed

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            circleReveal(
                                R.id.searchtoolbar,
                                1,
                                true,
                                false
                            )
                        } else {
                            searchToolbar.visibility = View.GONE
                        }
                        toolbar.visibility = View.VISIBLE
                        return true
                    }
                })
            initSearchView()
        } else {
            Log.d("toolbar", "setSearchToolbar: NULL")
        }
    }

    fun initSearchView() {
        val searchItem: MenuItem = search_menu.findItem(R.id.action_filter_search)
        // The action view must be an AppCompat SearchView declared in menu_search, or this cast
        // throws.
        val searchView = searchItem.actionView as SearchView

        // Enable/Disable Submit button in the keyboard
        searchView.setSubmitButtonEnabled(false)

        // Change search close button image
        val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
        closeButton.setImageResource(R.drawable.ic_baseline_close_24)

        // Change search text and text color
        val txtSearch: EditText = searchView.findViewById<EditText>(R.id.search_src_text)
        txtSearch.hint = "Search Your Bank"
        txtSearch.setHintTextColor(Color.LTGRAY)
        txtSearch.setTextColor(Color.LTGRAY)

        // Set cursor color to change colors
        val searchTextView =
            searchView.findViewById<AutoCompleteTextView>(R.id.search_src_text)
        // This uses reflection on a private TextView field to set the cursor drawable. Any failure
        // is only logged and the default cursor stays.
        try {
            val mCursorDrawableRes =
                TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes[searchTextView] =
                R.drawable.search_cursor
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The search item only opens once dataList holds banks, and both paths that fill
                // dataList call setdata right away. So allAdapter is set by the time any text
                // arrives.
                allAdapter.filter(newText)
                return true
            }
        })
    }

    fun circleReveal(
        viewID: Int,
        posFromRight: Int,
        containsOverflow: Boolean,
        isShow: Boolean
    ) {
        val myView = findViewById<View>(viewID)
        var width = myView.width
        // Kotlin precedence makes this subtract posFromRight*W minus W/2, where W is the minimum
        // action-button width. With posFromRight 1 this comes to W/2: if the width is 1080 and W
        // is 48, it becomes 1080 - (48 - 24) = 1056.
        if (posFromRight > 0) width -= posFromRight * resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) - resources.getDimensionPixelSize(
            R.dimen.abc_action_button_min_width_material
        ) / 2
        // The overflow button's width is taken off too, so the circle's centre sits further left
        // on a toolbar with an overflow menu.
        if (containsOverflow) width -= resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material)
        val cx = width
        val cy = myView.height / 2
        val anim: Animator
        // The centre is at the computed x and half the height. The radius grows from 0 to width
        // when showing and shrinks back when hiding, so the full width is covered only from the
        // centre leftward.
        anim = if (isShow) ViewAnimationUtils.createCircularReveal(
            myView,
            cx,
            cy,
            0f,
            width.toFloat()
        ) else ViewAnimationUtils.createCircularReveal(
            myView,
            cx,
            cy,
            width.toFloat(),
            0f
        )
        anim.duration = 330.toLong()

        // make the view invisible when the animation is done
        anim.addListener(object : AnimatorListenerAdapter() {
            // Hiding sets INVISIBLE, not GONE, so the toolbar keeps its space and measured width
            // for the next reveal.
            override fun onAnimationEnd(animation: Animator) {
                if (!isShow) {
                    super.onAnimationEnd(animation)
                    myView.visibility = View.INVISIBLE
                }
            }
        })

        // make the view visible and start the animation
        if (isShow) myView.visibility = View.VISIBLE

        // start the animation
        anim.start()
    }

    inner class getAePSBank :
        AsyncTask<String?, String?, String>() {
        /**
         * This runs on a worker thread; the token comes from the launching intent's "tokenID"
         * extra.
         */
        override fun doInBackground(vararg params: String?): String {
            val response = CallWebService().AepsBankMaster(
                Util.METHOD_AEPS_BankMaster,
                intent.getStringExtra("tokenID").toString()
            )
            Log.v("response", "response==$response")

            return response
        }

        /**
         * This runs on the main thread, so it can touch views, prefs and the dialog directly.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            Log.v("response", "OnPostresponse==$result")
            try {
                // A null or non-array response throws here. The catch below still dismisses the
                // dialog, so it never stays on screen, and says the fetch failed.
                val jsonArray = JSONArray(result)
                if (!result.equals(null, ignoreCase = false)) {
                    progressDialog.dismiss()
                    // Only the first object of the response array is read; its integer "Status"
                    // decides success.
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getInt("Status")
                    if (status == 1) {
                        val bankDetails = jsonObject.getJSONArray("BankDetails");
                        if (bankDetails != null) {
                            // A fresh list replaces any earlier one before the parsed banks are
                            // added, so repeated fetches never duplicate entries.
                            dataList = ArrayList();
                            val gson = GsonBuilder().create()
                            // The "BankDetails" array is re-serialized to text so that Gson can
                            // map each element to a BankDetail by its field names.
                            val banks = gson.fromJson(
                                bankDetails.toString(),
                                Array<BankDetail>::class.java
                            ).toList()
                            dataList.addAll(banks)
                            // The list is saved before it is shown, so a later launch can build
                            // the list from the cache.
                            savedata()
                            setdata()

                        }
                    } else {
                        // On a non-1 status, dataList is left as it was. After a first failed
                        // fetch it stays uninitialized, so the search stays disabled.
                        Toast.makeText(
                            this@SearchBankActivity.applicationContext,
                            jsonObject.getString("errormessage"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    progressDialog.dismiss()
                    Log.i("onEmptyResponse", "Returned empty response")
                    Toast.makeText(applicationContext, "Fail!!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
                Toast.makeText(applicationContext, "Fail!!", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
