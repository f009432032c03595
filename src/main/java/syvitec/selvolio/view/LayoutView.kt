/*
 * Inflates the given layout resource into this LinearLayout when constructed.
 */
package syvitec.selvolio.view

import android.content.Context
import android.widget.LinearLayout

class LayoutView(context: Context?, layoutID: Int?) : LinearLayout(context) {
    init {
        inflate(context, layoutID!!, this)
    }
}
