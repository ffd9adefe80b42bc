package com.calnefen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.calnefen.account.activity.LoginActivity;
import com.calnefen.account.activity.PasswrodActivity;
import com.calnefen.account.activity.RegisterActivity;
import com.calnefen.account.activity.ResetActivity;
import com.calnefen.account.activity.VerifyActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The checks and result handling the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AccountTestSupport {

    @Test
    public void registerAcceptsOnlyAWellFormedAccountForItsMode() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        // This sets the start mode. Afterwards the button offers phone, so the field is in email
        // mode whichever mode the screen opened in, and the later clicks toggle from a known
        // state.
        if (!text(register, R.id.register_switch_btn).equals(str(R.string.register_use_phone))) {
            click(register, R.id.register_switch_btn);
        }
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(register.findViewById(R.id.phone_number_et)));
        // An address with nothing after the at sign keeps next disabled; the complete address
        // enables it.
        type(register, R.id.phone_number_et, "someone@");
        assertFalse(register.findViewById(R.id.next_btn).isEnabled());
        type(register, R.id.phone_number_et, "someone@example.com");
        assertTrue(register.findViewById(R.id.next_btn).isEnabled());

        click(register, R.id.register_switch_btn); // phone mode: the same text is no longer valid
        assertFalse(register.findViewById(R.id.next_btn).isEnabled());
        // Ten digits are refused and eleven are accepted, so the phone rule checks the length as
        // well as the digits.
        type(register, R.id.phone_number_et, "1391234567");
        assertFalse(register.findViewById(R.id.next_btn).isEnabled());
        type(register, R.id.phone_number_et, "13912345678");
        assertTrue(register.findViewById(R.id.next_btn).isEnabled());
        click(register, R.id.register_switch_btn); // back to email mode: the keyboard is a text one again
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(register.findViewById(R.id.phone_number_et)));
    }

    /**
     * Masks off everything but the class bits, so variation flags such as password or email
     * address don't spoil a comparison with TYPE_CLASS_TEXT.
     */
    static int inputClass(EditText edit) {
        return edit.getInputType() & InputType.TYPE_MASK_CLASS;
    }

    @Test
    public void registeringAKnownAccountHandsItBackToLogin() {
        String email = seeded(newEmail(), "secret1");
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_register_text);
        RegisterActivity register = follow(login, RegisterActivity.class);
        if (!text(register, R.id.register_switch_btn).equals(str(R.string.register_use_phone))) {
            click(register, R.id.register_switch_btn);
        }
        type(register, R.id.phone_number_et, email);
        click(register, R.id.next_btn);
        waitFor(register::isFinishing);
        // No code was issued for the address, so the known account never went on to verification.
        assertNull(cloud.lastCode(email));

        // Robolectric does not return a result to the caller by itself, so the register screen's
        // result code and intent are handed to the login screen. The login screen then fills its
        // account field with the address.
        shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        assertEquals(email, text(login, R.id.login_account_edit));
    }

    @Test
    public void loginAndResetRefuseMalformedAccountsAndPasswords() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With both fields empty, the account message appears, so the account is checked before
        // the password. A valid phone with a three-character password then gets the password
        // message.
        click(login, R.id.login_btn);
        assertEquals(str(R.string.email_and_phone_correct_toast), toast());
        type(login, R.id.login_account_edit, "13912345678");
        type(login, R.id.login_pwd_edit, "abc");
        click(login, R.id.login_btn);
        assertEquals(str(R.string.password_format_error), toast());

        ResetActivity reset = open(ResetActivity.class, new Intent());
        // This text is neither a phone number nor an email address, so the reset screen shows the
        // account toast and starts no screen.
        type(reset, R.id.phone_number_et, "12-34");
        click(reset, R.id.next_btn);
        assertEquals(str(R.string.email_and_phone_correct_toast), toast());
        assertNull(shadowOf(reset).getNextStartedActivity());
    }

    @Test
    public void passwordNeedsSixToEighteenCharactersWithoutSpaces() {
        Intent intent = new Intent().putExtra("type", 1).putExtra("userName", newEmail());
        PasswrodActivity password = open(PasswrodActivity.class, intent);
        type(password, R.id.pwd_edit, "12345");
        assertFalse(password.findViewById(R.id.next_btn).isEnabled());
        // Twenty characters typed leave eighteen in the field, so the upper bound is enforced by
        // truncating the text rather than by disabling next.
        type(password, R.id.pwd_edit, "12345678901234567890");
        assertEquals(18, text(password, R.id.pwd_edit).length());
        // Eight characters fit the length rule, but the space makes the click show the format
        // error.
        type(password, R.id.pwd_edit, "abc defg");
        click(password, R.id.next_btn);
        assertEquals(str(R.string.password_format_error), toast());

        click(password, R.id.eye_btn); // shown: still a text field, with the visible variation
        EditText edit = password.findViewById(R.id.pwd_edit);
        // The whole input type is compared, not just its class, so the visible-password variation
        // must replace the hidden one rather than be added to it.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType());
        click(password, R.id.eye_btn);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
    }

    @Test
    public void wrongCodeIsRefusedAndCleared() {
        String phone = newPhone();
        VerifyActivity verify = open(VerifyActivity.class, new Intent().putExtra("account", phone).putExtra("buzType", 0));
        type(verify, R.id.verify_edit, "123456");
        click(verify, R.id.next_btn);
        waitFor(() -> str(R.string.verify_code_correct_toast).equals(toast()));
        // A refused code clears the field and leaves the user on the verify screen.
        assertEquals("", text(verify, R.id.verify_edit));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void codeAskedAgainWithinAMinuteIsLimitedButTheCodeScreenStillOpens() {
        String phone = seeded(newPhone(), "secret1");
        // Two reset screens ask for a code for the same phone within the same minute. The first
        // asks successfully, and its code is remembered.
        ResetActivity first = open(ResetActivity.class, new Intent());
        type(first, R.id.phone_number_et, phone);
        click(first, R.id.next_btn);
        follow(first, VerifyActivity.class);
        String code = cloud.lastCode(phone);

        ResetActivity again = open(ResetActivity.class, new Intent());
        type(again, R.id.phone_number_et, phone);
        click(again, R.id.next_btn);
        follow(again, VerifyActivity.class);
        assertEquals(str(R.string.get_mobile_verify_code_failure_overload_per_minute), toast());
        assertEquals(code, cloud.lastCode(phone));
    }

    /** Records which callback each account response reaches. */
    static class Recorder extends AccountCallback {
        /**
         * One entry per callback, in arrival order, holding only the arguments the test compares.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Every bridge passing through onEvent, added before super dispatches it. When each event
         * ends in exactly one callback, an index here matches the same index in calls.
         */
        final List<DataBridge> bridges = new ArrayList<>();

        @Override
        public void onEvent(DataBridge bridge) {
            bridges.add(bridge);
            // The superclass picks which of the overridden result methods the bridge reaches.
            super.onEvent(bridge);
        }

        @Override
        public void onVerifyResult(boolean success, int reason, int type) {
            calls.add("verify " + success + " " + reason);
        }

        @Override
        public void onProfileResult(int code, boolean isUnique, String name, String nick, String icon) {
            calls.add("profile " + code + " " + isUnique);
        }

        @Override
        public void onCodeChecked(boolean success) {
            calls.add("validate " + success);
        }

        @Override
        public void onPasswordResetResult(boolean success) {
            calls.add("reset " + success);
        }

        @Override
        public void onFeedbackResult(int state) {
            calls.add("feedback " + state);
        }

        @Override
        public void onLogoutResult(int code, String message) {
            calls.add("logout " + code);
        }

        @Override
        public void onBindingChecked(int bindingState) {
            calls.add("binding " + bindingState);
        }
    }

    @Test
    public void eachRequestAnswersWithItsResponseAndReturnCode() {
        String email = seeded(newEmail(), "secret1");
        String phone = newPhone();
        Recorder recorder = new Recorder();
        Dispatcher.getInstance().addListener(recorder);
        AccountManager accounts = accounts();

        // These two requests go out together, so their answers may arrive in either order. That is
        // why the first two entries are later checked with containsAll rather than by position.
        accounts.checkAccount(email, 1);
        accounts.requestCheckCode(phone, 0, 0);
        waitFor(() -> recorder.calls.size() == 2);
        // From here each request waits for its answer before the next is sent, which fixes
        // positions two to six. The code was never issued, so the check fails, and the reset that
        // reuses it also fails.
        accounts.verifyCode("000000", phone, 0, 0);
        waitFor(() -> recorder.calls.size() == 3);
        accounts.requestPasswordReset(email, "x", "000000", 0);
        waitFor(() -> recorder.calls.size() == 4);
        accounts.sendFeedback("words");
        waitFor(() -> recorder.calls.size() == 5);
        accounts.requestLogout();
        waitFor(() -> recorder.calls.size() == 6);
        accounts.checkBinding(phone, 0); // a binding check the server refuses, with no data in its reply
        waitFor(() -> recorder.calls.size() == 7);
        Dispatcher.getInstance().removeListener(recorder);

        assertTrue(recorder.calls.containsAll(List.of("profile 0 false", "verify true 0")));
        assertEquals(List.of("validate false", "reset false", "feedback 0", "logout 10000"),
                recorder.calls.subList(2, 6));
        // Request codes are gathered in the order the bridges arrived, which matches the order of
        // the calls.
        List<Integer> ids = new ArrayList<>();
        for (DataBridge b : recorder.bridges) {
            ids.add(b.getRequestCode());
        }
        // The first two request codes are again compared as a set, and the next four by position.
        assertTrue(ids.containsAll(List.of(50007, 50005)));
        assertEquals(List.of(50006, 50009, 50013, 50003), ids.subList(2, 6));
        // a refused request reaches the screen as a failure carrying the server's return code
        assertEquals(-10000, recorder.bridges.get(2).getResultCode());
        assertEquals(CloudServer.WRONG_CODE, recorder.bridges.get(2).getBuzyResultCode());
        // The feedback callback got state 0 while its bridge's result code is 10000. The state
        // passed to the callback is therefore not the bridge's result code.
        assertEquals(10000, recorder.bridges.get(4).getResultCode());
        // The refused binding check reaches its callback with the same result code as the refused
        // code check, and it carries BAD_REQUEST as its business code.
        assertEquals("binding -10000", recorder.calls.get(6));
        assertEquals(CloudServer.BAD_REQUEST, recorder.bridges.get(6).getBuzyResultCode());
    }
}
