/*
 * Shows the transactions for one chosen day. The floating button opens a date picker that stops at
 * today. The picked date is formatted as dd/MM/yyyy and sent with the token to the report service
 * on a background task. The JSON reply becomes Report rows in a RecyclerView, or an empty-state
 * image when there are none. currentDateStart is shared state: init sets it, the picker overwrites
 * it, and doInBackground reads it. onCreateView must run before any pick, because it restores the
 * token and builds the progress dialog that both the picker and the task use.
 */
package com.prisavan.fragment

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavan.CallWebService
import com.prisavan.R
import com.prisavan.Util
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * The token comes from the constructor, kept in the fragment's arguments, and is sent with every
 * report request this fragment makes.
 */
class TransactionReport(var token: String) : Fragment() {
    // After a rotation or a restored process the framework re-creates this fragment through a
    // constructor without arguments, then hands back the arguments it saved with it.
    constructor() : this("")

    /**
     * The no-argument constructor also runs this block and stores an empty token, so onCreateView
     * reads whatever arguments the fragment holds by then.
     */
    init {
        arguments = Bundle().apply { putString("token", token) }
    }

    lateinit var reportAdapter: TransReportAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var progressDialog: ProgressDialog
    lateinit var noData: ImageView
    lateinit var datePickerDialog: DatePickerDialog
    /**
     * The date sent with each request, kept in dd/MM/yyyy form.
     */
    lateinit var currentDateStart: String
    lateinit var fabCalBtn: FloatingActionButton
    lateinit var currentDateEnd: String
    /**
     * Rebuilt only when a reply has at least one row, then handed to the adapter by setdata.
     */
    lateinit var dataList: ArrayList<Report>
    /**
     * These values are read once, when the fragment is built. year, month and dayOfMonth set where
     * the picker opens, so it opens on the creation day and not on the last pick.
     */
    var calendar = Calendar.getInstance()
    var year = calendar.get(Calendar.YEAR)
    var month = calendar.get(Calendar.MONTH)
    var dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
    var hour = calendar.get(Calendar.HOUR_OF_DAY)
    var minute = calendar.get(Calendar.MINUTE)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.aeps_transaction_report, container, false)
        // The !! throws if the arguments have no "token" key; the init block always puts one in,
        // though it may be empty.
        token = requireArguments().getString("token")!!
        // This dialog is shown by dateFun and dismissed by the task, so the task needs the view
        // already created.
        progressDialog = ProgressDialog(context)

        init(root)


        return root
    }

    private fun init(root: View) {
        // No request is sent from here, so the list stays empty until the user picks a date.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        currentDateStart = sdf.format(Date())

        recyclerView = root.findViewById(R.id.report_rcy_view)
        noData = root.findViewById(R.id.no_data)
        fabCalBtn = root.findViewById(R.id.fab)
        fabCalBtn.setOnClickListener {
            dateFun()
        }


    }

    private fun dateFun() {
        // The lambda's year and month parameters hide the fields of the same names, so those
        // fields never change. The picker's month is zero-based: day 5 with month index 2 becomes
        // "05/03/" followed by the year.
        datePickerDialog = DatePickerDialog(requireContext(),DatePickerDialog.OnDateSetListener{ datePicker, year, month, day ->
            var mont: String
            var dy: String
            // Padding to two digits keeps the picked date in the same dd/MM/yyyy shape that init
            // produces.
            if (month+1 < 10){
                mont = "0"+(month+1).toString()
            }
            else
            {
                mont = (month+1).toString()
            }
            if (day< 10){
                dy = "0"+(day).toString()
            }
            else
            {
                dy = (day).toString()
            }
            currentDateStart = dy + "/" + mont + "/" + year.toString()
            // The date is stored before the connectivity check. A pick made while offline still
            // replaces currentDateStart, even though no request is sent.
            if (!Util.isConnected(requireContext())
            ) {
                Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            } else {

                progressDialog.setMessage(getString(R.string.plasewait))
                progressDialog.setCancelable(false)
                progressDialog.show()
                // An AsyncTask instance can run only once, so each pick starts a new one.
                callReportApi().execute()
            }
        }, year, month, dayOfMonth)
        // This stops the user from choosing any day after today.
        datePickerDialog.datePicker.setMaxDate(System.currentTimeMillis())
        datePickerDialog.show()
    }


    private fun setdata() {
        // Each successful reply builds a new adapter and layout manager, which replace those of
        // the previous date.
        reportAdapter = TransReportAdapter(requireContext())
        val layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = reportAdapter

        reportAdapter.setHistoryListItems(requireContext(), dataList)
        var recycler_view_Animation: LayoutAnimationController =
            AnimationUtils.loadLayoutAnimation(
                requireContext(),
                R.anim.layout_animation_down_to_up
            )
        // The animation is set before the data is notified and then scheduled, so the new rows
        // slide in from the bottom.
        recyclerView.layoutAnimation = recycler_view_Animation
        // below line is to notify our adapter
        // as change in recycler view data.
        recyclerView.adapter!!.notifyDataSetChanged()
        // below line starts the layout animation
        recyclerView.scheduleLayoutAnimation()


    }

    /**
     * Declared inner so it can read token, currentDateStart, the dialog and the views of the
     * fragment.
     */
    inner class callReportApi() : AsyncTask<String, String, String>() {
        protected override fun doInBackground(vararg params: String?): String {
            // Runs off the main thread and reads currentDateStart when it runs, so it uses the
            // most recent pick.
            val response = CallWebService().callGetTransactionReport(
                Util.METHOD_GetTxnreport,
                token,
                currentDateStart

            )
            Log.v("response", "response==$response")
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            Log.v("response", "OnPostresponse==$result")
            try {
                // A null or unparseable result throws here; the catch dismisses the dialog, hides
                // the rows of an earlier date and says it failed.
                val resObj = JSONObject(result)
                if (!result.equals(null, ignoreCase = true)) {
                    progressDialog.dismiss()
                    // A Status other than 1 shows the server's ErrorMessage and leaves the rows
                    // already on screen unchanged.
                    if (resObj.getInt("Status") == 1) {
                        val jarray: JSONArray = resObj.getJSONArray("Report")

                        // When the Report array is empty, the rows are hidden and the no_data
                        // image is shown.
                        if (jarray.length() > 0) {
                            dataList = ArrayList()

                            run {
                                noData.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE }
                            var i = 0
                            val l = jarray.length()
                            while (i < l) {

                                // creating each Object from the JsonArray
                                val e = jarray.getJSONObject(i)

                                // building a report entry from the JSON object
                                val report = Report()
                                // getString throws when a key is missing. One incomplete entry
                                // sends the whole reply into the catch, so no rows are shown for
                                // that date.
                                report.setTransDate(e.getString("TransDate"))
                                report.setRefundDate(e.getString("RefundDate"))
                                report.setName(e.getString("Name"))
                                report.setUserID(e.getString("UserID"))
                                report.setSubscriber(e.getString("Subscriber"))
                                report.setOperator(e.getString("Operator"))
                                report.setTransID(e.getString("TransID"))
                                report.setRechType(e.getString("RechType"))
                                report.setOpRefno(e.getString("OpRefno"))
                                report.setReqID(e.getString("ReqID"))
                                report.setStatus(e.getString("Status"))
                                report.setAmount(e.getString("Amount"))
                                report.setBankName(e.getString("Bankname"))
                                dataList.add(report)
                                i++
                            }
                            setdata()

                        } else {
                            noData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(context, resObj.getString("ErrorMessage"), Toast.LENGTH_SHORT)
                            .show()
                    }

                } else {
                    progressDialog.dismiss()
                    Log.i("onEmptyResponse", "Returned empty response")
                    Toast.makeText(context, "Fail!!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
                recyclerView.visibility = View.GONE
                Toast.makeText(context, "Fail!!", Toast.LENGTH_SHORT).show()
            }
        }

    }


}
