package com.calnefen.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.account.activity.LoginActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.standin.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.calnefen.controler.CoreHost;

/** The host's part for the account tests: the cloud stand-in, a network, and screen helpers. */
abstract class AccountTestSupport {
    /**
     * Starts from a clock-derived value below one million, so separate runs begin at different
     * numbers. Each call to newPhone or newEmail takes the next value.
     */
    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000000));
    /**
     * Static so that static helpers such as seeded can reach it. It is reassigned before every
     * test.
     */
    static CloudServer cloud;
    /**
     * Controllers of every screen opened in the current test, closed in closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void hostOnline() throws Exception {
        cloud = CloudServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow then reports a connected Wi-Fi network to any code
        // that checks it before a request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Runs pause, stop and destroy in lifecycle order, so each screen releases what it
            // holds before the next test starts.
            c.pause().stop().destroy();
        }
    }

    static String newPhone() {
        // Eight zero-padded digits after the 139 prefix give an eleven-digit number; for example,
        // counter value 42 gives 13900000042.
        return String.format("139%08d", serial.incrementAndGet());
    }

    static String newEmail() {
        return "user" + serial.incrementAndGet() + "@example.com";
    }

    /** An account the cloud already knows. */
    static String seeded(String account, String password) {
        // Stores the password in the form NetworkUtils.encryptPassword produces, not as plain
        // text.
        cloud.addUser(account, NetworkUtils.encryptPassword(password));
        return account;
    }

    static AccountManager accounts() {
        // The dispatcher's worker at index 0 is taken to be the account manager, and the cast
        // fails if it is not.
        return (AccountManager) Dispatcher.getInstance().getWorker(0);
    }

    /** Runs the main looper until the condition holds (answers come from the network threads). */
    static void waitFor(BooleanSupplier condition) {
        CoreHost.waitFor(condition);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the new screen through its start-up lifecycle until it is visible. The
        // controller is recorded so closeScreens can tear it down.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Waits until the screen starts the given screen, then opens it with that intent. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Drains the started intents on every poll. Intents for other screens are consumed and
            // dropped, so only the first one matching the type is kept.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return open(type, next[0]);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Text of the newest toast (the app's toasts carry their own message view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null until a toast has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Signs in through the login screen and waits until it closes. */
    LoginActivity login(String account, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.login_account_edit, account);
        type(login, R.id.login_pwd_edit, password);
        click(login, R.id.login_btn);
        // The login screen finishing is taken as the sign that the sign-in answer arrived.
        waitFor(login::isFinishing);
        return login;
    }
}
