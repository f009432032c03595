/*
 * Builds a LinearLayout that fills itself with a layout found by name rather than by a compiled
 * resource reference. Each of the three constructors passes the context to initView, which looks
 * up the layout id in the application package's resources and inflates it into this container.
 */
package syvitec.selvolio.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class WebviewContainer : LinearLayout {

    constructor(context: Context?) : super(context) {
        initView(context)
    }

    constructor(context: Context?, attr: AttributeSet) : super(context, attr) {
        initView(context)
    }

    constructor(context: Context?, attr: AttributeSet, defStyle: Int) : super(context, attr, defStyle) {
        initView(context)
    }

    /**
     * The layout is resolved by name from the application package, so it must exist as
     * "selvolio_webview_main".
     */
    private fun initView(context: Context?) {
        val id = getResourceID(context, "selvolio_webview_main", "layout")
        inflate(context, id, this)
    }

    /**
     * A NullPointerException is thrown only when context is null. A missing name makes
     * getIdentifier return 0 instead.
     */
    private fun getResourceID(context: Context?, id: String, type: String): Int {
        val res = context?.packageManager?.getResourcesForApplication(context!!.packageName)
        val resourceId = res?.getIdentifier(id, type, context!!.packageName)

        return if (resourceId != null) resourceId else throw NullPointerException()
    }
}
