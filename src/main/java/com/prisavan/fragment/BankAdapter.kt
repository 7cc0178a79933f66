/*
 * Backs a RecyclerView of bank names with a search filter. setHistoryListItems stores the caller's
 * list as the shown rows and keeps a separate full copy. filter rebuilds the shown rows from that
 * copy, so narrowing and then widening the query brings entries back. setHistoryListItems must run
 * before the RecyclerView asks for a count or binds rows.
 */
package com.prisavan.fragment

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prisavan.R
import com.prisavan.Util

import java.util.Locale

class BankAdapter (ctx: Context) : RecyclerView.Adapter<BankAdapter.MyViewHolder>() {
    private var allData: java.util.ArrayList<BankDetail>? = null

    lateinit var context: Activity

    fun setHistoryListItems(context: Activity, historyList: ArrayList<BankDetail>) {
        // shownData is the caller's own list, so filter() edits it in place. allData is a
        // separate full copy.
        this.shownData = historyList
        allData = ArrayList<BankDetail>()
        allData!!.addAll(historyList)
        this.context = context
        notifyDataSetChanged()
    }

    private var shownData: ArrayList<BankDetail>? = null

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val view: TextView = holder.label
        // Names go through Util.toTitleCase before display, and bankName must not be null here.
        view.text = Util.toTitleCase(shownData!!.get(listPosition).bankName!!)
        holder.itemView.setOnClickListener {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_bank, parent, false)
        return MyViewHolder(itemView)
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var label: TextView = itemView.findViewById(R.id.textFishName)

    }

    override fun getItemCount(): Int {
        return shownData!!.size
    }

    // The shown list is rebuilt from the full copy kept in allData
    fun filter(charText: String) {
        // The query and each name or code are lowercased with the same default locale, so matching
        // ignores case. For example, "Nat" becomes "nat" and keeps an entry named "National Bank".
        val charText = charText.lowercase(Locale.getDefault())
        shownData!!.clear()
        // An empty query restores every entry from allData.
        if (charText.isEmpty()) {
            shownData!!.addAll(allData!!)
        } else {
            for (wp in allData!!) {
                if (wp.bankName?.lowercase(Locale.getDefault())?.contains(charText)!! || wp.bankCode!!.lowercase(Locale.getDefault()).contains(charText)) {
                    shownData!!.add(wp)
                }
            }
        }
        notifyDataSetChanged()
    }


}
