/*
 * Lets the user pick a beat, a year and a month range, asks the server for a shop contribution
 * report, and hands the returned link to the system download manager. onCreate fills four
 * spinners: beats from the local database, years from 2018 to the current year, and two lists of
 * English month names. check_code reads the chosen values, turns month names into two-digit
 * numbers and passes them to call_volley_download. That method posts them with the beat id and the
 * connection file name, and enqueues a download only when the reply starts with http.
 */
package in.zenradex.soordermanagement;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectShopContributionReportActivity extends AppCompatActivity {

    private String soc;
    DatabaseHelper databaseHelper;
    /**
     * Looked up from DOWNLOAD_SERVICE on each successful reply and used right away to enqueue the
     * file.
     */
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shop_contribution_report);

        // Kept in a field because call_volley_download reads the connection file name from it
        // later.
        databaseHelper= new DatabaseHelper(this);
        Spinner spinnerBeat = (Spinner) findViewById(R.id.beat_spinner);
        String temp = "";
        // getExtras returns null when the intent carries no extras, so the activity expects to be
        // started with a soc extra.
        Bundle i =getIntent().getExtras();
        String soc=i.getString("soc");

        // The soc extra picks the source of the beat list: getBeatTso(soc) when checkTso accepts
        // it, otherwise getBeat(). Both return one string of entries joined by #.
        if(this.databaseHelper.checkTso(soc)){
            System.out.println("TSO SELECTED");
            temp = databaseHelper.getBeatTso(soc);
        }
        else{
            System.out.println("SO SELECTED");
            temp = databaseHelper.getBeat();
        }
        // An empty string still splits into one empty item, so the spinner always has at least one
        // entry. check_code later splits each item on ' || ' and needs at least two parts.
        String items[] = temp.split("#");
        System.out.println("Output is"+temp);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBeat.setAdapter(adapter);
        // The listener only reads the item; the choice that counts is read again from the spinner
        // in check_code.
        spinnerBeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = parent.getItemAtPosition(pos).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Calendar c = Calendar.getInstance();
        int cur_year = c.get(Calendar.YEAR);

        Spinner spinYear = (Spinner) findViewById(R.id.year_spinner);

        int minYear = 2018;

        int maxYear = cur_year;
        int _year = minYear;
        // Length is the count of years from 2018 to the current year inclusive, for example 3 for
        // 2018 to 2020.
        String sYear[] = new String[maxYear-minYear+1];
        int i2=0;
        int to_select=0;
        while(_year<=maxYear)
        {
            sYear[i2]=String.valueOf(_year);
            i2++;
            _year++;
            // _year has already been advanced, so i2 is the index the next pass fills with
            // cur_year. For 2020 this matches right after 2019 is written at index 1, giving
            // to_select 2, the slot of "2020". When the current year is 2018 it never matches and
            // to_select stays 0, which still holds 2018.
            if(_year==cur_year)
            {
                to_select=i2;
            }
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sYear);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYear.setAdapter(adapter1);
        spinYear.setSelection(to_select);


        Spinner spinFromMonth = (Spinner) findViewById(R.id.from_month_spinner);
        String items_val[] = new String[12];
        for (int i1 = 0; i1 < 12; i1++)
        {

            // Locale.ENGLISH keeps the names January to December on any device language, which the
            // switch statements in check_code rely on.
            items_val[i1] = new DateFormatSymbols(Locale.ENGLISH).getMonths()[i1];

        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_val);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinFromMonth.setAdapter(adapter2);

        Spinner spinToMonth = (Spinner) findViewById(R.id.to_month_spinner);
        String items_val_2[] = new String[12];

        for (int i1 = 0; i1 < 12; i1++)
        {

            items_val_2[i1] = new DateFormatSymbols(Locale.ENGLISH).getMonths()[i1];

        }
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_val_2);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinToMonth.setAdapter(adapter3);

    }

    public void check_code(View view) {
        Spinner spinnerBeat = (Spinner) findViewById(R.id.beat_spinner);
        Spinner spinnerFromMonth= (Spinner) findViewById(R.id.from_month_spinner);
        Spinner spinnerToMonth= (Spinner) findViewById(R.id.to_month_spinner);
        Spinner spinnerYear= (Spinner) findViewById(R.id.year_spinner);


        // Beat items are expected as 'name || id'; the regex escapes the pipes. An item without
        // the separator leaves beat[1] out of range and throws.
        String selected_beat=spinnerBeat.getSelectedItem().toString();
        String beat[] = selected_beat.split(" \\|\\| ");
        String beatName = beat[0];
        String beatId = beat[1];

        String from_month=spinnerFromMonth.getSelectedItem().toString();
        String to_month=spinnerToMonth.getSelectedItem().toString();
        String year_val=spinnerYear.getSelectedItem().toString();


        // Maps the English month name to the two-digit number the server receives, so "March"
        // becomes "03". The spinners hold only these twelve names, so the default branch, which
        // would leave the name unchanged, is not reached from them.
        switch (from_month) {
            case "January":
                from_month = "01";
                break;
            case "February":
                from_month = "02";
                break;
            case "March":
                from_month = "03";
                break;
            case "April":
                from_month = "04";
                break;
            case "May":
                from_month = "05";
                break;
            case "June":
                from_month = "06";
                break;
            case "July":
                from_month = "07";
                break;
            case "August":
                from_month = "08";
                break;
            case "September":
                from_month = "09";
                break;
            case "October":
                from_month = "10";
                break;
            case "November":
                from_month = "11";
                break;
            case "December":
                from_month = "12";
                break;
            default:
                break;
        }

        // Same mapping for the end month; the range is sent as chosen, even when the end month
        // comes before the start month.
        switch (to_month) {
            case "January":
                to_month = "01";
                break;
            case "February":
                to_month = "02";
                break;
            case "March":
                to_month = "03";
                break;
            case "April":
                to_month = "04";
                break;
            case "May":
                to_month = "05";
                break;
            case "June":
                to_month = "06";
                break;
            case "July":
                to_month = "07";
                break;
            case "August":
                to_month = "08";
                break;
            case "September":
                to_month = "09";
                break;
            case "October":
                to_month = "10";
                break;
            case "November":
                to_month = "11";
                break;
            case "December":
                to_month = "12";
                break;
            default:
                break;
        }
        System.out.println("Beat is : "+beatId+" from month : "+from_month+" To monbth : "+ to_month+" year : "+year_val);
        call_volley_download(beatId, from_month, to_month, year_val);
    }

    /**
     * Posts the report request through the Volley queue and keeps the note text visible until one
     * of the two listeners hides it.
     */
    private void call_volley_download(final String beat_id, final String from_month, final String to_month, final String year_val) {

        final TextView tv_note = (TextView) findViewById(R.id.tvnote);
        // Both the success and error paths set the note back to INVISIBLE, so it is shown only
        // while the request is in flight.
        tv_note.setVisibility(View.VISIBLE);

        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_download_shop_contribution_report.php";

        databaseHelper.getPass();
        // Read once here and captured as final because getParams runs later, when Volley builds
        // the request body.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        String result = response;
                        System.out.println(response);
                        // Any reply that does not begin with http, including prob, counts as a
                        // failure; only a link is passed on to the download manager.
                        if(result.equalsIgnoreCase("prob") || !result.startsWith("http"))
                        {
                            Toast.makeText(SelectShopContributionReportActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                            tv_note.setVisibility(View.INVISIBLE);
                        }

                        else
                        {
                            System.out.println("URL IS ->> "+result);
                            downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(result);
                            DownloadManager.Request req = new DownloadManager.Request(uri);
                            // The system notification is shown during the download and stays after
                            // it completes, so the user can open the file from there.
                            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The download runs in the system service, so it does not depend on
                            // this activity staying open.
                            Long reference = downloadManager.enqueue(req);
                            tv_note.setVisibility(View.INVISIBLE);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SelectShopContributionReportActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        // The note is hidden here as well so it does not stay on screen after a
                        // failure.
                        tv_note.setVisibility(View.INVISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("bid", beat_id);
                params.put("fd", from_month);
                params.put("td", to_month);
                params.put("year_val", year_val);
                params.put("download", "yes");
                params.put("con_file_name",con_file_name);
                return params;
            }
        };

        // 60 s timeout with one retry; because the backoff multiplier is 1, Volley doubles the
        // timeout for that retry to 120 s.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1f));
        queue.add(postRequest);

    }
}
