/*
 * Robolectric tests that walk the app's four individual-work visit screens through the shared App
 * helpers, against the server run by the OrderServerRule. Each test goes from login through New
 * Retail Order and Individual Work, opens one visit screen, fills what it needs and saves. It then
 * waits for the success toast and, for three of the four, for the matching upload request. Saving
 * again on the same activity must give the already-recorded toast, so each visit is accepted once.
 */
package in.zenradex.soordermanagement;

import static in.zenradex.soordermanagement.App.awaitRequest;
import static in.zenradex.soordermanagement.App.awaitToast;
import static in.zenradex.soordermanagement.App.click;
import static in.zenradex.soordermanagement.App.login;
import static in.zenradex.soordermanagement.App.next;
import static in.zenradex.soordermanagement.App.select;
import static in.zenradex.soordermanagement.App.settle;
import static in.zenradex.soordermanagement.App.type;
import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** HO, other, distributor and back-check visits, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /**
     * As a JUnit class rule it wraps the whole class once, not each test.
     */
    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    /**
     * Formatted like the od field the app sends, with Locale.US for ASCII digits, so it can be
     * matched inside the upload request.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Walks from login to the individual-work menu, the screen each test starts from.
     */
    private static IndividualWorkTypeActivity individualWork() {
        click(login(), "New Retail Order");
        click(next(WorkTypeActivity.class), "Individual Work");
        return next(IndividualWorkTypeActivity.class);
    }

    @Test
    public void hoVisitIsRecordedOncePerDay() {
        click(individualWork(), "HO Visit");
        HoVisitActivity visit = next(HoVisitActivity.class);
        click(visit, "Save");
        awaitToast("Visit Recorded Successfully");
        // After a save succeeds the app goes back to the individual-work menu, and the old visit
        // activity is reused for the duplicate save.
        next(IndividualWorkTypeActivity.class);
        click(visit, "Save");
        awaitToast("Visit Already recorded !");
    }

    @Test
    public void otherVisitNeedsARemark() {
        click(individualWork(), "Other Visit");
        OtherVisitActivity visit = next(OtherVisitActivity.class);
        click(visit, "Save");
        // The empty-remark message is read straight from the latest toast, so it must appear at
        // once, before any request.
        assertEquals("Remark field can not be empty", ShadowToast.getTextOfLatestToast());
        settle();

        type(visit, R.id.remark_text, "market survey");
        click(visit, "Save");
        awaitToast("Visit Recorded Successfully");
        // The request must carry the typed remark and today's date as od.
        awaitRequest("app_other_visit_upload", "rem=market survey", "od=" + TODAY);
        next(IndividualWorkTypeActivity.class);
        click(visit, "Save");
        awaitToast("Visit Already recorded !");
    }

    @Test
    public void distributorVisitRecordsTheChosenDistributor() {
        click(individualWork(), "Distributor Visit");
        DistVisitActivity visit = next(DistVisitActivity.class);
        // Two entries for this user's distributors; choosing Hill Distributors must send dist_id
        // 502.
        assertEquals(2, ((Spinner) visit.findViewById(R.id.dist_spinner)).getCount());
        select(visit, R.id.dist_spinner, "Hill Distributors");
        click(visit, "Save");
        awaitToast("Visit Recorded Successfully");
        // The server prints each request followed by " -> " and its answer, so "-> ok" means it
        // stored the visit.
        awaitRequest("app_distributor_visit_upload", "dist_id=502", "-> ok");
        next(IndividualWorkTypeActivity.class);
        click(visit, "Save");
        awaitToast("Visit Already recorded !");
    }

    @Test
    public void backCheckVisitRecordsFmBeatAndRating() {
        click(individualWork(), "Back Check Visit");
        BackCheckVisitActivity visit = next(BackCheckVisitActivity.class);
        Spinner fms = visit.findViewById(R.id.fm_spinner);
        assertEquals(2, fms.getCount());
        select(visit, R.id.fm_spinner, "Suresh Rao");
        Spinner beats = visit.findViewById(R.id.beat_spinner);
        // The beat list follows the chosen FM: one beat, shown as "name || id", whose id 13 goes
        // out as beat_id.
        assertEquals(1, beats.getCount());
        assertEquals("Lake View || 13", beats.getSelectedItem());
        ((RadioButton) visit.findViewById(R.id.radio_bad)).setChecked(true);
        click(visit, "Save");
        awaitToast("Visit Recorded Successfully");
        // The Bad radio button is sent as f_check=BAD, with the chosen FM's code FM02.
        awaitRequest("app_backchecking_upload", "fmcode=FM02", "beat_id=13", "f_check=BAD", "-> ok");
        click(visit, "Save");
        awaitToast("Visit Already recorded !");
    }
}
