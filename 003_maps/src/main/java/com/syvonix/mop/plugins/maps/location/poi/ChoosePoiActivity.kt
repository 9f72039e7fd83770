/*
 * Lets the user pick a point of interest near their current position, from a paged nearby list or
 * a paged keyword search, and returns it to the caller as a "poi" extra with RESULT_OK. The "sdk"
 * extra selects the Amap or Baidu implementation for both the location client and the POI
 * searcher. Startup locates the device, and that fix drives the nearby search. Keyword search
 * reuses the fix and the city taken from the first nearby page, so it does nothing until a
 * location has arrived. Each list pages by bumping a counter behind a loading flag and rolls the
 * counter back on error.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.core.location.LocationCallbackListener
import com.syvonix.mop.plugins.maps.core.location.LocationClient
import com.syvonix.mop.plugins.maps.location.AmapLocationClient
import com.syvonix.mop.plugins.maps.location.BaiduLocationClient
import com.syvonix.mop.plugins.maps.location.model.Location2
import com.syvonix.mop.plugins.maps.poi.Poi2
import com.syvonix.mop.plugins.maps.location.poi.search.AmapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiResultListener
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.statusbar.StatusBarActivity
import com.syvonix.mop.plugins.maps.util.hideSoftInput
import com.syvonix.mop.plugins.maps.util.showSoftInput
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_choose_poi.*

internal class ChoosePoiActivity : StatusBarActivity() {
    // Builds the launch intent and reads the picked result back out of the returned intent.
    companion object PoiIntentBuilder {

        /**
         * Only the exact value "amap" selects Amap; any other string falls through to Baidu.
         */
        fun newIntent(context: Context, sdk: String): Intent {
            val intent = Intent(context, ChoosePoiActivity::class.java)
            intent.putExtra("sdk", sdk)
            return intent
        }

        /**
         * Gives null when the intent is null or carries no "poi", as when the user backs out
         * without picking.
         */
        fun getPoi(intent: Intent?): Poi2? {
            return intent?.getParcelableExtra("poi")
        }
    }

    // Read once on first use; a missing extra yields null, which also selects the Baidu branch.
    private val sdk by lazy {
        intent.getStringExtra("sdk")
    }

    // One searcher serves both lists, holding a nearby listener and a separate keyword listener.
    private val poiSearcher by lazy {
        if (sdk == "amap") AmapPoiSearcher(this) else BaiduPoiSearcher()
    }

    // Picking a row finishes with the result; the second lambda asks for the next nearby page and
    // dereferences the stored fix, so it depends on onLocated having run.
    private val locationAdapter by lazy {
        PoiAdapter({
            val data = Intent().putExtra("poi", it)
            setResult(Activity.RESULT_OK, data)
            finish()
        }) { loadLocationPoi(LatLng(location!!.latitude, location!!.longitude)) }
    }
    private var locationClient: LocationClient? = null
    private var location: Location2? = null
    // Last requested nearby page: 0 before any request, 1 for the first page.
    private var pageNum = 0
    private var isLoadingLocation = false
    // Filled from the first result of nearby page 1 and passed to keyword searches; it stays empty
    // if that page is empty.
    private var city = ""

    private val searchAdapter by lazy {
        PoiAdapter({
            val data = Intent().putExtra("poi", it)
            setResult(Activity.RESULT_OK, data)
            finish()
        }) { searchPoi(true) }
    }
    // Reset to 0 for each new query, then incremented before the request, so a fresh search asks
    // for page 1.
    private var searchPageNum = 0
    private var isSearchLoading = false
    private var keyword = ""

    // Views are set up before locating because the location callbacks write to the progress bar
    // and adapters.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fin_mop_plugins_activity_choose_poi)

        initLocationView()
        initSearchView()
        startLocating()
    }

    // The search item is only inflated while the nearby list is showing.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (locationLayout.visibility == View.VISIBLE) {
            menuInflater.inflate(R.menu.fin_mop_plugins_menu_search, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            showSearchLayout()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // While searching, Back returns to the nearby list instead of closing the screen.
    override fun onBackPressed() {
        if (searchLayout.visibility == View.VISIBLE) {
            showLocationLayout()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null if locating never started.
        locationClient?.release()
        poiSearcher.destroy()
    }

    private fun initLocationView() {
        setSupportActionBar(locationToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        val itemDecoration = DividerItemDecoration(this@ChoosePoiActivity, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.fin_mop_plugins_divider)!!)
        locationRv.addItemDecoration(itemDecoration)
        locationRv.layoutManager = LinearLayoutManager(this)
        locationRv.setHasFixedSize(true)
        locationRv.adapter = locationAdapter
        // Infinite scroll: with two header rows plus 20 results there are 22 items, so seeing
        // position 21 while idle, with more pages reported, fetches page 2.
        locationRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (!isLoadingLocation && layoutManager.findLastVisibleItemPosition() == locationAdapter.itemCount - 1 && locationAdapter.hasLoadMore()) {
                    loadLocationPoi(LatLng(location!!.latitude, location!!.longitude))
                }
            }
        })
    }

    private fun initSearchView() {
        cancelTv.setOnClickListener {
            showLocationLayout()
            searchEdt.setText("")
        }
        // Every edit restarts the search from page 1, and blank text cancels the pending request
        // and empties the list.
        searchEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear icon appears for any non-empty text, including whitespace-only text,
                // which the search below treats as blank.
                if (s.isNullOrEmpty()) {
                    clearIv.visibility = View.GONE
                } else {
                    clearIv.visibility = View.VISIBLE
                }
                if (s.isNullOrBlank()) {
                    keyword = ""
                    poiSearcher.cancelKeywordSearch()
                    isSearchLoading = false
                    searchAdapter.setData(null, false)
                } else {
                    keyword = s.toString()
                    searchPoi(false)
                }
            }
        })
        // Pressing the keyboard's search key reruns page 1 for the current keyword.
        searchEdt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPoi(false)
            }
            // Consume the action to keep the keyboard open
            true
        }
        clearIv.setOnClickListener { searchEdt.setText("") }
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.fin_mop_plugins_divider)!!)
        searchRv.addItemDecoration(itemDecoration)
        searchRv.layoutManager = LinearLayoutManager(this)
        searchRv.setHasFixedSize(true)
        searchRv.adapter = searchAdapter
        searchRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (!isSearchLoading && layoutManager.findLastVisibleItemPosition() == searchAdapter.itemCount - 1
                    && searchAdapter.hasLoadMore()) {
                    searchPoi(true)
                }
            }

            // Starting a drag on the results hides the keyboard.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideSoftInput(this@ChoosePoiActivity)
                }
            }
        })
    }

    private fun showLocationLayout() {
        hideSoftInput(this)
        locationLayout.visibility = View.VISIBLE
        searchLayout.visibility = View.GONE
        supportActionBar?.show()
    }

    // The action bar is hidden while searching, and the nearby list is reset to its top.
    private fun showSearchLayout() {
        locationLayout.visibility = View.GONE
        searchLayout.visibility = View.VISIBLE
        supportActionBar?.hide()
        locationRv.scrollToPosition(0)
        showSoftInput(searchEdt)
    }

    // Both providers receive the same false flag and listener, so the callbacks below behave alike
    // for either SDK.
    private fun createLocationClient(listener: LocationCallbackListener): LocationClient {
        return if (sdk == "amap") {
            AmapLocationClient(this, false, listener)
        } else {
            BaiduLocationClient(this, false, listener)
        }
    }

    private fun startLocating() {
        locationClient = createLocationClient(object : LocationCallbackListener {

            // Stores the fix, which keyword search and nearby paging both read, then requests the
            // first nearby page.
            override fun onLocated(location: Location2) {
                this@ChoosePoiActivity.location = location
                loadLocationPoi(LatLng(location.latitude, location.longitude))
            }

            // On failure the location stays null, so keyword search keeps returning early.
            override fun onLocateFailed(reason: String?) {
                locationPb.visibility = View.GONE
                Toast.makeText(this@ChoosePoiActivity, R.string.fin_mop_plugins_msg_location_failure, Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onPermissionDenied(deniedPermissions: Array<String>) {
                locationPb.visibility = View.GONE
                Toast.makeText(
                    this@ChoosePoiActivity,
                    R.string.fin_mop_plugins_msg_location_failure_permission_denied,
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onPermissionDisallowed() {
                locationPb.visibility = View.GONE
                Toast.makeText(
                    this@ChoosePoiActivity,
                    R.string.fin_mop_plugins_msg_location_failure_permission_disallow_by_applet,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        locationClient!!.locate(this)
    }

    // The flag drops overlapping calls. The page is bumped before the request and read again when
    // results arrive, for example 0 to 1 means a first page that sets city, then 1 to 2 appends.
    // The listener is installed once and reused for every later page.
    private fun loadLocationPoi(location: LatLng) {
        if (isLoadingLocation) {
            return
        }
        isLoadingLocation = true
        pageNum++
        if (poiSearcher.poiResultListener == null) {
            poiSearcher.poiResultListener = object : PoiResultListener {
                override fun onResults(results: List<Poi2>?) {
                    // Results arriving after the screen closes are ignored.
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FinAppTrace.d("ChoosePoiActivity", "getLocationPoi size=${results?.size}")
                    val loadMore = pageNum != 1
                    if (!loadMore) {
                        city = results?.firstOrNull()?.city ?: ""
                    }
                    updateLocationPois(results, loadMore)
                    locationPb.visibility = View.GONE
                    isLoadingLocation = false
                }

                override fun onError(error: String?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FinAppTrace.d("ChoosePoiActivity", "getLocationPoi failed error $error")
                    // Undo the increment so the next attempt requests the same page again.
                    pageNum--
                    locationAdapter.finishLoadMore()
                    locationPb.visibility = View.GONE
                    isLoadingLocation = false
                }
            }
        }
        FinAppTrace.d("ChoosePoiActivity", "getLocationPoi location=$location, pageNum=$pageNum")
        poiSearcher.searchNearby(location, pageNum)
    }

    // A full page of 20 or more is taken to mean more pages exist. With 20 results the list gets
    // two headers plus 20 rows and stays open for more; with 7 it closes. An empty first page
    // leaves the adapter untouched.
    private fun updateLocationPois(results: List<Poi2>?, loadMore: Boolean) {
        val size = results?.size ?: 0
        if (loadMore) {
            locationAdapter.addData(results, size >= 20)
        } else if (size > 0) {
            val pois = mutableListOf<Poi2>()
            // Two header items ahead of the first page of results
            pois.add(0, Poi2(type = 0))
            pois.add(1, Poi2(city = city, type = 1))
            pois.addAll(results!!)
            locationAdapter.setData(pois, size >= 20)
        }
    }

    // Any pending keyword request is cancelled first. The loading flag is set only for load-more
    // calls, so a fresh query does not block scroll paging.
    private fun searchPoi(loadMore: Boolean) {
        if (keyword.isBlank()) {
            return
        }
        if (location == null) {
            return
        }
        poiSearcher.cancelKeywordSearch()
        isSearchLoading = loadMore
        if (!loadMore) {
            searchPageNum = 0
        }
        searchPageNum++
        if (poiSearcher.fallbackPoiResultListener == null) {
            poiSearcher.fallbackPoiResultListener = object : PoiResultListener {
                override fun onResults(results: List<Poi2>?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FinAppTrace.d("ChoosePoiActivity", "searchNearPoi size=${results?.size}")
                    // Read when the page arrives: the listener outlives the call that set it.
                    updateSearchPois(results, searchPageNum != 1)
                    isSearchLoading = false
                }

                override fun onError(error: String?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FinAppTrace.d("ChoosePoiActivity", "searchNearPoi failed error $error")
                    // Roll back so the failed page can be requested again.
                    searchPageNum--
                    searchAdapter.finishLoadMore()
                    isSearchLoading = false
                }
            }
        }
        // Safe to dereference: the null check above returns early without a fix.
        val latLng = LatLng(location!!.latitude, location!!.longitude)
        FinAppTrace.d(
            "ChoosePoiActivity",
            "searchNearPoi keyword=$keyword, location=$latLng, city=$city, pageNum=$searchPageNum"
        )
        poiSearcher.searchKeyword(keyword, latLng, city, searchPageNum)
    }

    // A fresh result replaces the list and scrolls to the top; load-more appends, and 20 or more
    // results keep paging open.
    private fun updateSearchPois(results: List<Poi2>?, loadMore: Boolean) {
        val size = results?.size ?: 0
        if (loadMore) {
            searchAdapter.addData(results, size >= 20)
        } else {
            searchAdapter.setData(results, size >= 20)
            searchRv.scrollToPosition(0)
        }
    }
}
