/*
 * Shows a map screen in one of two modes chosen by intent extras: select mode lets the user pick a
 * nearby or keyword-searched place and returns it as a LocationInfo result, while view mode shows
 * one given place with its name, address and a navigation button. onCreate picks an AMap or Baidu
 * map fragment by the "sdk" extra and attaches it at once, and setupMap then wires the camera and
 * the UI for the chosen mode. Nearby and keyword searches share one PoiSearcher that fills the
 * LocationAdapter, while a second searcher only resolves the city. Both searchers are destroyed in
 * onDestroy.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.statusbar.StatusBarActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.baidumap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.baidumap.LocationBaiduMapFragment
import com.syvonix.mop.plugins.maps.location.poi.search.AmapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiResultListener
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.poi.LocationInfo
import com.syvonix.mop.plugins.maps.poi.Poi2
import com.syvonix.mop.plugins.maps.util.NavigationLauncher
import com.syvonix.mop.plugins.maps.util.ui.hideSoftInput
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location.*

class LocationActivity : StatusBarActivity() {

    // Missing extra means false, so the screen falls back to view mode.
    private val isSelectMode by lazy {
        intent.getBooleanExtra("is_select_mode", false)
    }
    // Only createViewIntent puts this extra; setupBottomBar asserts it is non-null.
    private val locationInfo by lazy {
        intent.getParcelableExtra<LocationInfo?>("location_info")
    }
    // "amap" selects the AMap fragment and searcher; any other value, including null, falls
    // through to the Baidu classes.
    private val sdk by lazy {
        intent.getStringExtra("sdk")
    }
    // True only when both latitude and longitude extras are present. It then stops nearby results
    // from setting city and stops the first camera change from re-zooming.
    private var hasLocationExtra: Boolean = false
    // Assigned only in setupSearchMode. onOptionsItemSelected reads it, which works because the
    // Complete item is inflated only in select mode.
    private lateinit var searchAdapter: LocationAdapter
    private lateinit var mapFragment: ChooseOpenView<*>
    // Null until a POI result supplies it; passed, possibly null, to keyword searches and
    // suggestions.
    private var city: String? = null
    // Stays true until the first camera change, so that change alone triggers a zoom to 16.
    private var located = true

    // Created lazily and shared by loadNearbyPoi and searchPoi, which set different listener
    // properties on it.
    private var poiSearcher: PoiSearcher? = null

    private fun createPoiSearcher(): PoiSearcher {
        return if (sdk == "amap") AmapPoiSearcher(this@LocationActivity) else BaiduPoiSearcher()
    }

    // Kept apart from poiSearcher so the city lookup's listener does not replace the one that
    // fills the list.
    private var cityPoiSearcher: PoiSearcher? = null

    // Takes the city of the first page-1 nearby result; the mapped list is used only to check that
    // results exist. The listener is attached only when the searcher is first created.
    private fun loadCurrentCity(lng: LatLng) {
        if (cityPoiSearcher == null) {
            cityPoiSearcher = createPoiSearcher().apply {
                poiResultListener = (object : PoiResultListener {
                    override fun onResults(locations: List<Poi2>?) {
                        val locations2 =locations?.map {
                            LocationInfo(it.latitude, it.longitude, null, it.name, it.address)
                        }
                        if (locations2 != null && locations2.isNotEmpty()) {
                            city = locations!![0].city
                        }
                    }

                    override fun onError(error: String?) {
                        FinAppTrace.d("LocationActivity", "getMyCity failed error $error")
                    }

                })
            }
        }
        val pageNum = 1
        FinAppTrace.d("LocationActivity", "getMyCity location=$lng, pageNum=$pageNum")
        cityPoiSearcher?.searchNearby(lng, pageNum)
    }

    // Fills the list with page-1 nearby places and selects the first row. Repeated calls reuse the
    // listener attached on the first call.
    private fun loadNearbyPoi(lng: LatLng) {
        if (poiSearcher == null) {
            poiSearcher = createPoiSearcher()
        }
        if (poiSearcher?.poiResultListener == null) {
            poiSearcher?.poiResultListener = (object : PoiResultListener {
                override fun onResults(locations: List<Poi2>?) {
                    val locations2 =locations?.map { LocationInfo(it.latitude, it.longitude, null, it.name, it.address) }
                    if (locations2 != null && locations2.isNotEmpty()) {
                        // When the caller supplied coordinates, the city comes from
                        // loadCurrentCity instead.
                        if (city == null && !hasLocationExtra) {
                            city = locations!![0].city
                        }
                        searchAdapter.setLocations(locations2)
                        // Resetting to 0 makes Complete return the first row unless the user taps
                        // another.
                        searchAdapter.selectedIndex = 0
                    }
                }

                override fun onError(error: String?) {
                    FinAppTrace.d("LocationActivity", "getLocationPoi failed error $error")
                }

            })

        }
        val pageNum = 1
        FinAppTrace.d("LocationActivity", "getLocationPoi location=$lng, pageNum=$pageNum")
        poiSearcher?.searchNearby(lng, pageNum)
    }

    // Results go through fallbackPoiResultListener, a separate slot on the same searcher as the
    // nearby listener.
    private fun searchPoi(keyword: String, lng: LatLng, city: String?){
        if (poiSearcher == null) {
            poiSearcher = createPoiSearcher()
        }
        if (poiSearcher?.fallbackPoiResultListener == null) {
            poiSearcher?.fallbackPoiResultListener = (object : PoiResultListener {
                override fun onResults(locations: List<Poi2>?) {
                    val locations2 = locations?.let {
                        locations.map { LocationInfo(it.latitude, it.longitude, null, it.name, it.address) }
                    }
                    // A null or empty result leaves the previous list and selection in place.
                    if (locations2.isNullOrEmpty()) return
                    searchAdapter.setLocations(locations2)
                    searchAdapter.selectedIndex = 0
                }

                override fun onError(error: String?) {
                    FinAppTrace.d("LocationActivity", "searchNearPoi failed error $error")
                }
            })
        }
        val pageNum = 1
        FinAppTrace.d("LocationActivity", "searchNearPoi keyword=$keyword, location=$lng, city=$city, pageNum=$pageNum")
        poiSearcher?.searchKeyword(keyword,lng, city, pageNum)

    }


    // Two text watchers are attached to searchEdt: one toggles the clear icon, the other requests
    // suggestions. Picking a suggestion or pressing the search key runs the keyword search around
    // the map's current position.
    @SuppressLint("CheckResult")
    private fun setupSearchInput() {
        searchEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(content: Editable?) {
                // Clearing through clearIv fires this watcher again with length 0, which hides the
                // icon.
                if (content?.length == 0) {
                    clearIv.visibility = View.GONE
                } else {
                    clearIv.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        clearIv.setOnClickListener {
            searchEdt.setText(null)
        }

        // When getCurrentLatLng returns null, nothing happens, not even hiding the keyboard.
        val searchAction = {
            val key:String = searchEdt.text.toString()
            FinAppTrace.d("LocationActivity", "performSearch:" + key)
            val lng = mapFragment.getCurrentLatLng()
            if (lng != null) {
                searchPoi(key, lng, city)
                hideSoftInput()

            }
        }

        //click suggestion
        searchEdt.setOnItemClickListener { parent, view, position, id ->
            searchAction()
        }

//        query suggestion
        searchEdt.setAdapter(
            ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1
            )
        )
        searchEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // enoughToFilter compares the text length to the AutoCompleteTextView threshold,
                // so short input requests no suggestions.
                if (searchEdt.enoughToFilter()) {
                    val query = s?.toString()
                    val latLng = mapFragment.getCurrentLatLng()
                    mapFragment.searchPlaces(query!!, city, latLng) { list ->
                        val adapter = ArrayAdapter<String>(
                            this@LocationActivity,
                            android.R.layout.simple_list_item_1,
                            list
                        )
                        // Each response installs a fresh adapter and replaces the previous
                        // suggestion list.
                        searchEdt.setAdapter(adapter)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })

        searchEdt.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAction()
            }
            // Returning false leaves the editor's default handling of the action in place.
            false
        }


    }

    // Reads mapFragment, so it can only run after onCreate has assigned it. The location button
    // recenters at zoom 16 and, in select mode, also reloads nearby places and the city.
    fun setupMap() {
        mapFragment.refresh()
        mapFragment.setZoomEnabled(true)

        locationIv.setOnClickListener {
            val latLng = mapFragment.getCurrentLatLng()
            if (latLng != null) {
                mapFragment.animateCamera(latLng.latitude, latLng.longitude, scale = 16.0f)
                if (isSelectMode) {
                    loadNearbyPoi(latLng)
                    loadCurrentCity(latLng)
                }
            }
        }

        if (isSelectMode) {
            setupSearchMode()
        } else {
            setupBottomBar()
        }
    }

    private fun setupSearchMode() {
        searchLayout.visibility = View.VISIBLE
        searchRv.visibility = View.VISIBLE
        setupSearchInput()
        searchRv.layoutManager = LinearLayoutManager(this)
        searchRv.setHasFixedSize(true)
        // The old index is kept so that both the previously selected row and the new one are
        // redrawn. The camera then moves to the tapped place after clearing markers.
        searchAdapter = LocationAdapter(searchRv.context) { position ->
            val currentPosition = searchAdapter.selectedIndex
            searchAdapter.selectedIndex = position
            searchAdapter.notifyItemChanged(currentPosition)
            searchAdapter.notifyItemChanged(position)
            val info = searchAdapter.getLocation(position)
            mapFragment.animateCamera(info.latitude, info.longitude)
            mapFragment.clearMarkers()
            mapFragment.moveCamera(info.latitude, info.longitude)
        }
        searchRv.adapter = searchAdapter
        // Both extras are required. createSelectIntent adds each only when it is non-null, so a
        // single missing coordinate leaves the flag false.
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            hasLocationExtra = true
        }
        if (hasLocationExtra) {
            // The 0.0 defaults are never used, because presence was checked above.
            val latitude = intent.getDoubleExtra("latitude", 0.0)
            val longitude = intent.getDoubleExtra("longitude", 0.0)
            mapFragment.moveCamera(latitude, longitude)
            mapFragment.animateCamera(latitude, longitude, scale = 16.0f)
            val latLng = LatLng(latitude, longitude)
            loadNearbyPoi(latLng)
        }
        // Tapping the map replaces the list with places near the tapped point.
        mapFragment.setOnMapClickListener { latitude, longitude ->
            hideSoftInput()
            loadNearbyPoi(LatLng(latitude, longitude))
        }
        // Without a location extra, the first camera change zooms to 16 there. While city is
        // unknown, every camera change asks again: for the city alone when extras exist, or else
        // for the nearby list, which also sets city.
        mapFragment.setOnCameraChangeListener { latitude, longitude ->
            if (located && !hasLocationExtra) {
                mapFragment.animateCamera(latitude, longitude, scale = 16.0f)
            }
            if (isSelectMode && city == null) {
                val latLng = LatLng(latitude, longitude)
                if (hasLocationExtra) {
                    loadCurrentCity(latLng)
                } else {
                    loadNearbyPoi(latLng)
                }
            }
            located = false
        }
    }

    // View mode: fills the bottom bar from locationInfo and centers the map on it.
    private fun setupBottomBar() {
        val locationInfo = this.locationInfo!!
        bottomBar.visibility = View.VISIBLE
        if (locationInfo.name.isNullOrEmpty()) {
            // A null or empty name falls back to a string resource.
            nameTv.setText(R.string.fin_mop_plugins_location2)
        } else {
            nameTv.text = locationInfo.name
        }
        if (locationInfo.address.isNullOrEmpty()) {
            // The address row is hidden rather than left blank.
            addressTv.visibility = View.GONE
        } else {
            addressTv.text = locationInfo.address
        }
        mapFragment.moveCamera(locationInfo.latitude, locationInfo.longitude)

        navigationIv.setOnClickListener {
            // Prefers the name, then the address, then "". Note that longitude comes before
            // latitude in the call.
            val place = (if (locationInfo.name.isNullOrEmpty()) locationInfo.address else locationInfo.name) ?: ""
            NavigationLauncher.showMapChooser(this, locationInfo.longitude, locationInfo.latitude, place)
        }
        // Falls back to zoom 16 when scale is null.
        mapFragment.animateCamera(locationInfo.latitude, locationInfo.longitude, locationInfo.scale ?: 16.0f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fin_mop_plugins_activity_location)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //  according to the incoming map parameters
        mapFragment = when (sdk) {
            "amap" -> LocationAMapFragment.create()
            else -> LocationBaiduMapFragment.create()
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.mapLayout, mapFragment as Fragment)
                .commit()
        // Runs the commit at once so the fragment is attached before onCreate returns.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isSelectMode) {
            // The Complete action exists only in select mode.
            menuInflater.inflate(R.menu.fin_mop_plugins_menu_complete, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.complete -> {
                val size = searchAdapter.itemCount
                // The guard skips empty lists: with itemCount 0 and selectedIndex 0, the check 0 >
                // 0 is false, so the activity stays open without a result.
                if (size > searchAdapter.selectedIndex) {
                    val data = Intent()
                    data.putExtra("location_info", searchAdapter.getLocation(searchAdapter.selectedIndex))
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both searchers may still be null if their loaders never ran.
        poiSearcher?.destroy()
        cityPoiSearcher?.destroy()
    }

    companion object IntentBuilder {

        /**
         * Builds a select-mode intent. A null coordinate is simply omitted, which disables the
         * preset-location path.
         */
        fun createSelectIntent(context: Context, sdk: String, latitude: Double?, longitude: Double?): Intent {
            val intent = Intent(context, LocationActivity::class.java)
            intent.putExtra("sdk", sdk)
                    .putExtra("is_select_mode", true)
            if (latitude != null) {
                intent.putExtra("latitude", latitude)
            }
            if (longitude != null) {
                intent.putExtra("longitude", longitude)
            }
            return intent
        }

        /**
         * Builds a view-mode intent. The Double scale is narrowed to Float to fit LocationInfo.
         */
        fun createViewIntent(context: Context, sdk: String, latitude: Double, longitude: Double, scale: Double, name: String, address: String): Intent {
            return Intent(context, LocationActivity::class.java)
                    .putExtra("sdk", sdk)
                    .putExtra("is_select_mode", false)
                    .putExtra("location_info", LocationInfo(latitude, longitude, scale.toFloat(), name, address))
        }

    }

}
