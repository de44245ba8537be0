/*
 * Downloads master data for the current user from the server, stores it in the local database, and
 * then opens HomeActivity. The steps run as a strict chain: each success listener parses its
 * reply, writes the rows through DatabaseHelper and only then sends the next request. The order is
 * FM, beats, items, retailers, distributors, TSOs and schemes. An error at any step shows a toast
 * and ends the chain, leaving the activity on this screen with the rows stored so far. Meanwhile a
 * background thread advances a progress bar on a fixed timer, whatever stage the sync has reached.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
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

public class SyncActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    ProgressBar pg, mProgressBar;
    /**
     * These hold the raw replies of the items, beat and retailer steps; each is overwritten when
     * its step's reply arrives.
     */
    String Items= "";
    String Beats="";
    String Retails = "";

    /**
     * Shared between the timer thread, which increments it, and the UI runnables, which read it.
     * It only rises, up to 90.
     */
    int mProgressStatus = 0;

    /**
     * Created when the activity object is built on the main thread, so its posted runnables run
     * there, where views may be changed.
     */
    Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar2);

        // The timer runs 90 steps of 150 ms, about 13.5 s, and stops at 90 whether or not the sync
        // has finished. Nothing here moves the bar past 90.
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (mProgressStatus < 90) {
                    mProgressStatus += 1;
                    // Sleep for 150 milliseconds.
                    // Just to display the progress slowly
                    SystemClock.sleep(150);

                    // The bar may only be changed on the main thread, so each step is posted
                    // through mHandler instead of calling setProgress from this thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgressBar.setProgress(mProgressStatus);
                        }
                    });
                }
            }
        });

        t.start();


        databaseHelper = new DatabaseHelper((this));

        pg = (ProgressBar) findViewById(R.id.progressBar);

        // The stored user is sent as soc to every step that takes one.
        String cur_user = databaseHelper.getUser();
        call_fms_load(cur_user);

    }

    /**
     * First step of the chain; its reply is a list of FM records.
     */
    private void call_fms_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_fm.php";
        // Read on the main thread before the request is built and captured for getParams, which
        // Volley calls later.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        String result = response;
                        System.out.println(result);

                        // Records are separated by #### and fields by ||, escaped in the regex
                        // because a bare | means alternation. A record with fewer than three
                        // fields is skipped but still counted in count. An empty reply, for
                        // example, splits into one empty record that is counted and then skipped.
                        String temp[] = result.split("####");
                        int count = temp.length;
                        System.out.println("FM COUNT -> "+count);
                        for(int i=0;i<count; i++){
                            String items[] = temp[i].split("\\|\\|");
                            if(items.length < 3) continue;
                            String fm_id = items[0];
                            String fm_name = items[1];
                            String fm_so_code = items[2];

                            // The result is only logged; a false return stops neither the loop nor
                            // the chain.
                            boolean res = databaseHelper.addFm(fm_id, fm_name, fm_so_code);

                            if(res)
                                System.out.println("FM "+fm_name+" Added");
                            else
                                System.out.println("FM "+fm_name+"Not Added");

                        }

                        // Called only from here, so beats are requested after every FM row has
                        // been written.
                        call_beat_load(soc);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No next call is made on error, so the remaining steps do not run.
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc",soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        // Turns off Volley's response cache so each sync fetches current data rather than a stored
        // copy.
        postRequest.setShouldCache(false);
        // Two-minute timeout with one retry; because the multiplier is 1, Volley doubles the
        // retry's timeout to four minutes.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }

    /**
     * Second step, started only after the FM rows are stored.
     */
    private void call_beat_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_beat.php";

        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Beats = response;
                        System.out.println(Beats);

                        // Beat records need four fields, read in the order of the variables below;
                        // shorter records are skipped.
                        String temp[] = Beats.split("####");
                        int count = temp.length;
                        System.out.println("BEAT COUNT -> "+count);
                        for(int i=0;i<count; i++){
                            String items[] = temp[i].split("\\|\\|");
                            if(items.length < 4) continue;
                            String beat_id = items[0];
                            String beat_name = items[1];
                            String beat_fm_id = items[2];
                            String beat_so_code = items[3];

                            boolean res = databaseHelper.addBeat(beat_id, beat_name, beat_fm_id, beat_so_code);

                            if(res)
                                System.out.println("Beat "+beat_name+" Added");
                            else
                                System.out.println("Beat "+beat_name+"Not Added");

                        }

                        // The items request takes no soc, so nothing is passed on to it.
                        call_items_load();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc",soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }

    /**
     * Third step, sent with only load and con_file_name.
     */
    private void call_items_load() {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_retail_items.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Items = response;
                        System.out.println(Items);

                            // Uses a different format from the other steps: records are separated
                            // by a single # and fields by *, which is escaped because * is a regex
                            // quantifier. Records with fewer than three fields are skipped.
                            String temp[] = Items.split("#");
                            for(String i:temp){
                                String items[] = i.split("\\*");
                                if(items.length < 3) continue;
                                String item_id= items[0];
                                String item_name = items[1];
                                String item_status= items[2];

                                databaseHelper.addItem(item_id, item_name, item_status);

                            }

                        // This step did not receive soc, so the user is read again from the
                        // database, the same source onCreate used at the start.
                        String cur_user = databaseHelper.getUser();
                        call_retailer_load(cur_user);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }

    /**
     * Fourth step; soc arrives from call_items_load rather than being carried through the chain.
     */
    private void call_retailer_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_retailer.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Retails = response;
                        System.out.println(Retails);

                        String temp[] = Retails.split("####");
                        int count = temp.length;
                        System.out.println("RETAILER COUNT -> "+count);
                        for(int i=0;i<count; i++){
                            String items[] = temp[i].split("\\|\\|");
                            // Retailer records need nine fields and are stored field by field in
                            // this order; shorter records are skipped.
                            if(items.length < 9) continue;
                            String retail_id = items[0];
                            String retail_name = items[1];
                            String retail_contact = items[2];
                            String retail_address = items[3];
                            String retail_category = items[4];
                            String retail_beat = items[5];
                            String retail_fmcode = items[6];
                            String retail_status= items[7];
                            String retail_so_code= items[8];

                            databaseHelper.addRetail(retail_id, retail_name, retail_contact,retail_address, retail_category, retail_beat, retail_fmcode, retail_status, retail_so_code);

                        }

                        // Distributors are requested only after every retailer row has been
                        // written.
                        call_distributor_load(soc);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc",soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }

    /**
     * Fifth step, sent with the same soc, load and con_file_name fields as the earlier steps.
     */
    private void call_distributor_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_distributor.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);

                        String temp[] = response.split("####");
                        int count = temp.length;

                        for(int i=0;i<count; i++) {
                            // Each raw record is logged before it is parsed, including the ones
                            // skipped below.
                            System.out.println(temp[i]);
                            String items[] = temp[i].split("\\|\\|");
                            // Distributor records need seven fields, read in the order of the
                            // variables below.
                            if(items.length < 7) continue;
                            String dist_id = items[0];
                            String dist_name = items[1];
                            String dist_code = items[2];
                            String dist_fmcode = items[3];
                            String dist_socode = items[4];
                            String dist_city = items[5];
                            String dist_so_code= items[6];

                            databaseHelper.addDistributor(dist_id, dist_name, dist_code,dist_fmcode, dist_socode, dist_city, dist_so_code);

                        }

                        // count includes records skipped for having too few fields.
                        System.out.println("DIst count = "+count);
                        call_tso_load(soc);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();
                        System.out.println(soc);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc", soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }

    /**
     * Sixth step; its reply may be 0 instead of a list of records.
     */
    private void call_tso_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_tso.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("TSO are "+response);

                        // A reply of exactly 0 means there are no TSO rows; nothing is stored, and
                        // the chain still moves on to schemes.
                        if(response.equalsIgnoreCase("0"))
                        {
                            System.out.println("NO TSO AVAILABLE");
                        }
                        else {
                            System.out.println(response);

                            String temp[] = response.split("####");
                            int count = temp.length;

                            for (int i = 0; i < count; i++) {
                                System.out.println(temp[i]);
                                String items[] = temp[i].split("\\|\\|");
                                if(items.length < 3) continue;
                                String tso_id = items[0];
                                String tso_name = items[1];
                                String tso_socode = items[2];

                                boolean res = databaseHelper.addTso(tso_id, tso_name, tso_socode);
                                if (res)
                                    System.out.println("TSO " + tso_name + " added successfullyy");

                            }
                        }

                        // Runs after both branches, so an empty TSO list does not block the scheme
                        // step.
                        call_scheme_load(soc);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();
                        System.out.println(soc);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc", soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }


    /**
     * Final step; its success listener leaves this activity for HomeActivity.
     */
    private void call_scheme_load(final String soc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String url ="https://www.order-portal.example/so/app_load_scheme.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("scheme are " + response);

                        // Same 0 convention as the TSO step; scheme records hold an id, a code and
                        // a name, in that order.
                        if (response.equalsIgnoreCase("0")) {
                            System.out.println("NO scheme AVAILABLE");
                        } else {
                            System.out.println(response);

                            String temp[] = response.split("####");
                            int count = temp.length;

                            for (int i = 0; i < count; i++) {
                                System.out.println(temp[i]);
                                String items[] = temp[i].split("\\|\\|");
                                if(items.length < 3) continue;
                                String scheme_id = items[0];
                                String scheme_code = items[1];
                                String scheme_name = items[2];

                                boolean res = databaseHelper.addScheme(scheme_id, scheme_code, scheme_name);
                                if (res)
                                    System.out.println("scheme " + scheme_code + " added successfullyy");

                            }
                        }

                        // Reached only from the scheme reply, so opening HomeActivity means every
                        // earlier step succeeded.
                        Intent I = new Intent(SyncActivity.this, HomeActivity.class);
                        // Finishing removes this screen from the back stack, so Back from
                        // HomeActivity does not return to the sync.
                        SyncActivity.this.finish();
                        SyncActivity.this.startActivity(I);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a scheme error the user stays on this screen, and the rows from every
                        // earlier step are already stored.
                        Toast.makeText(SyncActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();
                        System.out.println(soc);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("load", "yes");
                params.put("soc", soc);
                params.put("con_file_name",con_file_name);
                return params;

            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        queue.add(postRequest);

    }
}
