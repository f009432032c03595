/*
 * Collects static helpers for an app's integrity and storage work: AES text encryption keyed by a
 * SHA-256 digest, SHA-256 hashing of files and of the app's signing certificate, paired
 * file-and-preferences string storage, and selective zip extraction. en_de builds its key through
 * _digest and BytesUtil.subBytes, and unzip picks entries by names from Const. saveToFile and
 * readToFile share the "cg" preferences file, so a value can still be read back when the private
 * file is missing. Failures are mostly printed or logged and turned into null, an empty string or
 * an IllegalArgumentException.
 */
package dorlato.codeguard.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BtwUtil {

    /**
     * Runs AES/CBC/PKCS5Padding with both key and IV derived from the SHA-256 of key. mode picks
     * the direction, and any other value returns an empty string. Encryption returns Base64 text,
     * and decryption expects Base64 text.
     */
    public static String en_de(int mode, String key, String body) throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = cipher.getBlockSize();
        // The key text is hashed to exactly 32 bytes, so a key of any length works; its bytes come
        // from the platform default charset.
        byte[] tmp = _digest("SHA-256", key.getBytes());
        byte[] keyBytes, ivBytes;

        // A 32-byte block uses the whole digest as both key and IV. Otherwise bytes 0 to 15 become
        // a 128-bit AES key and bytes 16 to 31 the IV, so one key string always yields the same
        // key and IV pair.
        if(blockSize == 32)
        {
            keyBytes = tmp.clone();
            ivBytes = tmp.clone();
        } else
        {
            keyBytes = BytesUtil.subBytes(tmp, 0, 16);
            ivBytes = BytesUtil.subBytes(tmp, 16);
        }

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        try {
            String result;

            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                // Both branches convert between text and bytes with the default charset, so
                // encrypting and decrypting sides need matching charsets for text to round-trip.
                result = Base64.encode(cipher.doFinal(body.getBytes()));
            } else if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                byte[] decdata = cipher.doFinal(Base64.decode(body));
                result = new String(decdata);
            } else {
                result = "";
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * An unknown algorithm name is rethrown as IllegalArgumentException, so callers need no
     * checked exception handling.
     */
    public static byte[] _digest(String algorithm, byte[] input) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e.toString());
        }

        md.reset();
        md.update(input);
        return md.digest();
    }

    /**
     * Reads the file into one buffer sized by available(), hashes it with SHA-256 and returns the
     * digest as Base64; any error is printed and yields null.
     */
    public static String fileToHash(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] digest = new byte[fis.available()];
            fis.read(digest);
            fis.close();

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(digest);
            digest = md.digest();

            return Base64.encode(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same steps as fileToHash, but the digest is rendered through HexUtil.toString.
     */
    public static String fileToHashHex(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] digest = new byte[fis.available()];
            fis.read(digest);
            fis.close();

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(digest);
            digest = md.digest();

            return HexUtil.toString(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value is also stored in the "cg" preferences under fileName as key, and commit writes it
     * synchronously. Both writes share one try, so a failure while writing the file also skips the
     * preference copy.
     */
    public static void saveToFile(Context ctx, String fileName, String str) {
        FileOutputStream fps;
        try {
            fps = ctx.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            fps.write(str.getBytes());
            fps.close();

            ctx.getSharedPreferences("cg", Context.MODE_PRIVATE).edit().putString(fileName, str).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without separators, so stored text "a\nb" comes back as "ab". A missing or
     * unreadable file is printed and leaves an empty result.
     */
    public static String readToFile(Context ctx, String fileName) {

        StringBuilder returnString = new StringBuilder();
        FileInputStream fIn;
        InputStreamReader isr;
        String inputString;
        BufferedReader inputReader;


        try {
            fIn = ctx.openFileInput(fileName);
            isr = new InputStreamReader(fIn);
            inputReader = new BufferedReader(isr);

            while ((inputString = inputReader.readLine()) != null) {
                returnString.append(inputString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // fall back to the copy kept in shared preferences
        if(TextUtils.isEmpty(returnString.toString())){
            // An empty file and a missing file both reach this point; with no preference entry
            // either, the method returns an empty string.
            returnString.append(ctx.getSharedPreferences("cg", Context.MODE_PRIVATE).getString(fileName, ""));
        }

        return returnString.toString();
    }

    /**
     * Extracts into targetPath only the entries whose path contains one of three names from Const.
     * Errors are logged and the method returns normally, so files already written stay in place.
     */
    public static void unzip(String zipFileName, String targetPath) {
        int BUFFER = 1024;
        ZipInputStream zin = null;
        BufferedOutputStream out = null;
        ZipEntry ze = null;
        byte buffer[] = new byte[BUFFER];

        try {
            // Each entry path is built by plain concatenation with targetPath, so the separator
            // must already be there.
            if (!targetPath.endsWith(File.separator))
                targetPath += File.separator;

            File targetDir = new File(targetPath);
            if(!targetDir.isDirectory())
                targetDir.mkdirs();
            // The trailing separator keeps a sibling such as "/data/out2" from passing the prefix
            // test for "/data/out".
            String canonicalTarget = targetDir.getCanonicalPath() + File.separator;

            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName), BUFFER));
            try {
                while ((ze = zin.getNextEntry()) != null) {
                    String entryName = targetPath + ze.getName();

                    // only the signature, manifest and dex entries are extracted
                    if (entryName.contains(Const.cert_sf()) || entryName.contains(Const.classes_dex()) || entryName.contains(Const.MANIFEST_MF())) {
                        BtwLog.d("unzip = " + entryName);

                        File targetFile = new File(entryName);
                        // Entries whose resolved path leaves the target directory, for example a
                        // name beginning with "../", are logged and skipped.
                        if (!targetFile.getCanonicalPath().startsWith(canonicalTarget)) {
                            BtwLog.e("Unzip entry outside target : " + ze.getName());
                            continue;
                        }
                        if (ze.isDirectory()) {
                            if (!targetFile.isDirectory())
                                targetFile.mkdirs();
                        }
                        else {
                            File parent = targetFile.getParentFile();
                            if(parent != null && !parent.isDirectory())
                                parent.mkdirs();

                            out = new BufferedOutputStream(new FileOutputStream(targetFile, false), BUFFER);
                            try {
                                int read = 0;
                                while ((read = zin.read(buffer, 0, BUFFER)) != -1)
                                    out.write(buffer, 0, read);
                                // If reading fails, the finally block still flushes and closes the
                                // output file.
                                zin.closeEntry();
                            } finally {
                                out.flush();
                                out.close();
                            }
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            BtwLog.e("Unzip exception : " + e.getMessage());
        }
    }

    /**
     * Returns the SHA-256 of the first signing certificate's X.509 encoding as HexUtil text. A
     * failed package, certificate or algorithm lookup gives an empty string; other runtime errors
     * are not caught.
     */
    public String getX509(Context ctx) {

        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(c.getEncoded());

            byte[] digest = md.digest();
            return HexUtil.toString(digest);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

}
