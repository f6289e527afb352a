/*
 * Static helpers that build and show modal MaterialDialog dialogs, and cancelable(false) means
 * only their buttons close them. The exit dialog finishes the calling activity on confirm, while
 * the message dialog just dismisses itself.
 */
package soldeza.soft.ytsl.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class CommonUI {
    public static void showExitDialog(Context context)
    {
        MaterialDialog materialDialog=new MaterialDialog.Builder(context)
                .title("提示")
                .content("确定要退出以太森林？")
                .cancelable(false)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // The context passed to showExitDialog must be an Activity, or this cast
                    // throws when the confirm button is tapped.
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ((Activity)context).finish();
                    }
                })
                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Dismissing only closes the dialog and leaves the activity running.
                        dialog.dismiss();
                    }
                })
                .build();
        materialDialog.show();
    }
    /**
     * Shows title and msg with a single confirm button that only dismisses the dialog, so callers
     * get no callback.
     */
    public static void showMessageDialog(Context context,String title,String msg)
    {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(msg)
                .positiveText("确定")
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
