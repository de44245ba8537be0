/*
 * Starts the activity the package manager names in the app's launch intent, builds it through its
 * full lifecycle with that intent and checks that the first screen is the login form. The order
 * server rule runs here as it does for the other test classes.
 */
package in.zenradex.soordermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from the launcher activity that the manifest names (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest marks as the launcher, so
        // changing that entry changes what this test starts.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(MainActivity.class, activity.getClass());
        EditText password = activity.findViewById(R.id.pass);
        assertTrue(activity.findViewById(R.id.user_name) instanceof EditText);
        // A non-null transformation method means the field transforms what it displays, as a
        // password field does.
        assertTrue(password.getTransformationMethod() != null);
        Button login = activity.findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Login", login.getText().toString());
    }
}
