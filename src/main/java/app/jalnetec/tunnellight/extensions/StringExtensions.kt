/*
 * Turns a full country name into its three-letter country code through a fixed table, and returns
 * the input unchanged when it has no entry.
 */
package app.jalnetec.tunnellight.extensions

const val CHINA_COUNTRY_CODE = "CHN"
const val GERMANY_COUNTRY_CODE = "DEU"
const val ITALY_COUNTRY_CODE = "ITA"
const val JAPAN_COUNTRY_CODE = "JPN"
const val NETHERLANDS_COUNTRY_CODE = "NLD"
const val RUSSIA_COUNTRY_CODE = "RUS"
const val TAIWAN_COUNTRY_CODE = "TWN"
const val UNITED_KINGDOM_COUNTRY_CODE = "GBR"
const val USA_COUNTRY_CODE = "USA"

/**
 * Keys must match exactly and case counts, so "germany" finds no entry.
 */
private val COUNTRY_CODES = mutableMapOf(
    "Germany" to GERMANY_COUNTRY_CODE,
    "Russia" to RUSSIA_COUNTRY_CODE,
    "Italy" to ITALY_COUNTRY_CODE,
    "China optimized" to CHINA_COUNTRY_CODE,
    "Netherlands" to NETHERLANDS_COUNTRY_CODE,
    "USA" to USA_COUNTRY_CODE,
    "United Kingdom" to UNITED_KINGDOM_COUNTRY_CODE,
    "Japan" to JAPAN_COUNTRY_CODE,
    "Taiwan" to TAIWAN_COUNTRY_CODE,
)

fun parseCountryNameToCode(fullName: String) : String {
    // For example, "China optimized" gives "CHN" and "France" gives back "France".
    return COUNTRY_CODES[fullName] ?: fullName
}
