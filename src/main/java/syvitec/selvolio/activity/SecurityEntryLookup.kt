/*
 * Gives positional access to the entries of HybridData.securityResourceData as name and number
 * pairs. Each call copies the entries into a new list in iteration order. A null source or an
 * out-of-range index throws.
 */
package syvitec.selvolio.activity

import syvitec.selvolio.model.HybridData

internal object SecurityEntryLookup : (Int) -> Pair<String, Long> {
    override fun invoke(index: Int): Pair<String, Long> = getEntry(index)

    fun getEntry(index: Int): Pair<String, Long> =
        HybridData.securityResourceData!!.toList()[index]
}
