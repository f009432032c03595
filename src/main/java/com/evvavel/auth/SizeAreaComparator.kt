/*
 * Orders Size values by area, computing width times height as Long and returning only the
 * difference's sign.
 */
package com.evvavel.auth

import android.util.Size
import java.util.Comparator
import kotlin.math.sign

/**
 * Orders sizes by their area.
 */
internal class SizeAreaComparator : Comparator<Size> {
    override fun compare(size: Size, size2: Size): Int {
        // Long math keeps 50000 × 50000 = 2.5e9 from overflowing Int.
        return (size.width.toLong() * size.height - size2.width.toLong() * size2.height).sign
    }
}
