/*
 * Holds path publicly; hash is private, though still part of equals and toString.
 */
package syvitec.selvolio.model

data class RefreshUpdateModel(
    val path: String,
    private val hash: String
)
