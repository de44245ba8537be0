/*
 * Serves as the main menu: each click handler starts one screen, and the report screens also
 * receive the value of getUser as the "soc" extra. Both onCreate and onRestart check connectivity,
 * paint internet_status green ONLINE or red OFFLINE, and only when online post app_version with
 * the code from getSoCode to the version check. A "yes" reply is only logged; "nana" or any other
 * reply shows a toast and programmatically clicks btn_logout, while a failed request only shows a
 * toast. The code label and the TSO button come from the local database and are set whatever the
 * connectivity.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {
    int app_version;
    DatabaseHelper databaseHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        databaseHelper=new DatabaseHelper(HomeActivity.this);
        // This number is sent as the version field in every check, from onCreate and onRestart
        // alike, so it must be set before the first call below.
        app_version=7;

        // While offline no version check is sent, so no forced click of btn_logout can happen
        // until the screen is restarted while online.
        if(new CheckConnection().isConnected(HomeActivity.this)){
            TextView con_text= (TextView) findViewById(R.id.internet_status);
            con_text.setTextColor(Color.GREEN);
            con_text.setText("ONLINE");
            call_volley_app_version(String.valueOf(app_version),databaseHelper.getSoCode());
        }else{
            TextView con_text= (TextView) findViewById(R.id.internet_status);
            con_text.setTextColor(Color.RED);
            con_text.setText("OFFLINE");

        }

        TextView tso_so_code = (TextView) findViewById(R.id.fm_code);
        tso_so_code.setText("SO CODE : "+databaseHelper.getSoCode());
        // Only an empty result from getTso hides btn_tso; GONE also removes the space the button
        // would take in the layout.
        if(databaseHelper.getTso().equalsIgnoreCase("")){
            System.out.println("No TSO found ");
            findViewById(R.id.btn_tso).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(new CheckConnection().isConnected(HomeActivity.this)){
            TextView con_text= (TextView) findViewById(R.id.internet_status);
            con_text.setTextColor(Color.GREEN);
            con_text.setText("ONLINE");
            call_volley_app_version(String.valueOf(app_version),databaseHelper.getSoCode());
        }else{
            TextView con_text= (TextView) findViewById(R.id.internet_status);
            con_text.setTextColor(Color.RED);
            con_text.setText("OFFLINE");
        }
    }

    /**
     * The report handlers from here down pass getUser as "soc"; the order, target, TSO and retail
     * handlers further down pass no extras.
     */
    public void call_daily_order_report(View v){
        Intent intent = new Intent(HomeActivity.this, SelectDailyOrderActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_daily_order_report_so(View v){
        Intent intent = new Intent(HomeActivity.this, SelectDailyOrderSOActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_monthly_beat_analysis_report(View v){
        Intent intent = new Intent(HomeActivity.this, SelectMonthlyBeatAnalysisReportActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_focal_report(View v){
        Intent intent = new Intent(HomeActivity.this, SelectFocalReportActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_shop_contribution_report(View v){
        Intent intent = new Intent(HomeActivity.this, SelectShopContributionReportActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_fmwise_report(View v){
        Intent intent = new Intent(HomeActivity.this, SelectFmWiseReportActivity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_new_retail_order(View v){
        Intent intent = new Intent(HomeActivity.this, WorkTypeActivity.class);
        startActivity(intent);
    }

    public void call_beat_analysis_report_2(View v){
        Intent intent = new Intent(HomeActivity.this, SelectBeatAnalysis2Activity.class);
        intent.putExtra("soc", databaseHelper.getUser());
        startActivity(intent);
    }

    public void call_tso(View v){
        Intent intent = new Intent(HomeActivity.this, SelectTsoActivity.class);
        startActivity(intent);
    }

    public void call_target(View v){
        Intent intent = new Intent(HomeActivity.this, TargetActivity.class);
        startActivity(intent);
    }

    public void call_add_new_retail(View v){
        Intent intent = new Intent(HomeActivity.this, NewRetailActivity.class);
        startActivity(intent);
        System.out.println("New Retail additin screen");
    }

    public void call_view_distributor_order(View v){
        Intent intent = new Intent(HomeActivity.this, ViewDistOrderActivity.class);
        startActivity(intent);
    }

    public void call_new_dist_order(View v){
        Intent intent = new Intent(HomeActivity.this, SelectDistOrderActivity.class);
        startActivity(intent);
    }

    /**
     * Clears the database before leaving, and finish removes this screen so it is not left behind
     * MainActivity.
     */
    public void logout(View v){
        databaseHelper.clearDB();
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        finish();
        startActivity(intent);

    }

    /**
     * Posts user_code, version, check=yes and the stored con_file_name; con_file_name is read now
     * and captured for getParams.
     */
    private void call_volley_app_version(final String version, final String user_code) {
        RequestQueue requestQueue;
        requestQueue= AppRequestQueue.get(this);
        final String con_file_name=databaseHelper.getConFile();

        StringRequest request=new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_version_check.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String return_val) {

                System.out.println(return_val);

                if(return_val.equalsIgnoreCase("yes")){
                    System.out.println("App Version Updated !");
                }else if(return_val.equalsIgnoreCase("nana")){
                    Toast.makeText(HomeActivity.this, "App NOT Updated !\n PLease Update yor App", Toast.LENGTH_LONG).show();
                    System.out.println("App not updated");
                    ((Button)findViewById(R.id.btn_logout)).performClick();
                }else {
                    System.out.println(return_val);
                    Toast.makeText(HomeActivity.this, "Some Problem Occurred !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.btn_logout)).performClick();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A request that fails shows only the error message; unlike an unexpected
                        // reply it does not click btn_logout.
                        Toast.makeText(HomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map=new HashMap<>();
                map.put("user_code",user_code);
                map.put("version",version);
                map.put("check","yes");
                map.put("con_file_name",con_file_name);
                return map;
            }
        };
        requestQueue.add(request);
    }
}
