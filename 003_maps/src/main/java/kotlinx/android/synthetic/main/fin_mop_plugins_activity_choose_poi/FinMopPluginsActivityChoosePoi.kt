// Views of R.layout.fin_mop_plugins_activity_choose_poi, as the kotlin-android-extensions plugin
// generated them.
package kotlinx.android.synthetic.main.fin_mop_plugins_activity_choose_poi

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R

/**
 * Each property looks its view up with findViewById on every read, without caching, and throws
 * NullPointerException when the activity's content has no view of that id. They can only be used
 * after this layout has been set as the content view.
 */
val Activity.locationLayout: View get() = findViewById<View>(R.id.locationLayout)!!
val Activity.locationToolbar: Toolbar get() = findViewById<Toolbar>(R.id.locationToolbar)!!
val Activity.locationRv: RecyclerView get() = findViewById<RecyclerView>(R.id.locationRv)!!
val Activity.locationPb: ProgressBar get() = findViewById<ProgressBar>(R.id.locationPb)!!
/**
 * searchLayout, searchEdt and clearIv share their names with the location screen's properties in
 * another package, so a file can import only one set without aliases.
 */
val Activity.searchLayout: View get() = findViewById<View>(R.id.searchLayout)!!
val Activity.searchEdt: EditText get() = findViewById<EditText>(R.id.searchEdt)!!
val Activity.clearIv: ImageView get() = findViewById<ImageView>(R.id.clearIv)!!
val Activity.cancelTv: TextView get() = findViewById<TextView>(R.id.cancelTv)!!
/**
 * searchRv is the second RecyclerView here, beside locationRv; both getters look their view up
 * afresh on every read.
 */
val Activity.searchRv: RecyclerView get() = findViewById<RecyclerView>(R.id.searchRv)!!
