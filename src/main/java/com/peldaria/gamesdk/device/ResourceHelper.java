/*
 * Looks up resource ids by name at runtime through reflection on the app's generated R class, and
 * wraps that lookup for strings, layouts, view ids and colours. It also decodes bitmaps from the
 * assets folder through the class loader. Every getter goes through getResourceId, which returns 0
 * when the R class, the type class or the field cannot be found.
 */
package com.peldaria.gamesdk.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.peldaria.gamesdk.util.UiUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public class ResourceHelper {

    private static final String TAG = "KKGameSDK " + ResourceHelper.class.getSimpleName();

    public static final String idType = "id";
    public static final String layoutType = "layout";
    public static final String drawableType = "drawable";
    public static final String stringType = "string";
    public static final String colorType = "color";

    public static int getResourceId(Context context, String type, String name) {
        int id = 0;
        //获取包名
        String packageName = context.getPackageName();
        try {
            //从R文件中获取内部类class
            @SuppressWarnings("rawtypes")
            Class rCls = Class.forName(packageName + ".R");
            //获取R中类列表
            @SuppressWarnings("rawtypes")
            Class[] classes = rCls.getClasses();

            @SuppressWarnings("rawtypes")
            Class typeCls = null;

            Log.d(TAG, "getResourceId() returned: " + Arrays.toString(classes));
            for (int i = 0; i < classes.length; i++) {
                // Nested class names have the form <package>.R$string; the part after "$" is
                // compared with type, for example "string".
                String className = classes[i].getName().split("\\$")[1];
                if (className.equals(type)) {
                    typeCls = classes[i];
                    break;
                }
            }
            if (typeCls != null) {
                // getField needs a public field named exactly as the key; getInt reads it as a
                // static field, so the object passed is ignored.
                Field fId = typeCls.getField(name);
                id = fId.getInt(typeCls);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }


    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        Bitmap bm = null;
        try {
            ClassLoader classLoader = context.getClass().getClassLoader();
            // Reads "assets/<fileName>" as a class-loader resource, not through AssetManager.
            // Returns null if decoding fails. The stream is closed afterwards.
            try (InputStream in = classLoader.getResourceAsStream("assets/" + fileName)) {
                bm = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    public static String getString(Context context, String key) {
        // An unknown key resolves to id 0, which is then passed on to UiUtils.getString.
        return UiUtils.getString(context, getResourceId(context, stringType, key));
    }


    /**
     * 格式化文本
     */
    public static String getFormattedString(Context context, String key, Object... format) {
        return UiUtils.getFormattedString(context, getResourceId(context, stringType, key), format);
    }

    public static int getLayoutId(Context context, String key) {
        return getResourceId(context, layoutType, key);
    }

    public static int getViewId(Context context, String key) {
        return getResourceId(context, idType, key);
    }

    public static int getColorId(Context context, String key) {
        return getResourceId(context, colorType, key);
    }
}
