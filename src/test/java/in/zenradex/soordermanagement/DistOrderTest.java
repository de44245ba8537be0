/*
 * Runs the distributor-order screens end to end under Robolectric against a local order server
 * that one class rule starts for all tests. Each test logs in and goes through the selection
 * screen to a draft or edit screen. There it types into the generated fields by id (100+i for
 * quantity, 1000+i for stock), confirms the preview dialog and waits for the resulting toast. It
 * then reads back what the server stored through direct form requests. Orders posted directly
 * first provide the existing data for the edit, replace and date-list cases.
 */
package in.zenradex.soordermanagement;

import static in.zenradex.soordermanagement.App.ask;
import static in.zenradex.soordermanagement.App.await;
import static in.zenradex.soordermanagement.App.awaitToast;
import static in.zenradex.soordermanagement.App.click;
import static in.zenradex.soordermanagement.App.confirm;
import static in.zenradex.soordermanagement.App.login;
import static in.zenradex.soordermanagement.App.next;
import static in.zenradex.soordermanagement.App.select;
import static in.zenradex.soordermanagement.App.start;
import static in.zenradex.soordermanagement.App.text;
import static in.zenradex.soordermanagement.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Distributor orders: new (visited, not visited), edit and view by date, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DistOrderTest {

    /**
     * One server for the whole class; orders stored by one test stay there for later tests, which
     * is why each test uses its own date or distributor.
     */
    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    /**
     * The date that the order is stored under when the selection screen's date field is left
     * untouched.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * The same database the app writes, so tests can change the stored password and check that
     * logout emptied it.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /** The order screen that SelectDistOrderActivity opens for this distributor, date and visit. */
    private static <T extends Activity> T orderScreen(String distributor, String date, boolean visited, Class<T> screen) {
        click(login(), "New Distributor Order");
        SelectDistOrderActivity select = next(SelectDistOrderActivity.class);
        select(select, R.id.dist_spinner, distributor);
        if (date != null) {
            type(select, R.id.editText, date);
        }
        ((RadioButton) select.findViewById(visited ? R.id.radio_visited : R.id.radio_not_visited)).setChecked(true);
        click(select, "Submit");
        return next(screen);
    }

    /**
     * The reply has the form items#quantities#stocks#remark, each list star-separated.
     */
    private static String details(String od, String dist_id) throws IOException {
        return ask("app_get_distributor_order_details", "load", "yes", "od", od, "soc", "SO/101", "dist_id", dist_id);
    }

    /**
     * Takes the date as shown (dd/MM/yyyy), while details takes yyyy-MM-dd.
     */
    private static String visitStatus(String shown_date, String dist_id) throws IOException {
        return ask("app_get_distributor_order_visit_status", "check", "yes", "od", shown_date, "idp", dist_id);
    }

    /** An order uploaded as another device would. */
    private static void uploaded(String od, String dist_id, String visit_status) throws IOException {
        assertEquals("ok", ask("app_new_distributor_order_upload", "save", "yes", "od", od, "id", "SO/101", "dist_id", dist_id,
                "itm_list", "Oil*Soap*Tea*", "qty_list", "10*0*3*", "stock_list", "4*0*1*", "remark", "weekly ",
                "visit_status", visit_status, "pass", "ravi@123"));
    }

    @Test
    public void visitedDistributorOrderIsUploadedThenReplaced() throws IOException {
        DistOrderDraftVisitActivity draft = orderScreen("Verma Agencies", null, true, DistOrderDraftVisitActivity.class);
        assertEquals("FM CODE : FM01", text(draft, R.id.fm_text));
        assertEquals("Party Name : Verma Agencies", text(draft, R.id.party_text));
        // Four children: the header plus one row per item.
        assertEquals(4, ((TableLayout) draft.findViewById(R.id.tableLayout)).getChildCount());
        type(draft, 100, "10");
        // Typed with a leading zero to check that the preview and the stored stock show 4.
        type(draft, 1000, "04");
        type(draft, 102, "2");
        type(draft, R.id.editText7, "fast");
        click(draft, "Upload");
        confirm("Oil -> 10 , 4\nSoap -> 0 , 0\nTea -> 2 , 0\n");
        awaitToast("Order Uploaded Successfully");
        next(HomeActivity.class);
        assertEquals("Oil*Soap*Tea*#10*0*2*#4*0*0*#fast ", details(TODAY, "501"));
        assertEquals("1", visitStatus(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), "501"));

        // The same draft screen is used again after the home screen opened; this second upload
        // gets "exist" and goes through the replace dialog.
        type(draft, 101, "6");
        click(draft, "Upload");
        confirm("Oil -> 10 , 4\nSoap -> 6");
        confirm("Order Already Uploaded. Do you want to replace it?");
        awaitToast("Order Re-Uploaded Successfully");
        assertEquals("Oil*Soap*Tea*#10*6*2*#4*0*0*#fast ", details(TODAY, "501"));
    }

    @Test
    public void notVisitedDistributorOrderHasNoStock() throws IOException {
        DistOrderDraftNotVisitActivity draft = orderScreen("Verma Agencies", "08/11/2026", false, DistOrderDraftNotVisitActivity.class);
        assertEquals(4, ((TableLayout) draft.findViewById(R.id.tableLayout)).getChildCount());
        type(draft, 100, "5");
        type(draft, 101, "12345678901");
        click(draft, "Upload");
        // Eleven digits were typed, but the nine-character filter keeps only "123456789".
        confirm("Oil -> 5\nSoap -> 123456789\nTea -> 0\n");
        awaitToast("Order Uploaded Successfully");
        next(HomeActivity.class);
        // The not-visited screen sends zero stock for every item, and an empty remark is stored as
        // a single space.
        assertEquals("Oil*Soap*Tea*#5*123456789*0*#0*0*0*# ", details("2026-11-08", "501"));
        assertEquals("0", visitStatus("08/11/2026", "501"));
    }

    @Test
    public void wrongStoredPasswordLogsOut() {
        DistOrderDraftVisitActivity draft = orderScreen("Hill Distributors", "07/11/2026", true, DistOrderDraftVisitActivity.class);
        // After this change the server answers "unauthorised", which must clear the user and open
        // the login screen.
        db.getWritableDatabase().execSQL("UPDATE user SET pass_word = ?", new Object[]{"old"});
        click(draft, "Upload");
        confirm("Oil -> 0 , 0");
        next(MainActivity.class);
        assertFalse(db.checkUserExist());
    }

    @Test
    public void visitedOrderIsEdited() throws IOException {
        uploaded("2026-11-09", "501", "1");
        DistOrderEditVisitActivity edit = orderScreen("Verma Agencies", "09/11/2026", true, DistOrderEditVisitActivity.class);
        // Rows on the edit screens appear only after the server's reply, so the test waits for a
        // field of the last row.
        await(() -> edit.findViewById(1002) != null);
        assertEquals("10", text(edit, 100));
        // A stored quantity of 0 is shown as an empty field.
        assertEquals("", text(edit, 101));
        assertEquals("1", text(edit, 1002));
        assertEquals("weekly ", text(edit, R.id.editText7));
        type(edit, 1001, "7");
        click(edit, "Upload");
        confirm("Oil -> 10 , 4\nSoap -> 0 , 7\nTea -> 3 , 1\n");
        awaitToast("Order Re-Uploaded Successfully");
        // The remark has two trailing spaces: the loaded "weekly " gets another space appended on
        // upload.
        assertEquals("Oil*Soap*Tea*#10*0*3*#4*7*1*#weekly  ", details("2026-11-09", "501"));
    }

    @Test
    public void processedOrderIsRefused() {
        // An order that the server already holds as processed; its upload must be refused with
        // "closed".
        DistOrderEditVisitActivity processed = orderScreen("Verma Agencies", "02/11/2026", true, DistOrderEditVisitActivity.class);
        await(() -> processed.findViewById(100) != null);
        assertEquals("20", text(processed, 100));
        click(processed, "Upload");
        confirm("Oil -> 20 , 5");
        awaitToast("Order Already processed !");
    }

    @Test
    public void notVisitedOrderIsEdited() throws IOException {
        uploaded("2026-11-11", "502", "0");
        DistOrderEditNotVisitActivity edit = orderScreen("Hill Distributors", "11/11/2026", false, DistOrderEditNotVisitActivity.class);
        await(() -> edit.findViewById(102) != null);
        assertEquals("3", text(edit, 102));
        type(edit, 100, "12");
        click(edit, "Upload");
        confirm("Oil -> 12 , 0\nSoap -> 0 , 0\nTea -> 3 , 0\n");
        awaitToast("Order Re-Uploaded Successfully");
        assertEquals("Oil*Soap*Tea*#12*0*3*#0*0*0*#weekly  ", details("2026-11-11", "502"));

        // an order the office has removed since the list was loaded: the server answers prob
        start(DistOrderEditNotVisitActivity.class, new Intent().putExtra("dist_id", "502").putExtra("dist_name", "Hill Distributors")
                .putExtra("order_date", "2026-11-13").putExtra("fmc", "FM03"));
        awaitToast("Some problem occurred !");
    }

    @Test
    public void ordersOfADateOpenTheirEditScreens() throws IOException {
        uploaded("2026-11-10", "501", "1");
        uploaded("2026-11-10", "502", "0");
        click(login(), "View Distributor Orders");
        ViewDistOrderActivity view = next(ViewDistOrderActivity.class);
        click(view, "Load");
        // Load without a date shows a toast and does not fill the list.
        assertEquals("Please Select Order Date", ShadowToast.getTextOfLatestToast());
        ListView list = view.findViewById(R.id.list1);
        type(view, R.id.editText5, "13/11/2026");
        click(view, "Load");
        await(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        type(view, R.id.editText5, "10/11/2026");
        click(view, "Load");
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each list row joins name, town, FM code and id with " || ".
        assertEquals("Verma Agencies || Jaipur || FM01 || 501", list.getAdapter().getItem(0));
        assertEquals("Hill Distributors || Udaipur || FM03 || 502", list.getAdapter().getItem(1));

        // Row 0 was stored with visit status 1 and opens the visited edit screen; row 1 has status
        // 0 and opens the not-visited one.
        shadowOf(list).performItemClick(0);
        Intent visited = next(DistOrderEditVisitActivity.class).getIntent();
        assertEquals("501", visited.getStringExtra("dist_id"));
        assertEquals("Verma Agencies", visited.getStringExtra("dist_name"));
        assertEquals("2026-11-10", visited.getStringExtra("order_date"));
        assertEquals("FM01", visited.getStringExtra("fmc"));
        shadowOf(list).performItemClick(1);
        assertEquals("502", next(DistOrderEditNotVisitActivity.class).getIntent().getStringExtra("dist_id"));
    }
}
