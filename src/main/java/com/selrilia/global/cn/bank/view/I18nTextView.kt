/*
 * Localizes a TextView label from a key in its layout attributes. The key goes to ServiceLocator
 * first. A blank result falls back to the android:text resource, which getLocalizedText reads
 * again under the language saved in shared preferences. Exceptions on the fallback path are
 * swallowed and give an empty label, and the one-argument constructor does none of this.
 */
package com.selrilia.global.cn.bank.view

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.evvavel.auth.ServiceLocator
import com.evvavel.auth.TracerDetector
import com.selrilia.global.cn.bank.R
import java.util.Locale

internal class I18nTextView : TextView {
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attr: AttributeSet) : super(context, attr) {
        setAttrs(attr)
    }

    constructor(context: Context?, attr: AttributeSet, defStyle: Int) : super(context, attr, defStyle) {
        setAttrs(attr)
    }

    private fun setAttrs(attrs: AttributeSet) {
        val a: TypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.I18nTextView)
        // Index 0 is the first attribute of the I18nTextView styleable. A missing attribute gives
        // null, and the label is not localized.
        val key: String? = a.getString(0)
        if (key != null) {
            var value = ServiceLocator.instance.getLocalizedString(key)

            if(value.isBlank()){
                var fallbackText=""
                try{
                    val attrsId = intArrayOf(android.R.attr.text)
                    val textAttrs = context.obtainStyledAttributes(attrs, attrsId)
                    // getResourceId returns -1 when android:text is absent or a literal string,
                    // which makes the later lookup throw into the catch.
                    val resId = textAttrs.getResourceId(0, -1)
                    fallbackText= getLocalizedText(resId)
                } catch (e:Exception){
                    // fall back to an empty label
                }
                value= fallbackText
            }
            setText(value)
        }
        a.recycle()
    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    private fun getLocalizedText(id: Int): String {
        // 동적으로 변경된 언어 설정 불러오기
        var viewContext: Context? = context
        var title: CharSequence? = null
        // The preference file name, the key and the default code come from
        // TracerDetector.decodeString.
        val pref = viewContext?.getSharedPreferences(TracerDetector.decodeString(""), Context.MODE_PRIVATE)
        val languageCode = pref?.getString(TracerDetector.decodeString(""), TracerDetector.decodeString(""))

        // 언어 변경된 리소스 가져오기
        val conf = resources.configuration
        val newConf = Configuration(conf)
        // Locale takes the saved code as its language. A null code throws here, and setAttrs
        // catches it.
        newConf.setLocale(Locale(languageCode))
        if(viewContext!=null){
            var localizedContext = viewContext.createConfigurationContext(newConf)
            if(localizedContext!=null){
                title = localizedContext.getText(id)
            }
        }
        // A null title, which happens only when there is no context, becomes the string "null".
        return title.toString()
    }
}
