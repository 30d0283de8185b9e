package io.prirolor.dynamic.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds a fragment's adapter for the lifetime of its view: created on first read, dropped when the
 * view is destroyed, so the fragment does not keep the RecyclerView's views after onDestroyView.
 */
class AutoClearedAdapter<T : RecyclerView.Adapter<*>>(
    private val fragment: Fragment,
    private val initializer: () -> T
) : ReadOnlyProperty<Fragment, T> {

    private var value: T? = null

    init {
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                fragment.viewLifecycleOwnerLiveData.observe(fragment) { viewLifecycleOwner ->
                    viewLifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            value = null
                        }
                    })
                }
            }
        })
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return value ?: initializer().also { value = it }
    }
}

fun <T : RecyclerView.Adapter<*>> Fragment.autoClearedAdapter(initializer: () -> T) =
    AutoClearedAdapter(this, initializer)
