/*
 * Uses reflection to turn a PFCParam's Kotlin member properties into name-to-string maps, and logs
 * the properties that differ from such a map. A map from getFields gives printDiff the matching
 * keys.
 */
package io.prirolor.dynamic.debug

import android.util.Log
import kotlin.reflect.full.memberProperties
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

fun PFCParam.getFields(): HashMap<String, String> {
    val fields = HashMap<String, String>()
    javaClass.kotlin.memberProperties.forEach {
        // A null property is stored as the string "null".
        fields[it.name] = it.getter.call(this).toString()
    }
    return fields
}

fun PFCParam.printDiff(level: Int, defaultMap: HashMap<String, String>) {
    javaClass.kotlin.memberProperties.forEach {
        val value = it.getter.call(this).toString()
        // boolean properties are not reported
        if (value != true.toString() && value != false.toString()) {
            // A name missing from defaultMap compares against null, so it is always logged with
            // defValue:null.
            if (value != defaultMap[it.name]) Log.println(
                level, "PerfectlyClear",
                "### key:${it.name} defValue:${defaultMap[it.name]} newValue:$value"
            )
        }
    }
}
