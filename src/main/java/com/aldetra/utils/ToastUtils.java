/*
 * Shows a toast built from a custom layout, with the given message in its text view. The work is
 * posted through runOnUiThread, so the method can be called from any thread.
 */
package com.aldetra.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetra.gazeta.ua.R;

public class ToastUtils {

    public static void showToast(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = activity.getLayoutInflater();
                View toastRoot = inflater.inflate(R.layout.toast_layout, null);
                Toast toast = new Toast(activity.getApplicationContext());

                toast.setView(toastRoot);

                // The inflated toast_layout must contain a TextView with the id ToastTextView.
                TextView text = (TextView) toastRoot.findViewById(R.id.ToastTextView);

                text.setText(message);

                toast.show();
            }
        });
    }

}
