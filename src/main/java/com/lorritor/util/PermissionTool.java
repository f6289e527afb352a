/*
 * Runtime permission helpers for fragments. They request only what is missing, find the first
 * refusal in the result arrays, and explain a refusal with a way to the app's settings page.
 */
package com.lorritor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限
 */
public class PermissionTool {

    /**
     * 申请还没有的权限
     *
     * @return 发出了申请时为 true，结果回到 fragment 的 onRequestPermissionsResult
     */
    public static boolean requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        // Before Android M, permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // The fragment must be attached, since getActivity() performs the check.
            if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // Only the missing permissions are requested, so one already granted is not asked for
        // again.
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * @return 第一个被拒绝的权限，都已授予时为 null
     */
    public static String firstDeniedPermission(String[] permissions, int[] grantResults) {
        // The arrays are parallel, index by index. Empty arrays, as from an interrupted request,
        // give null.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            }
        }
        return null;
    }

    /**
     * 权限被拒绝：可去设置页开启，两个按钮都再交给 onClick
     */
    public static void showPermissionDeniedDialog(final Activity activity, String permission, final DialogInterface.OnClickListener onClick) {
        // The dialog is not cancelable, so one of the two buttons must be chosen. Both reach
        // onClick, and which tells them apart.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("未获得权限：" + permission + "，请在设置中开启")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                        onClick.onClick(dialog, which);
                    }
                })
                .setNegativeButton("取消", onClick)
                .show();
    }
}
