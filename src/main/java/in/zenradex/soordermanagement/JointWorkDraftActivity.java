/*
 * Shows a joint-work draft for the date, beat and FM passed in the Intent, then posts two call
 * counts for it to the server. call_save fills blank counts with "0" and hands all values to
 * call_volley_upload; a reply of "exist" asks whether to replace and, on yes, sends the same
 * values through call_volley_replace. Each reply is stored in return_val before it is checked, and
 * a network error stores "prob". An "ok" from the upload opens NewJointWorkActivity with the FM
 * and beat joined back into "name || code" strings, an "ok" from the replace opens HomeActivity,
 * and "unauthorised" from either calls logout.
 */
package in.zenradex.soordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JointWorkDraftActivity extends AppCompatActivity {
    TextView dt_date,dt_beat,dt_fm;
    /**
     * Filled from the Intent extras in onCreate, except soc, which comes from getUser; order_date
     * must arrive as yyyy-MM-dd.
     */
    String beat_id,fm_code,order_date,fm_name,beat_name,fmc,soc;
    EditText val1,val2;
    Button btn_save,btn_upload;
    DatabaseHelper databaseHelper;
    List<Integer> ids = new ArrayList<>();
    String item_list = "";
    /**
     * Last reply from either request, or "prob" after a network error; it stays "nil" until a
     * reply arrives.
     */
    String return_val="nil";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joint_work_draft);
        beat_id = getIntent().getStringExtra("beat_id");
        fm_code = getIntent().getStringExtra("fm_code");
        order_date = getIntent().getStringExtra("order_date");

        beat_name=getIntent().getStringExtra("beat_name");
        fm_name=getIntent().getStringExtra("fm_name");

        databaseHelper=new DatabaseHelper(JointWorkDraftActivity.this);
        soc=databaseHelper.getUser();


        // yyyy-MM-dd -> dd/MM/yyyy
        dt_date= (TextView) findViewById(R.id.date_text);
        // order_date needs at least three dash-separated parts, or dt[2] throws and the screen
        // fails to open; the parts are year, month and day and are shown in reverse with slashes.
        String dt[]=order_date.split("-");
        String new_date=dt[2]+"/"+dt[1]+"/"+dt[0];
        dt_date.setText("Date : "+new_date);

        dt_beat= (TextView) findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : "+beat_name);

        dt_fm= (TextView) findViewById(R.id.fm_text);
        // Shown as "FM : name (code)".
        dt_fm.setText("FM : "+fm_name+" ("+fm_code+")");

    }

    /**
     * Takes no View; the response handlers here call it on "unauthorised", and it clears the
     * database and returns to MainActivity with this screen finished.
     */
    public void logout(){
        databaseHelper.clearDB();
        Intent intent = new Intent(JointWorkDraftActivity.this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    public void call_save(View v){
        EditText t_call=(EditText)findViewById(R.id.editText7);
        EditText p_call=(EditText)findViewById(R.id.editText8);
        String tct_call=t_call.getText().toString();
        String pdt_call=p_call.getText().toString();

        // Empty fields become "0" so both counts always reach the server; any other text is sent
        // exactly as typed.
        if(tct_call.equalsIgnoreCase("")){
            tct_call="0";
        }
        if(pdt_call.equalsIgnoreCase("")){
            pdt_call="0";
        }

        // soc is read again, so the value sent is whatever getUser returns at save time.
        soc=databaseHelper.getUser();
        call_volley_upload(order_date,(soc),beat_id,fm_code,tct_call,pdt_call);
    }

    /**
     * Reads the password and con_file_name from the database before building the request; they and
     * the parameters are final so getParams, which Volley calls while encoding the body, can send
     * them.
     */
    private void call_volley_upload(final String od, final String soc, final String bid, final String fm_code, final String tct_call, final String pdt_call) {
        RequestQueue requestQueue;
        requestQueue= AppRequestQueue.get(this);

        final String pass = databaseHelper.getPass();
        final String con_file_name=databaseHelper.getConFile();

        StringRequest request=new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_new_joint_order_upload.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String return_val) {
                // The parameter has the same name as the field, so the field has to be reached
                // through JointWorkDraftActivity.this.
                JointWorkDraftActivity.this.return_val = return_val;
                System.out.println(JointWorkDraftActivity.this.return_val);
                if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("prob")){
                    Toast.makeText(JointWorkDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("exist")){

                    // On yes the replace request is sent with exactly the arguments of this
                    // upload; No has a null listener, so the dialog only closes and nothing is
                    // sent.
                    new AlertDialog.Builder(JointWorkDraftActivity.this)
                            .setTitle("Warning")
                            .setMessage("Order Already Uploaded. Do you want to replace it?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    call_volley_replace(od,soc,bid,fm_code,tct_call,pdt_call);
                                }})
                            .setNegativeButton(android.R.string.no, null).show();

                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("closed")){
                    Toast.makeText(JointWorkDraftActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();

                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("unauthorised")){
                    logout();
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("ok")){
                    Toast.makeText(JointWorkDraftActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();

                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);

                    // fm_all and beat_all are rebuilt as name || code, so fm_name "A" with fm_code
                    // "12" becomes "A || 12"; this activity is not finished.
                    Intent intent = new Intent(JointWorkDraftActivity.this, NewJointWorkActivity.class);
                    intent.putExtra("fmcode_p", fm_code);
                    intent.putExtra("fm_all",fm_name+" || "+fm_code);
                    intent.putExtra("date_p", od);
                    intent.putExtra("beat_all",beat_name+" || "+bid);
                    startActivity(intent);
                }


            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(JointWorkDraftActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        // Marks the failure in the shared field, so return_val reads "prob"
                        // whether the server said so or the request failed.
                        JointWorkDraftActivity.this.return_val="prob";
                        ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The replace request sends this same set of keys and values.
                Map<String, String> map=new HashMap<>();
                map.put("od",od);
                map.put("soc",soc);
                map.put("bid",bid);
                map.put("fmcode",fm_code);
                map.put("t_call",tct_call);
                map.put("p_call",pdt_call);
                map.put("save","yes");
                map.put("pass",pass);
                map.put("con_file_name",con_file_name);
                return map;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Sends the same fields to the replace endpoint; its reply is handled like the upload's except
     * that there is no "exist" branch and "ok" goes to HomeActivity instead of the next joint-work
     * entry.
     */
    private void call_volley_replace(final String od, final String soc, final String bid, final String fm_code, final String tct_call, final String pdt_call) {
        RequestQueue requestQueue;
        requestQueue= AppRequestQueue.get(this);
        final String pass = databaseHelper.getPass();
        final String con_file_name=databaseHelper.getConFile();

        StringRequest request=new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_new_joint_order_replace.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String return_val) {
                JointWorkDraftActivity.this.return_val = return_val;
                System.out.println(JointWorkDraftActivity.this.return_val);
                if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("prob")){
                    Toast.makeText(JointWorkDraftActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("closed")){
                    Toast.makeText(JointWorkDraftActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("unauthorised")){
                    logout();
                }else if(JointWorkDraftActivity.this.return_val.equalsIgnoreCase("ok")){
                    Toast.makeText(JointWorkDraftActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);

                    // HomeActivity is started without finishing this screen or clearing the back
                    // stack.
                    Intent intent = new Intent(JointWorkDraftActivity.this, HomeActivity.class);
                    startActivity(intent);
                }


            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(JointWorkDraftActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        JointWorkDraftActivity.this.return_val="prob";
                        ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map=new HashMap<>();
                map.put("od",od);
                map.put("soc",soc);
                map.put("bid",bid);
                map.put("fmcode",fm_code);
                map.put("t_call",tct_call);
                map.put("p_call",pdt_call);
                map.put("save","yes");
                map.put("pass",pass);
                map.put("con_file_name",con_file_name);
                return map;
            }
        };
        requestQueue.add(request);
    }

}
