/*
 * Wraps a key map and reads billing, dynamicKey and dynamicCert once, at construction; the public
 * getters assert non-null, so check isValid before reading them.
 */
package io.prirolor.dynamic.model

data class AppKeys(private val map: Map<String, Any>) {
    private var _billingKey: String? = map["billing"] as String
    /**
     * dynamicKey is held as a Long here, but AppSettings.saveKeys stores it as text.
     */
    private var _dynamicKey: Long? = map["dynamicKey"] as Long
    private var _dynamicCert: String? = map["dynamicCert"] as String

    val billingKey: String get() = _billingKey!!
    val dynamicKey: Long get() = _dynamicKey!!
    val dynamicCert: String get() = _dynamicCert!!

    val isValid: Boolean get() = _billingKey != null && _dynamicKey != null && _dynamicCert != null

    override fun toString(): String {
        val billing = _billingKey
        val dynamicKey = _dynamicKey
        val dynamicCert = _dynamicCert
        return "billingKey:$billing dynamicKey:$dynamicKey dynamicCert:$dynamicCert"
    }
}
