/*
 * Feeds a RecyclerView with Poi2 places plus an optional trailing load-more marker (Poi2.type -1).
 * setData replaces the list and addData appends a page. Both first drop any existing marker and
 * can add a fresh one when loadMore is true. The item's type picks the view type, which picks the
 * layout and styling at creation and the PoiViewHolder bind call at bind time. finishLoadMore
 * flags the marker as failed so its row offers a retry.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.poi.Poi2
import com.syvonix.mop.plugins.maps.util.ui.dip

internal class PoiAdapter(
    private val onItemClick: (Poi2) -> Unit,
    private val onReloadMoreClick: () -> Unit
) : RecyclerView.Adapter<PoiViewHolder>() {

    /**
     * Changed only by setData, addData and removeLoadMore, and each change is followed by
     * notifyDataSetChanged.
     */
    private val data by lazy {
        mutableListOf<Poi2>()
    }

    /**
     * Runs once per created view, so styling depends only on the view type. Types 1 and 2 get 6dp
     * vertical name margins and a hidden address. Type 1 shows fixed blue text, and type 2 shows
     * black text.
     */
    private fun View.applyLoadMoreStyle(viewType: Int) {
        if (viewType == TYPE_NO_LOCATION || viewType == TYPE_ERROR_EMPTY) {
            val margin = dip(6)
            val nameView = findViewById<TextView>(R.id.nameTv)!!
            val layoutParams = nameView.layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = margin
            layoutParams.bottomMargin = margin
            findViewById<TextView>(R.id.addressTv)!!.visibility = View.GONE

            if (viewType == TYPE_NO_LOCATION) {
                nameView.apply {
                    setTextColor(ContextCompat.getColor(context, R.color.fin_mop_plugins_text_blue))
                    setText(R.string.fin_mop_plugins_do_not_show_location)
                }

            } else {
                nameView.apply {
                    setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.fin_mop_plugins_color_text_black
                        )
                    )
                }
            }
        }
    }

    private fun getItem(position: Int): Poi2 {
        return data[position]
    }

    private fun removeLoadMore() {
        // Only the last marker is removed; the add paths below leave at most one marker.
        data.lastOrNull { it.type == ITEM_TYPE_LOAD_MORE }?.let {
            data.remove(it)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        val view = LayoutInflater.from(parent.context).run {
            when (viewType) {
                // View type 3 uses the load-more layout. PoiViewHolder looks up all four ids with
                // non-null asserts, so both layouts need every one of them.
                TYPE_NORMAL, TYPE_ERROR_EMPTY, TYPE_NO_LOCATION -> inflate(
                    R.layout.fin_mop_plugins_item_poi,
                    parent,
                    false
                )
                else -> inflate(R.layout.fin_mop_plugins_item_poi_load_more, parent, false)
            }
        }.apply {
            applyLoadMoreStyle(viewType)
        }
        return PoiViewHolder(view, onItemClick, onReloadMoreClick)
    }

    override fun onBindViewHolder(holder: PoiViewHolder, position: Int) {
        val poi = getItem(position)
        // View type 1 only stores the item, since its text was set in applyLoadMoreStyle. View
        // type 2 shows the city.
        when (getItemViewType(position)) {
            TYPE_NORMAL -> {
                holder.bind(poi)
            }
            TYPE_NO_LOCATION -> {
                holder.setPoi(poi)
            }
            TYPE_ERROR_EMPTY -> {
                holder.bindName(poi)
            }
            else -> {
                holder.bindLoadMore(poi)
            }
        }
    }

    /**
     * Poi2.type 0 becomes view type 1, 1 becomes 2, and 2 becomes 0. Anything else, including the
     * -1 marker, becomes 3.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).run {
            when (type) {
                TYPE_NORMAL -> PoiAdapter.TYPE_NO_LOCATION
                TYPE_NO_LOCATION -> PoiAdapter.TYPE_ERROR_EMPTY
                TYPE_ERROR_EMPTY -> PoiAdapter.TYPE_NORMAL
                else -> TYPE_LOAD_MORE
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun hasLoadMore(): Boolean {
        return data.lastOrNull { it.type == ITEM_TYPE_LOAD_MORE } != null
    }

    fun finishLoadMore() {
        data.lastOrNull { it.type == ITEM_TYPE_LOAD_MORE }?.let {
            // Switches the marker row from the searching spinner to the retry text. Nothing
            // happens when there is no marker.
            it.loadFailure = true
            notifyDataSetChanged()
        }
    }

    fun setData(data: List<Poi2>?, loadMore: Boolean) {
        removeLoadMore()
        this.data.clear()
        data?.let {
            // A null or empty list leaves the adapter empty with no marker, even when loadMore is
            // true.
            if (it.isNotEmpty()) {
                this.data.addAll(it)
                if (loadMore) {
                    this.data.add(Poi2(type = ITEM_TYPE_LOAD_MORE))
                }
            }
        }
        notifyDataSetChanged()
    }

    fun addData(data: List<Poi2>?, loadMore: Boolean) {
        removeLoadMore()
        data?.let {
            if (it.isNotEmpty()) {
                this.data.addAll(data)
            }
        }
        // Unlike setData, this adds the marker even when the new page is null or empty.
        if (loadMore) {
            this.data.add(Poi2(type = ITEM_TYPE_LOAD_MORE))
        }
        notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_NORMAL = 0
        private const val TYPE_NO_LOCATION = 1
        private const val TYPE_ERROR_EMPTY = 2
        private const val TYPE_LOAD_MORE = 3

        // Poi2.type of the trailing load-more item
        private const val ITEM_TYPE_LOAD_MORE = -1
    }
}
