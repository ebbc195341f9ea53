/*
 * Shows a legal-policy consent dialog and records the user's approve or deny choice through
 * PolicyLogService. One constructor reads ready-made labels, texts and ids from a JSON object. The
 * other picks labels by language, reads the company id from the token, and checks the company's
 * LEGAL configuration. It then fetches the active legal detail for that language and sets
 * showPolicy to say whether there is anything to show. Button and cancel handlers must be
 * registered before show. show renders the HTML message with tappable links and can turn a given
 * phrase into a link to a second dialog with the full policy text.
 */
package com.peltaro.assistbox.presentation.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.peltaro.assistbox.CallbackListener;
import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.TokenStorage;
import com.peltaro.assistbox.domain.service.CompanyLegalDetailService;
import com.peltaro.assistbox.domain.service.ConfigurationService;
import com.peltaro.assistbox.domain.service.PolicyLogService;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.AlertDialogUtil;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyInfoComponent {
    String usagePolicyInfo;
    String usagePolicyInfoTitle;
    String usagePolicyTitle;
    String usagePolicy;
    String approveButtonLabel;
    String denyButtonLabel;
    String closeButtonLabel;
    String clickableText;
    Integer legalDetailId;
    Integer participantId;
    Activity activity;
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;
    String token;
    String serviceEndpoint;
    String deviceId;
    private static final String TAG = "PolicyInfoComponent";

    /**
     * Set only by the language-based constructor, and true only when the configuration allows it
     * and a matching detail with text was found.
     */
    public boolean showPolicy = false;



    public PolicyInfoComponent(Activity activity, JSONObject controlDetails, Integer participantId, String deviceId, String token, String serviceEndpoint) throws JSONException {
        this.activity = activity;
        // getString and getInt throw JSONException when a key is missing, so these six keys are
        // required. The three checked with has below are optional and stay null when absent.
        this.usagePolicyInfo = controlDetails.getString("usagePolicyInfo");
        this.usagePolicyInfoTitle = controlDetails.getString("title");
        this.approveButtonLabel = controlDetails.getString("approveButtonLabel");
        this.denyButtonLabel = controlDetails.getString("denyButtonLabel");
        this.closeButtonLabel = controlDetails.getString("closeButtonLabel");
        this.legalDetailId = controlDetails.getInt("legalDetailId");
        if(controlDetails.has("usagePolicyTitle")){
            this.usagePolicyTitle = controlDetails.getString("usagePolicyTitle");
        }
        if(controlDetails.has("usagePolicy")){
            this.usagePolicy = controlDetails.getString("usagePolicy");
        }
        if(controlDetails.has("clickableText")){
            this.clickableText = controlDetails.getString("clickableText");
        }
        this.dialogBuilder = AlertDialogUtil.createAlertDialogBuilder(activity);
        // Html.fromHtml turns the HTML markup into styled text, keeping anchors as link spans that
        // show makes tappable.
        this.dialogBuilder.setMessage(Html.fromHtml(this.usagePolicyInfo));
        setTitle(activity, this.usagePolicyInfoTitle);
        this.dialogBuilder.setCancelable(true);
        this.participantId = participantId;
        this.serviceEndpoint = serviceEndpoint;
        this.token = token;
        this.deviceId = deviceId;
    }

    public boolean getShowPolicy() {
        return showPolicy;
    }

    public void setShowPolicy(boolean showPolicy) {
        this.showPolicy = showPolicy;
    }

    public PolicyInfoComponent(Activity activity, String token, String serviceEndpoint, String deviceId, String language) throws IOException, RequestSendException, JSONException {
        if (language.equalsIgnoreCase("tr")) {
            this.usagePolicyInfoTitle = "Kişisel Verilerin Korunması Hakkında Bilgilendirme Metni";
            this.approveButtonLabel = "Onayla";
            this.denyButtonLabel = "Reddet";
        } else if (language.equalsIgnoreCase("es")) {
            this.usagePolicyInfoTitle = "Texto informativo sobre protección de datos personales";
            this.approveButtonLabel = "Aprobar";
            this.denyButtonLabel = "Denegar";
        } else {
            // Any language other than tr or es is treated as "en", so a code like "de" gets
            // English labels and is matched against English legal details.
            language = "en";
            this.usagePolicyInfoTitle = "Information Text on Protection of Personal Data";
            this.approveButtonLabel = "Approve";
            this.denyButtonLabel = "Deny";
        }
        this.token = token;
        this.serviceEndpoint = serviceEndpoint;
        this.deviceId = deviceId;
        this.dialogBuilder = AlertDialogUtil.createAlertDialogBuilder(activity);
        Map<String, Object> tokenPayload = TokenStorage.decodeToken(token);
        Integer companyId = (Integer) tokenPayload.get("companyId");
        JSONObject configurations = new JSONObject(ConfigurationService.getConfigurationsByTypeAndCompanyId(companyId, "LEGAL", token, serviceEndpoint));
        // The flag is on only for the exact string "T". A missing key makes getString throw
        // JSONException out of the constructor.
        if (configurations.getString("SHOW_CUSTOMER_LEGAL_INFO").equals("T")) {
            this.setShowPolicy(true);
        }
        // When the flag stays false, the builder gets no title, message or cancelable setting.
        if (this.getShowPolicy()) {
            JSONArray legalDetails = new JSONArray(CompanyLegalDetailService.getActiveCompanyLegalDetails(companyId, token, serviceEndpoint));
            JSONObject selectedLegalDetail = null;
            // The first detail whose languageValue matches ignoring case wins. For language "es"
            // with details [{languageValue:"EN"}, {languageValue:"ES", id:7}], the second is
            // chosen and legalDetailId becomes 7.
            for (int i = 0; i < legalDetails.length(); i++) {
                if (language.equalsIgnoreCase(legalDetails.getJSONObject(i).getString("languageValue"))) {
                    selectedLegalDetail = legalDetails.getJSONObject(i);
                    this.legalDetailId = selectedLegalDetail.getInt("id");
                    // The detail's title replaces the language default only when it is neither
                    // empty nor JSON null.
                    if (!(selectedLegalDetail.getString("title").isEmpty() || selectedLegalDetail.isNull("title"))) {
                        this.usagePolicyInfoTitle = selectedLegalDetail.getString("title");
                    }
                    break;
                }
            }

            setTitle(activity, this.usagePolicyInfoTitle);
            if (null != selectedLegalDetail && !(selectedLegalDetail.isNull("text"))) {
                this.dialogBuilder.setMessage(Html.fromHtml(selectedLegalDetail.getString("text")));
            } else {
                // Even with the configuration on, no matching language or a null text turns the
                // flag back off.
                this.setShowPolicy(false);
            }

            this.dialogBuilder.setCancelable(true);
        }
    }


    /**
     * Logs the approval with the collected ids. The callback gets true only if the log request
     * succeeded, and false on RequestSendException. The dialog is dismissed either way.
     */
    public void setPositiveButton( CallbackListener callbackListener) {
        if (this.dialogBuilder != null) {
            this.dialogBuilder.setPositiveButton(approveButtonLabel, (dialog, which) -> {
                try {
                    PolicyLogService.createPolicyLog(legalDetailId, deviceId, participantId, true, token, serviceEndpoint);
                    callbackListener.onResponse(true);
                } catch (RequestSendException e) {
                    LogService.error(TAG, "create approve Policy Log error: ", e);
                    callbackListener.onResponse(false);
                }
                dialog.dismiss();
            });
        }
    }

    /**
     * Denial always reports false to the callback, whether or not the log request succeeded.
     */
    public void setNegativeButton( CallbackListener callbackListener) {
        if (this.dialogBuilder != null) {
            this.dialogBuilder.setNegativeButton(denyButtonLabel, (dialog, which) -> {
                try {
                    PolicyLogService.createPolicyLog(legalDetailId, deviceId, participantId, false, token, serviceEndpoint);
                } catch (RequestSendException e) {
                    LogService.error(TAG, "create deny Policy Log error: ", e);
                }
                callbackListener.onResponse(false);
                dialog.dismiss();
            });
        }
    }

    /**
     * Runs when the dialog is cancelled with the back key or an outside touch, which the builder
     * allows. No policy log is written, and the callback is called with no arguments.
     */
    public void setCancelListener(CallbackListener callbackListener) {
        if (this.dialogBuilder != null) {
            this.dialogBuilder.setOnCancelListener(dialog -> {
                dialog.dismiss();
                callbackListener.onResponse();
            });
        }
    }

    public void show() {
        if (this.dialogBuilder != null) {
            dialogBuilder.create();
            this.alertDialog = dialogBuilder.show();
            this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(Color.rgb(0, 153, 255)));
            this.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(Color.rgb(0, 153, 255)));
            // The message TextView is the one the builder created from setMessage.
            // LinkMovementMethod lets its anchor spans respond to taps.
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            messageTextView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // This check sits outside the builder check. setClickableText reads alertDialog, which is
        // assigned only inside show. The language-based constructor never sets clickableText.
        if (this.clickableText != null) {
            setClickableText();
        }
    }

    /**
     * Replaces the default title with a centered 18sp black TextView. The padding values are in
     * pixels.
     */
    private void setTitle(Context context, String title) {
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(50, 50, 50, 10);
        tv.setTextSize(18f);
        tv.setTextColor(Color.BLACK);
        this.dialogBuilder.setCustomTitle(tv);
    }

    /**
     * Finds the first occurrence of clickableText in the shown message and makes that range
     * clickable. For the message "Read the policy here" and clickableText "policy", start is 9 and
     * end is 15.
     */
    private void setClickableText() {
        if (this.dialogBuilder != null) {
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            messageTextView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            if (this.clickableText != null && !this.clickableText.isEmpty()) {
                int startIndexOfLink = messageTextView.getText().toString().indexOf(this.clickableText);
                // Nothing to link when the message does not contain the clickable text
                if (startIndexOfLink < 0) {
                    return;
                }
                int endIndexOfLink = startIndexOfLink + this.clickableText.length();
                // The copy keeps the existing spans of the message, such as links from the HTML,
                // and adds the new one on top.
                SpannableString spannableString = new SpannableString(messageTextView.getText());
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Draws the phrase in the theme's link color without an underline, so it
                        // differs from HTML anchors only by the missing underline.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                    @Override
                    public void onClick(View textView) {
                        AlertDialog.Builder policyDialogBuilder = AlertDialogUtil.createAlertDialogBuilder(activity);
                        // The policy text is shown as plain text, not through Html.fromHtml. The
                        // title, text and close label come only from the JSON-based constructor
                        // and are null when those optional keys were absent.
                        policyDialogBuilder.setMessage(usagePolicy);
                        policyDialogBuilder.setTitle(usagePolicyTitle);
                        policyDialogBuilder.setCancelable(true);
                        policyDialogBuilder.setPositiveButton(closeButtonLabel, (dialog, which) -> dialog.dismiss());
                        policyDialogBuilder.setOnCancelListener(DialogInterface::dismiss);
                        policyDialogBuilder.create();
                        policyDialogBuilder.show();
                    }
                }, startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageTextView.setText(spannableString);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
