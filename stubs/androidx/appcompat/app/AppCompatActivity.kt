// Stand-in for androidx.appcompat, which this build can't load: only what SettingsActivity calls.
package androidx.appcompat.app

import android.app.Activity
import android.view.View

open class AppCompatActivity : Activity() {
    /**
     * A missing id throws here; AppCompatActivity returns null.
     */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!
}
