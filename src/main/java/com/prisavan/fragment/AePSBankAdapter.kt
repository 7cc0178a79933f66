/*
 * Feeds an adapter-backed dropdown with BankDetail rows, showing each bank name. getView recycles
 * rows through a holder kept in the view's tag, so the label lookup runs once per inflated row.
 */
package com.prisavan.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.prisavan.R

class AePSBankAdapter(val context: Context, var listItemsTxt: List<BankDetail>) : BaseAdapter() {
    val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ItemRowHolder
        // With no row to recycle, a new one is inflated and its holder is stored in the tag. A
        // recycled row must carry that tag for the cast below to work.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.view_drop_down_menu, parent, false)
            vh = ItemRowHolder(view)
            view?.tag = vh
        } else {
            view = convertView
            vh = view.tag as ItemRowHolder
        }

        // Show the bank name in this row
        vh.label.text = listItemsTxt.get(position).bankName

        return view
    }

    private class ItemRowHolder constructor(row: View?) {
        val label: TextView
        init {
            label = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
        }
    }


    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return listItemsTxt.size
    }

}
