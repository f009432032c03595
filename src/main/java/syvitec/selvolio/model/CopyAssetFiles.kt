/*
 * Mutable holder whose nullable fields and zero int default allow a no-argument instance.
 */
package syvitec.selvolio.model

import android.content.res.AssetManager

data class CopyAssetFiles(
    var assets: AssetManager? = null,
    var assetRoot: String? = null,
    var destPath: String? = null,
    var msgWhat: Int = 0
)
