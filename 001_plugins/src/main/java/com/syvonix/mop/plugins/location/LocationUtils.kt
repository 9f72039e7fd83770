@file:JvmName("LocationUtils")

package com.syvonix.mop.plugins.location

import android.location.Location

/** Determines whether one Location reading is better than the current Location fix
 * @param location  The new Location that you want to evaluate
 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
 */
fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
    if (currentBestLocation == null) {
        // A new location is always better than no location
        return true
    }

    // Check whether the new location fix is newer or older
    val timeDelta: Long = (location.time - currentBestLocation.time)
    // Location.time is in milliseconds, so 1000 * 120 = 120,000 ms, which is two minutes.
    val isSignificantlyNewer = timeDelta > 1000 * 120 //2min
    val isSignificantlyOlder = timeDelta < 1000 * -120 //2min
    val isNewer = timeDelta > 0

    // If it's been more than two minutes since the current location, use the new location
    if (isSignificantlyNewer) {
        return true
        // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
        return false
    }

    // Check whether the new location fix is more or less accurate
    val accuracyDelta: Int =
        (location.accuracy - currentBestLocation.accuracy).toInt()
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    // Worse by more than 200 meters.
    val isSignificantlyLessAccurate = accuracyDelta > 200

    // Check if the old and new location are from the same provider
    val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)

    // Determine location quality using a combination of timeliness and accuracy
    return when {
        isMoreAccurate -> {
            true
        }
        isNewer && !isLessAccurate -> {
            true
        }
        isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> {
            true
        }
        else -> {
            false
        }
    }
}

/** Checks whether two providers are the same  */
private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
    // Two null providers count as the same.
    return if (provider1 == null) {
        provider2 == null
    } else provider1 == provider2
}
