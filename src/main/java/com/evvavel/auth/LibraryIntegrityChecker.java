/*
 * Checks the app's native library files by hashing each one and comparing the hex digest with
 * accepted values. checkLibraries walks libraryEntries and has readLibraryBytes load each named
 * file from the native library directory. It passes the bytes to digestHex and compares the digest
 * through the null-tolerant equalsIgnoreCase. Only a readable file whose digest matches none of
 * its accepted values makes the check fail.
 */
package com.evvavel.auth;

import android.content.Context;

import gun0912.tedimagepicker.BR;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class LibraryIntegrityChecker {

    /**
     * Returns true when context is null or an exception escapes the loop. An entry whose file is
     * absent or unreadable, or whose digest cannot be computed, is skipped rather than counted as
     * a mismatch.
     */
    public static boolean checkLibraries(Context context) {
        boolean result;

        if(context == null)
            return true;

        try {
            for(StringTuple StringTupleObj : libraryEntries) {
                byte[] data = readLibraryBytes(context, StringTupleObj.key);
                if(data != null) {
                    String hash = digestHex(data);
                    if(hash != null) {
                        // An entry fails only when all three candidates differ, and a null
                        // candidate never matches, so an entry can carry fewer than three accepted
                        // hashes.
                        if((equalsIgnoreCase(StringTupleObj.value, hash) == false) &&
                                (equalsIgnoreCase(StringTupleObj.tag, hash) == false) &&
                                (equalsIgnoreCase(StringTupleObj.extra, hash) == false))
                            return false;
                    }
                }
            }
            result = true;
        } catch(Exception e) {
            result = true;
        }
        return result;
    }

    private static boolean equalsIgnoreCase(String aStr, String bStr) {
        if((aStr == null) || (bStr == null))
            return false;
        else
            return aStr.equalsIgnoreCase(bStr);
    }

    // Reads all bytes of the named file in the app's native library directory
    private static byte[] readLibraryBytes(Context context, String fileName) {
        if((context == null) || (fileName == null))
            return null;

        byte[] libraryBytes = null; FileInputStream libraryFileStream = null;
        // The file name is appended to nativeLibraryDir, joined by the string returned from
        // BR.IIiIiIiIii.
        String libraryPath = context.getApplicationInfo().nativeLibraryDir + syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("") +  fileName;
        try {
            File libraryFile = new File(libraryPath);
            if(libraryFile.isFile()) {
                libraryFileStream = new FileInputStream(libraryFile);
                libraryBytes = new byte[libraryFileStream.available()];
                libraryFileStream.read(libraryBytes);
            }
        } catch(Exception e) {
        } finally {
            // Closing in finally releases the stream even when reading throws, and a failure while
            // closing is ignored.
            if(libraryFileStream != null)
                try { libraryFileStream.close(); } catch(Exception e) { }
        }

        // Stays null when the path is not a regular file or the stream cannot be opened.
        return libraryBytes;
    }

    private static String digestHex(byte[] data) {
        if(data == null)
            return null;

        try {
            // The algorithm name comes from BR.IIiIiIiIii, and an unknown name throws, which makes
            // this method return null.
            MessageDigest digest = MessageDigest.getInstance(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""));
            digest.update(data);

            byte[] digestBytes = digest.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++)
                sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));

            // Digits are uppercased, although checkLibraries compares them ignoring case.
            return sb.toString().toUpperCase();
        } catch(Exception e) {
            return null;
        }
    }

    // Library file names with their accepted hash values
    private static final StringTuple libraryEntries[] = {
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
            new StringTuple(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), null, BR.IIiIiIiIii(""), syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("")),
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
            new StringTuple(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), null, BR.IIiIiIiIii(""), syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("")),
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
            new StringTuple(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), null, BR.IIiIiIiIii(""), syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("")),
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
            new StringTuple(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), null, BR.IIiIiIiIii(""), syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("")),
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
            new StringTuple(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), null, BR.IIiIiIiIii(""), syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("")),
            new StringTuple(BR.IIiIiIiIii(""), null, syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""), BR.IIiIiIiIii("")),
    };
}
