/*
 * Declares two constant string keys, each equal to its own name in lowercase.
 */
package app.jalnetec.tunnellight.constants

const val EXTRA_SERVER = "extra_server"
const val EXTRA_NOT_PREMIUM = "extra_not_premium"
