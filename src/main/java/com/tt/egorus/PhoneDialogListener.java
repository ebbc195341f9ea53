/*
 * Callback pair through which PhoneDialog reports cancel and save.
 */
package com.tt.egorus;

public interface PhoneDialogListener {
    void onClose();
    void saveNumber(String number);
}
