package com.peldaria.gamesdk.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * MIME类型工具类
 */
public class MimeTypes {
    public static final String ANY = "*/*";

    /**
     * 根据文件扩展名获取MIME类型
     *
     * @return 扩展名对应的MIME类型，未知时为 {@link #ANY}
     */
    public static String getMimeType(String filePath) {
        String extension = "";
        // A null path or a path with no dot leaves the extension empty, and "Photo.JPG" gives
        // "jpg".
        int dot = filePath == null ? -1 : filePath.lastIndexOf('.');
        if (dot >= 0) {
            extension = filePath.substring(dot + 1).toLowerCase();
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return TextUtils.isEmpty(type) ? ANY : type;
    }
}
