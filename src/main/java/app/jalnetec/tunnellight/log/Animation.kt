/*
 * Holds string fragments that Transport joins into its base URL; two getters return their stored
 * strings reversed.
 */
package app.jalnetec.tunnellight.log

import androidx.annotation.Keep

@Keep
class Animation {
    val schemeStart = "htt"

    val schemeEnd = "ps:/"

    //reverse
    val reversedHostPart = "ymnign"
        get() = field.reversed()

    val reversedSuffix = "oh"
        get() = field.reversed()

    val hostSuffix = "use.com"

    val pathPrefix = "/marketi"
}
