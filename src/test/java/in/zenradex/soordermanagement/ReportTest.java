/*
 * Checks the report downloads: each test logs in, opens a report screen from home or from the TSO
 * home, fills dates or spinners, then compares the CSV lines the app points DownloadManager at
 * with the orders the server holds. All tests share report, which waits for a new download
 * request, takes the newest one, checks the shape of its URL and reads the file. The server
 * process is shared by the class. The one order the TSO test uploads is on the TSO's beat, which
 * the SO's own reports in the other tests do not list.
 */
package in.zenradex.soordermanagement;

import static in.zenradex.soordermanagement.App.ask;
import static in.zenradex.soordermanagement.App.await;
import static in.zenradex.soordermanagement.App.click;
import static in.zenradex.soordermanagement.App.login;
import static in.zenradex.soordermanagement.App.next;
import static in.zenradex.soordermanagement.App.select;
import static in.zenradex.soordermanagement.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The eight report downloads, from Home and as a TSO, against the stand-in's stored orders. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * One server process for the whole class, started before the first test and stopped after the
     * last.
     */
    @ClassRule
    public static final OrderServerRule server = new OrderServerRule();

    /**
     * Clicks the button with that label and returns the screen it starts, typed as the class the
     * caller expects.
     */
    private static <T extends Activity> T open(Activity from, String button, Class<T> screen) {
        click(from, button);
        return next(screen);
    }

    /** Clicks the screen's download button and returns the lines of the file handed to DownloadManager. */
    private static List<String> report(Activity screen, String button) throws IOException {
        // The manager comes from the screen, and Robolectric's shadow of it counts the requests
        // enqueued on it.
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // The count is taken before the click so that the wait below can tell a new request from
        // ones left by earlier downloads in the same test.
        int before = shadowOf(manager).getRequestCount();
        click(screen, button);
        // The request is not queued on the click itself, so the test waits until the count rises.
        await(() -> shadowOf(manager).getRequestCount() > before);
        String url = null;
        // Starting at -1 lets the first id win; keeping the highest id selects the request just
        // made, which matters in the TSO test where seven downloads queue on one run.
        long last = -1;
        Cursor requests = manager.query(new DownloadManager.Query());
        while (requests.moveToNext()) {
            if (requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID)) > last) {
                last = requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID));
                url = requests.getString(requests.getColumnIndex(DownloadManager.COLUMN_URI));
            }
        }
        // The URL is the failure message; the pattern wants a www host under .example and a single
        // word .csv name under /so/reports/.
        assertTrue(url, url.matches("http://www\\.[a-z.-]+\\.example/so/reports/\\w+\\.csv"));
        // Screens that have a note view must have hidden it once the download is queued, and
        // screens without one skip the check.
        View note = screen.findViewById(R.id.tvnote);
        if (note != null) {
            assertEquals(View.INVISIBLE, note.getVisibility());
        }
        // String.split drops trailing empty strings, so a final newline in the file adds no empty
        // line to the list.
        return Arrays.asList(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    }

    /**
     * Both dates are typed in the dd/MM/yyyy form the screens show.
     */
    private static void period(Activity screen, String from, String to) {
        type(screen, R.id.editText_from_date, from);
        type(screen, R.id.editText_to_date, to);
    }

    @Test
    public void dailyOrderOfAnFm() throws IOException {
        SelectDailyOrderActivity screen = open(login(), "Daily Order Report", SelectDailyOrderActivity.class);
        type(screen, R.id.editText, "02/11/2026");
        select(screen, R.id.fm_spinner, "Mohan Lal");
        // The first shop has one row per ordered item; the second shop's non-productive call is a
        // single NP row with an empty quantity, hence the trailing comma.
        assertEquals(Arrays.asList("Beat,Shop,Item,Quantity", "Market Road,Sharma Stores,Oil,4", "Market Road,Sharma Stores,Soap,6",
                "Market Road,Gupta General,NP,"), report(screen, "Download"));
    }

    @Test
    public void ownDailyOrder() throws IOException {
        SelectDailyOrderSOActivity screen = open(login(), "My Daily Order Report", SelectDailyOrderSOActivity.class);
        type(screen, R.id.editText, "02/11/2026");
        // With this data the SO's own report yields the same rows as the FM report above.
        assertEquals(Arrays.asList("Beat,Shop,Item,Quantity", "Market Road,Sharma Stores,Oil,4", "Market Road,Sharma Stores,Soap,6",
                "Market Road,Gupta General,NP,"), report(screen, "Download"));
    }

    @Test
    public void monthlyBeatAnalysis() throws IOException {
        SelectMonthlyBeatAnalysisReportActivity screen = open(login(), "Monthly Beat Analysis", SelectMonthlyBeatAnalysisReportActivity.class);
        period(screen, "01/11/2026", "30/11/2026");
        select(screen, R.id.fm_spinner, "Mohan Lal");
        // Worked numbers: beat 11 has 2 shops, 1 productive call with 4 + 6 = 10 units and 1
        // non-productive call; beat 12 has 1 shop and no calls, so its counts are zero.
        assertEquals(Arrays.asList("Beat,Shops,Productive Calls,Non Productive Calls,Total Quantity", "Market Road,2,1,1,10",
                "Station Road,1,0,0,0"), report(screen, "Download"));
    }

    @Test
    public void focalMarket() throws IOException {
        SelectFocalReportActivity screen = open(login(), "Focal Market Report", SelectFocalReportActivity.class);
        period(screen, "01/11/2026", "30/11/2026");
        select(screen, R.id.fm_spinner, "Mohan Lal");
        // Rows come by quantity, highest first, so Soap at 6 leads Oil at 4, and items without
        // orders close the list at 0.
        assertEquals(Arrays.asList("Item,Quantity", "Soap,6", "Oil,4", "Salt,0", "Tea,0"), report(screen, "Download"));
    }

    @Test
    public void fmWise() throws IOException {
        // No FM is chosen here, and the report has one row per FM of the SO, whose totals match
        // the beat report: 1 productive call, 1 non-productive call and 10 units.
        SelectFmWiseReportActivity screen = open(login(), "FM Wise Report", SelectFmWiseReportActivity.class);
        period(screen, "01/11/2026", "30/11/2026");
        assertEquals(Arrays.asList("FM,Productive Calls,Non Productive Calls,Total Quantity", "Mohan Lal,1,1,10", "Suresh Rao,0,0,0"),
                report(screen, "Download"));
    }

    /**
     * Runs with the device in French, yet the month is still chosen by its English label and the
     * share keeps a '.' decimal point.
     */
    @Test
    @Config(qualifiers = "fr")
    public void shopContribution() throws IOException {
        SelectShopContributionReportActivity screen = open(login(), "Shop Contribution Report", SelectShopContributionReportActivity.class);
        select(screen, R.id.beat_spinner, "Market Road");
        select(screen, R.id.year_spinner, "2026");
        select(screen, R.id.from_month_spinner, "November");
        select(screen, R.id.to_month_spinner, "November");
        // Share is the shop's quantity over the beat total: 10 of 10 gives 100.0 and 0 of 10 gives
        // 0.0.
        assertEquals(Arrays.asList("Shop,Quantity,Share %", "Sharma Stores,10,100.0", "Gupta General,0,0.0"), report(screen, "Download"));
    }

    @Test
    public void beatAnalysis2() throws IOException {
        SelectBeatAnalysis2Activity screen = open(login(), "Beat Analysis 2", SelectBeatAnalysis2Activity.class);
        select(screen, R.id.beat_spinner, "Market Road");
        // A shop without orders has a count of 0 and an empty last-order date; dates are in
        // yyyy-MM-dd form.
        assertEquals(Arrays.asList("Shop,Orders,Last Order Date", "Sharma Stores,1,2026-11-02", "Gupta General,0,"),
                report(screen, "Download"));
    }

    @Test
    public void targetVsAchievement() throws IOException {
        TargetActivity screen = open(login(), "Target vs Achievement", TargetActivity.class);
        select(screen, R.id.scheme_spinner, "Diwali Push");
        // Achievement is quantity over target times 100: 10 / 100 gives 10.0 and 0 / 50 gives 0.0.
        assertEquals(Arrays.asList("FM,Target,Quantity,Achievement %", "Mohan Lal,100,10,10.0", "Suresh Rao,50,0,0.0"),
                report(screen, "Download"));
    }

    @Test
    public void tsoReportsCoverTheTsoFmsAndBeats() throws IOException {
        // Puts one order on the server directly, for shop 105 on beat 21, the TSO's beat. The
        // arguments after the endpoint read as name and value pairs. Item and quantity lists are
        // '*'-terminated and pair by position, so Oil gets 3.
        assertEquals("ok", ask("app_new_retail_order_upload", "save", "yes", "od", "2026-11-20", "soc", "SO/101", "bid", "21",
                "rid", "105", "itm_list", "Oil*Soap*Tea*", "qty_list", "3*0*0*", "remark", " ", "wtype", "1", "pass", "ravi@123"));
        SelectTsoActivity select = open(login(), "TSO", SelectTsoActivity.class);
        // From here on every report is opened from the TSO's home and must cover only the TSO's FM
        // and beat.
        TsoHomeActivity tso = open(select, "Select", TsoHomeActivity.class);

        SelectDailyOrderActivity daily = open(tso, "Daily Order Report", SelectDailyOrderActivity.class);
        // The TSO has one FM, so the spinner holds just that one.
        assertEquals(1, ((Spinner) daily.findViewById(R.id.fm_spinner)).getCount());
        type(daily, R.id.editText, "20/11/2026");
        // Index 1 is the first data row after the header.
        assertEquals("Hill Top,Hill Kirana,Oil,3", report(daily, "Download").get(1));

        SelectDailyOrderSOActivity own = open(tso, "My Daily Order Report", SelectDailyOrderSOActivity.class);
        type(own, R.id.editText, "20/11/2026");
        assertEquals("Hill Top,Hill Kirana,Oil,3", report(own, "Download").get(1));

        SelectMonthlyBeatAnalysisReportActivity monthly = open(tso, "Monthly Beat Analysis", SelectMonthlyBeatAnalysisReportActivity.class);
        // The TSO's one FM is already selected, so no choice is made before the period.
        assertEquals("Kiran Das || FM03", ((Spinner) monthly.findViewById(R.id.fm_spinner)).getSelectedItem());
        period(monthly, "01/11/2026", "30/11/2026");
        assertEquals(Arrays.asList("Beat,Shops,Productive Calls,Non Productive Calls,Total Quantity", "Hill Top,1,1,0,3"),
                report(monthly, "Download"));

        SelectFocalReportActivity focal = open(tso, "Focal Market Report", SelectFocalReportActivity.class);
        assertEquals(1, ((Spinner) focal.findViewById(R.id.fm_spinner)).getCount());
        period(focal, "01/11/2026", "30/11/2026");
        assertEquals("Oil,3", report(focal, "Download").get(2));

        SelectFmWiseReportActivity fm_wise = open(tso, "FM Wise Report", SelectFmWiseReportActivity.class);
        period(fm_wise, "01/11/2026", "30/11/2026");
        // One row for the TSO's FM: 1 productive call, 0 non-productive calls and the 3 units
        // uploaded above.
        assertEquals(Arrays.asList("FM,Productive Calls,Non Productive Calls,Total Quantity", "Kiran Das,1,0,3"), report(fm_wise, "Download"));

        SelectShopContributionReportActivity shops = open(tso, "Shop Contribution Report", SelectShopContributionReportActivity.class);
        // The TSO has one beat, so the beat spinner needs no choice.
        assertEquals(1, ((Spinner) shops.findViewById(R.id.beat_spinner)).getCount());
        select(shops, R.id.year_spinner, "2026");
        select(shops, R.id.from_month_spinner, "November");
        select(shops, R.id.to_month_spinner, "November");
        // The one shop holds all 3 units of the beat, giving a 100.0 share.
        assertEquals(Arrays.asList("Shop,Quantity,Share %", "Hill Kirana,3,100.0"), report(shops, "Download"));

        SelectBeatAnalysis2Activity beats = open(tso, "Beat Analysis 2", SelectBeatAnalysis2Activity.class);
        // The TSO's one beat is selected without a choice.
        assertEquals("Hill Top || 21", ((Spinner) beats.findViewById(R.id.beat_spinner)).getSelectedItem());
        assertEquals(Arrays.asList("Shop,Orders,Last Order Date", "Hill Kirana,1,2026-11-20"), report(beats, "Download"));
    }
}
