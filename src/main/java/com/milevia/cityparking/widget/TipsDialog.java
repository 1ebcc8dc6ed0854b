/*
 * A confirm/cancel dialog. onCreate makes the window background transparent and sets its width to
 * the screen width minus DeviceInfo.dpToPx(80). Each of the two buttons notifies the optional
 * TipsListener and then cancels the dialog.
 */
package com.milevia.cityparking.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.milevia.cityparking.common.DeviceInfo;
import com.milevia.cityparking.newxy.R;

public class TipsDialog extends Dialog {
    private TipsListener listener;

    public TipsDialog(Context context) {
        super(context);
    }

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_tips);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        //全屏,留边距
        layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels - DeviceInfo.dpToPx(getContext(), 80.0F));
        window.setAttributes(layoutParams);
        // The listener runs before cancel(), while the dialog is still showing; with no listener
        // set, the button just closes the dialog.
        findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            if (listener != null) listener.onCancel();
            cancel();
        });
        // Same order as cancel: onConfirm first, then the dialog closes.
        findViewById(R.id.tv_confirm).setOnClickListener(view -> {
            if (listener != null) listener.onConfirm();
            cancel();
        });
    }

    public interface TipsListener {
        void onConfirm();

        void onCancel();
    }
}
