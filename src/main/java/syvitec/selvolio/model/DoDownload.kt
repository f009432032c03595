/*
 * All fields default to null or zero, so it builds without arguments.
 */
package syvitec.selvolio.model

import java.io.File

data class DoDownload(
    var url: String? = null,
    var destFile: File? = null,
    var successHandler: Int = 0,
    var failHandler: Int = 0
)
