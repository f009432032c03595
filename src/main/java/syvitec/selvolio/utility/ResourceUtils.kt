/*
 * Helpers that decide whether a local file gets encrypted and whether a resource URL is excluded
 * from encryption, reading settings from HybridConfig and HybridData. isForEncryption combines the
 * global switch, the WebSquare engine path, the asset list, the extension filter and the folder
 * rule table. isResourceEncryptionExcluded strips the storage path or server URL and splits the
 * rest into folder and file name. It then checks the exception table by folder prefix and
 * extension, falling back to the plain extension filter, and inverts the answer when resources are
 * local.
 */
package syvitec.selvolio.utility

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import java.io.File

/**
 * Relative URLs get the server URL in front, e.g. serverUrl "S" and "/a.js" give "S/a.js"; already
 * prefixed URLs pass through unchanged.
 */
internal fun normalizeUrl(url: String): String {
    if(!url.startsWith(HybridConfig.serverUrl))
        return "${HybridConfig.serverUrl}${url}"
    else
        return url
}

internal fun normalizeContentType(contentType: String) : String {
    // Keeps only the media type, e.g. "text/html; charset=utf-8" gives "text/html".
    return contentType.split(";")[0]
}

internal fun isForEncryption(file: File): Boolean {
    // When encryption is on, assetFileList must already be loaded, since it is read with !! once
    // the WebSquare check passes.
    return if(!HybridConfig.fileEncryption) false
    else !file.isWebSquarePath() &&
            !HybridData.assetFileList!!.contains(file.absolutePath) &&
            file.isEncryptionExtension() &&
            file.isEncryptionPath()
}

/**특정 확장자로 끝나는지 체크하는 함수*/
internal fun File.isEncryptionExtension() : Boolean {
    // Extensions are compared without the dot and filters are trimmed, so " js" matches "a.js"; a
    // null filter list gives false.
    HybridData.fileEncryptionFilter?.let { filters ->
        filters.forEach { filter ->
            if (this.extension == filter.trim()) return true
        }
    } ?: return false
    return false
}

/**특정 폴더 이하에 있는지 체크하는 함수*/
internal fun File.isEncryptionPath() : Boolean {
    return HybridData.fileEncryptionRuleTable?.let { table ->
        table.asSequence().filter { entry ->
            var key = entry.key
            key = key.removePrefix("/").removeSuffix("/")
            // Keys are stripped of slashes, so "/docs/" and "docs" both match files under
            // storagePath + "docs/".
            absolutePath.startsWith("${HybridData.storagePath}$key/")
        }
        .toList()
        .let { filter ->
            when(filter.size) {
                0 -> {
                    //결과가 없을 경우 false
                    false
                }
                1 -> {
                    //결과가 하나라면 구분을 상태값을 구분
                    filter[0].value == "accept"
                }
                else -> {
                    //복수 결과가 있을 경우, 암호화 대상에서 제외해야하는 경로(reject)가 없다면 암호화 대상
                    filter.none { it.value == "reject" }
                }
            }
        }
    } ?: false
}

/**
 * Only the websquare framework type (case-insensitive) is checked; the path relative to
 * storagePath is compared with the engine path, ignoring leading slashes.
 */
private fun File.isWebSquarePath(): Boolean =
        when(HybridConfig.frameworkType.lowercase()) {
            "websquare" -> this.absolutePath.removePrefix("file://")
                .removePrefix(HybridData.storagePath)
                .removePrefix("/")
                .startsWith(HybridConfig.resourceLocationEnginePath.removePrefix("/"))
            else -> false
        }

fun isResourceEncryptionExcluded(url: String?) : Boolean {
    // E.g. storagePath + "res/js/a.js" gives location "res/js/" and file "a.js"; without a slash
    // the location is "" and the file is the whole string.
    var targetLocation = url?.removePrefix(HybridData.storagePath)
        ?.removePrefix(HybridConfig.serverUrl)
    val resourceLocation = targetLocation?.run {
        substring(0, this.lastIndexOf("/")+1)
    }
    val resourceFile = targetLocation?.run {
        substring(this.lastIndexOf("/")+1)
    }

    if(HybridData.resourceLocationIsLocal) {
        //로컬 경로라면 제외로직 반대로
        return !if(matchesExceptionTablePrefix(resourceLocation)) {
            if(countPrefixMatchingRules(resourceLocation) == 0)
                // A matching last row with an empty filter returns false here directly, skipping
                // the inversion below.
                return false

            matchesExceptionTable(resourceLocation, resourceFile)
        }
        else {
            matchesExceptionFilter(resourceFile)
        }
    }
    else {
        //기본 제외 로직
        return if(matchesExceptionTablePrefix(resourceLocation)) {
            // An empty filter on the last matching row excludes every file under that folder.
            if(countPrefixMatchingRules(resourceLocation) == 0) return true
            matchesExceptionTable(resourceLocation, resourceFile)
        }
        else matchesExceptionFilter(resourceFile)
    }
}

private fun matchesExceptionFilter(file: String?): Boolean {
    // The leading dot in a filter is optional: "js" and ".js" both match "a.js".
    return HybridData.resourceLocationExceptionFilter.any { file?.endsWith(".${it.removePrefix(".")}")!! }
}

//resourceLocation을 가지고 있는 row가 있고, resourceFile이 그 row의 filter 조건에 포함되면 return true
private fun matchesExceptionTable(targetLocation: String?, resourceFile: String?): Boolean {
    return HybridData.resourceLocationExceptionTable.any { row ->
        targetLocation?.startsWith(row.location)!! and row.filter.any { resourceFile?.endsWith(".${it.removePrefix(".")}")!! }
    }
}

//테이블의 row중 resourceLocation을 가지고 있는 row가 있는지 검사
private fun matchesExceptionTablePrefix(targetLocation: String?): Boolean {
    return HybridData.resourceLocationExceptionTable.any { targetLocation?.startsWith(it.location)!! }
}

//입력받은 location을 prefix로 갖는 Row중 마지막 row의 filter 길이를 return
private fun countPrefixMatchingRules(targetLocation: String?): Int {
    // Callers only reach this after a prefix match, so the list is non-empty; the last matching
    // row in table order decides.
    return HybridData.resourceLocationExceptionTable
        .filter { row -> targetLocation?.startsWith(row.location)!! }.let { it[it.lastIndex] }.filter.size
}
