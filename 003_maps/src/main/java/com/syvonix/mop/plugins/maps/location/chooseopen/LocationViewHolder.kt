/*
 * Binds one search-result row: it fills in the name and address, and shows the select icon only
 * when the row's position equals the selected index.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.poi.LocationInfo

class LocationViewHolder(
  itemView: View,
  private val onLocationClicked: (index: Int) -> Unit
) : RecyclerView.ViewHolder(itemView) {
  /**
   * The !! makes a layout that lacks any of these ids fail as soon as the holder is built.
   */
  private val nameView = itemView.findViewById<TextView>(R.id.name)!!
  private val addressView = itemView.findViewById<TextView>(R.id.address)!!
  private val selectView = itemView.findViewById<ImageView>(R.id.select)!!

  fun bind(selectedIndex: Int, index: Int, info: LocationInfo) {
    nameView.text = info.name
    addressView.text = info.address
    selectView.visibility = if (selectedIndex == index) View.VISIBLE else View.GONE
    // The listener is replaced on each bind, so a recycled view reports the position it was last
    // bound to.
    itemView.setOnClickListener { onLocationClicked(index) }
  }
}
