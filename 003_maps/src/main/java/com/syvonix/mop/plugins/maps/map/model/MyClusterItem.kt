package com.syvonix.mop.plugins.maps.map.model

/** A marker handed to the cluster manager, at its position. */
class MyClusterItem(val position: LatLng, val model: Marker)
