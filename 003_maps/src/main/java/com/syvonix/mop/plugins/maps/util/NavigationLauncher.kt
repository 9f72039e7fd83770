/*
 * Opens turn-by-turn route planning in an external map app, or lets the user pick one from a
 * bottom sheet. Each launcher checks that its app's package is installed, then formats a URI with
 * Locale.US so decimals use a dot, and sends an intent aimed at that package. If the app is not
 * installed or startActivity throws, the launcher shows a not-installed toast and returns false;
 * it returns true only after startActivity succeeds. showMapChooser lists the apps, routes the
 * chosen item ID to the matching launcher, and reports the outcome once through the ICallback.
 */
package com.syvonix.mop.plugins.maps.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.R
import java.util.Locale

object NavigationLauncher {

    fun launchAmapNavigation(
        activity: Activity,
        originLongitude: Double?,
        originLatitude: Double?,
        originName: String?,
        longitude: Double,
        latitude: Double,
        endName: String
    ): Boolean {
        // Read up front because both failure branches, not installed and launch failed, show the
        // same toast.
        val notInstalledMessage =
            activity.getString(R.string.fin_mop_plugin_amap_not_installed)
        val packageManager = activity.packageManager
        if (MapMarkerUtils.isAmapInstalled(packageManager)) {
            // sname is filled only when all three origin values are present. slat and slon use the
            // coordinates whenever they are non-null, so latitude 39.9 with a null name gives
            // slat=39.9 and an empty sname.
            val start = if (originLongitude == null || originLatitude == null || originName == null)
                "" else originName
            // %f writes six decimals, so 39.9 becomes "39.900000". endName is percent-encoded.
            val uri = String.format(
                Locale.US,
                "amapuri://route/plan?sid=sourceApplication=&slat=%s&slon=%s&sname=%s&did=&dlat=%f&dlon=%f&dname=%s&dev=0&t=0&rideType=",
                originLatitude ?: "",
                originLongitude ?: "",
                start, latitude, longitude, Uri.encode(endName)
            )
            // startActivity throws ActivityNotFoundException when nothing in the package handles
            // the URI. That case falls through to the toast and returns false.
            try {
                val intent = Intent("android.intent.action.VIEW")
                    .setPackage("com.autonavi.minimap")
                    .addCategory("android.intent.category.DEFAULT")
                    .setData(Uri.parse(uri))
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    fun launchBaiduNavigation(
        activity: Activity,
        originLongitude: Double?,
        originLatitude: Double?,
        originName: String?,
        longitude: Double,
        latitude: Double,
        endName: String
    ): Boolean {
        val notInstalledMessage =
            activity.getString(R.string.fin_mop_plugin_baidu_map_not_installed)
        val packageManager = activity.packageManager
        if (MapMarkerUtils.isBaiduMapInstalled(packageManager)) {
            // The origin takes the form "name:<name>|latlng:<lat>,<lon>", with an empty name
            // allowed. For example, 39.9, 116.4 and a null name give "name:|latlng:39.9,116.4".
            // Without both coordinates the origin parameter is left empty.
            val start = if (originLongitude != null && originLatitude != null) {
                val name = originName ?: ""
                "name:" + name + "|latlng:" + originLatitude + ',' + originLongitude
            } else {
                ""
            }
            // The destination name is percent-encoded, and coord_type is fixed to gcj02 for both
            // points.
            val uri = String.format(
                Locale.US,
                "baidumap://map/direction?origin=%s&destination=name:%s|latlng:%f,%f&coord_type=gcj02&mode=driving",
                start,
                Uri.encode(endName),
                latitude,
                longitude
            )
            try {
                // Unlike the Amap and Google intents, this one sets no action, only the package
                // and data.
                val intent = Intent()
                    .setPackage("com.baidu.BaiduMap")
                    .setData(Uri.parse(uri))
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    fun launchTencentNavigation(
        activity: Activity,
        originLongitude: Double?,
        originLatitude: Double?,
        originName: String?,
        longitude: Double,
        latitude: Double,
        endName: String
    ): Boolean {
        val notInstalledMessage =
            activity.getString(R.string.fin_mop_plugin_tencent_map_not_installed)
        val packageManager = activity.packageManager
        if (MapMarkerUtils.isTencentMapInstalled(packageManager)) {
            // With both coordinates, fromcoord is "lat,lon" written by Double.toString; otherwise
            // it is the literal "CurrentLocation".
            val start = if (originLongitude != null && originLatitude != null)
                originLatitude.toString() + ',' + originLongitude else "CurrentLocation"
            // The origin name is placed in from= as is, even when there are no origin coordinates.
            val startTag = originName ?: ""
            val uri = String.format(
                Locale.US,
                "qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s&to=%s&tocoord=%f,%f&referer=",
                startTag, start, Uri.encode(endName), latitude, longitude
            )
            try {
                val intent = Intent()
                    .setPackage("com.tencent.map")
                    .setData(Uri.parse(uri))
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * Takes no place names: the route is described only by coordinates.
     */
    fun launchGoogleNavigation(
        activity: Activity,
        originLongitude: Double?,
        originLatitude: Double?,
        longitude: Double,
        latitude: Double
    ): Boolean {
        val notInstalledMessage =
            activity.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugin_google_map_not_installed)
        val packageManager = activity.packageManager
        if (MapMarkerUtils.isGoogleMapInstalled(packageManager)) {
            // Without both origin coordinates the origin parameter is empty, and only the
            // destination is given.
            val start = if (originLongitude != null && originLatitude != null)
                originLatitude.toString() + ',' + originLongitude else ""
            val uri = String.format(
                Locale.US,
                "https://www.google.com/maps/dir/?api=1&origin=%s&destination=%f,%f&travelmode=driving",
                start,
                latitude,
                longitude
            )
            try {
                // The web-style route URI is sent to the maps app's package, and its failures
                // follow the same toast-and-false path as the other launchers.
                val intent = Intent("android.intent.action.VIEW")
                    .setPackage("com.google.android.apps.maps")
                    .setData(Uri.parse(uri))
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, notInstalledMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * The callback gets exactly one result per selection: onSuccess, fail("cancel"), or fail with
     * a not-installed message.
     */
    fun showMapChooser(
        activity: Activity,
        longitude: Double,
        latitude: Double,
        destination: String,
        callback: ICallback? = null
    ) {
        val bottomSheet = BottomSheet.Builder(activity)

        val menuItems = ArrayList<BottomSheetMenuItem>()
        val amap = activity.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugin_amap)
        val baiduMap =
            activity.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugin_baidu_map)
        val tencentMap =
            activity.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugin_tencent_map)
        val googleMap =
            activity.getString(com.syvonix.mop.plugins.maps.R.string.fin_mop_plugin_google_map)

        val packageManager = activity.packageManager
        // IDs 0 to 3 must match the when branches in onSheetItemSelected, and the order of these
        // checks sets the menu order.
        if (MapMarkerUtils.isAmapInstalled(packageManager)) {
            menuItems.add(BottomSheetMenuItem(activity, 0, amap, null))
        }
        if (MapMarkerUtils.isBaiduMapInstalled(packageManager)) {
            menuItems.add(BottomSheetMenuItem(activity, 1, baiduMap, null))
        }
        if (MapMarkerUtils.isTencentMapInstalled(packageManager)) {
            menuItems.add(BottomSheetMenuItem(activity, 2, tencentMap, null))
        }
        if (MapMarkerUtils.isGoogleMapInstalled(packageManager)) {
            menuItems.add(BottomSheetMenuItem(activity, 3, googleMap, null))
        }
        // When no map app is detected, all four are listed anyway. Picking one then reaches that
        // launcher's not-installed branch, which shows a toast and reports failure.
        if (menuItems.size == 0) {
            menuItems.add(BottomSheetMenuItem(activity, 0, amap, null))
            menuItems.add(BottomSheetMenuItem(activity, 1, baiduMap, null))
            menuItems.add(BottomSheetMenuItem(activity, 2, tencentMap, null))
            menuItems.add(BottomSheetMenuItem(activity, 3, googleMap, null))
        }

        // ID 4 is not matched by any launcher branch, so it falls into the cancel path.
        menuItems.add(
            BottomSheetMenuItem(
                activity,
                4,
                activity.getString(R.string.fin_mop_plugin_cancel),
                null
            )
        )

        bottomSheet.setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {

                // Records whether a result has already been sent for the current showing, and is
                // reset each time the sheet is shown.
                private var handled = false

                override fun onSheetShown(bottomSheet: BottomSheet, extra: Any?) {
                    handled = false
                }

                // Every launcher is called with null origin values, so the origin is empty, or
                // "CurrentLocation" for the Tencent app, and only the destination is used.
                override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem, extra: Any?) {

                    val success = when (item.itemId) {
                        0 -> launchAmapNavigation(
                            activity,
                            null, null,
                            null,
                            longitude, latitude,
                            destination
                        )
                        1 -> launchBaiduNavigation(
                            activity,
                            null, null,
                            null,
                            longitude, latitude,
                            destination
                        )
                        2 -> launchTencentNavigation(
                            activity,
                            null, null,
                            null,
                            longitude, latitude,
                            destination
                        )
                        3 -> {
                            launchGoogleNavigation(
                                activity,
                                null, null,
                                longitude, latitude
                            )
                        }
                        else -> {
                            // Returns early so the success or failure reporting below is skipped
                            // for cancel.
                            callback?.fail("cancel")
                            handled = true
                            return
                        }
                    }
                    // A launcher's false result covers both an app that is not installed and a
                    // failed startActivity.
                    if (success) {
                        callback?.onSuccess(null)
                    } else {
                        callback?.fail("map app may not be installed")
                    }
                    handled = true
                }

                // If dismissal comes without any item having been handled, the caller still gets
                // exactly one "cancel". After a selection, handled is true and nothing more is
                // sent.
                override fun onSheetDismissed(sheet: BottomSheet, extra: Any?, position: Int) {
                    if (!handled) {
                        callback?.fail("cancel")
                    }
                }
            }).show()
    }
}
