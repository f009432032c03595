/*
 * Read-only record except etag, contentType and contentEncoding, which can be reassigned.
 */
package syvitec.selvolio.model

data class DirectDownloadModel(
    val index: String,
    val file: String,
    var etag: String,
    var contentType: String,
    var contentEncoding: String,
    val timeStamp: String
)
