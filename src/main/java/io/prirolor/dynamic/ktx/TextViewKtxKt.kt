/*
 * Sets a TextView's text from a string resource parsed as legacy-mode HTML.
 */
package io.prirolor.dynamic.ktx

import android.text.Html
import android.widget.TextView

fun TextView.fromHtml(resId: Int) {
    text = Html.fromHtml(context.getString(resId), Html.FROM_HTML_MODE_LEGACY)
}
