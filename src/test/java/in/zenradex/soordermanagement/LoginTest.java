/*
 * Drives the login form, sync, the home screen, logout and TSO selection in Robolectric against
 * the order server that OrderServerRule runs in a separate JVM, then reads back what the app
 * stored through DatabaseHelper. Tests either fill the form through loginForm and follow the next
 * screen, or call App.login and then read the synced tables and the home screen.
 */
package in.zenradex.soordermanagement;

import static in.zenradex.soordermanagement.App.click;
import static in.zenradex.soordermanagement.App.login;
import static in.zenradex.soordermanagement.App.next;
import static in.zenradex.soordermanagement.App.settle;
import static in.zenradex.soordermanagement.App.start;
import static in.zenradex.soordermanagement.App.text;
import static in.zenradex.soordermanagement.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in, sync, home, logout and the TSO screens, against the order server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Static, so the server process starts once before the first test and stops after the last,
     * and every test of the class talks to that same process.
     */
    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    /**
     * Built per test instance from that test's Robolectric application, so it reads the database
     * that the activities under test write.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Returns the activity rather than an outcome, so a caller checks the toast or next screen
     * itself, or can press login again on the same form.
     */
    private MainActivity loginForm(String user, String password) {
        MainActivity main = start(MainActivity.class, new Intent());
        type(main, R.id.user_name, user);
        type(main, R.id.pass, password);
        main.findViewById(R.id.btn_login).performClick();
        return main;
    }

    @Test
    public void rightPasswordStoresTheUserAndStartsSync() {
        loginForm("ravi", "ravi@123");
        next(SyncActivity.class);
        // The stored user is the SO code the server answers with, not the name typed, while the
        // password is kept exactly as typed.
        assertEquals("SO/101", db.getUser());
        assertEquals("ravi@123", db.getPass());
        assertEquals("zenradex_so", db.getConFile());
    }

    @Test
    public void wrongPasswordOrNoNetworkIsRefused() {
        loginForm("ravi", "guess");
        App.awaitToast("Wrong user name or password !");

        // The current network info is kept so it can be put back, and clearing it makes the app
        // see no active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = loginForm("ravi", "ravi@123");
        App.awaitToast("Please Connect to Internet !");
        // Pending work runs first, so a login that finished late would still show up as a stored
        // user or a started activity.
        settle();
        assertFalse(db.checkUserExist());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // back online, the same form logs in
        shadowOf(cm).setActiveNetworkInfo(online);
        // Pressing login again on the form that is still open now reaches sync, so the refusal
        // left the form usable.
        main.findViewById(R.id.btn_login).performClick();
        next(SyncActivity.class);
    }

    @Test
    public void syncLoadsTheMasterDataOfTheSoAndHisTso() {
        login();
        // Records end with '#' and fields inside a record are joined with ' || ', so two FMs read
        // back as two name || code records.
        assertEquals("Mohan Lal || FM01#Suresh Rao || FM02#", db.getFM());
        // The TSO's FMs are looked up by the TSO's code and are kept out of the SO's own FM list
        // read above.
        assertEquals("Kiran Das || FM03#", db.getFMTso("SO/201"));
        assertEquals("Market Road || 11#Station Road || 12#", db.getFmBeats("FM01"));
        assertEquals("Hill Top || 21#", db.getTsoBeats("SO/201"));
        assertEquals("Sharma Stores || 101#Gupta General || 102#", db.getRetail("11"));
        assertEquals("Oil#Soap#Tea#", db.getAllItems());
        assertEquals("Verma Agencies || Jaipur || FM01 || 501#Hill Distributors || Udaipur || FM03 || 502#", db.getDistributor());
        assertEquals("7 || Anil Kumar || SO/201#", db.getTso());
        assertEquals("Diwali Push || 1#", db.getScheme());
    }

    @Test
    public void soWithoutFmsBeatsShopsOrDistributorsIsSynced() {
        HomeActivity home = login("deepak", "deepak@123");
        assertEquals("SO CODE : SO/103", text(home, R.id.fm_code));
        // Empty tables read back as an empty string, not null, while the item list still loads.
        assertEquals("", db.getFM());
        assertEquals("", db.getBeat());
        assertEquals("", db.getDistributor());
        assertEquals("Oil#Soap#Tea#", db.getAllItems());
    }

    @Test
    public void storedUserGoesStraightHome() {
        login();
        // With a user already stored, MainActivity skips the form and goes on to HomeActivity.
        start(MainActivity.class, new Intent());
        next(HomeActivity.class);
    }

    @Test
    public void homeShowsTheSoOnlineAndKeepsAnUpToDateApp() {
        HomeActivity home = login();
        assertEquals("SO CODE : SO/101", text(home, R.id.fm_code));
        assertEquals("ONLINE", text(home, R.id.internet_status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_tso).getVisibility());
        // Once pending work settles, the user is still stored and no other screen was started, so
        // nothing the home screen runs after opening logs out or moves on.
        settle();
        assertTrue(db.checkUserExist());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tsoButtonIsHiddenWithoutTso() {
        HomeActivity home = login("meena", "meena@123");
        assertEquals("SO CODE : SO/102", text(home, R.id.fm_code));
        assertEquals(View.GONE, home.findViewById(R.id.btn_tso).getVisibility());
    }

    @Test
    public void logoutClearsTheDatabase() {
        HomeActivity home = login();
        click(home, "Logout");
        next(MainActivity.class);
        assertFalse(db.checkUserExist());
        // Logout empties the FM and TSO tables as well as the user.
        assertEquals("", db.getFMAll());
        assertEquals("", db.getTso());
    }

    @Test
    public void tsoHomeShowsTheChosenTso() {
        click(login(), "TSO");
        SelectTsoActivity select = next(SelectTsoActivity.class);
        Spinner tsos = select.findViewById(R.id.tso_spinner);
        // The SO has one TSO, so the spinner holds one entry and it is already selected; its text
        // is the record that getTso returned.
        assertEquals(1, tsos.getCount());
        assertEquals("7 || Anil Kumar || SO/201", tsos.getSelectedItem());
        click(select, "Select");
        assertEquals("TSO CODE : SO/201", text(next(TsoHomeActivity.class), R.id.fm_code));
    }
}
