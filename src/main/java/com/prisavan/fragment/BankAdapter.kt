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

/**
 * setHistoryListItems must run before the list is counted or bound, or the !! reads throw.
 */
class BankAdapter (ctx: Context) : RecyclerView.Adapter<BankAdapter.MyViewHolder>() {
    private var filteredData: java.util.ArrayList<BankDetail>? = null

    lateinit var context: Activity

    fun setHistoryListItems(context: Activity, historyList: ArrayList<BankDetail>) {
        // originalData is the caller's own list, so filter() edits it in place. filteredData is a
        // separate full copy.
        this.originalData = historyList
        filteredData = ArrayList<BankDetail>()
        filteredData!!.addAll(historyList)
        this.context = context
        notifyDataSetChanged()
    }

    private var originalData: ArrayList<BankDetail>? = null

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val view: TextView = holder.lbl_tv
        // Rows are bound from the shown list, title-cased. A null bankName throws here.
        view.text = Util.toTitleCase(originalData!!.get(listPosition).bankName!!)
        holder.itemView.setOnClickListener {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_bank, parent, false)
        return MyViewHolder(itemView)
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var lbl_tv: TextView = itemView.findViewById(R.id.textFishName)

    }

    override fun getItemCount(): Int {
        return originalData!!.size
    }

    // The shown list is rebuilt from the full copy kept in filteredData
    fun filter(charText: String) {
        // Matching ignores case in the device locale. For example, "sb" matches a bank code
        // "SBIN".
        val charText = charText.lowercase(Locale.getDefault())
        originalData!!.clear()
        // An empty query restores every bank from the full copy.
        if (charText.isEmpty()) {
            originalData!!.addAll(filteredData!!)
        } else {
            for (wp in filteredData!!) {
                // A null bankName or bankCode throws here.
                if (wp.bankName?.lowercase(Locale.getDefault())?.contains(charText)!! || wp.bankCode!!.lowercase(Locale.getDefault()).contains(charText)) {
                    originalData!!.add(wp)
                }
            }
        }
        notifyDataSetChanged()
    }


}
