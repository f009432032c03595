/*
 * Reads whole files or streams into memory as byte arrays.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * 读取文件的全部内容
     *
     * @param file 文件
     * @return 文件内容
     * @throws IOException 文件不存在或读取失败
     */
    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readBytes(in);
        } finally {
            // Closed in finally, so the file handle is released even when reading throws.
            in.close();
        }
    }

    /**
     * 读取流的全部内容，不关闭流
     *
     * @param in 输入流
     * @return 流的内容
     * @throws IOException 读取失败
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies up to 4096 bytes per read until end of stream. An empty stream yields an empty
        // array, and the whole content is held in memory.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
