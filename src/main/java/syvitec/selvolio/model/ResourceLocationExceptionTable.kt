/*
 * Gson-mapped location string plus a mutable filter list; neither field has a default.
 */
package syvitec.selvolio.model

import com.google.gson.annotations.SerializedName

data class ResourceLocationExceptionTable(
    @SerializedName("location") var location: String,
    @SerializedName("filter") var filter: ArrayList<String>
)
