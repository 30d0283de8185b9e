/*
 * Wraps metadata reads so that a missing key or an unparsable value yields the caller's default
 * instead of null or an exception.
 */
package io.prirolor.shared.ktx

import android.media.MediaFormat
import android.media.MediaMetadataRetriever

/**
 * A null result is replaced by the default's text, which parses back to the default. Text such as
 * "12.5" fails toInt, so the default is returned.
 */
fun MediaMetadataRetriever.safeExtractInt(keyCode: Int, i: Int = 0) : Int {
    return try {
        (this.extractMetadata(keyCode)?: i.toString()).toInt()
    } catch (e: Exception) {
        i
    }
}

fun MediaMetadataRetriever.safeExtractLong(keyCode: Int, l: Long = 0L) : Long {
    return try {
        (this.extractMetadata(keyCode)?: l.toString()).toLong()
    } catch (e: Exception) {
        l
    }
}

/**
 * getInteger throws when the key is absent or holds another type, and both cases return the
 * default.
 */
fun MediaFormat.safeGetInt(name: String, i: Int = 0) : Int {
    return try {
        this.getInteger(name)
    } catch (e: Exception) {
        i
    }
}

fun MediaFormat.safeGetLong(name: String, l: Long = 0L) : Long {
    return try {
        this.getLong(name)
    } catch (e: Exception) {
        l
    }
}
