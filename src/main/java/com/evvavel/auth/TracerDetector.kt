/*
 * Checks whether this process is being debugged or traced. isDebuggerAttached asks the platform.
 * isTracerPresent scans a per-process text file for the first line starting with statusKey, and
 * reports a tracer only when the number after it is positive; any failure yields false. Other
 * classes also call the companion's decodeString.
 */
package com.evvavel.auth

import android.os.Debug
import android.os.Process
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class TracerDetector {
    @Suppress("HardCodedStringLiteral")
    private val statusKey: String = AuthConstants.decode("")

    /**
     * 디버거가 연결되어 있는지 확인합니다.
     * @return 디버거 연결 여부
     */
    fun isDebuggerAttached(): Boolean {
        return Debug.isDebuggerConnected()
    }

    /**
     * 트레이서 존재 여부를 확인합니다.
     * @return 트레이서 존재 여부
     */
    fun isTracerPresent(): Boolean {
        val logger = AppLogger(TracerDetector::class.java, AppSettings.logLevel)

        var br: BufferedReader? = null

        try {
            val myPid = Process.myPid()

            logger.logDebug(AuthConstants.decode("") + "$myPid")

            // The path comes from formatting the decoded pattern with this process id.
            br = BufferedReader(InputStreamReader(FileInputStream(String.format(decodeString(""), myPid))))

            var line: String?
            while (br.readLine().also { line = it } != null) {
                // Requiring a line longer than the key keeps both substring calls below in range.
                if (line != null && line!!.length > statusKey.length) {
                    logger.logDebug(decodeString("") + "$line")
                    if (line!!.substring(0, statusKey.length).equals(statusKey, ignoreCase = true)) {
                        // 키 뒤의 구분 문자 한 개를 건너뛴 값을 읽음
                        val valueText = line!!.substring(statusKey.length + 1).trim { it <= ' ' }
                        // Accepts decimal, 0x-prefixed hex or leading-zero octal; anything else
                        // throws, and the catch below leads to false.
                        val value = Integer.decode(valueText)
                        if (value > 0) {
                            return true
                        }
                        // Only the first matching line counts; a value of zero or below ends the
                        // scan.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            logger.logError(e)
        } finally {
            try {
                br?.close()
            } catch (e: IOException) {
                logger.logError(e)
            }
        }

        return false
    }

    companion object {
        /**
         * 문자열을 뒤에서부터 두 개의 키로 번갈아 XOR하여 복원합니다.
         */
        fun decodeString(x: Any): String {
            // Throws if x is not a String.
            val str: String = x as String
            val encodedChars = CharArray(str.length)
            var i = str.length - 1
            while (i >= 0) {
                // For a length-4 input, indices 3 and 1 use 0x76 and indices 2 and 0 use 0x2e; for
                // length 3, index 0 also uses 0x76.
                encodedChars[i] = (str[i].toInt() xor 0x76).toChar()
                if (i-1 < 0 ) {
                    break
                } else {
                    encodedChars[i-1] = (str[i-1].toInt() xor 0x2e).toChar()
                }
                i -= 2
            }
            val y: String = String(encodedChars)
            return y
        }

        fun decode(x: Any): String = decodeString(x)

    }
}
