/*
 * Whole-file read and write with a charset given by name; IO errors are logged only when
 * HTLog.isDebug is set, leaving the write undone or making the read return an empty string.
 */
package com.obmemex.sdklibrary.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtil {

    public static void writeString(String path, String content, String charset) {
        try {
            // Files.write creates the file or truncates an existing one; a missing parent
            // directory raises an IOException.
            Files.write(new File(path).toPath(), content.getBytes(Charset.forName(charset)));
        } catch (IOException e) {
            HTLog.e("writeString error == " + e.getMessage());
        }
    }

    /**
     * 文件不存在或读取失败时返回空字符串
     */
    public static String readString(String path, String charset) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
        } catch (IOException e) {
            HTLog.e("readString error == " + e.getMessage());
            return "";
        }
    }
}
