/*
 * Shows a bare spinning ProgressBar in a dialog that the back key cannot cancel, so the code that
 * shows it must also dismiss it.
 */
package com.milevia.cityparking.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.milevia.cityparking.newxy.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.centerDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
        setCancelable(false);
    }
}
