/*
 * A compound view that lets the user build a digit string by tapping on-screen keys, without
 * typing into the field. Every constructor ends in initView, which inflates the numpad layout into
 * this frame and wires ten digit keys plus a delete key to the text field held in input. Digit
 * taps append to the text and delete taps drop its last character. getValue reads the current text
 * back for callers such as PhoneDialog.
 */
package com.tt.egorus;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

public class NumpadView extends FrameLayout {

    /**
     * Looked up once in initView; both the key listeners and getValue read and rewrite this same
     * field's text.
     */
    private TextInputEditText input;

    /**
     * One instance per digit key, each bound to the digit it appends.
     */
    private class NumpadButtonClickListener implements OnClickListener {

        private int value;

        public NumpadButtonClickListener(int value) {
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            // The whole text is read, extended and written back, so a tap always adds at the end
            // whatever the cursor position. Pressing 3 on "12" gives "123".
            Editable editText = input.getText();
            // Fails fast with a NullPointerException if the field reports no text, rather than
            // appending to "null".
            Objects.requireNonNull(editText);
            String value = editText.toString();
            // The local String shadows the int field, so this.value is needed to reach the digit;
            // string concatenation turns it into its decimal character.
            value += this.value;
            input.setText(value);
        }
    }

    public NumpadView(Context context) {
        super(context);
        initView();
    }

    public NumpadView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public NumpadView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initView();
    }

    public NumpadView(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
        super(context, attributeSet, defaultStyle, defaultStyleRes);
        initView();
    }

    /**
     * Passing this as the root attaches the inflated layout as children of this frame, so the
     * findViewById calls below search that layout.
     */
    private void initView() {
        inflate(getContext(), R.layout.numpad, this);
        input = findViewById(R.id.numpad_input);
        View numpad_zero = findViewById(R.id.numpad_btn_0);
        numpad_zero.setOnClickListener(new NumpadButtonClickListener(0));
        View numpad_one = findViewById(R.id.numpad_btn_1);
        numpad_one.setOnClickListener(new NumpadButtonClickListener(1));
        View numpad_two = findViewById(R.id.numpad_btn_2);
        numpad_two.setOnClickListener(new NumpadButtonClickListener(2));
        View numpad_three = findViewById(R.id.numpad_btn_3);
        numpad_three.setOnClickListener(new NumpadButtonClickListener(3));
        View numpad_four = findViewById(R.id.numpad_btn_4);
        numpad_four.setOnClickListener(new NumpadButtonClickListener(4));
        View numpad_five = findViewById(R.id.numpad_btn_5);
        numpad_five.setOnClickListener(new NumpadButtonClickListener(5));
        View numpad_six = findViewById(R.id.numpad_btn_6);
        numpad_six.setOnClickListener(new NumpadButtonClickListener(6));
        View numpad_seven = findViewById(R.id.numpad_btn_7);
        numpad_seven.setOnClickListener(new NumpadButtonClickListener(7));
        View numpad_eight = findViewById(R.id.numpad_btn_8);
        numpad_eight.setOnClickListener(new NumpadButtonClickListener(8));
        View numpad_nine = findViewById(R.id.numpad_btn_9);
        numpad_nine.setOnClickListener(new NumpadButtonClickListener(9));

        View numpad_delete = findViewById(R.id.numpad_btn_del);

        // Removes the last character: "123" becomes "12". On empty text nothing is written, which
        // avoids substring(0, -1) throwing.
        numpad_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editText = input.getText();
                Objects.requireNonNull(editText);
                String value = editText.toString();
                if (!value.isEmpty()) {
                    value = value.substring(0, value.length() - 1);
                    input.setText(value);
                }
            }
        });
    }

    /**
     * Returns the digits exactly as shown, possibly empty; no validation or parsing is done here.
     */
    public String getValue() {
        Editable editText = this.input.getText();
        Objects.requireNonNull(editText);
        return editText.toString();
    }
}
