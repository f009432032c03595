/*
 * Bundles a finish status, zip path, output directory and optional error report.
 */
package syvitec.selvolio.model

import syvitec.selvolio.error.ErrorReport

data class Unzip (
        val finishStatus: Int = 0,
        val zipFile: String? = null,
        val outputDir: String? = null,
        val error: ErrorReport? = null
)
