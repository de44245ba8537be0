/*
 * Drives order entry from the UI: tests reach the order screen, the joint work screen or the new
 * retail screen from home, press Save, Upload and the dialogs, then check the local order list
 * through DatabaseHelper and the server copy through ask. Several tests first put an order on the
 * server with uploaded to reach the replace and refuse paths. The screens take dates as
 * dd/MM/yyyy, while server calls and DatabaseHelper.addOrder take yyyy-MM-dd. The server sends an
 * order back as items#quantities#remark, with each list '*'-terminated.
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
import static in.zenradex.soordermanagement.App.text;
import static in.zenradex.soordermanagement.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.Spinner;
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

/** Retail orders, non-productive calls, joint work and new retailers, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RetailOrderTest {

    /**
     * One server process for the whole class, started before the first test and stopped after the
     * last.
     */
    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    /**
     * The same day in both forms; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private static final String TODAY_SHOWN = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());

    // each test writes its orders on a date of its own, on the one stand-in of this class

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * The path is home, then New Retail Order, Individual Work and Retail Visit; the order type is
     * left at the screen's default, which nonProductiveCallReplies changes by radio button.
     */
    private SelectOrderActivity selectOrder(String date, String beat, String shop) {
        click(login(), "New Retail Order");
        click(next(WorkTypeActivity.class), "Individual Work");
        click(next(IndividualWorkTypeActivity.class), "Retail Visit");
        SelectOrderActivity select = next(SelectOrderActivity.class);
        type(select, R.id.editText, date);
        choose(select, beat, shop);
        return select;
    }

    /**
     * The beat is set before the shop, because the shops listed belong to a beat, as getRetail is
     * keyed by beat id.
     */
    private static void choose(SelectOrderActivity select, String beat, String shop) {
        select(select, R.id.beat_spinner, beat);
        select(select, R.id.retail_spinner, shop);
    }

    /**
     * Asks for the server's copy of one SO/101 order, keyed by yyyy-MM-dd date, beat id and shop
     * id, and returns it as items#quantities#remark.
     */
    private static String details(String od, String beat_id, String retail_id) throws IOException {
        return ask("app_get_order_details", "load", "yes", "od", od, "soc", "SO/101", "bid", beat_id, "rid", retail_id);
    }

    /** Uploads an order as another device would. */
    private static void uploaded(String od, String beat_id, String retail_id, String quantities, String remark) throws IOException {
        // Goes through the same upload endpoint as the app with a fixed item list, so quantities
        // like "1*1*1*" pair with Oil, Soap and Tea by position.
        assertEquals("ok", ask("app_new_retail_order_upload", "save", "yes", "od", od, "soc", "SO/101", "bid", beat_id,
                "rid", retail_id, "itm_list", "Oil*Soap*Tea*", "qty_list", quantities, "remark", remark, "wtype", "1", "pass", "ravi@123"));
    }

    /**
     * The text of the selected entry, of the form name || id.
     */
    private static String selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void newOrderIsSavedThenUploaded() throws IOException {
        SelectOrderActivity select = selectOrder(TODAY_SHOWN, "Market Road", "Gupta General");
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        // One table row per synced item, three here.
        assertEquals(3, ((TableLayout) draft.findViewById(R.id.tableLayout)).getChildCount());
        // Quantity fields carry ids 100, 101 and 102 in the item order Oil, Soap, Tea that the
        // confirm text below shows; Soap is left empty and counts as 0.
        type(draft, 100, "3");
        // The '05' typed here comes back as 5 in the confirm text and on the server, so quantities
        // are read as numbers.
        type(draft, 102, "05");
        type(draft, R.id.editText7, "urgent");
        click(draft, "Save");
        // The first Save inserts the order locally and the second updates it, and the two toasts
        // tell these apart.
        assertEquals("Order Added Successfully  !", ShadowToast.getTextOfLatestToast());
        click(draft, "Save");
        assertEquals("Order Saved Successfully  !", ShadowToast.getTextOfLatestToast());

        click(draft, "Upload");
        confirm("Oil -> 3\nSoap -> 0\nTea -> 5\n");
        awaitToast("Order Uploaded Successfully");
        // After an upload from the draft, the order screen opens again with the same beat and shop
        // selected.
        SelectOrderActivity again = next(SelectOrderActivity.class);
        assertEquals("Market Road || 11", selected(again, R.id.beat_spinner));
        assertEquals("Gupta General || 102", selected(again, R.id.retail_spinner));
        assertEquals("Gupta General || 102 || ( Uploaded )##", db.getOrdersByDate(TODAY_SHOWN, "11"));
        // The server keeps the remark with one space added to what was typed.
        assertEquals("Oil*Soap*Tea*#3*0*5*#urgent ", details(TODAY, "11", "102"));
    }

    @Test
    public void orderAlreadyOnTheServerIsReplaced() throws IOException {
        SelectOrderActivity select = selectOrder("03/11/2026", "Station Road", "Lucky Mart");
        // The server copy is made after the order screen opened and before Submit, so the app only
        // finds it at upload and asks to replace it.
        uploaded("2026-11-03", "12", "103", "1*1*1*", "first ");
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        type(draft, 100, "9");
        click(draft, "Upload");
        confirm("Oil -> 9");
        confirm("Order Already Uploaded. Do you want to replace it?");
        awaitToast("Order Re-Uploaded Successfully");
        // A blank remark reaches the server as a single space.
        assertEquals("Oil*Soap*Tea*#9*0*0*# ", details("2026-11-03", "12", "103"));
        assertEquals("Lucky Mart || 103 || ( Uploaded )##", db.getOrdersByDate("03/11/2026", "12"));
    }

    @Test
    public void savedOrderAlreadyOnTheServerIsReplaced() throws IOException {
        SelectOrderActivity select = selectOrder("12/11/2026", "Station Road", "Lucky Mart");
        click(select, "Submit");
        click(next(OrderDraftActivity.class), "Save");
        uploaded("2026-11-12", "12", "103", "1*1*1*", "first ");
        // This order is saved locally, so Submit now opens OrderEditActivity instead of a new
        // draft.
        click(select, "Submit");
        OrderEditActivity edit = next(OrderEditActivity.class);
        type(edit, 101, "3");
        click(edit, "Upload");
        confirm("Oil -> 0\nSoap -> 3");
        confirm("Order Already Uploaded. Do you want to replace it?");
        awaitToast("Order Re-Uploaded Successfully");
        // The remark was saved blank and gains a second space on upload, leaving two spaces.
        assertEquals("Oil*Soap*Tea*#0*3*0*#  ", details("2026-11-12", "12", "103"));
        assertEquals("Lucky Mart || 103 || ( Uploaded )##", db.getOrdersByDate("12/11/2026", "12"));
    }

    @Test
    public void processedOrderIsRefused() {
        // The server holds this shop's order on that date as processed, so the upload is refused
        // after the confirm.
        SelectOrderActivity select = selectOrder("02/11/2026", "Market Road", "Sharma Stores");
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        click(draft, "Upload");
        confirm("Oil -> 0");
        awaitToast("Order Already processed !");
    }

    @Test
    public void wrongStoredPasswordLogsOut() {
        SelectOrderActivity select = selectOrder("07/11/2026", "Market Road", "Gupta General");
        // Changes the stored password directly in table user, so the upload sends a password the
        // server rejects.
        db.getWritableDatabase().execSQL("UPDATE user SET pass_word = ?", new Object[]{"old"});
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        click(draft, "Upload");
        confirm("Oil -> 0");
        // A rejected password logs out: MainActivity opens and the user is gone.
        next(MainActivity.class);
        assertFalse(db.checkUserExist());
    }

    @Test
    public void savedOrderIsEditedThenUploaded() throws IOException {
        SelectOrderActivity select = selectOrder("04/11/2026", "Market Road", "Gupta General");
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        type(draft, 101, "2");
        type(draft, R.id.editText7, "later");
        click(draft, "Save");

        click(select, "Submit");
        OrderEditActivity edit = next(OrderEditActivity.class);
        // An item left empty in the draft shows as an empty field, not 0.
        assertEquals("", text(edit, 100));
        assertEquals("2", text(edit, 101));
        // Saving added a space to the remark and the upload adds another, as the server copy below
        // shows.
        assertEquals("later ", text(edit, R.id.editText7));
        type(edit, 100, "4");
        click(edit, "Save");
        assertEquals("Order Saved Successfully  !", ShadowToast.getTextOfLatestToast());
        click(edit, "Upload");
        confirm("Oil -> 4\nSoap -> 2\nTea -> 0\n");
        awaitToast("Order Uploaded Successfully");
        // An upload from the edit screen goes on to home, while one from the draft returns to the
        // order screen.
        next(HomeActivity.class);
        assertEquals("Gupta General || 102 || ( Uploaded )##", db.getOrdersByDate("04/11/2026", "11"));
        assertEquals("Oil*Soap*Tea*#4*2*0*#later  ", details("2026-11-04", "11", "102"));

        // The edit activity can still be used after the upload; a changed field uploaded again
        // meets the server copy and asks to replace it.
        type(edit, 102, "1");
        click(edit, "Upload");
        confirm("Oil -> 4\nSoap -> 2\nTea -> 1\n");
        confirm("Order Already Uploaded. Do you want to replace it?");
        awaitToast("Order Re-Uploaded Successfully");
        assertEquals("Oil*Soap*Tea*#4*2*1*#later  ", details("2026-11-04", "11", "102"));
    }

    @Test
    public void nonProductiveCallReplies() throws IOException {
        SelectOrderActivity select = selectOrder("05/11/2026", "Market Road", "Gupta General");
        ((RadioButton) select.findViewById(R.id.radio_non_productive)).setChecked(true);
        // A non-productive call is uploaded by Submit itself, without opening a draft.
        click(select, "Submit");
        awaitToast("Order Uploaded Successfully");
        // A second non-productive call for the same shop and date is refused by the server.
        click(select, "Submit");
        awaitToast("Order Already Uploaded !");

        // Shop 103 on beat 12 gets a productive order on the server, so a non-productive call for
        // it is refused.
        uploaded("2026-11-05", "12", "103", "1*0*0*", " ");
        choose(select, "Station Road", "Lucky Mart");
        click(select, "Submit");
        awaitToast("Order Already Uploaded as Productive Order!");

        // A productive order for shop 104 on beat 13 stored only in the local table, with a
        // yyyy-MM-dd date; the refusal toast is read at once, without waiting.
        db.addOrder("2026-11-05", "13", "104", "Oil*Soap*Tea*", "1*0*0*", " ");
        choose(select, "Lake View", "Lake Traders");
        click(select, "Submit");
        assertEquals("Order Already Saved as Productive Call!", ShadowToast.getTextOfLatestToast());

        // a productive order where the call is stored
        ((RadioButton) select.findViewById(R.id.radio_productive)).setChecked(true);
        // Shop 102 already has the non-productive call uploaded above, so a productive order can
        // not replace it.
        choose(select, "Market Road", "Gupta General");
        click(select, "Submit");
        OrderDraftActivity draft = next(OrderDraftActivity.class);
        click(draft, "Upload");
        confirm("Oil -> 0");
        awaitToast("Order Uploaded as Non Productive. Can not be replaced !");
    }

    @Test
    public void uploadedOrderIsEditedFromTheServer() throws IOException {
        SelectOrderActivity select = selectOrder("06/11/2026", "Market Road", "Gupta General");
        click(select, "Edit Uploaded Order");
        // Before any server copy exists the edit button finds nothing.
        awaitToast("No Orders Found !");

        uploaded("2026-11-06", "11", "102", "2*4*6*", "call back ");
        click(select, "Edit Uploaded Order");
        OrderEdit2Activity edit = next(OrderEdit2Activity.class);
        // The fields are built once the server answers, so the test waits for the last quantity
        // field, id 102, before reading any.
        await(() -> edit.findViewById(102) != null);
        assertEquals("2", text(edit, 100));
        assertEquals("4", text(edit, 101));
        assertEquals("6", text(edit, 102));
        assertEquals("call back ", text(edit, R.id.editText7));
        type(edit, 101, "8");
        click(edit, "Save");
        assertEquals("Order Added Successfully  !", ShadowToast.getTextOfLatestToast());
        // Saving stores a local copy keyed by beat, shop and yyyy-MM-dd date, going by
        // checkOrder's arguments.
        assertTrue(db.checkOrder("11", "102", "2026-11-06"));
        click(edit, "Upload");
        confirm("Oil -> 2\nSoap -> 8\nTea -> 6\n");
        // The server holds this order already, so the upload reports a re-upload with no replace
        // dialog.
        awaitToast("Order Re-Uploaded Successfully");
        assertEquals("Oil*Soap*Tea*#2*8*6*#call back  ", details("2026-11-06", "11", "102"));
        assertEquals("Gupta General || 102 || ( Uploaded )##", db.getOrdersByDate("06/11/2026", "11"));

        // an order uploaded without a remark
        uploaded("2026-11-06", "11", "101", "5*0*0*", "");
        choose(select, "Market Road", "Sharma Stores");
        click(select, "Edit Uploaded Order");
        OrderEdit2Activity no_remark = next(OrderEdit2Activity.class);
        await(() -> no_remark.findViewById(102) != null);
        assertEquals("5", text(no_remark, 100));
        assertEquals("", text(no_remark, R.id.editText7));
    }

    /**
     * The path is home, then New Retail Order and Joint Work.
     */
    private NewJointWorkActivity jointWork() {
        click(login(), "New Retail Order");
        click(next(WorkTypeActivity.class), "Joint Work");
        return next(NewJointWorkActivity.class);
    }

    @Test
    public void jointWorkIsUploadedThenReplaced() {
        NewJointWorkActivity joint = jointWork();
        select(joint, R.id.fm_spinner, "Mohan Lal");
        select(joint, R.id.beat_spinner, "Station Road");
        click(joint, "Next");
        JointWorkDraftActivity draft = next(JointWorkDraftActivity.class);
        // The draft heads with the name and code of the FM chosen in the spinner.
        assertEquals("FM : Mohan Lal (FM01)", text(draft, R.id.fm_text));
        type(draft, R.id.editText7, "12");
        type(draft, R.id.editText8, "7");
        click(draft, "Upload");
        awaitToast("Order Uploaded Successfully");
        // After upload the joint work screen opens again with the FM and beat kept.
        NewJointWorkActivity again = next(NewJointWorkActivity.class);
        assertEquals("Mohan Lal || FM01", selected(again, R.id.fm_spinner));
        assertEquals("Station Road || 12", selected(again, R.id.beat_spinner));

        // The same FM, beat and date again, so the server asks to replace the first upload.
        click(again, "Next");
        JointWorkDraftActivity second = next(JointWorkDraftActivity.class);
        type(second, R.id.editText7, "15");
        click(second, "Upload");
        confirm("Order Already Uploaded. Do you want to replace it?");
        awaitToast("Order Re-Uploaded Successfully");
        next(HomeActivity.class);
    }

    @Test
    public void jointWorkWithTsoAndProcessedWork() {
        NewJointWorkActivity joint = jointWork();
        // A TSO appears in the FM spinner as id || name, and choosing it fills the beat spinner
        // with the TSO's one beat.
        select(joint, R.id.fm_spinner, "7 || Anil Kumar");
        assertEquals("Hill Top || 21", selected(joint, R.id.beat_spinner));
        click(joint, "Next");
        JointWorkDraftActivity draft = next(JointWorkDraftActivity.class);
        // For a TSO the draft shows the TSO's SO code where an FM code would be.
        assertEquals("FM : Anil Kumar (SO/201)", text(draft, R.id.fm_text));
        click(draft, "Upload");
        awaitToast("Order Uploaded Successfully");

        NewJointWorkActivity again = next(NewJointWorkActivity.class);
        // The server holds the work of this FM and beat on this date as processed, so the upload
        // is refused.
        type(again, R.id.editText, "02/11/2026");
        select(again, R.id.fm_spinner, "Mohan Lal");
        select(again, R.id.beat_spinner, "Market Road");
        click(again, "Next");
        click(next(JointWorkDraftActivity.class), "Upload");
        awaitToast("Order Already processed !");
    }

    @Test
    public void newRetailerIsAddedToItsBeat() throws IOException {
        click(login(), "Add New Retail");
        NewRetailActivity retail = next(NewRetailActivity.class);
        // With no shop name the form is refused by a toast that is read at once, before any
        // dialog.
        click(retail, "Add Retail");
        assertEquals("Shop name can not be blank", ShadowToast.getTextOfLatestToast());

        select(retail, R.id.fm_spinner, "Suresh Rao");
        select(retail, R.id.beat_spinner, "Lake View");
        type(retail, R.id.retail_text, "New Corner");
        type(retail, R.id.contact_text, "9811111111");
        click(retail, "Add Retail");
        confirm("Are you sure to Create retail New Corner ?");
        awaitToast("Retail successfully added ! ");
        next(HomeActivity.class);
        // The server gives the new shop id 107, and it is added to beat 13's local list after the
        // existing shop.
        assertEquals("Lake Traders || 104#New Corner || 107#", db.getRetail("13"));
        // The server's retailer list holds the new record with its contact, beat 13, the FM code,
        // ACTIVE and the SO code.
        assertTrue(ask("app_load_retailer", "load", "yes", "soc", "SO/101").contains("107||New Corner||9811111111||||G||13||FM02||ACTIVE||SO/101"));
    }
}
