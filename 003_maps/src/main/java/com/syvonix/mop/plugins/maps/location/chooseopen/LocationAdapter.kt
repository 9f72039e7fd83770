/*
 * Feeds a RecyclerView with LocationInfo rows kept in an internal list. Each row is inflated here
 * and bound by LocationViewHolder, together with selectedIndex, so only the matching row shows its
 * select icon. Row clicks report their index back through onLocationClicked.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.poi.LocationInfo

class LocationAdapter(
  private val context: Context,
  private val onLocationClicked: (index: Int) -> Unit
) : RecyclerView.Adapter<LocationViewHolder>() {

  private val locations by lazy { mutableListOf<LocationInfo>() }
  /**
   * This is read only while binding, so changing it redraws nothing until the adapter is notified.
   */
  var selectedIndex = 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.fin_mop_plugins_item_location_search, parent, false)
    return LocationViewHolder(view, onLocationClicked)
  }

  override fun getItemCount(): Int {
    return locations.size
  }

  override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
    holder.bind(selectedIndex, position, getLocation(position))
  }

  /**
   * Throws for any index outside 0 until getItemCount().
   */
  fun getLocation(i: Int): LocationInfo {
    return locations[i]
  }

  /**
   * Copies the entries into the adapter's own list, then rebinds every row.
   */
  fun setLocations(locations: List<LocationInfo>) {
    this.locations.clear()
    this.locations.addAll(locations)
    this.notifyDataSetChanged()
  }
}
