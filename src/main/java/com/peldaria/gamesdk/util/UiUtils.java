/*
 * Static UI helpers: dp and pixel conversion with rounding, showing and hiding the soft keyboard,
 * one reused Toast for all messages, Play market intents, resource lookups, view position and
 * centre calculation, and resizing a child's LayoutParams by the type of its parent. The static
 * toast field is the only shared state, and showToast and showToastById synchronize on the class
 * to update it. setLayoutWidth and setLayoutHeight both route through setLayoutSize.
 */
package com.peldaria.gamesdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

/**
 * UI控件工具类
 */
public final class UiUtils {
    /**
     * 不允许实例化
     */
    private UiUtils() {
    }

    /**
     * 像素转dp
     *
     * @param context context
     * @param pxValue 像素值
     * @return dp值
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest dp, for example 45 px
        // at density 2.0 gives 22.5 + 0.5 = 23.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 显示输入键盘
     *
     * @param context       context
     * @param focusViewItem 需要输入的editText
     */
    public static void showKeyboard(Context context, View focusViewItem) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 ask for the keyboard with no extra show options; the view should be the one that
        // has input focus.
        imm.showSoftInput(focusViewItem, 0);
    }

    /**
     * 隐藏输入键盘
     *
     * @param context context
     * @param view    view
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token chooses which window's keyboard to hide, so the view must be
            // attached to a window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * dp转像素
     *
     * @param context context
     * @param dpValue dp值
     * @return 像素值
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px after truncation.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Toast
     */
    private static Toast toast;

    /**
     * 显示Toast
     *
     * @param context context
     * @param text    正文
     */
    public static synchronized void showToast(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }

        // The Toast is created once with the first context given and kept in the static field;
        // later calls only change its text, so a new message replaces the one showing.
        if (toast == null) {
            synchronized (UiUtils.class) {
                toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            }
        }

        toast.setText(text);
        toast.show();
    }

    /**
     * 显示Toast
     *
     * @param context context
     * @param resId   String资源Id
     */
    public static synchronized void showToastById(Context context, int resId) {
        // A resource that resolves to an empty string shows nothing; calling the synchronized
        // showToast from here works because the class lock is reentrant.
        if (context == null) {
            return;
        }

        String text = context.getResources().getString(resId);
        if (!TextUtils.isEmpty(text)) {
            showToast(context, text);
        }
    }

    /**
     * 调转应用市场评分
     *
     * @param context context
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        // Opens the market page for the calling app's own package.
        UiUtils.openMarket(context, packageName);
    }

    /**
     * 调转应用市场
     *
     * @param context     context
     * @param packageName 包名
     */
    public static void openMarket(Context context, String packageName) {
        if (context == null) {
            return;
        }

        //调转谷歌应用市场
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme is handled by an installed app store; when none is present the
        // ActivityNotFoundException is ignored and nothing opens.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 没有可用的应用市场时忽略
        }
    }

    public static int getColor(Context context, int resId) {
        return context.getResources().getColor(resId);
    }

    public static ColorStateList getColorStateList(Context context,int resId) {
        return context.getResources().getColorStateList(resId);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getFormattedString(Context context, int resId, Object... formatArgs) {
        // formatArgs fill the resource string's placeholders with String.format rules.
        return context.getString(resId, formatArgs);
    }

    public static String[] getStringArray(Context context, int resId) {
        return context.getResources().getStringArray(resId);
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getInteger(Context context, int resId) {
        return context.getResources().getInteger(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    public static int[] getWindowLocation(View view) {
        // Index 0 holds x and index 1 holds y; a null view gives {0, 0}.
        int[] outLocation = new int[2];
        if (view != null) {
            view.getLocationInWindow(outLocation);
        }
        return outLocation;
    }

    public static int[] getScreenLocation(View view) {
        int[] outLocation = new int[2];
        if (view != null) {
            view.getLocationOnScreen(outLocation);
        }
        return outLocation;
    }

    public static int[] getCenterInWindow(View view) {
        int[] outLocation = new int[2];
        if (view != null) {
            view.getLocationInWindow(outLocation);
            // Centre equals top-left plus half the measured size with integer division, for
            // example a 51x20 view at (100, 40) gives (125, 50); before the view is measured the
            // sizes are 0 and the corner is returned.
            outLocation[0] = outLocation[0] + view.getMeasuredWidth() / 2;
            outLocation[1] = outLocation[1] + view.getMeasuredHeight() / 2;
        }
        return outLocation;
    }

    public static int[] getCenterOnScreen(View view) {
        int[] outLocation = new int[2];
        if (view != null) {
            view.getLocationOnScreen(outLocation);
            // Same as getCenterInWindow but in screen coordinates.
            outLocation[0] = outLocation[0] + view.getMeasuredWidth() / 2;
            outLocation[1] = outLocation[1] + view.getMeasuredHeight() / 2;
        }
        return outLocation;
    }

    /**
     * 设置LayoutParams的宽度
     *
     * @param targetChild  目标View
     * @param newSize      新宽度
     * @param parentLayout 父布局
     */
    public static void setLayoutWidth(View targetChild, int newSize, View parentLayout) {
        setLayoutSize(targetChild, true, newSize, parentLayout);
    }

    /**
     * 设置LayoutParams的高度
     *
     * @param targetChild  目标View
     * @param newSize      新高度
     * @param parentLayout 父布局
     */
    public static void setLayoutHeight(View targetChild, int newSize, View parentLayout) {
        setLayoutSize(targetChild, false, newSize, parentLayout);
    }

    /**
     * 设置LayoutParams的宽度或高度
     *
     * @param targetChild  目标View
     * @param isWidth      是否为宽
     * @param newSize      新宽度或高度
     * @param parentLayout 父布局
     */
    public static void setLayoutSize(View targetChild, boolean isWidth, int newSize, View parentLayout) {
        // parentLayout chooses which LayoutParams subclass is created or cast; it is never changed
        // itself.
        if (targetChild == null || parentLayout == null) {
            return;
        }
        boolean isNewLayoutParams = false;
        ViewGroup.LayoutParams lp = targetChild.getLayoutParams();
        if (lp == null) {
            isNewLayoutParams = true;
        }
        // TableLayout extends LinearLayout, so it is excluded here to reach its own branch further
        // down.
        if (parentLayout instanceof LinearLayout && !(parentLayout instanceof TableLayout)) {
            if (isWidth) {
                if (isNewLayoutParams) {
                    // A new LayoutParams sets only the requested dimension and leaves the other as
                    // WRAP_CONTENT.
                    lp = new LinearLayout.LayoutParams(newSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    ((LinearLayout.LayoutParams) lp).width = newSize;
                }
            } else {
                if (isNewLayoutParams) {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, newSize);
                } else {
                    ((LinearLayout.LayoutParams) lp).height = newSize;
                }
            }
        } else if (parentLayout instanceof RelativeLayout) {
            if (isWidth) {
                if (isNewLayoutParams) {
                    lp = new RelativeLayout.LayoutParams(newSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    ((RelativeLayout.LayoutParams) lp).width = newSize;
                }
            } else {
                if (isNewLayoutParams) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, newSize);
                } else {
                    ((RelativeLayout.LayoutParams) lp).height = newSize;
                }
            }
        } else if (parentLayout instanceof FrameLayout) {
            if (isWidth) {
                if (isNewLayoutParams) {
                    lp = new FrameLayout.LayoutParams(newSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    ((FrameLayout.LayoutParams) lp).width = newSize;
                }
            } else {
                if (isNewLayoutParams) {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, newSize);
                } else {
                    ((FrameLayout.LayoutParams) lp).height = newSize;
                }
            }
        } else if (parentLayout instanceof TableLayout) {
            if (isWidth) {
                if (isNewLayoutParams) {
                    lp = new TableLayout.LayoutParams(newSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    ((TableLayout.LayoutParams) lp).width = newSize;
                }
            } else {
                if (isNewLayoutParams) {
                    lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, newSize);
                } else {
                    ((TableLayout.LayoutParams) lp).height = newSize;
                }
            }
        }

        // New params are applied through setLayoutParams, which lays the view out again; params
        // changed in place need requestLayout to take effect. If the parent matches none of the
        // four types and the child had no params, lp is still null and nothing changes.
        if (isNewLayoutParams) {
            if (lp != null) {
                targetChild.setLayoutParams(lp);
            }
        } else {
            targetChild.requestLayout();
        }
    }
}
