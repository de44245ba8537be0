/*
 * Lets the user pick a beat and downloads a beat analysis report for it. onCreate fills the
 * spinner from the local database: it uses the TSO beat list when checkTso accepts the "soc" extra
 * and the general list otherwise. check_code takes the beat id from the chosen entry and posts it
 * with the same extra. The server answers with a report URL, which is handed to the system
 * DownloadManager.
 */
package in.zenradex.soordermanagement;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Map;

public class SelectBeatAnalysis2Activity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    private DownloadManager downloadManager;
    private String soc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_beat_analysis2);

        databaseHelper = new DatabaseHelper(SelectBeatAnalysis2Activity.this);

        Spinner dropdown = (Spinner) findViewById(R.id.beat_spinner);

        // The activity must be started with a "soc" extra; without any extras this throws.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String soc = extras.getString("soc");
        String op;

        if(databaseHelper.checkTso(soc)){
            System.out.println("TSO SELECTED");
            op = databaseHelper.getBeatTso(soc);
        }
        else {
            System.out.println("SO SELECTED");
            op = databaseHelper.getBeat();
        }
        // The stored list is "#"-separated, and each entry is later expected to read "name || id".
        String[] items = op.split("#");
        System.out.println("Output is"+op);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SelectBeatAnalysis2Activity.this,android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                String selected = item.toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }


    public void check_code(View view){

        Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);
        String selectedItem = spinner.getSelectedItem().toString();
        // Splits on " || " including its spaces, e.g. "Beat X || 12" gives name "Beat X" and id
        // "12"; an entry without the separator throws on arr[1].
        String[] arr = selectedItem.split(" \\|\\| ");


        String bname = arr[0];
        String bid = arr[1];

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String soc = extras.getString("soc");


        call_volley_download(bid,soc);
        System.out.println("bid "+bid+" soc "+soc);
    }



    /**
     * Shows the waiting note, then posts the beat id and user code; the reply text is either an
     * error or the report URL.
     */
    private void call_volley_download(final String beat_id,final String soc)
    {
        // The note stays visible until a report URL is queued, "prob" comes back or the request
        // fails.
        TextView tvnote = (TextView)findViewById(R.id.tvnote);
        tvnote.setVisibility(View.VISIBLE);


        RequestQueue requestQueue = AppRequestQueue.get(this);

        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();
        final String url = "https://www.order-portal.example/so/app_download_beat_analysis_report_2.php";
        StringRequest postreq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                System.out.println(response);

                System.out.println(response);
                if(response.equalsIgnoreCase("prob") || !response.startsWith("http"))
                {
                    Toast.makeText(SelectBeatAnalysis2Activity.this, "Some Problem Occurred ! Please try gain later", Toast.LENGTH_LONG).show();
                    tvnote.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // the server answers with the URL of the report file
                    System.out.println("URL IS ->> "+ response);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // Only a reply that starts with "http" is treated as a download URL.
                    Uri uri = Uri.parse(response);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The system shows a notification while the file downloads and keeps one after
                    // it finishes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    Long reference = downloadManager.enqueue(request);
                    TextView tvnote = (TextView)findViewById(R.id.tvnote);
                    tvnote.setVisibility(View.INVISIBLE);

                }


            }
        }, new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error){

                Toast.makeText(SelectBeatAnalysis2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                tvnote.setVisibility(View.INVISIBLE);
            }
        }){
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String,String> params = new HashMap<String,String>();

                params.put("bid", beat_id);
                params.put("soc", soc);
                params.put("download", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // Each attempt waits 60 s and one retry is allowed; Volley adds timeout × 1.0 to the
        // timeout, so the retry waits up to 120 s.
        postreq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(postreq);
    }
}
