/*
 * Lets the user pick a from date and a to date, each through a date picker capped at the current
 * moment, then requests a report for that range. The request carries the intent's soc extra and a
 * value read from DatabaseHelper. onCreate fills both read-only fields with today in dd/MM/yyyy
 * and wires the pickers; the report button calls new_report_button_click, which goes through
 * set_download_args to call_volley_download. The server's reply is treated as a file URL and
 * handed to the system DownloadManager, while tvnote stays visible from sending until a reply or
 * error arrives. Both pickers write into the one myCalendar field.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectFmWiseReportActivity extends AppCompatActivity {

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private DatePicker datePicker1,datePicker2;
    private TextView sub_date;
    /**
     * Used by both date listeners and both dialogs, so it holds whichever date was picked last,
     * not a separate from and to date; either dialog opens on that last pick.
     */
    private Calendar myCalendar;
    DatabaseHelper databaseHelper;
    private int year;
    private int month;
    private int day;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fm_wise_report);

        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();

        final EditText edittext_1 = (EditText) findViewById(R.id.editText_from_date);

        // TYPE_NULL keeps the soft keyboard from opening, so the text is set only by this code in
        // dd/MM/yyyy, which set_download_args relies on when it splits on '/'.
        edittext_1.setInputType(InputType.TYPE_NULL);



        // The picker's month is zero-based, the same as Calendar.MONTH, so it is stored unchanged
        // before the label is redrawn from the calendar.
        final DatePickerDialog.OnDateSetListener date_1 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_1();
            }

        };

        SimpleDateFormat sdf         = new SimpleDateFormat("dd/MM/yyyy", Locale.US);



        // Prefilled with today, so a report can be requested without opening the picker.
        edittext_1.setText(sdf.format(myCalendar.getTime()));

        edittext_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                DatePickerDialog date_picker_dialog = new DatePickerDialog(SelectFmWiseReportActivity.this, date_1, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // A max date of the current time stops the dialog from offering any future day.
                date_picker_dialog.getDatePicker().setMaxDate(new Date().getTime());
                date_picker_dialog.show();
            }
        });

        // This replaces the field with a fresh instance, but both listeners read the field at call
        // time rather than a captured copy, so from here on they share this one Calendar.
        myCalendar = Calendar.getInstance();

        final EditText edittext_2 = (EditText) findViewById(R.id.editText_to_date);

        edittext_2.setInputType(InputType.TYPE_NULL);



        final DatePickerDialog.OnDateSetListener date_2 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_2();
            }

        };



        edittext_2.setText(sdf.format(myCalendar.getTime()));

        edittext_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                DatePickerDialog date_picker_dialog = new DatePickerDialog(SelectFmWiseReportActivity.this, date_2, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                date_picker_dialog.getDatePicker().setMaxDate(new Date().getTime());
                date_picker_dialog.show();
            }
        });


    }

    /**
     * Formats the shared calendar into the from field with the same pattern used in onCreate;
     * updateLabel_2 does the same for the to field.
     */
    private void updateLabel_1() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = (EditText) findViewById(R.id.editText_from_date);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    private void updateLabel_2() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = (EditText) findViewById(R.id.editText_to_date);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Takes a View so it can serve as a click handler; the view is ignored and the work is
     * delegated.
     */
    public void new_report_button_click(View view){
        set_download_args();
    }

    public void set_download_args(){
        EditText edittext_1 = (EditText) findViewById(R.id.editText_from_date);
        String from_date = edittext_1.getText().toString();
        EditText edittext_2 = (EditText) findViewById(R.id.editText_to_date);
        String to_date = edittext_2.getText().toString();


        // The from field is checked before the to field, so at most one message shows per press,
        // and no request is sent while either is empty.
        if (from_date.equalsIgnoreCase("")) {
            Toast.makeText(SelectFmWiseReportActivity.this, "Please select From date", Toast.LENGTH_LONG).show();
        }else if(to_date.equalsIgnoreCase("")){
            Toast.makeText(SelectFmWiseReportActivity.this, "Please select To date", Toast.LENGTH_LONG).show();
        }else{
            // dd/MM/yyyy -> yyyy-MM-dd
            String [] dateParts = from_date.split("/");
            // Splitting dd/MM/yyyy on '/' gives [dd, MM, yyyy], rejoined in reverse with dashes;
            // for example 05/03 followed by year Y becomes Y-03-05.
            String f = dateParts[2]+"-"+dateParts[1]+"-"+dateParts[0];
            String [] dateParts_2 = to_date.split("/");
            String g = dateParts_2[2]+"-"+dateParts_2[1]+"-"+dateParts_2[0];
            Bundle bundle = getIntent().getExtras();
            // soc comes from the launching intent's extras and is passed to the server unchanged.
            String soc = bundle.getString("soc");

            call_volley_download(f,g,soc);

            System.out.println("Download report for so - > "+soc+" dt ->"+f+" dt 2 ->"+g);
        }

    }

    private DownloadManager downloadManager;

    /**
     * The reply arrives later on the listeners below, not in this method, which is why note is
     * shown here and hidden only by those listeners.
     */
    private void call_volley_download(String from_date, final String to_date, final String soc){
        RequestQueue queue = AppRequestQueue.get(this);
        System.out.println("Volley request started");
        final TextView  note = (TextView)findViewById(R.id.tvnote);
        note.setVisibility(View.VISIBLE);
        databaseHelper.getPass();
        // Read once here and captured by getParams, which Volley calls when it builds the request
        // body.
        String con_file_name = databaseHelper.getConFile();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.reports.example/so/app_download_FMwise_report.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Any reply that does not start with http counts as a failure, including
                        // the literal prob reply.
                        if(response.equalsIgnoreCase("prob") || !response.startsWith("http")){
                            Toast.makeText(SelectFmWiseReportActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                            note.setVisibility(View.INVISIBLE);
                        }else{
                            System.out.println("URL IS ->> "+response);
                            // The whole reply body is used as the file URL; DownloadManager
                            // fetches it in the background.
                            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                            Uri uri = Uri.parse(response) ;

                            //Create request for android download manager
                            DownloadManager.Request request = new DownloadManager.Request(uri);



                            // The system notification stays after the download completes, so the
                            // user can open the file from it.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            downloadManager.enqueue(request);
                            note.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and HTTP errors end here; the note is hidden so the screen no
                        // longer shows a pending request.
                        Toast.makeText(SelectFmWiseReportActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        note.setVisibility(View.INVISIBLE);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley sends this map as a form-encoded POST body; fd and td carry the
                // yyyy-MM-dd dates.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("fd", from_date);
                params.put("td", to_date);
                params.put("soc", soc);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }

        };
        // Each attempt waits 300000 ms; with Volley's default of one retry and a backoff
        // multiplier of 1, the retry waits 600000 ms, so up to fifteen minutes can pass before the
        // error listener runs.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                300000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }
}
