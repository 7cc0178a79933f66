/*
 * Shows a list of transaction Report rows in a RecyclerView, colouring each row by its status and
 * opening a details screen when a row is tapped. setHistoryListItems supplies the list and the
 * Context and keeps a full copy in allData. filter then rebuilds shownData from that copy using a
 * text query. Binding, the click handler and filtering all read shownData or the stored Context,
 * so setHistoryListItems has to be called before any of them.
 */
package com.prisavan.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prisavan.R
import com.prisavan.Util

import java.util.Locale

class TransReportAdapter(context: Context) :
    RecyclerView.Adapter<TransReportAdapter.MyViewHolder>() {
    /**
     * The list that is currently displayed. It is the same object the caller passed in, and it
     * stays null until setHistoryListItems runs.
     */
    private var shownData: ArrayList<Report>? = null
    /**
     * The unfiltered rows. filter only reads from this list and never changes it.
     */
    private var allData: ArrayList<Report>? = null
    /**
     * Set by setHistoryListItems and used by the click handler to start the details activity;
     * reading it before that call throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself, while passing
        // parent still gives the view its layout params.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_trans_report, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * setHistoryListItems must run before the adapter is attached and asked for a count; until
     * then shownData is null and this throws.
     */
    override fun getItemCount(): Int {
        return shownData!!.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The title is rechType followed by operator in parentheses, so rechType "A" and operator
        // "B" show as "A(B)".
        holder.tv_title.text = shownData!![position].rechType + "(" + shownData!![position].operator + ")"
        holder.tv_number.text = "Ref No : " + shownData!![position].opRefno


        // The amount is passed through Util.getAfter2decimal and prefixed with the rupee sign.
        holder.tv_amount.text = "₹" + Util.getAfter2decimal(shownData!![position].amount)
        holder.tv_bank_name.text = shownData!![position].bankName


        // Status is compared exactly and case-sensitively: "Success" is green, "Pending" is orange
        // and "Refund" is grey-blue, while any other value, even "success", falls to red. Every
        // branch sets the text, background and amount colour, because a recycled holder would
        // otherwise keep the previous row's styling.
        if (shownData!![position].status == "Success") {
            holder.tv_status.text = shownData!![position].status
            holder.tv_status.setBackgroundResource(R.drawable.rect_greens)
            holder.tv_amount.setTextColor(Color.parseColor("#008000"))

        } else {
            if (shownData!![position].status == "Pending") {
                holder.tv_status.text = shownData!![position].status
                holder.tv_status.setBackgroundResource(R.drawable.rect_yellow_w_p)
                holder.tv_amount.setTextColor(Color.parseColor("#FF9800"))

            } else {
                if (shownData!![position].status == "Refund") {
                    holder.tv_status.text = shownData!![position].status
                    holder.tv_status.setBackgroundResource(R.drawable.rect_refund)
                    holder.tv_amount.setTextColor(Color.parseColor("#3F4757"))

                } else {
                    holder.tv_status.text = shownData!![position].status
                    holder.tv_status.setBackgroundResource(R.drawable.rect_red_w_p)
                    holder.tv_amount.setTextColor(Color.parseColor("#C92E2E"))


                }
            }
        }


        holder.tv_dateTime.setText(
            shownData!![position].transDate
        )

        // A tap opens the row's details; Report holds no balance, discount, net amount or TDS.
        holder.itemView.setOnClickListener {
            val row = shownData!![position]
            context.startActivity(Intent(context, DetailsTransactionReport::class.java)
                .putExtra("status", row.status).putExtra("operator", row.operator)
                .putExtra("cusmobile", row.subscriber).putExtra("amount", row.amount)
                .putExtra("trantype", row.rechType).putExtra("datetime", row.transDate)
                .putExtra("transID", row.transID).putExtra("reqID", row.reqID).putExtra("oprID", row.opRefno))
        }


    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat findViewById.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title: TextView = itemView.findViewById(R.id.textFishName)
        val img: ImageView = itemView.findViewById(R.id.ivFish)
        val tv_number: TextView = itemView.findViewById(R.id.textView11)
        val tv_amount: TextView = itemView.findViewById(R.id.pricetxt)
        val tv_dateTime: TextView = itemView.findViewById(R.id.datetime)
        val tv_status: TextView = itemView.findViewById(R.id.statustxt)
        val tv_bank_name: TextView = itemView.findViewById(R.id.availableBalance)

    }


    fun setHistoryListItems(context: Context, historyList: ArrayList<Report>) {
        // Stored by reference, not copied.
        shownData = historyList
        // Full copy kept so filter() can rebuild the shown list
        allData = ArrayList<Report>()
        allData!!.addAll(historyList)
        this.context = context
        notifyDataSetChanged()
    }


    fun filter(charText: String) {
        // The query is lowercased with the default locale and shadows the parameter.
        val charText = charText.lowercase(Locale.getDefault())
        // shownData is the same list object passed to setHistoryListItems, so clearing and
        // refilling it here also changes that caller's list; allData keeps the full set.
        shownData!!.clear()
        // An empty query restores every row from allData.
        if (charText.length == 0) {
            shownData!!.addAll(allData!!)
        } else {
            for (wp in allData!!) {
                // operator and status are lowercased before matching, so "SUC" becomes "suc" and
                // matches "Success". transID, subscriber, userID and reqID are matched as stored
                // against the lowercased query. A row is added at most once, however many fields
                // match.
                if (wp.operator.lowercase(Locale.getDefault()).contains(charText) ||
                    wp.transID.contains(charText) || wp.subscriber.contains(charText) ||
                    wp.userID.contains(charText) || wp.reqID.contains(charText) ||
                    wp.status.lowercase(Locale.getDefault()).contains(charText)
                ) {
                    shownData!!.add(wp)
                }
            }
        }
        // A full refresh is used because the list may shrink or grow in any way.
        notifyDataSetChanged()
    }
}
