/*
 * Like Unzip, but carries a BufferedInputStream in place of a zip path.
 */
package syvitec.selvolio.model

import syvitec.selvolio.error.ErrorReport
import java.io.BufferedInputStream

data class UnzipStream (
        val finishStatus: Int = 0,
        val bufferedStream: BufferedInputStream? = null,
        val outputDir: String? = null,
        val error: ErrorReport? = null
)
