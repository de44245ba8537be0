package in.zenradex.soordermanagement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Drives the app as its user does: starts screens from the intents the app sends, clicks buttons. */
final class App {

    /**
     * Holds static helpers only.
     */
    private App() {
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs create, start and resume, so onCreate has built the screen before this
        // returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper, where Volley delivers the server's replies, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // After 20 seconds the test fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Volley posts replies to the main looper, and they run only when the test idles it.
            // The short sleep gives the network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the next screen the app starts and opens it with the app's intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> expected) {
        // peek leaves the intent in place and get removes it, so the next call sees the start
        // after this one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        // Robolectric does not open the started activity itself; a new instance is built from the
        // app's own intent and extras.
        return start(expected, intent);
    }

    static void click(Activity activity, String label) {
        // Returns the first button found depth-first whose text matches exactly.
        Button button = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Selects the spinner entry that starts with the given text. */
    static void select(Activity activity, int id, String entry) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(entry)) {
                spinner.setSelection(i);
                // Idling lets the spinner's selection listener run before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + entry + " in the spinner");
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a dialog with this message start and presses its yes button. */
    static void confirm(String message_start) {
        // The latest dialog can be an earlier one, so the check requires it to be showing and to
        // have the expected message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message_start));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so the work posted by the click handler runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as the user on the stand-in and lets the app sync, up to the home screen. */
    static HomeActivity login(String user, String password) {
        MainActivity main = start(MainActivity.class, new Intent());
        type(main, R.id.user_name, user);
        type(main, R.id.pass, password);
        main.findViewById(R.id.btn_login).performClick();
        // Login first opens SyncActivity, which then opens HomeActivity.
        next(SyncActivity.class);
        return next(HomeActivity.class);
    }

    /** Asks the stand-in directly, as another device would: name, value, name, value, ... */
    static String ask(String endpoint, String... params) throws IOException {
        // con_file_name is always sent first. Names are not encoded, only values. For example,
        // "load", "yes" gives "con_file_name=zenradex_so&load=yes". An odd number of params
        // throws.
        StringBuilder body = new StringBuilder("con_file_name=zenradex_so");
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.orders.example/so/" + endpoint + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply body is returned as text.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits until the stand-in has logged a request with all these parts (see OrderServerRule). */
    static void awaitRequest(String... parts) {
        await(() -> {
            try {
                // A logged line matches only if it contains every one of the parts.
                return Files.readAllLines(OrderServerRule.LOG).stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper for a while, for replies that change nothing on screen. */
    static void settle() {
        // A fixed 1.5 seconds, used where there is no condition to wait for.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static HomeActivity login() {
        return login("ravi", "ravi@123");
    }
}
