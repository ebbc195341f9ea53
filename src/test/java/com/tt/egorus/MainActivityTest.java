/*
 * Drives MainActivity under Robolectric against servers that StubServers starts once for the
 * class, then checks what the app shows and what those servers receive. Each test calls start or
 * startApproved first, because every helper reads the activity and countries fields that start
 * sets. A number is entered through enter, which selects a country, fills both fields and clicks
 * register. Results are read from the latest alert dialog, from the SMS code dialog or from the
 * phone info text. Server state such as policy logs, OTP codes and registrations persists across
 * tests, so tests read the last entry or an index taken beforehand.
 */
package com.tt.egorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tt.egorus.entity.CountryCode;
import com.tt.egorus.util.SharedPreferencesUtil;
import com.tt.egorus.view.activity.MainActivity;
import com.tt.egorus.view.fragment.PhoneInputFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

/** The app from its launcher activity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the shared preferences (policy approval, device id, stored number) and the permissions
     * that tests grant.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private Spinner countries;

    /**
     * Static and run once, so every test shares the same server state and must not depend on it
     * being empty.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void defaultSettings() {
        System.clearProperty("firestore.file");
    }

    /** A failing start prints the app's log. */
    @Rule
    public final TestWatcher printLogOnFailure = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    };

    /**
     * Builds the activity through setup, then waits for one of three ways a start can settle. A
     * later call replaces activity and countries, so references taken earlier point at the old
     * activity.
     */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        countries = activity.findViewById(R.id.country_code_spinner);
        TextView phoneInfo = activity.findViewById(R.id.phone_info_text);
        // Loading must be over, and then one of these must hold: the country list is filled, any
        // alert dialog is up (consent or an error), or a stored number is shown.
        Await.until("start", () -> !isLoading() && (countries.getAdapter() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null || phoneInfo.getText().length() > 0));
    }

    private void startApproved() throws Exception {
        // Storing approval first skips the consent dialog, so start settles on the country list.
        SharedPreferencesUtil.setPolicyApproved(app, true);
        start();
    }

    private boolean isLoading() {
        return activity.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE;
    }

    private String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Waits for a showing alert and compares its text with the unexpected_error string formatted
     * with the code. For example, "E0008" must give exactly getString(R.string.unexpected_error,
     * "E0008").
     */
    private void awaitError(String code) throws Exception {
        Await.until("error " + code, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.unexpected_error, code), lastMessage());
    }

    /**
     * The country index follows the adapter order that the first test checks: 0 "Select", 1
     * Turkey, 2 Germany, 3 United Kingdom, 4 United States.
     */
    private void enter(int country, String areaCode, String phone) throws Exception {
        countries.setSelection(country);
        // Selecting a country starts a load, so the fields are filled only after the selection
        // lands and the progress bar is gone.
        Await.until("area codes", () -> countries.getSelectedItemPosition() == country && !isLoading());
        ((EditText) activity.findViewById(R.id.area_code_text)).setText(areaCode);
        ((EditText) activity.findViewById(R.id.phone_text)).setText(phone);
        activity.findViewById(R.id.register_button).performClick();
    }

    private Dialog awaitSmsDialog() throws Exception {
        Await.until("SMS code dialog", () -> smsDialog() != null);
        return smsDialog();
    }

    private static Dialog smsDialog() {
        // Scans all dialogs shown so far and skips dismissed ones, so a cancelled SMS dialog from
        // earlier in the test is not returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PhoneDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** A Turkish number entered, with the code the server sent typed into the SMS code dialog. */
    private Dialog smsCodeTyped(String areaCode, String phone) throws Exception {
        startApproved();
        enter(1, areaCode, phone);
        Dialog numpad = awaitSmsDialog();
        // The server keys codes by the full number. Area "532" and phone "1234567" give
        // "+905321234567".
        type(numpad, StubServers.otp.lastCode("+90" + areaCode + phone));
        return numpad;
    }

    private static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            // Finds each digit's button by its resource name. Typing "42" clicks numpad_btn_4,
            // then numpad_btn_2.
            dialog.findViewById(dialog.getContext().getResources().getIdentifier("numpad_btn_" + digit, "id", "com.tt.egorus")).performClick();
        }
    }

    @Test
    public void startReadsRemoteSettingsAndListsCountriesWithTurkeyFirst() throws Exception {
        startApproved();
        // Both values come from the remote settings that start reads, so they are only set after
        // start has settled.
        assertEquals("http://127.0.0.1:18083", com.tt.egorus.service.BaseService.getOtpServicesBaseUrl());
        assertEquals("egorus-local-key", com.tt.egorus.service.BaseService.getAstApiKey());
        String[] expected = {"Select", "Turkey", "Germany", "United Kingdom", "United States"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((CountryCode) countries.getAdapter().getItem(i)).getName());
        }
        // The phone field stays disabled while the list sits on its "Select" entry.
        assertFalse("inputs wait for a country", activity.findViewById(R.id.phone_text).isEnabled());
    }

    @Test
    public void countryListAskedForBeforeAttachLoadsOnAttach() throws Exception {
        startApproved();
        PhoneInputFragment early = new PhoneInputFragment();
        // The fragment asks for the list before it has a view. The sleep lets the background read
        // finish, and the idle runs its main-thread result before attaching.
        early.getCountryCodes();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        Spinner list = early.getView().findViewById(R.id.country_code_spinner);
        Await.until("country list", () -> list.getAdapter() != null);
        assertEquals("Turkey", ((CountryCode) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void missingRemoteDocumentShowsTheErrorCode() throws Exception {
        File settings = File.createTempFile("firestore", ".json");
        // A valid settings file whose endpoints are empty, so the start fails with E0001 instead
        // of loading countries.
        Files.write(settings.toPath(), "{\"mobile\": {\"versions\": {\"ANDROID\": {\"1.0.0\": \"LOCAL\"}}, \"endpoints\": {}}}".getBytes());
        System.setProperty("firestore.file", settings.getPath());
        start();
        assertEquals(activity.getString(R.string.unexpected_error, "E0001"), lastMessage());
    }

    @Test
    public void consentIsAskedUntilApprovedAndApprovalIsLogged() throws Exception {
        start();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        assertTrue(shadowOf(policy).getMessage().toString().startsWith("We keep your phone number"));
        // Taking the size before the click lets the test read exactly the log this approval adds,
        // whatever earlier tests logged.
        int logs = StubServers.assistBox.policyLogs.size();
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper before the log and preference are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> log = StubServers.assistBox.policyLogs.get(logs);
        assertEquals(71, log.get("companyLegalDetailId"));
        assertEquals(true, log.get("isApproved"));
        assertEquals(SharedPreferencesUtil.getDeviceId(app), log.get("deviceId"));
        assertTrue(SharedPreferencesUtil.getPolicyApproved(app));

        // Clears the consent dialog, so a null result proves the second start showed no dialog at
        // all.
        ShadowAlertDialog.reset();
        start();
        assertEquals("approved once, not asked again", null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void phoneNumberRulesShowTheirMessages() throws Exception {
        startApproved();
        enter(1, "", "1234567");
        assertEquals(activity.getString(R.string.area_code_is_not_empty), lastMessage());
        enter(1, "53", "1234567");
        // The checks run in order: area code empty, then area code length (3 for Turkey), then
        // phone empty, then phone length (7).
        assertEquals(activity.getString(R.string.area_code_length_is_3), lastMessage());
        ((EditText) activity.findViewById(R.id.area_code_text)).setText("532");
        ((EditText) activity.findViewById(R.id.phone_text)).setText("");
        activity.findViewById(R.id.register_button).performClick();
        assertEquals(activity.getString(R.string.phone_no_is_not_empty), lastMessage());
        ((EditText) activity.findViewById(R.id.phone_text)).setText("123456");
        activity.findViewById(R.id.register_button).performClick();
        assertEquals(activity.getString(R.string.phone_no_length_is_7), lastMessage());
        enter(2, "", "1234567");
        assertEquals("Germany needs an area code", activity.getString(R.string.area_code_is_not_empty), lastMessage());
        // United Kingdom has no area codes. Going back to "Select" must still demand an area code.
        enter(3, "", "");
        enter(0, "", "");
        assertEquals("back at Select after a country without area codes", activity.getString(R.string.area_code_is_not_empty), lastMessage());
    }

    @Test
    public void countryWithoutAreaCodeGoesStraightToTheSmsCode() throws Exception {
        startApproved();
        // With no area code the number is "+44" followed by the phone, here "+4479460000".
        enter(3, "", "79460000");
        Dialog numpad = awaitSmsDialog();
        assertNotNull(StubServers.otp.lastCode("+4479460000"));
        numpad.findViewById(R.id.cancel_numpad).performClick();
        assertFalse(numpad.isShowing());
        assertFalse(isLoading());
    }

    @Test
    public void enterChecksPermissionsFirst() throws Exception {
        startApproved();
        enter(1, "532", "");
        EditText phone = activity.findViewById(R.id.phone_text);
        // assertNotSame compares references, so a second permission request made by Enter counts
        // even if it asks for the same permissions.
        Object askedAtStart = shadowOf(activity).getLastRequestedPermission();
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNotSame("asked again on Enter", askedAtStart, shadowOf(activity).getLastRequestedPermission());
        // Resets the alerts so lastMessage reads the alert raised by the second Enter, not an
        // earlier one.
        ShadowAlertDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Once camera and audio are granted, Enter runs the same checks as register, and the empty
        // phone is reported.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(activity.getString(R.string.phone_no_is_not_empty), lastMessage());
    }

    @Test
    public void registrationBySmsCodeShowsTheNumberAndSendsTheLoginInfo() throws Exception {
        Dialog numpad = smsCodeTyped("532", "1234567");
        numpad.findViewById(R.id.save_numpad).performClick();

        TextView phoneInfo = activity.findViewById(R.id.phone_info_text);
        Await.until("registered number", () -> phoneInfo.getText().length() > 0);
        assertEquals("+905321234567", phoneInfo.getText().toString());
        assertFalse(activity.findViewById(R.id.phone_text).isEnabled());
        // Registrations are keyed by this install's device id.
        assertEquals("+905321234567", StubServers.otp.registrations.get(SharedPreferencesUtil.getDeviceId(app)));
        Map<String, Object> login = StubServers.phone.loginInfos.get(StubServers.phone.loginInfos.size() - 1);
        // The login info carries the push token, which begins with "push-".
        assertTrue(((String) login.get("notificationToken")).startsWith("push-"));
        assertEquals(SharedPreferencesUtil.getDeviceId(app), ((Map<?, ?>) login.get("deviceInfo")).get("uuid"));

        // A fresh activity must show the saved number and lock the inputs without any network
        // round trip.
        start();
        assertEquals("a second start shows the stored number", "+905321234567",
                ((TextView) activity.findViewById(R.id.phone_info_text)).getText().toString());
        assertEquals("532", ((EditText) activity.findViewById(R.id.area_code_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.country_code_spinner).isEnabled());
    }

    @Test
    public void failedLoginInfoLeavesTheNumberToBeAskedAgain() throws Exception {
        Dialog numpad = smsCodeTyped("312", "5550000");
        // Nothing listens on port 1, so sending the login info fails after the code has been
        // accepted.
        com.tt.egorus.service.BaseService.setPhoneServicesBaseUrl("http://127.0.0.1:1");
        numpad.findViewById(R.id.save_numpad).performClick();
        awaitError("E0010");
        // No number is saved when the login info fails.
        assertEquals(null, SharedPreferencesUtil.getPhoneNumber(app));

        start();
        // The OTP server has already registered this number, so entering it again finishes without
        // a new SMS dialog.
        enter(1, "312", "5550000");
        TextView phoneInfo = activity.findViewById(R.id.phone_info_text);
        Await.until("registered without a new SMS code", () -> phoneInfo.getText().length() > 0);
        assertEquals(null, smsDialog());
    }

    @Test
    public void wrongSmsCodeShowsTheErrorAndKeepsTheNumberOpen() throws Exception {
        startApproved();
        enter(1, "212", "7654321");
        Dialog numpad = awaitSmsDialog();
        String code = StubServers.otp.lastCode("+902127654321");
        // Types six digits that differ from the sent code. If the sent code is "000000", "111111"
        // is typed and the delete and 0 below turn it into "111110". Otherwise "000000" stays
        // "000000".
        type(numpad, code.equals("000000") ? "111111" : "000000");
        numpad.findViewById(R.id.numpad_btn_del).performClick();
        numpad.findViewById(R.id.numpad_btn_0).performClick();
        numpad.findViewById(R.id.save_numpad).performClick();
        awaitError("E0008");
        // A rejected code leaves the inputs open and saves no number.
        assertTrue(activity.findViewById(R.id.phone_text).isEnabled());
        assertEquals(null, SharedPreferencesUtil.getPhoneNumber(app));
    }
}
