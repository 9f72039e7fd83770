// Views of R.layout.fin_mop_plugins_activity_location, as the kotlin-android-extensions plugin
// generated them.
package kotlinx.android.synthetic.main.fin_mop_plugins_activity_location

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R

/**
 * Like all properties here, this one calls findViewById on every read and throws
 * NullPointerException through !! when the current content view lacks the id. It is only usable
 * once this layout is shown.
 */
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.searchLayout: View get() = findViewById<View>(R.id.searchLayout)!!
/**
 * Here searchEdt is an AutoCompleteTextView, while the chooser screen's property of the same name
 * is an EditText, so the import decides the type.
 */
val Activity.searchEdt: AutoCompleteTextView get() = findViewById<AutoCompleteTextView>(R.id.searchEdt)!!
val Activity.clearIv: ImageView get() = findViewById<ImageView>(R.id.clearIv)!!
val Activity.locationIv: ImageView get() = findViewById<ImageView>(R.id.locationIv)!!
val Activity.searchRv: RecyclerView get() = findViewById<RecyclerView>(R.id.searchRv)!!
val Activity.bottomBar: View get() = findViewById<View>(R.id.bottomBar)!!
val Activity.nameTv: TextView get() = findViewById<TextView>(R.id.nameTv)!!
val Activity.addressTv: TextView get() = findViewById<TextView>(R.id.addressTv)!!
/**
 * navigationIv, nameTv and addressTv belong to bottomBar's area of the layout only by their ids;
 * nothing here checks the view hierarchy.
 */
val Activity.navigationIv: ImageView get() = findViewById<ImageView>(R.id.navigationIv)!!
