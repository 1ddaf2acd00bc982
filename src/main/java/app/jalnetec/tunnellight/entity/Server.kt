/*
 * Models one server record with connection fields and backup entries, read from JSON by Gson.
 */
package app.jalnetec.tunnellight.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable lets a Server travel through Java serialization, such as a Bundle extra.
 */
data class Server(
    var id: Int,
    var title: String,
    @SerializedName("country_code")
    var country_code: String,
    var ip: String,
    var port: Int,
    var password: String,
    var cpu: String,
    var backup: List<String>
) : Serializable
