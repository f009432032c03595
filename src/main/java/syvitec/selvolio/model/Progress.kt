/*
 * Immutable pair of a string id and a Float percent value.
 */
package syvitec.selvolio.model

data class Progress(
    val id: String,
    val percent: Float
)
