/*
 * Pairs a byte array with the file it is meant for, and compares, hashes and prints the array by
 * its contents rather than by its identity.
 */
package syvitec.selvolio.model

import java.io.File

class WriteFileFromByteArr(val byteArr: ByteArray, val destFile: File) {

        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as WriteFileFromByteArr

                // Array == compares references, so contentEquals is what lets two instances
                // holding equal bytes count as equal.
                if (!byteArr.contentEquals(other.byteArr)) return false
                if (destFile != other.destFile) return false

                return true
        }

        override fun hashCode(): Int {
                var result = byteArr.contentHashCode()
                result = 31 * result + destFile.hashCode()
                return result
        }

        override fun toString(): String {
                return "WriteFileFromByteArr(byteArr=${byteArr.contentToString()}, destFile=$destFile)"
        }
}
