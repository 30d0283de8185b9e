/*
 * Adapts a plain function into a lifecycle Observer whose equality follows the wrapped function,
 * so two adapters around the same function count as the same observer.
 */
package io.prirolor.dynamic.ui.preview

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class ObserverFunctionAdapter(private val function: (Any?) -> Unit) : Observer<Any>, FunctionAdapter {

    override fun onChanged(value: Any) = function(value)

    override fun getFunctionDelegate(): Function<*>
        = function

    override fun equals(other: Any?): Boolean {
        val thisFun = getFunctionDelegate()
        // Matches only another Observer that is also a FunctionAdapter with an equal delegate.
        return (other is Observer<*>) && (other is FunctionAdapter) && (thisFun == other.getFunctionDelegate())
    }

    /**
     * Hashes by the delegate to stay consistent with equals.
     */
    override fun hashCode() = getFunctionDelegate().hashCode()
}
