/*
 * Holds one row of either POI layout and keeps the Poi2 it was last bound to, so the click
 * listener can route taps. The adapter calls one of four bind methods by view type. Each one
 * stores the item, but setPoi leaves the text as styled. Taps on places go to onItemClick. Taps on
 * the load-more marker go to onReloadMoreClick only once it has failed.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.poi.Poi2

class PoiViewHolder(
    itemView: View,
    private val onItemClick: (Poi2) -> Unit,
    private val onReloadMoreClick: () -> Unit
) : RecyclerView.ViewHolder(itemView) {
    private val nameView: TextView = itemView.findViewById<TextView>(R.id.nameTv)!!
    private val addressView: TextView = itemView.findViewById<TextView>(R.id.addressTv)!!
    private val progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)!!
    private val moreTextView: TextView = itemView.findViewById<TextView>(R.id.textView)!!
    /**
     * Null until the first bind call, so a tap before binding does nothing.
     */
    private var poi: Poi2? = null

    init {
        itemView.setOnClickListener {
            poi?.let {
                // type -1 marks the load-more item
                if (it.type != -1) {
                    onItemClick(it)
                } else if (it.loadFailure) {
                    onReloadMoreClick()
                }
            }
        }
    }

    fun bind(poi: Poi2) {
        this.poi = poi
        nameView.text = poi.name
        addressView.text = poi.address
    }

    fun setPoi(poi: Poi2) {
        this.poi = poi
    }

    fun bindName(poi: Poi2){
        this.poi = poi
        nameView.text = poi.city
    }

    fun bindLoadMore(poi: Poi2) {
        this.poi = poi
        // loadFailure, set by the adapter's finishLoadMore, turns the spinner row into a tappable
        // retry row.
        if (poi.loadFailure) {
            progressBar.visibility = View.GONE
            moreTextView.setText(R.string.fin_mop_plugins_view_more_location)
        } else {
            progressBar.visibility = View.VISIBLE
            moreTextView.setText(R.string.fin_mop_plugins_searching_near_location)
        }
    }
}
