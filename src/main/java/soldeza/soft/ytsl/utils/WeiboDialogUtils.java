/*
 * Builds a loading dialog from the dialog_loading layout, puts the caller's text in it and shows
 * it at once. closeDialog dismisses a dialog only when it is non-null and still showing, so
 * calling it on null or on an already closed dialog does nothing.
 */
package soldeza.soft.ytsl.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import soldeza.soft.ytsl.R;

/**
 * 加载中对话框
 */
public class WeiboDialogUtils {

    /**
     * 创建并显示加载对话框
     *
     * @param context 上下文
     * @param msg     提示文字
     * @return 显示中的对话框
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        Dialog loadingDialog = new Dialog(context);
        // The back key may cancel the dialog, but a touch outside it does not.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(view);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * 关闭对话框
     *
     * @param dialog 对话框
     */
    public static void closeDialog(Dialog dialog) {
        // Both checks are needed: null skips the call entirely, and a dialog that is no longer
        // showing is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
