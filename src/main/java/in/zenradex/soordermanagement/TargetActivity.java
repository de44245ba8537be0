/*
 * Lets the user pick a scheme and download its target-versus-achievement report. onCreate fills a
 * spinner from the locally stored scheme list. The report button reads the selected row, takes the
 * scheme id from it and posts that id with the stored user code and config file name. A server
 * reply that starts with "http" is treated as the report address and handed to the system
 * DownloadManager; any other reply, or a network error, is shown as a toast. The DatabaseHelper
 * created in onCreate is reused by the request code, so onCreate must run before any button press.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class TargetActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        databaseHelper=new DatabaseHelper(this);


        //create spinner for selecting scheme
        Spinner spinner=(Spinner)findViewById(R.id.scheme_spinner);

        // The stored schemes come back as one string with entries separated by "#", and each entry
        // becomes one spinner row.
        String scheme=databaseHelper.getScheme();
        String[] schemes=scheme.split("#");

        System.out.println("Output is"+scheme);


        //setting data in drop down
        ArrayAdapter<String> adapter_hq = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, schemes);
        adapter_hq.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter_hq);


        // Selecting a row only logs it; the value actually sent is read again from the spinner
        // when the report button is pressed.
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {


                //get the selected scheme
                String selectd_name = parent.getItemAtPosition(position).toString();

                System.out.println("Selected scheme is "+selectd_name);



            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });



    }


    public void new_report_button_click(View view) {
        set_download_args();
    }


    /**
     * Each spinner row must hold "name || id". For a row "Sales Drive || 12" the split gives
     * ["Sales Drive", "12"], so 12 becomes the scheme id. A row without the separator has no index
     * 1 and throws here.
     */
    public void set_download_args()
    {
        //get the selected scheme from spinner
        Spinner spinner=(Spinner)findViewById(R.id.scheme_spinner);

        //name || id
        String[] selectd=spinner.getSelectedItem().toString().split(" \\|\\| ");

        String scheme_name=selectd[0];
        String scheme_id=selectd[1];

        // The user code from the local database is sent as the "soc" parameter.
        call_volley_download(databaseHelper.getUser(),scheme_id);
    }





    private DownloadManager downloadManager;
    private void call_volley_download(final String soc, final String scheme_id) {
        //creating a volley request queue
        RequestQueue requestQueue = AppRequestQueue.get(this);

        String password=databaseHelper.getPass();
        final String con_file_name=databaseHelper.getConFile();


        //Creating a string request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.order-portal.example/so/app_download_target_vs_achievement_report.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);

                        // The comparison with "prob" ignores case. A reply that is not "prob" but
                        // also does not start with "http" is treated as a failure too.
                        if(response.equalsIgnoreCase("prob") || !response.startsWith("http"))
                        {
                            Toast.makeText(TargetActivity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            //response is the url of the report file
                            System.out.println("URL IS ->> "+response);
                            // The download is queued with the system service, so it runs outside
                            // this activity, and its notification stays visible after it
                            // completes.
                            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(response);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            Long reference = downloadManager.enqueue(request);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //displaying the error in toast if occurrs
                        Toast.makeText(TargetActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }){


            // Volley calls getParams when it builds the form-encoded POST body, so the final
            // values captured above are read at that point.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //creating parameters for the post request
                Map<String, String> params = new HashMap<>();


                //Adding parameters to request
                params.put("scheme_id", scheme_id);
                params.put("soc", soc);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);



                //returning parameter
                return params;
            }
        };

        //Adding the string request to the queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(300000,1,1f));
        // The retry policy set above waits up to 300000 ms (five minutes) for a reply and retries
        // once, with backoff multiplier 1, before the error listener runs.
        requestQueue.add(stringRequest);


    }


}
