/*
 * Shows an order form for one retailer on one date: one table row per item, each with a numeric
 * quantity field, plus a remark field. Item names come from the local database and are kept as a
 * '*'-terminated list. The quantity field ids are stored in the same order, so names and
 * quantities line up by position. Saving writes the order locally, updating the row for the same
 * beat, retailer and date or adding one. Uploading saves the same way, asks for confirmation with
 * a preview, then posts the order; an 'exist' reply offers a second request that replaces the
 * server copy.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDraftActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    /**
     * Most of these come from the intent extras read in onCreate. soc is the stored user from the
     * local database, and return_val holds the latest server reply, or 'prob' after a network
     * error.
     */
    String wtype,beat_id,retail_id,order_date,soc,fmc,return_val="nil";
    TextView dt_date,dt_beat,dt_retail;
    EditText val1,val2;
    Button btn_save,btn_upload;

    /**
     * Ids of the quantity fields in row order; the i-th id belongs to the i-th name in item_list,
     * and both save paths read quantities through this list.
     */
    List<Integer> ids=new ArrayList<>();

    /**
     * item_list gets every item name followed by '*', so two items give 'Soap*Oil*'. b_nm and r_nm
     * are the beat and shop names shown on screen and passed on after a successful upload.
     */
    String item_list="",b_nm,r_nm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_draft);

        // The connection is checked only once, here; without one the upload button is removed from
        // the layout and is not brought back while this screen is open.
        btn_upload=(Button)findViewById(R.id.button4);
        CheckConnection checkConnection =new CheckConnection();
        if (!checkConnection.isConnected(OrderDraftActivity.this)){
            btn_upload.setVisibility(View.GONE);
        }

        wtype=getIntent().getStringExtra("wtype");
        beat_id=getIntent().getStringExtra("beat_id");
        retail_id=getIntent().getStringExtra("retail_id");
        order_date=getIntent().getStringExtra("order_date");
        b_nm=getIntent().getStringExtra("beat_name");
        r_nm=getIntent().getStringExtra("retail_name");

        databaseHelper=new DatabaseHelper(OrderDraftActivity.this);
        // The logged-in user from the local database, sent as soc with both the upload and the
        // replace request.
        soc=databaseHelper.getUser();

        System.out.println("beat id -> "+beat_id +"\n beat name -> " +b_nm + "\n retail id -> " +retail_id+ "\n retail name ->0" + r_nm + "\n orrder date -> " +order_date);

        dt_date=(TextView)findViewById(R.id.date_text);
        // order_date is expected as three '-'-separated parts, which are shown in reverse order
        // joined by '/', so parts A-B-C display as C/B/A. A value with fewer than three parts
        // throws an ArrayIndexOutOfBoundsException here.
        String[] date_division=order_date.split("-");
        String ndate=date_division[2]+"/"+date_division[1]+"/"+date_division[0];
        dt_date.setText("Date : "+ndate );

        dt_beat=(TextView)findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : " + b_nm);

        dt_retail=(TextView)findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : " + r_nm);

        // getAllItems returns the item names joined by '#'; each piece becomes one row with a name
        // cell and a quantity cell of equal layout weight.
        String item_lst=databaseHelper.getAllItems();
        String[] item_arr=item_lst.split("#");
        int arr_len=item_arr.length;

        TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
        for(int i=0;i<arr_len;i++){
            String item=item_arr[i];

            TableRow row= new TableRow(this);
            TextView txt=new TextView(this);

            item_list=item_list+item+"*";

            txt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            txt.setText(item);
            txt.setTextSize(17);
            txt.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f));

            // quantity inputs get ids 100, 101, ... so they can be read back later
            EditText edt=new EditText(this);
            edt.setId(i+100);
            ids.add(i+100);

            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            edt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            edt.setTextSize(17);
            edt.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f));

            row.addView(txt);
            row.addView(edt);

            table.addView(row);
        }

        dt_date.requestFocus();
    } //end onCreate

    /**
     * Runs when the server replies 'unauthorised': wipes the local database, closes this screen
     * and opens MainActivity.
     */
    public void logout(){
        databaseHelper.clearDB();
        Intent intent=new Intent(OrderDraftActivity.this,MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Reads the quantity fields in id order into a '*'-terminated list and writes it beside
     * item_list. Empty fields count as 0. For items 'Soap*Oil*' with an empty first field and
     * '007' in the second, qty_list becomes '0*7*'. A toast reports whether the local write
     * succeeded.
     */
    public void call_save(View view){
        // check if saved earlier or not

        String[] arr=item_list.split("\\*");
        int arr_len= arr.length;

        String qty_list="";
        for(int i=0;i<ids.size();i++){

            EditText editText =(EditText)findViewById(ids.get(i));
            String value=editText.getText().toString();
            String qty="0";

            if (value.equalsIgnoreCase("")){
                qty="0";
            }
            else{
                // Parsing and re-printing turns input like "007" into "7". The field takes at most
                // nine digits, so the value fits an int.
                int x=Integer.parseInt(value);
                qty = String.valueOf(x);
            }

            qty_list=qty_list+qty+"*";
        }

        System.out.println(qty_list);
        // A space is appended to the remark, so an empty field is stored and sent as a single
        // space.
        String remark=((EditText)findViewById(R.id.editText7)).getText().toString()+" ";
        // There is one local order per beat, retailer and date: an existing one is overwritten,
        // otherwise a new one is added.
        if (databaseHelper.checkOrder(beat_id,retail_id,order_date)){
            if (databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark)){
                Toast.makeText(OrderDraftActivity.this,"Order Saved Successfully  !",Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(OrderDraftActivity.this,"Some problem occurred !",Toast.LENGTH_LONG).show();
            }
        }
        else{
            if (databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark)){
                Toast.makeText(OrderDraftActivity.this,"Order Added Successfully  !",Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(OrderDraftActivity.this,"Some problem occurred !",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds qty_list exactly as call_save does and writes the order locally. It then shows a
     * preview with one 'name -> qty' line per item and uploads only if the user confirms. If the
     * local write fails, a toast is shown and nothing is sent.
     */
    public void upload_order(View view){

        String[] arr=item_list.split("\\*");
        int arr_len= arr.length;

        String qty_list="";
        for(int i=0;i<ids.size();i++){

            EditText editText =(EditText)findViewById(ids.get(i));
            String value=editText.getText().toString();
            String qty="0";

            if (value.equalsIgnoreCase("")){
                qty="0";
            }
            else{
                int x=Integer.parseInt(value);
                qty = String.valueOf(x);
            }
            qty_list=qty_list+qty+"*";
        }

        String remark=((EditText)findViewById(R.id.editText7)).getText().toString()+" ";
        String itm_list_i_prev=item_list ;
        String qty_list_i_prev=qty_list;
        // String.split drops trailing empty strings, so 'Soap*Oil*' and '0*7*' each give two
        // entries and their indexes match. The preview for them reads 'Soap -> 0' and 'Oil -> 7'.
        int n_final_i_prev=itm_list_i_prev.split("\\*").length;
        String[] itm_i_prev=itm_list_i_prev.split("\\*");
        String[] qty_i_prev=qty_list_i_prev.split("\\*");
        String msg_order="";
        for(int i=0;i<n_final_i_prev;i++){
            msg_order=msg_order+itm_i_prev[i]+ " -> "+ qty_i_prev[i] + "\n";
        }

        boolean status;

        if (databaseHelper.checkOrder(beat_id,retail_id,order_date)){
            status=databaseHelper.updateOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            System.out.println("Update order called !");
        }
        else{
            status=databaseHelper.addOrder(order_date,beat_id,retail_id,item_list,qty_list,remark);
            System.out.println("Add order called");
        }

        // The dialog listener can only capture final locals, so the values it passes on are copied
        // here first.
        final String fqty_list=qty_list;
        if (status){
            final String od=order_date;
            final String bid=beat_id;
            final String rid=retail_id;
            final String itm_list=item_list;
            final String ord_remark=remark;

            new AlertDialog.Builder(this)
                    .setTitle("Order Preview & Confirmation")
                    .setMessage(msg_order + " \nAre you sure to upload?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Button button=(Button)findViewById(R.id.button4);
                            // Hiding the upload button keeps it from being pressed again while the
                            // request runs. The reply handlers show it again on some outcomes.
                            button.setVisibility(View.INVISIBLE);
                            call_volley_upload(od,soc,bid,rid,itm_list,fqty_list,ord_remark);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();

        }
        else{
            Toast.makeText(OrderDraftActivity.this,"Some problem occurred !",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the order as form parameters, together with the pass and con_file_name from the local
     * database, and branches on the plain-text reply. Replies are matched ignoring case. A reply
     * not listed below changes nothing on screen, so the button stays hidden.
     */
    private void call_volley_upload(final String od, final String soc, final String bid, final String rid, final String itm_list, final String qty_list, final String ord_remark){

        RequestQueue queue = AppRequestQueue.get(OrderDraftActivity.this);
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders-portal.example/so/app_new_retail_order_upload.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // The reply is stored in the shared field before branching; the error
                        // listener writes 'prob' to the same field.
                        return_val=response;
                        System.out.println(return_val);
                        if (return_val.equalsIgnoreCase("non_productive")){
                            System.out.println("ENTERED");
                            Toast.makeText(OrderDraftActivity.this,"Order Uploaded as Non Productive. Can not be replaced !",Toast.LENGTH_LONG).show();
                            Button button=(Button)findViewById(R.id.button4);
                            button.setVisibility(View.VISIBLE);
                        }
                        else if (return_val.equalsIgnoreCase("prob")){
                            Toast.makeText(OrderDraftActivity.this,"Some problem occurred !",Toast.LENGTH_LONG).show();
                            Button button=(Button)findViewById(R.id.button4);
                            button.setVisibility(View.VISIBLE);
                        }
                        else if(return_val.equalsIgnoreCase("exist")){


                            // On 'exist' the button stays hidden and the user chooses whether to
                            // send the same data to the replace request. Choosing no leaves the
                            // server copy and the local order as they are.
                            new AlertDialog.Builder(OrderDraftActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            call_volley_replace(od,soc,bid,rid,itm_list,qty_list,ord_remark);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();

                        }
                        else if(return_val.equalsIgnoreCase("closed")){
                            Toast.makeText(OrderDraftActivity.this,"Order Already processed !",Toast.LENGTH_LONG).show();
                            Button button=(Button)findViewById(R.id.button4);
                            button.setVisibility(View.VISIBLE);
                        }
                        else if(return_val.equalsIgnoreCase("unauthorised")){
                            // The button is not shown again here because logout closes this
                            // screen.
                            logout();
                        }
                        else if(return_val.equalsIgnoreCase("ok")){
                            Toast.makeText(OrderDraftActivity.this,"Order Uploaded Successfully",Toast.LENGTH_LONG).show();
                            Button button=(Button)findViewById(R.id.button4);
                            button.setVisibility(View.VISIBLE);
                            // Marks the local order as uploaded. It then opens SelectOrderActivity
                            // for the same retailer and date, passing each name and id joined as
                            // 'name || id', and closes this screen.
                            databaseHelper.updateStatus(od, bid, rid);
                            Intent intent=new Intent(OrderDraftActivity.this,SelectOrderActivity.class);
                            intent.putExtra("retailid_p", rid);
                            intent.putExtra("retail_all",r_nm+" || "+rid);
                            intent.putExtra("date_p",od);
                            intent.putExtra("beat_all",b_nm+" || "+bid);
                            startActivity(intent);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any Volley failure ends up here, including a timeout, a failed
                        // connection or an error status. The button is shown again so the user can
                        // retry.
                        Toast.makeText(OrderDraftActivity.this,"Network Problem Encountered !",Toast.LENGTH_LONG).show();
                        return_val="prob";
                        Button button=(Button)findViewById(R.id.button4);
                        button.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("soc", soc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", ord_remark);
                // Only the upload request sends wtype.
                params.put("wtype", wtype);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);


                return params;
            }
        };
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum number of
        // retries and the backoff multiplier, here 0, 1 and 1.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));

        queue.add(postRequest);
    }

    /**
     * Sends the same fields as the upload request, minus wtype, to a separate replace address. Its
     * reply handling differs from upload: the button is always restored and the screen stays open.
     */
    private void call_volley_replace(final String od, final String soc, final String bid, final String rid, final String itm_list, final String qty_list, final String ord_remark){

        RequestQueue queue = AppRequestQueue.get(OrderDraftActivity.this);
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders-portal.example/so/app_replace_retail_order.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        return_val=response;
                        System.out.println(response);
                        // A 'prob' reply shows the button here and again in the shared lines
                        // below; both set the same visibility.
                        if (return_val.equalsIgnoreCase("prob")){
                            Toast.makeText(OrderDraftActivity.this,"Some problem occurred !",Toast.LENGTH_LONG).show();
                            Button button=(Button)findViewById(R.id.button4);
                            button.setVisibility(View.VISIBLE);
                        }
                        else if (return_val.equalsIgnoreCase("closed")) {
                            // A 'closed' reply leaves the local order status unchanged.
                            Toast.makeText(OrderDraftActivity.this,"Order Already processed !",Toast.LENGTH_LONG).show();
                        }
                        else if (return_val.equalsIgnoreCase("unauthorised")) {
                            // logout finishes this screen. The shared lines below still run on the
                            // closing screen before it goes.
                            logout();
                        }
                        else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(OrderDraftActivity.this,"Order Re-Uploaded Successfully",Toast.LENGTH_LONG).show();
                            // Only an 'ok' reply marks the local order as uploaded. Unlike a first
                            // upload, this screen stays open afterwards.
                            databaseHelper.updateStatus(od, bid, rid);
                        }
                        // These lines run after every reply, so the button is shown again whatever
                        // the outcome; the error listener shows it on a network error.
                        Button button=(Button)findViewById(R.id.button4);
                        button.setVisibility(View.VISIBLE);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // return_val is set to 'prob' here as in the upload request, so the shared
                        // field reads the same way after a network error on either path.
                        Toast.makeText(OrderDraftActivity.this,"Network Problem Encountered !",Toast.LENGTH_LONG).show();
                        return_val="prob";
                        Button button=(Button)findViewById(R.id.button4);
                        button.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("soc", soc);
                params.put("bid", bid);
                params.put("rid", rid);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", ord_remark);
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);

                return params;
            }
        };


        // Same retry settings as the upload request: timeout 0, one retry and a backoff multiplier
        // of 1.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));

        queue.add(postRequest);
    }
}
