/*
 * Loads one locally stored retail order, shows it as a table of item names with editable quantity
 * fields plus a remark, and lets the user save it locally or save and upload it. onCreate builds
 * the rows and fills two fields that later calls depend on: item_list, the "*"-joined item names,
 * and ids, the view ids of the quantity fields in the same order. call_save and upload_order read
 * the fields back through ids into a matching "*"-joined quantity list, then update the local
 * order if one exists or add it. Upload then asks for confirmation and posts the order, and on an
 * "exist" reply it offers call_volley_replace.
 */
package in.zenradex.soordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class OrderEditActivity extends AppCompatActivity {

    /**
     * beat_id, order_date, retail_id and wtype come from the launching intent and key every local
     * lookup and upload; soc is the user read from the local database; return_val keeps the last
     * server reply, or "prob" after a failed request.
     */
    String beat_id,order_date,retail_id,wtype,fmc,soc,return_val;
    Button btn_save,btn_upload;
    TextView dt_date,dt_retail,dt_beat;
    DatabaseHelper databaseHelper;
    EditText val1,val2;
    /**
     * View ids of the quantity fields, 100 for the first row, 101 for the second and so on, in the
     * same order as the names in item_list; both are appended in one loop, so their counts match.
     */
    List<Integer> ids = new ArrayList<Integer>();
    /**
     * Item names, each followed by "*", e.g. "A*B*" for two rows; split("\\*") drops the trailing
     * empty piece and gives back [A, B].
     */
    String item_list;
    /**
     * item_list must start empty because onCreate only appends to it; return_val reads "nil" until
     * a reply arrives.
     */
    public OrderEditActivity() {
        item_list = "";
        return_val="nil";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit);
        btn_upload = (Button) findViewById(R.id.button4);
        CheckConnection checkConnection = new CheckConnection();
        // With no connection the upload button is hidden with GONE, so it takes no space in the
        // layout.
        if(!checkConnection.isConnected(this))
        {
            btn_upload.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        wtype = intent.getStringExtra("wtype");
        beat_id = intent.getStringExtra("beat_id");
        retail_id = intent.getStringExtra("retail_id");
        order_date = intent.getStringExtra("order_date");
        String beat_name = intent.getStringExtra("beat_name");
        String retail_name = intent.getStringExtra("retail_name");

        databaseHelper = new DatabaseHelper(this);
        soc = databaseHelper.getUser();

        dt_date = (TextView) findViewById(R.id.date_text);
        // order_date must hold three "-" separated parts, which are shown in reverse order, so
        // YYYY-MM-DD appears as DD/MM/YYYY; fewer parts, or a missing extra, make this throw.
        String arr[] = order_date.split("-");
        String date = arr[2]+"/"+arr[1]+"/"+arr[0];
        dt_date.setText("Date : "+date);

        dt_beat = (TextView) findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : "+beat_name);

        dt_retail = (TextView) findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : "+retail_name);

        // Stored order text has the form "items#quantities#remark", items and quantities separated
        // by "*". All three parts must be present or ret[1] and ret[2] throw; a "#" in the remark
        // stays in it.
        String ret_details = databaseHelper.getOrderDetails(order_date,beat_id,retail_id);
        String ret[] = ret_details.split("#", 3);

        // Each item gets one row, and row i reads qty_str[i], so there must be at least as many
        // quantities as items or the loop throws.
        String item[] = ret[0].split("\\*");
        int l = item.length;

        String qty_str[] = ret[1].split("\\*");
        String remark = ret[2];
        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        for(int i=0;i<l;i++)
        {
            String itm = item[i];
            TableRow row = new TableRow(this);
            TextView text1 = new TextView(this);
            item_list = item_list+itm+"*";
            text1.setGravity(Gravity.CENTER);
            text1.setText(itm);
            text1.setTextSize(17);
            // Width and height -1 are MATCH_PARENT, and weight 1 on both views gives the name and
            // the field equal shares of the row.
            text1.setLayoutParams(new TableRow.LayoutParams(-1, -1, 1f));
            String qty = qty_str[i];
            // A stored "0" is shown as an empty field, and saving turns an empty field back into
            // "0", so the two forms map onto each other.
            if(qty.equalsIgnoreCase("0")){qty="";}
            EditText val1 = new EditText(this);
            val1.setText(qty);
            // Each field gets the fixed id 100 + row index so call_save and upload_order can find
            // it again with findViewById; e.g. the third row's field is 102.
            val1.setId(100 + i);
            ids.add(100 + i);
            val1.setInputType(InputType.TYPE_CLASS_NUMBER);
            val1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            val1.setGravity(Gravity.CENTER);
            val1.setTextSize(17);
            val1.setLayoutParams(new TableRow.LayoutParams(-1, -1, 1f));

            row.addView(text1);
            row.addView(val1);
            tableLayout.addView(row);
        }
        val2 = (EditText)findViewById(R.id.editText7);
        val2.setText(remark.toString());

    }


    /**
     * Clears the local database and returns to MainActivity; it is used when the server answers
     * "unauthorised". finish only marks the activity to close, so startActivity after it still
     * runs.
     */
    public void logout()
    {
        databaseHelper.clearDB();
        Intent intent = new Intent(OrderEditActivity.this,MainActivity.class);
        this.finish();
        startActivity(intent);
    }

    /**
     * Saves the edited quantities and remark locally without contacting the server. Fields are
     * read in ids order, so quantity n lines up with item n of item_list; e.g. fields "5" and ""
     * with items "A*B*" give qty_list "5*0*".
     */
    public void call_save(View view){
        String item[] = item_list.split("\\*");

        //ENSURE ALL QTY VALUE IS NON-EMPTY
        String qty_list = "";
        for(int i=0;i<ids.size();i++){
            EditText val;
            val = (EditText)findViewById(ids.get(i));
            String q = val.getText().toString();
            // An empty field counts as zero.
            if(q.equalsIgnoreCase("")) q="0";
            else
            {
                // Parsing removes leading zeros, e.g. "007" is stored as "7". The field takes at
                // most nine digits, so the value fits an int.
                int quantity = Integer.parseInt(q);
                q = String.valueOf(quantity);
            }
            qty_list = qty_list+q+"*";

        }
        System.out.println(qty_list);
        val2 = (EditText)findViewById(R.id.editText7);
        // A space is appended, so the remark that is saved or sent is never empty; e.g. "late"
        // becomes "late ".
        String remark = val2.getText().toString()+" ";

        //THIS NOT ADDRESSES WHETHER DATA IS ALREADY UPLOADED ON SERVER OR NOT

        boolean res;
        // An existing local order for this beat, shop and date is updated; otherwise a new one is
        // added. The toast reports only the local result.
        if(databaseHelper.checkOrder(beat_id,retail_id,order_date))
        {
            res = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            if(res)Toast.makeText(this, "Order Saved Successfully  !", Toast.LENGTH_LONG).show();
            else Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();

        }
        else
        {
            res = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            if(res)Toast.makeText(this, "Order Added Successfully  !", Toast.LENGTH_LONG).show();
            else Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Builds qty_list the same way as call_save and saves the order locally. Only if that save
     * succeeds does it show a preview, before anything is sent. The local save happens before the
     * dialog, so it stays even if the user declines the upload.
     */
    public void upload_order(View view){
        String item[] = item_list.split("\\*");

        //ENSURE ALL QTY VALUE IS NON-EMPTY
        String qty_list = "";
        for(int i=0;i<ids.size();i++){
            EditText val;
            val = (EditText)findViewById(ids.get(i));
            String q = val.getText().toString();
            if(q.equalsIgnoreCase("")) q="0";
            else
            {
                int quantity = Integer.parseInt(q);
                q = String.valueOf(quantity);
            }
            qty_list = qty_list+q+"*";

        }
        val2 = (EditText)findViewById(R.id.editText7);
        final String remark = val2.getText().toString()+" ";



        //THIS NOT ADDRESSES WHETHER DATA IS ALREADY UPLOADED ON SERVER OR NOT
        String preview = "";
        boolean res;
        // The preview pairs each item with its quantity by index, e.g. items "A*B*" and quantities
        // "5*0*" give "A -> 5" and "B -> 0" on separate lines.
        int l = item_list.split("\\*").length;
        String preview_item_list[] = item_list.split("\\*");
        String preview_qty_list[] = qty_list.split("\\*");
        for(int i=0;i<l;i++)
        {
            String it = preview_item_list[i];
            String qt = preview_qty_list[i];
            preview = preview + it +" -> "+qt+"\n" ;
        }
        // Copied into a final local so the dialog listener can pass it on; remark is already
        // final.
        final String fqty_list = qty_list;
        if(databaseHelper.checkOrder(beat_id,retail_id,order_date))
        {
            res = databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
        }
        else
        {
            res = databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
        }

        if(res)
        {
            //SHOW PREVIEW AND CONFIRNATION DIALOG

            new AlertDialog.Builder(this)
                    .setTitle("Order Preview & Confirmation")
                    .setMessage(preview+" \nAre you sure to upload?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                            // Hiding the button blocks a second upload while this one is pending;
                            // INVISIBLE keeps its space in the layout, and the reply handlers show
                            // it again.
                            btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.INVISIBLE);
                            call_volley_upload(order_date,soc,beat_id,retail_id,item_list,fqty_list,remark);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the order as form fields and reacts to the plain-text reply, compared ignoring case.
     * "ok" marks the local order and opens HomeActivity, "exist" offers a replacement and
     * "unauthorised" logs out. "non_productive", "prob" and "closed" show a message and bring the
     * upload button back.
     */
    private void call_volley_upload(final String od,final String soc,final String bid,final String rid,final String itm_list,final String qty_list,
                                    final String remark)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);

        final String url = "https://www.order-portal.example/so/app_new_retail_order_upload.php";
        // The values from getPass and getConFile are read once here and captured for getParams.
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postreq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {

                return_val = response;
                System.out.println(return_val);


                if(return_val.equalsIgnoreCase("non_productive"))
                {
                    System.out.println("ENTERED");
                    Toast.makeText(OrderEditActivity.this, "Order Uploaded as Non Productive. Can not be replaced !", Toast.LENGTH_LONG).show();
                    btn_upload = (Button) findViewById(R.id.button4);
                    btn_upload.setVisibility(View.VISIBLE);
                }
                else if(return_val.equalsIgnoreCase("prob"))
                {
                    Toast.makeText(OrderEditActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    btn_upload = (Button) findViewById(R.id.button4);
                    btn_upload.setVisibility(View.VISIBLE);
                }
                else if(return_val.equalsIgnoreCase("exist"))
                {
                    new AlertDialog.Builder(OrderEditActivity.this)
                            .setTitle("Warning")
                            .setMessage("Order Already Uploaded. Do you want to replace it?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // The replacement reuses the exact fields of this upload,
                                    // captured as final parameters.
                                    call_volley_replace(od,soc,bid,rid,itm_list,qty_list,remark);

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

                }
                else if(return_val.equalsIgnoreCase("closed"))
                {
                    Toast.makeText(OrderEditActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                    btn_upload = (Button) findViewById(R.id.button4);
                    btn_upload.setVisibility(View.VISIBLE);
                }
                else if(return_val.equalsIgnoreCase("unauthorised"))
                {
                    // An "unauthorised" reply clears the local data through logout.
                    logout();
                }
                else if(return_val.equalsIgnoreCase("ok"))
                {
                    Toast.makeText(OrderEditActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                    btn_upload = (Button) findViewById(R.id.button4);
                    btn_upload.setVisibility(View.VISIBLE);
                    // updateStatus gets the same date, beat and shop keys that were used to save
                    // the order.
                    databaseHelper.updateStatus(od,bid,rid);
                    Intent intent = new Intent(OrderEditActivity.this,HomeActivity.class);
                    startActivity(intent);
                }

            }
        }, new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error){

                Toast.makeText(OrderEditActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                // A failed request is recorded as "prob", the same as that server reply, and the
                // button comes back so the upload can be tried again.
                return_val="prob";
                btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);

            }
        }){
            // Volley calls this when it builds the POST body, and the map is sent as URL-encoded
            // form fields; "save" is always "yes".
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String,String> params = new HashMap<String,String>();

                params.put("od", od);
                params.put("soc", soc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("wtype", wtype);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };

        requestQueue.add(postreq);
    }


    /**
     * Replaces an order already uploaded. The upload button is shown again after any reply, and
     * when the request fails.
     */
    private void call_volley_replace(final String od,final String soc,final String bid,final String rid,final String itm_list,final String qty_list,
                                     final String remark)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);

        final String url = "https://www.order-portal.example/so/app_replace_retail_order.php";
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postreq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                return_val = response;
                System.out.println(response);


                 // Unlike the upload, an "ok" reply here stays on this screen and does not open
                 // HomeActivity.
                 if(return_val.equalsIgnoreCase("prob"))
                {
                    Toast.makeText(OrderEditActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    btn_upload = (Button) findViewById(R.id.button4);
                    btn_upload.setVisibility(View.VISIBLE);
                }
                else if(return_val.equalsIgnoreCase("closed"))
                {
                    Toast.makeText(OrderEditActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                }
                else if(return_val.equalsIgnoreCase("unauthorised"))
                {
                    logout();
                }
                else if(return_val.equalsIgnoreCase("ok"))
                {
                    Toast.makeText(OrderEditActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                    databaseHelper.updateStatus(od,bid,rid);
                }

                btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);

            }
        }, new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error){

                Toast.makeText(OrderEditActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val="prob";
                btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);
            }
        }){
            // Same fields as the upload except wtype, which is not sent with a replace.
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String,String> params = new HashMap<String,String>();

                params.put("od", od);
                params.put("soc", soc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };

        requestQueue.add(postreq);
    }
}
