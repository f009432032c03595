/*
 * Pairs an optional id with a required integer message code.
 */
package syvitec.selvolio.model

data class WebviewStatus(
        val id: String? = null,
        val message: Int
)
