/*
 * Builds a prompt dialog with a single-line text field and no way to dismiss it except its button.
 * The constructor prepares the builder and the input, setPositiveButton attaches the handler that
 * hands back the typed text, and show displays the dialog with a tinted button centered in the
 * window. The button must be set before show, because later builder changes do not reach a dialog
 * that is already shown.
 */
package com.peltaro.assistbox.presentation.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;

import com.peltaro.assistbox.CallbackListener;
import com.peltaro.assistbox.util.AlertDialogUtil;

public class LinkNotificationComponent {
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;
    EditText promptInput;

    public LinkNotificationComponent(Activity activity, String title) {
        this.dialogBuilder = AlertDialogUtil.createAlertDialogBuilder(activity);
        this.dialogBuilder.setTitle(title);
        // With cancel disabled, the back key and outside touches leave the dialog open, so the
        // positive button is the way out.
        this.dialogBuilder.setCancelable(false);
        setPromptInput(activity);
    }

    private void setPromptInput(Activity activity) {
        if (this.dialogBuilder != null) {
            promptInput = new EditText(activity);
            promptInput.setSingleLine(true);
            promptInput.setTextColor(Color.DKGRAY);
            // The same blue as the button text set in show, applied to the field's underline tint.
            ColorStateList myColorStateList = ColorStateList.valueOf(Color.rgb(0, 153, 255));
            promptInput.setBackgroundTintList(myColorStateList);
            dialogBuilder.setView(promptInput);
        }
    }

    public void setPositiveButton( String label, CallbackListener callbackListener) {
        if (this.dialogBuilder != null) {
            this.dialogBuilder.setPositiveButton(label, (dialog, which) -> {
                dialog.dismiss();
                // The text is read when the button is pressed, so the callback gets whatever the
                // user typed last, possibly an empty string.
                callbackListener.onResponse(promptInput.getText().toString());
            });
        }
    }

    public void show() {
        if (this.dialogBuilder != null) {
            dialogBuilder.create();
            this.alertDialog = dialogBuilder.show();
            // The tint is applied after show because the button only exists once the dialog has
            // been built and displayed.
            this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(Color.rgb(0, 153, 255)));
            Window window = alertDialog.getWindow();
            if(window != null){
                window.setGravity(Gravity.CENTER);
            }
        }
    }

}
