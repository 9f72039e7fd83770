/*
 * Holds a latitude and longitude pair, the form transform returns.
 */
package com.syvonix.mop.plugins.location

data class Coordinate(val latitude: Double, val longitude: Double)
