/*
 * Fragment that only inflates the contain_transaction_report layout; it keeps no state and sets up
 * no listeners or logic.
 */
package com.prisavan.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.prisavan.R

class TransactionStatusFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.contain_transaction_report, container, false)
    }




}
