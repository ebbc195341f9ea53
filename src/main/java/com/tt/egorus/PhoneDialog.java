/*
 * A full-screen dialog that hosts the numpad layout with a save button and a cancel button and
 * reports both actions to the PhoneDialogListener given at construction. Views are bound in
 * onCreate, so the buttons exist only after the dialog is first shown. Save reads the numpad's
 * current digits and hands them to the listener.
 */
package com.tt.egorus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

public class PhoneDialog extends Dialog {
    private final PhoneDialogListener listener;
    Button saveNumber;
    Button closeDialog;
    private NumpadView numpad;

    public PhoneDialog(@NonNull Context context, PhoneDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.numpad_container);
        if (getWindow() != null) {
            // Stretches the dialog window over the whole screen; it is skipped when no window is
            // attached.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        saveNumber = findViewById(R.id.save_numpad);
        closeDialog = findViewById(R.id.cancel_numpad);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Only the listener is notified here; the dialog dismisses itself in neither click
            // handler.
            listener.onClose();
            }
        });
        saveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The numpad is looked up on each click, so the value sent is whatever the field
                // holds at that moment.
                numpad = findViewById(R.id.numpad);
                listener.saveNumber(numpad.getValue());
            }
        });
    }
}
