/*
 * Adapts a list of CountryCode entries for a spinner. An entry whose code equals -1 is a
 * placeholder shown greyed out and without a code. Both the closed view and the drop-down rows
 * reuse ArrayAdapter's inflated layout and fill in a name and a "+code" text. The list is kept in
 * a static field so getCountryCodeByPosition can look up a selection without the adapter instance.
 * Building a new adapter replaces that list for every caller.
 */
package com.tt.egorus.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.tt.egorus.R;
import com.tt.egorus.entity.CountryCode;

import java.util.List;

public class CountryCodeSpinnerAdapter extends ArrayAdapter<CountryCode> {

    /**
     * Static, so the list of the most recently built adapter is the one every instance and
     * getCountryCodeByPosition read.
     */
    private static List<CountryCode> values;

    public CountryCodeSpinnerAdapter(Context context, int resource, int textViewResourceId,
                                     List<CountryCode> values)
    {
        super(context, resource, textViewResourceId, values);
        CountryCodeSpinnerAdapter.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the given resource, and the cast needs its root to be a
        // ConstraintLayout holding the ids looked up below.
        ConstraintLayout countryItemLayout = (ConstraintLayout) super.getView(position, convertView, parent);
        LinearLayout countryNameLayout = (LinearLayout) countryItemLayout.getViewById(R.id.country_name_layout);
        LinearLayout countryCodeLayout = (LinearLayout) countryItemLayout.getViewById(R.id.country_code_layout);
        // Each text field is taken as the first child of its LinearLayout.
        TextView countryNameField = (TextView) countryNameLayout.getChildAt(0);
        TextView countryCodeField = (TextView) countryCodeLayout.getChildAt(0);
        View horizontalLineView = countryItemLayout.getViewById(R.id.country_item_horizontal_line);
        horizontalLineView.setVisibility(View.GONE);
        // For example, code 44 takes the else branch and shows "+44", while -1 shows only the name
        // in grey.
        if(values.get(position).getCode().equals(-1)) {
            countryNameField.setText(values.get(position).getName());
            // INVISIBLE rather than GONE keeps the code's space, so the name stays where it is.
            countryCodeLayout.setVisibility(View.INVISIBLE);
            countryNameField.setTextColor(Color.GRAY);
        } else {
            countryNameField.setText(values.get(position).getName());
            countryCodeField.setText(String.format("+%s", values.get(position).getCode().toString()));
            if (!parent.isEnabled()) {
                // The alpha 0x42 gives black at about 26% opacity for a disabled spinner.
                countryNameField.setTextColor(Color.parseColor("#42000000"));
                countryCodeField.setTextColor(Color.parseColor("#42000000"));
            } else {
                countryNameField.setTextColor(Color.BLACK);
                countryCodeField.setTextColor(Color.BLACK);
            }
        }

        // Align the bottom of country name/code to the bottom of the spinner layout.
        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the existing constraints, so only the two bottom links below change.
        constraintSet.clone(countryItemLayout);
        constraintSet.connect(R.id.country_name_layout, ConstraintSet.BOTTOM, R.id.country_spinner_layout, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(R.id.country_code_layout, ConstraintSet.BOTTOM, R.id.country_spinner_layout, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(countryItemLayout);

        return countryItemLayout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout as the closed view. The placeholder gets an empty
        // code text, and its colours are not set here.
        ConstraintLayout countryItemLayout = (ConstraintLayout) super.getView(position, convertView, parent);
        LinearLayout countryNameLayout = (LinearLayout) countryItemLayout.getViewById(R.id.country_name_layout);
        LinearLayout countryCodeLayout = (LinearLayout) countryItemLayout.getViewById(R.id.country_code_layout);
        TextView countryNameField = (TextView) countryNameLayout.getChildAt(0);
        TextView countryCodeField = (TextView) countryCodeLayout.getChildAt(0);
        countryNameField.setText(values.get(position).getName());
        countryCodeField.setText(values.get(position).getCode().equals(-1) ?
                "" : String.format("+%s", values.get(position).getCode().toString()));
        return countryItemLayout;
    }

    public static CountryCode getCountryCodeByPosition(int position) {
        // The position must be within the stored list, or get throws IndexOutOfBoundsException.
        return values.get(position);
    }
}
