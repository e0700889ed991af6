/*
 * Exposes two model properties, key and value. Reads fall back to an empty string when a property
 * is unset, and writes to value pass forceChange = true.
 */
package app.settings

import com.onesignal.common.modeling.Model

class KeyValueModel : Model() {
    var key: String
        get() = getStringProperty("key") { "" }
        set(value) { setStringProperty("key", value) }

    var `value`: Any
        get() = getAnyProperty("value") { "" }
        set(value) { setAnyProperty("value", value, forceChange = true) }
}
