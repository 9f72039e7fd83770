package com.syvonix.mop.plugins.maps.cluster.manager

import com.syvonix.mop.plugins.maps.map.model.LatLng

/** Items grouped into one grid cell, shown at their mean position. */
class Cluster<T>(val position: LatLng, val items: Collection<T>)
