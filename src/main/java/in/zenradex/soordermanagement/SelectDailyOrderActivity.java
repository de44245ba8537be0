/*
 * Lets the user pick today or an earlier date and one spinner entry, then posts these to a server
 * with Volley and hands the URL that comes back to the system DownloadManager. onCreate puts the
 * current date into the date field in dd/MM/yyyy form, and the field reopens through a
 * DatePickerDialog that cannot go past the present. The spinner entries come from a '#'-separated
 * string from DatabaseHelper, and which lookup supplies it depends on whether checkTso accepts the
 * "soc" intent extra. On the button click, set_download_args splits the chosen entry on " || ",
 * reorders the date to yyyy-MM-dd and calls call_volley_download. The launching intent must carry
 * a "soc" extra, which is read both in onCreate and again at click time.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectDailyOrderActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    private DatePicker datePicker;
    private Calendar myCalendar;
    private int year, month, day;
    private TextView sub_date;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_daily_order);
        databaseHelper = new DatabaseHelper(this);
        // myCalendar starts at the current moment and holds the chosen date, which is shared by
        // the initial text, the picker listener and updateLabel.
        myCalendar = Calendar.getInstance();
        final EditText edittext = (EditText) findViewById(R.id.editText);
        // TYPE_NULL stops soft-keyboard input, so the field keeps the dd/MM/yyyy text that
        // set_download_args later splits on '/'.
        edittext.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged;
                // picking March arrives as 2.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };


        // This uses the same pattern as updateLabel, so the field holds day, month and year in
        // that order, and set_download_args depends on that order.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date in myCalendar, so reopening it shows the last pick
                // rather than today.
                DatePickerDialog dialog = new DatePickerDialog(SelectDailyOrderActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Capping the picker at the current time rules out future dates.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        Spinner fmSpinner = (Spinner) findViewById(R.id.fm_spinner);
        // The intent must carry extras with a "soc" entry; when there are no extras at all,
        // getExtras() returns null and this line throws.
        String soc = getIntent().getExtras().getString("soc");
        String fmName = "";
        // The result of checkTso(soc) decides whether the spinner list comes from getFMTso(soc) or
        // from getFM().
        if (databaseHelper.checkTso(soc)) {
            System.out.println("TSO SELECTED");
            fmName = databaseHelper.getFMTso(soc);

        } else {
            System.out.println("SO SELECTED");
            fmName = databaseHelper.getFM();
        }
        // Each '#'-separated piece becomes one spinner entry, so "A || 7#B || 9" gives the entries
        // "A || 7" and "B || 9"; an empty string still gives a single empty entry.
        String[] fm_array = fmName.split("#");
        System.out.println("Output is" + fmName);


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fm_array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fmSpinner.setAdapter(dataAdapter);

        // The listener only logs the selection; set_download_args reads the current selection
        // again when the button is pressed.
        fmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = parent.getItemAtPosition(position).toString();
                System.out.println("Selected FM is " + name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Runs after each pick in the dialog and rewrites the field from myCalendar.
     */
    private void updateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        EditText edittext = (EditText) findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Handler for the report button; it passes all the work to set_download_args.
     */
    public void new_report_button_click(View view) {
        set_download_args();
    }


    public void set_download_args() {
        Spinner fmSpinner = (Spinner) findViewById(R.id.fm_spinner);
        String fm_id = fmSpinner.getSelectedItem().toString();
        // The split uses a regex, so the pipes are escaped to match the literal " || "; "A || 7"
        // gives fm_name "A" and fmc "7", while an entry without the separator has no index 1 and
        // throws.
        String[] farr = fm_id.split(" \\|\\| ");
        String fm_name = farr[0];
        String fmc = farr[1];

        EditText order_date = (EditText) findViewById(R.id.editText);
        String string_size = order_date.getText().toString();

        // onCreate fills the field, so it is empty only if the text has been cleared.
        if (string_size.equalsIgnoreCase(""))
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        else {
            String[] order_date_arr = string_size.split("/");
            // Splitting on '/' gives [dd, MM, yyyy], which are joined as yyyy-MM-dd; the leading
            // zeros added by the formatter carry through.
            String order_date_main = order_date_arr[2] + "-" + order_date_arr[1] + "-" + order_date_arr[0];
            // From activity to activity
            String soc = getIntent().getExtras().getString("soc");
            call_volley_download(order_date_main, soc, fmc);
        }

    }

    /**
     * Posts od, fmc, soc, download=yes and con_file_name, and expects the response body to be a
     * downloadable URL.
     */
    private void call_volley_download(final String od, final String soc, final String fmc) {

        RequestQueue queue = AppRequestQueue.get(this);
        String pass = databaseHelper.getPass();
        // con_file_name is read here on the calling thread and captured by getParams, which Volley
        // calls later when it builds the request body.
        String con_file_name = databaseHelper.getConFile();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_download_daily_order_so.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Any body that does not start with "http" counts as a failure, and this
                        // covers "prob" too; startsWith is case-sensitive.
                        if (response.equalsIgnoreCase("prob") || !response.startsWith("http")) {
                            Toast.makeText(SelectDailyOrderActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                        } else {
                            System.out.println("URL IS ->> " + response);
                            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(response);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // The file downloads in the background, and a notification is shown
                            // while it runs and again when it completes.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            Long referece = downloadManager.enqueue(request);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SelectDailyOrderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("od", od);
                params.put("fmc", fmc);
                params.put("soc", soc);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // The first attempt has a 300000 ms (five-minute) timeout and one retry is allowed; with a
        // multiplier of 1.0, Volley raises the timeout by 300000 × 1.0, so the retry waits up to
        // 600000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 1, 1.0f));
        queue.add(postRequest);
    }
}
