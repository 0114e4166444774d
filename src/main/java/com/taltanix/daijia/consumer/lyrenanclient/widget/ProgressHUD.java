/*
 * A dialog with a progress bar and a message, laid out from progress_hud. show builds, configures
 * and shows the dialog in one call, then returns it so the caller can dismiss it later.
 */
package com.taltanix.daijia.consumer.lyrenanclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltanix.daijia.consumer.lyrenanclient.R;

public class ProgressHUD extends Dialog {
    public ProgressHUD(Context context) {
        super(context);
    }

    /**
     * 显示一个带提示文字的加载框
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // The no-title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        ((ProgressBar) dialog.findViewById(R.id.progress)).setIndeterminate(indeterminate);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        // cancelListener runs only if cancelable allows the dialog to be cancelled.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
