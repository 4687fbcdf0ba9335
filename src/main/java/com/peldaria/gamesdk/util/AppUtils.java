/*
 * Static helpers for null-tolerant list and array access and conversion, string-to-number parsing
 * with fallbacks, JSON-to-ContentValues copying, window fullscreen and status bar flags, VIEW
 * intents for files, APKs and URLs, package and task queries, regex matching and reading streams
 * or files into memory. Many methods return null, a default value or do nothing on null or
 * out-of-range input instead of throwing. isValidIndex is the shared bounds check behind getItem
 * and removeItem. readFileString builds on readFileBytes, which builds on readAllBytes. The class
 * holds no state, and its constructor throws so it is never instantiated.
 */
package com.peldaria.gamesdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 应用工具类
 */
public final class AppUtils {
    /**
     * 不允许实例化
     */
    private AppUtils() {
        // Throwing here also stops an instance being created through reflection, which would
        // bypass the private modifier.
        throw new AssertionError("No instances.");
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * A call with no arguments passes an array of length 0, so it returns true.
     */
    public static boolean isEmptyObjects(Object... list) {
        return list == null || list.length == 0;
    }

    public static <T> T getItem(List<?> list, int position) {
        if (isValidIndex(list, position)) {
            // The cast is unchecked; a wrong T shows up as a ClassCastException where the caller
            // assigns the result, not here.
            return (T) list.get(position);
        }
        return null;
    }

    public static String getStringAt(String[] array, int position) {
        // Null is the fallback, so null means either an out-of-range index or a null element.
        return getStringOrDefault(array, position, null);
    }

    public static String getStringOrDefault(String[] list, int position, String defaultValue) {
        // Out-of-range cases are logged only when Logger.DEBUG is set; for example a 3-element
        // array with position 3 logs "length=3, position=3" and returns defaultValue.
        if (list == null || position < 0 || position >= list.length) {
            if (Logger.DEBUG) {
                Logger.debug("array:"
                        + (list == null ? "null" : ("length=" + list.length))
                        + ", position=" + position);
            }
            return defaultValue;
        }
        return list[position];
    }

    public static int getSize(List<?> list) {
        // A null list counts as size 0, so callers can loop without a null check.
        return list == null ? 0 : list.size();
    }

    public static int getLength(String[] list) {
        return list == null ? 0 : list.length;
    }

    public static void removeItem(List<?> list, int position) {
        if (!isValidIndex(list, position)) {
            return;
        }
        // This calls remove(int), so the element is removed by position, never by value.
        list.remove(position);
    }

    private static boolean isValidIndex(List<?> list, int position) {
        // Both bounds are checked, so negative indexes and indexes equal to size are rejected
        // without throwing.
        return list != null && position >= 0 && position < list.size();
    }

    /**
     * Both a null list and an empty list give null rather than an empty array, so callers must
     * check for null.
     */
    public static String[] toStringArray(List<String> strls) {
        if (strls != null) {
            int count = strls.size();
            if (count > 0) {
                String[] result = new String[strls.size()];
                for (int i = 0; i < count; i++) {
                    result[i] = strls.get(i);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * As with toStringArray, an empty array gives null rather than an empty list.
     */
    public static List<String> toList(String[] strings) {
        if (strings != null) {
            int count = strings.length;
            if (count > 0) {
                List<String> result = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    result.add(strings[i]);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Elements are joined by commas with no spaces, for example {1, 2, 3} gives "1,2,3" and an
     * empty array gives "".
     */
    public static String longArrayToString(long[] array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
            if (i > 0) {
                result.append(',');
            }
            result.append(array[i]);
        }
        return result.toString();
    }

    /**
     * Null, empty and unparsable input all give -1, for example "12a" gives -1, so a parsed "-1"
     * can't be told apart from a failure.
     */
    public static long parseLong(String str) {
        long ret = -1;

        if (TextUtils.isEmpty(str)) {
            return ret;
        }

        try {
            ret = Long.valueOf(str);
        } catch (Throwable e) {
            // 解析失败时返回默认值
        }
        return ret;
    }

    public static int parseIntOrDefault(String str, int defaultValue) {
        int ret = defaultValue;

        if (TextUtils.isEmpty(str)) {
            return ret;
        }

        try {
            // Catching Throwable covers both bad format and overflow, for example "2147483648" is
            // above the int range and returns defaultValue.
            ret = Integer.valueOf(str);
        } catch (Throwable e) {
            // 解析失败时返回默认值
        }
        return ret;
    }

    public static long parseLongOrDefault(String str, long defaultValue) {
        long ret = defaultValue;

        if (TextUtils.isEmpty(str)) {
            return ret;
        }

        try {
            ret = Long.valueOf(str);
        } catch (Throwable e) {
            // 解析失败时返回默认值
        }
        return ret;
    }

    /**
     * A null or empty object gives null rather than empty ContentValues.
     */
    public static ContentValues toContentValues(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.length() != 0) {
            ContentValues v = new ContentValues();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                // Every value is stored as text; JSON null arrives from opt as JSONObject.NULL and
                // is stored as the string "null", and nested objects or arrays are stored as their
                // JSON text.
                v.put(key, value == null ? "" : String.valueOf(value));
            }
            return v;
        }
        return null;
    }

    public static boolean isEmptyArray(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isActivityInvalid(Activity activity) {
        // A finishing Activity is treated as unusable, so the window methods below leave it
        // untouched.
        return activity == null || activity.isFinishing();
    }

    public static String urlEncode(String content) {
        if (content == null) {
            return null;
        }
        String result = null;
        try {
            // Form encoding in UTF-8, so "a b&c" becomes "a+b%26c"; null is returned if encoding
            // throws.
            result = URLEncoder.encode(content, "UTF-8");
        } catch (Exception e) {
            // 编码失败时返回null
        }
        return result;
    }

    public static void enterFullScreen(Activity activity) {
        if (isActivityInvalid(activity)) {
            return;
        }
        // FLAG_FULLSCREEN hides the status bar and FLAG_LAYOUT_NO_LIMITS lets the window extend
        // past the screen edges; exitFullScreen removes both flags again.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public static void exitFullScreen(Activity activity) {
        if (isActivityInvalid(activity)) {
            return;
        }
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Only the fullscreen bit is cleared; every other flag in the attributes is kept before
        // they are written back.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setAttributes(params);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public static int getScreenWidth(Context ctx) {
        // The values come from the context's current display metrics, so width and height swap
        // when the orientation changes.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 动态设置状态栏颜色
     *
     * @param activity hostActivity
     * @param color    颜色
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        // 5.0以上修改状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // 由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(color);
        }
    }

    /**
     * 打开文件
     *
     * @param ctx      上下文
     * @param filePath 文件路径
     */
    public static void openFile(Context ctx, String filePath) {
        Intent intent = new Intent();
        setFileIntentData(intent, filePath);
        try {
            // Failures such as having no app for the MIME type are only logged, so the caller gets
            // no signal.
            ctx.startActivity(intent);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    public static void setFileIntentData(Intent intent, String filePath) {
        // 设置intent的Action属性
        intent.setAction(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String type = MimeTypes.getMimeType(filePath);
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.parse("file://" + filePath), type);
        // 设置FLAG_ACTIVITY_NEW_TASK为新开文件打开效果
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * 安装APK
     *
     * @param ctx      上下文
     * @param fileName APK文件路径
     */
    public static void installApk(Context ctx, String fileName) {
        try {
            // Runs chmod in a separate process to give the file mode 644 before the installer
            // opens it; if chmod can't be run this is only logged and installation still proceeds.
            // A null name becomes the text "null".
            Runtime.getRuntime().exec(new String[]{"chmod", "644", String.valueOf(fileName)});
        } catch (IOException e) {
            Logger.debug(e.toString());
        }

        Uri uri = Uri.parse("file://" + fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    /**
     * 获取当前设备的语言
     *
     * @return 设备的语言
     */
    public static String getLanguage(Context ctx) {
        String language = "";
        // Returns "" when the configuration or its locale is null, otherwise a language code such
        // as "en".
        Configuration configuration = ctx.getResources().getConfiguration();
        if (configuration != null) {
            if (configuration.locale != null) {
                language = configuration.locale.getLanguage();
            }
        }
        return language;
    }

    public static void openUrl(Context cxt, String url) {
        if (cxt == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike openFile, exceptions from startActivity are not caught here and reach the caller.
        cxt.startActivity(intent);
    }

    /**
     * 判断指定的Activity是否处于前台
     *
     * @param context   上下文
     * @param className 类名
     * @return true:处于前台；false:不处于前台
     */
    public static boolean isTopActivity(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, and its top activity is compared by its fully qualified
        // class name.
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        if (info != null && info.size() > 0
                && className.equals(info.get(0).topActivity.getClassName())) {
            return true;
        }
        return false;
    }

    @SuppressLint("InlinedApi")
    public static boolean isPackageInstalled(Context cxt, final String pkg) {
        if (cxt == null || TextUtils.isEmpty(pkg)) {
            return false;
        }

        boolean ret = false;

        // MATCH_UNINSTALLED_PACKAGES also lists packages that were uninstalled with their data
        // kept, so those count as installed too.
        int flags = PackageManager.MATCH_UNINSTALLED_PACKAGES;
        try {
            final PackageManager pm = cxt.getPackageManager();
            List<ApplicationInfo> lst = pm.getInstalledApplications(flags);
            for (ApplicationInfo info : lst) {
                if (info == null) {
                    continue;
                }

                if (pkg.equals(info.packageName)) {
                    ret = true;
                    break;
                }
            }
        } catch (Throwable e) {
            // 查询失败时视为未安装
        }

        return ret;
    }

    //正则表达式
    public static boolean regexMatches(String pattern, CharSequence sequence) {
        // The pattern is compiled on each call, and matches() needs the whole sequence to match,
        // so "\\d+" against "12a" is false.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(sequence);
        return m.matches();
    }

    /**
     * Reads in 1 KB chunks until end of stream and returns an empty array for an empty stream; the
     * input stream is left open for the caller to close.
     */
    public static byte[] readAllBytes(InputStream is) {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1 << 10];
            int readCount;
            while (true) {
                try {
                    readCount = is.read(buf, 0, buf.length);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // An IOException mid-read is treated as end of stream, so the bytes read
                    // before it are still returned.
                    readCount = -1;
                }
                if (readCount == -1) {
                    break;
                }
                baos.write(buf, 0, readCount);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            try {
                baos.close();
            } catch (IOException ioe) {
                if (Logger.DEBUG) {
                    ioe.printStackTrace();
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Returns null when the file can't be opened; the stream it opens here is closed in finally on
     * every path.
     */
    public static byte[] readFileBytes(File file) {
        FileInputStream fis = null;
        byte[] result = null;
        try {
            fis = new FileInputStream(file);
            result = readAllBytes(fis);
        } catch (FileNotFoundException e) {
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            // 其他异常同样返回当前结果
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    if (Logger.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static String readFileString(File file) {
        byte[] bytes = readFileBytes(file);
        if (bytes == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return new String(bytes);
    }
}
