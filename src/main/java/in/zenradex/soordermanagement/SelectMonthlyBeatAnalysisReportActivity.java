/*
 * Lets the user pick a from date, a to date and one entry from a spinner, then asks a server for a
 * monthly beat analysis report and passes the returned link to the system DownloadManager.
 * onCreate fills both date fields with today's date as dd/MM/yyyy and fills the spinner from
 * DatabaseHelper, using the TSO list or the SO list depending on the "soc" extra.
 * new_report_button_click runs set_download_args, which turns both dates into yyyy-MM-dd and takes
 * the id from the spinner text before call_volley_download posts them. Both date listeners write
 * into one shared Calendar field, so each dialog opens on whichever date was set last.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectMonthlyBeatAnalysisReportActivity extends AppCompatActivity {

    /**
     * Shared by both date pickers. Each onDateSet writes into it, and each dialog opens on its
     * current value, so picking a from date also moves the starting point of the to-date dialog.
     */
    private Calendar myCalendar;
    private DatePicker datePicker1,datePicker2;
    /**
     * Assigned only when a report link comes back in onResponse.
     */
    private DownloadManager downloadManager;
    private TextView sub_date;
    DatabaseHelper databaseHelper;

    private int day, month, year;
    private RadioGroup radioGroup;
    private RadioButton radioButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_monthly_beat_analysis_report);

        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();
        final EditText edittext = findViewById(R.id.editText_from_date);
        // TYPE_NULL suppresses keyboard input, so the text normally comes from the date dialog or
        // the prefilled value.
        edittext.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_1();
            }
        };
        // The dd/MM/yyyy pattern must stay in step with set_download_args, which splits on "/" and
        // reads day, month and year by index 0, 1 and 2.
        String myFormat=  "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));

        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog datePickerDialog = new DatePickerDialog(SelectMonthlyBeatAnalysisReportActivity.this, date1, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Capping the picker at the current time keeps future dates from being chosen.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();

            }
        });


        // Replaces the Calendar created above. The listeners and click handlers read the field
        // rather than a local, so from here on both pickers work on this one instance.
        myCalendar = Calendar.getInstance();
        final EditText edittext2 = findViewById(R.id.editText_to_date);
        edittext2.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_2();
            }
        };

        edittext2.setText(sdf.format(myCalendar.getTime()));

        edittext2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog datePickerDialog = new DatePickerDialog(SelectMonthlyBeatAnalysisReportActivity.this, date2, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();

            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.fm_spinner);
        Bundle b = getIntent().getExtras();
        // The "soc" extra selects which list loads, and set_download_args reads it again as the
        // request's soc parameter.
        String soc_rec = b.getString("soc");

        String beat;
        // When checkTso answers true for this code, the spinner lists getFMTso(soc_rec); otherwise
        // it lists getFM().
        if (databaseHelper.checkTso(soc_rec)) {
            System.out.println("TSO SELECTED");
            beat = databaseHelper.getFMTso(soc_rec);
        } else {
            System.out.println("SO SELECTED");
            beat = databaseHelper.getFM();
        }
        // The entries are separated by '#', and each is expected as "name || id". For example, "A
        // || 7" later yields the id "7".
        String[] items = beat.split("#");
        System.out.println("Output is" + beat);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Only logs the choice. The selected item is read again from the spinner when the report
        // button is pressed.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String val = parent.getItemAtPosition(position).toString();
                System.out.println("Selected FM is " + val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }




    /**
     * Writes the shared calendar's date into the from field with the same pattern as the initial
     * text.
     */
    private void updateLabel_1() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = findViewById(R.id.editText_from_date);
        edittext.setText(sdf.format(myCalendar.getTime()));

    }
    /**
     * Same as updateLabel_1, but for the to field. Because the Calendar is shared, it shows
     * whatever date was set last.
     */
    private void updateLabel_2() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = findViewById(R.id.editText_to_date);
        edittext.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Takes a View so it fits the click-handler signature. It only delegates.
     */
    public void new_report_button_click(View view) {
        set_download_args();
    }

    /**
     * Reads the spinner and both date fields. It stops with a toast when a date is empty;
     * otherwise it converts both dates and starts the download request.
     */
    public void set_download_args() {
        String raw_val = ((Spinner) findViewById(R.id.fm_spinner)).getSelectedItem().toString();
        // The pipes are escaped because split takes a regex. "A || 7" gives ["A", "7"], and only
        // index 1 is sent.
        String[] val = raw_val.split(" \\|\\| ");
        String fm_name = val[0];
        String fm_id = val[1];

        String date = ((EditText) findViewById(R.id.editText_from_date)).getText().toString();
        String date_2 = ((EditText) findViewById(R.id.editText_to_date)).getText().toString();

        // The from date is checked first, so at most one toast shows per press.
        if (date.equalsIgnoreCase("")) {
            Toast.makeText(this, "Please select From date", Toast.LENGTH_LONG).show();
        } else if (date_2.equalsIgnoreCase("")) {
            Toast.makeText(this, "Please select To date", Toast.LENGTH_LONG).show();
        } else {
            // Reorders the dd/MM/yyyy parts into yyyy-MM-dd by string concatenation. No date
            // parsing is involved, so the parts are passed on exactly as they appear in the field.
            String[] date_parts = date.split("/");
            String dd = date_parts[0];
            String mm = date_parts[1];
            String yyyy = date_parts[2];
            String fd = yyyy + "-" + mm + "-" + dd;

            String[] date_2_parts = date_2.split("/");
            String dd_2 = date_2_parts[0];
            String mm_2 = date_2_parts[1];
            String yyyy_2 = date_2_parts[2];
            String td = yyyy_2 + "-" + mm_2 + "-" + dd_2;

            Bundle b = getIntent().getExtras();
            String soc = b.getString("soc");

            call_volley_download(fd,td,soc,fm_id);
            System.out.println("Download report for so - > " + soc + " fm -> " + fm_id + " dt ->" + fd + " dt 2 ->" +td);
        }


    }

    /**
     * Posts the dates, soc and fm code and expects back either a URL to download or "prob". The
     * note view is shown while the request runs and hidden again on every outcome.
     */
    private void call_volley_download(final String from_date, final String to_date, final String soc, final String fmc) {

        RequestQueue requestQueue = AppRequestQueue.get(this);
        System.out.println("Volley request started");
        final TextView note = findViewById(R.id.tvnote);
        String url = "https://www.so-orders.example/so/app_download_monthly_beat_analysis.php";
        note.setVisibility(View.VISIBLE);
        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                System.out.println(response);

                // Any reply that does not begin with "http" counts as a failure, along with the
                // literal "prob", so only link-like replies reach DownloadManager.
                if (response.equalsIgnoreCase("prob") || !response.startsWith("http")) {
                    Toast.makeText(SelectMonthlyBeatAnalysisReportActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                    note.setVisibility(View.INVISIBLE);
                } else {
                    System.out.println("URL IS ->> " + response);

                    downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(response);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // VISIBLE_NOTIFY_COMPLETED keeps the system notification both during and after
                    // the download.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    Long reference = downloadManager.enqueue(request);
                    note.setVisibility(View.INVISIBLE);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SelectMonthlyBeatAnalysisReportActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                note.setVisibility(View.INVISIBLE);
                System.out.println("error occurred");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as the POST form fields. The keys fd and td carry the yyyy-MM-dd strings
                // built in set_download_args.
                Map<String,String> param = new HashMap<String,String>();
                param.put("fd",from_date);
                param.put("td",to_date);
                param.put("fmc",fmc);
                param.put("soc",soc);
                param.put("download","yes");
                param.put("con_file_name",con_file_name);
                return param;
            }
        };
        // 300000 ms is five minutes per attempt, which allows for slow report generation. Volley's
        // default retry count and backoff multiplier are kept.
        int socketTimeout = 300000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }


}
