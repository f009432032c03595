/*
 * Read-only holder where every field is required, including the ErrorReport, which cannot be null.
 */
package syvitec.selvolio.model

import syvitec.selvolio.error.ErrorReport
import java.io.File

data class DownloadAndUnzip(
    val url: String,
    val destPath: String,
    val zipFile: File,
    val resultHandler: Int,
    val status: Int,
    val error: ErrorReport
)
