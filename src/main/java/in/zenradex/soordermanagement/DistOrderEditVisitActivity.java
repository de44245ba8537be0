/*
 * Loads an already uploaded distributor order for one date from the server, shows it as an
 * editable table of item, quantity and stock, and sends the edited values back as a replacement.
 * onCreate reads the distributor, date and code from the launching Intent, fills the header labels
 * and starts the details request. The reply goes to load_details, which builds one row per item
 * and records the generated field ids in ids and ids2 and the item names in item_list.
 * upload_order later reads the fields back through those ids, so it only works after load_details
 * has run. upload_order hides btn_upload before sending, and call_volley_replace shows it again
 * after any reply or error.
 */
package in.zenradex.soordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

public class DistOrderEditVisitActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    /**
     * Set from Intent extras in onCreate and sent as dist_id with every request; the empty
     * defaults are overwritten before any use.
     */
    String dist_id="";
    String dist_name="";
    /**
     * Read as three '-'-separated parts; onCreate shows them in reverse order, and upload_order
     * sends the value unchanged as od.
     */
    String order_date="";
    String fmc="";
    Button btn_save;
    TextView dt_date,dt_fm,dt_party;
    /**
     * View ids of the quantity fields, 100 + row index, in row order. It is filled together with
     * ids2, so both lists have the same length and the same index means the same row.
     */
    List<Integer> ids = new ArrayList<>();
    /**
     * View ids of the stock fields, 1000 + row index, parallel to ids.
     */
    List<Integer> ids2 = new ArrayList<>();
    String soc="";
    /**
     * Item names from the details reply, each followed by '*', for example "a*b*". It is sent as
     * itm_list and split again to build the preview.
     */
    String item_list="";
    /**
     * Holds the last reply text of a save request, or "prob" after a network error.
     */
    String return_val = "nil";
    Button btn_upload;
    EditText val1,val2,val3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dist_order_edit_visit);

        // The button starts visible; when isConnected reports no connection it is hidden here, and
        // a failed details request makes it visible again.
        btn_upload =(Button) findViewById(R.id.button4);
        CheckConnection cc = new CheckConnection();
        boolean aa = cc.isConnected(DistOrderEditVisitActivity.this);
        if(!aa)
        {
            btn_upload.setVisibility(View.GONE);
        }

        dist_id = getIntent().getStringExtra("dist_id");
        dist_name = getIntent().getStringExtra("dist_name");
        order_date = getIntent().getStringExtra("order_date");
        fmc = getIntent().getStringExtra("fmc");
        databaseHelper = new DatabaseHelper(this);
        // The same user value is posted as soc to the details request and as id to the save
        // requests.
        soc = databaseHelper.getUser();


        dt_date = (TextView)findViewById(R.id.date_text);
        // Needs at least three '-'-separated parts, or date_tokens[2] throws; parts a-b-c are
        // shown as c/b/a.
        String[] date_tokens = order_date.split("-");
        String nw_dt = date_tokens[2]+"/"+date_tokens[1]+"/"+date_tokens[0];
        dt_date.setText("Date : "+nw_dt);


        dt_fm = (TextView)findViewById(R.id.fm_text);
        dt_fm.setText("FM CODE : "+fmc);

        dt_party = (TextView)findViewById(R.id.party_text);
        dt_party.setText("Party Name : "+dist_name);

        // The table is not built here; it appears only when the reply reaches load_details.
        call_volley_dist_order_details(order_date,soc,dist_id);
    }

    /**
     * Posts the date, user, distributor and load=yes, and passes the raw reply to load_details. On
     * a network error it shows the error message, sets return_val to "prob" and shows the upload
     * button, and no table is built.
     */
    private void call_volley_dist_order_details(final String od,final String soc, final String dist_id) {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        databaseHelper.getPass();
        // Declared final so the anonymous getParams below can read it.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_get_distributor_order_details.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Response is "+response);
                        System.out.println("order date -> "+od+" Dist id -> "+dist_id);
                        // Volley delivers this listener on the main thread, so load_details may
                        // add views directly.
                        load_details(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(DistOrderEditVisitActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
                        return_val = "prob";
                        btn_upload =(Button) findViewById(R.id.button4);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley calls getParams when it builds the request body and sends these pairs
                // form-encoded.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("soc", soc);
                params.put("dist_id", dist_id);
                params.put("load", "yes");
                params.put("con_file_name", con_file_name);

                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    /**
     * Expects four '#'-separated fields; any other reply shows a problem and builds no table. The
     * items list sets the row count, so the quantity and stock lists need at least as many
     * entries, or the loop throws on orders[i] or stocks[i].
     */
    private void load_details(String output)
    {
        // Response format: items#quantities#stocks#remark, list entries separated by '*'
        String[] items;
        String[] orders;
        String[] stocks;
        String out = output;
        // The limit of 4 keeps any '#' after the third one inside the remark. For example
        // "a*b#1*2#5*6#note" gives items [a, b], quantities [1, 2], stocks [5, 6] and remark
        // "note".
        String[] result = out.split("#", 4);
        if (result.length < 4) {
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            return;
        }
        String out_items = result[0];
        // The '*' is escaped because split takes a regular expression. Trailing empty entries are
        // dropped, so "a*b*" yields two items, while an empty first field yields one empty item
        // and one row.
        items = out_items.split("\\*");
        int count = items.length;

        String out_orders = result[1];
        orders = out_orders.split("\\*");

        String out_stocks = result[2];
        stocks = out_stocks.split("\\*");

        String remark = result[3];

        TableLayout stk = (TableLayout) findViewById(R.id.tableLayout);

        // Header row with bold column titles; all three cells have weight 1, so the columns share
        // the width equally.
        TableRow tbrow0 = new TableRow(this);

        TextView item = new TextView(this);
        item.setText("Item");
        item.setGravity(Gravity.CENTER);
        item.setTextSize(19);
        item.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));
        item.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tbrow0.addView(item);

        TextView order1 = new TextView(this);
        order1.setText("Quantity");
        order1.setGravity(Gravity.CENTER);
        order1.setTextSize(19);
        order1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));

        order1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tbrow0.addView(order1);

        TextView stock = new TextView(this);
        stock.setText("Stock");
        stock.setGravity(Gravity.CENTER);
        stock.setTextSize(19);
        stock.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));
        stock.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tbrow0.addView(stock);

        stk.addView(tbrow0);


        for(int i=0; i<count; i++)
        {
            String tmp_item = items[i];
            TableRow tbrow = new TableRow(this);

            TextView tv0 = new TextView(this);
            // Rebuilds the item list in row order, so upload_order can pair names with field
            // values by index.
            item_list = item_list+tmp_item+"*";
            tv0.setGravity(Gravity.CENTER);
            tv0.setText(tmp_item);
            tv0.setTextSize(17);
            tv0.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));
            tbrow.addView(tv0);

            String order_qty = orders[i];
            // A zero quantity is shown as an empty field; upload_order turns an empty field back
            // into "0".
            if(order_qty.equalsIgnoreCase("0"))
            {
                order_qty="";
            }
            EditText et3 = new EditText(this);
            et3.setText(order_qty);
            // The id lets upload_order find this field again with findViewById after the loop's
            // local reference is gone.
            et3.setId(100 + i);

            ids.add(100 + i);
            // Number input with a nine-character limit keeps the entry to digits that
            // Integer.parseInt can read.
            et3.setInputType(InputType.TYPE_CLASS_NUMBER);
            et3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            et3.setGravity(Gravity.CENTER);
            et3.setTextSize(17);
            et3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));
            tbrow.addView(et3);


            String stock_qty = stocks[i];
            // Zero stock is likewise shown blank and turned back into "0" on upload.
            if(stock_qty.equalsIgnoreCase("0"))
            {
                stock_qty="";
            }
            EditText et = new EditText(this);
            et.setText(stock_qty);
            // Stock ids start at 1000 so they stay apart from the quantity ids that start at 100.
            et.setId(1000 + i);
            ids2.add(1000 + i);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            et.setGravity(Gravity.CENTER);
            et.setTextSize(17);
            et.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1));
            tbrow.addView(et);



            stk.addView(tbrow);

        }

        // The remark part of the reply, which may be empty, goes into the layout's remark field.
        EditText remark_txt = (EditText)findViewById(R.id.editText7);
        remark_txt.setText(remark.toString());

    }

    /**
     * Runs when the server answers "unauthorised". It clears the local database, closes this
     * screen and opens MainActivity.
     */
    public void logout()
    {
        databaseHelper.clearDB();
        Intent intent = new Intent(DistOrderEditVisitActivity.this, MainActivity.class);
        DistOrderEditVisitActivity.this.finish();
        startActivity(intent);
    }


    /**
     * Builds '*'-terminated quantity and stock lists in row order, shows a preview, and after
     * confirmation sends the order for replacement. The fields take at most nine digits, so
     * Integer.parseInt always fits them.
     */
    public void upload_order(View view)
    {
        // The user is read again from the database at upload time rather than reused from
        // onCreate.
        soc = databaseHelper.getUser();




        String [] itm_lst = item_list.split("\\*");


        String ord_list="";
        String qty_list="";
        // Reads the rows in the same order load_details created them, so the lists line up with
        // item_list.
        for(int i=0; i<ids.size(); i++)
        {
            EditText a = (EditText)findViewById(ids.get(i));
            String aa = a.getText().toString();
            if(aa.equalsIgnoreCase(""))
            {
                aa="0";
            }
            else
            {
                // Parsing and formatting again drops leading zeros, so "007" is sent as "7".
                int check_int = Integer.parseInt(aa);
                aa = String.valueOf(check_int);
            }
            qty_list=qty_list+aa+"*";
            // The stock field for the same row, found through the parallel ids2 list.
            EditText b = (EditText)findViewById(ids2.get(i));
            String bb = b.getText().toString();
            if(bb.equalsIgnoreCase(""))
            {
                bb="0";
            }
            else
            {
                // validates the stock value; the entered text is sent as typed
                Integer.parseInt(bb);
            }
            // Despite its name, ord_list collects the stock values and is sent as stock_list.
            ord_list=ord_list+bb+"*";

        }
        EditText rmk = (EditText)findViewById(R.id.editText7);
        // A trailing space is always added, so an empty remark is sent as a single space.
        String remark = rmk.getText().toString()+" ";

        // All three lists end in '*', so split drops the final empty entry and yields one element
        // per row. For example "a*b*", "3*0*" and "0*5*" preview as "a -> 3 , 0" and "b -> 0 , 5".
        int len = item_list.split("\\*").length;
        String [] itm  = item_list.split("\\*");
        String [] order = qty_list.split("\\*");
        String [] stock = ord_list.split("\\*");


        // qty_list and ord_list are reassigned in the loop, so they are not effectively final;
        // these copies let the dialog listener capture them.
        String fqty_list= qty_list;
        String fstock_list = ord_list;

        String preview = "";
        for (int i=0;i<len;i++)
        {
            preview = preview + itm[i]+" -> "+order[i]+" , "+stock[i]+"\n";
        }

        new AlertDialog.Builder(this)
                .setTitle("Order Preview & Confirmation")
                .setMessage(preview+" \nAre you sure to Re upload?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        btn_upload = (Button)findViewById(R.id.button4);
                        // Hidden while the request is pending; call_volley_replace shows it again
                        // when the request finishes.
                        btn_upload.setVisibility(View.INVISIBLE);

                        // Sends the fields order_date and dist_id from the launching Intent,
                        // together with the lists built above.
                        call_volley_replace(order_date,soc,dist_id,item_list,fqty_list,fstock_list,remark);
                    }})
                .setNegativeButton(android.R.string.no, null).show();


    }

    /**
     * Posts a new order with visit_status "1" and save "yes", sending the user as id. An "exist"
     * reply asks the user and then forwards the same arguments to call_volley_replace. "closed",
     * "prob" and "ok" show a message and show the button again, "ok" also opens HomeActivity, and
     * any other reply changes nothing on screen.
     */
    private void call_volley_upload(final String od , final String soc, final String dist_id ,final String itm_list ,final String qty_list, final String stock_list, final String remark)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_new_distributor_order_upload.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if(return_val.equalsIgnoreCase("prob"))
                        {
                            Toast.makeText(DistOrderEditVisitActivity.this,"Some problem occurred !", Toast.LENGTH_LONG).show();
                            btn_upload =(Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        }
                        else if(return_val.equalsIgnoreCase("exist"))
                        {
                            new AlertDialog.Builder(DistOrderEditVisitActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            System.out.println("ORDER REPLACE CALLED");
                                            // Forwards the captured arguments unchanged, so the
                                            // replacement carries exactly what was first sent.
                                            call_volley_replace(od,soc,dist_id,itm_list,qty_list,stock_list,remark);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();



                        }
                        else if(return_val.equalsIgnoreCase("closed"))
                        {
                            Toast.makeText(DistOrderEditVisitActivity.this,"Order Already processed !", Toast.LENGTH_LONG).show();
                            btn_upload =(Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        }
                        else if(return_val.equalsIgnoreCase("unauthorised"))
                        {
                            // logout finishes this activity and opens MainActivity.
                            logout();
                        }
                        else if(return_val.equalsIgnoreCase("ok"))
                        {
                            Toast.makeText(DistOrderEditVisitActivity.this,"Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            btn_upload =(Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(DistOrderEditVisitActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(DistOrderEditVisitActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
                        return_val = "prob";
                        btn_upload =(Button) findViewById(R.id.button4);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("id", soc);
                params.put("dist_id", dist_id);
                params.put("stock_list", stock_list);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("visit_status", "1");
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);

                return params;
            }
        };
        requestQueue.add(postRequest);

    }

    /**
     * Posts the same parameters as call_volley_upload to the replace endpoint. Unlike that method,
     * it does not ask again before replacing, and it shows the upload button after every reply.
     */
    private void call_volley_replace(final String od , final String soc, final String dist_id ,final String itm_list ,final String qty_list, final String stock_list, final String remark)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_replace_distributor_order.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if(return_val.equalsIgnoreCase("prob"))
                        {
                            Toast.makeText(DistOrderEditVisitActivity.this,"Some problem occurred !", Toast.LENGTH_LONG).show();
                            btn_upload =(Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        }
                        else if(return_val.equalsIgnoreCase("closed"))
                        {
                            // Unlike the upload handler, this branch does not show the button
                            // itself; the lines after the chain do.
                            Toast.makeText(DistOrderEditVisitActivity.this,"Order Already processed !", Toast.LENGTH_LONG).show();

                        }
                        else if(return_val.equalsIgnoreCase("unauthorised"))
                        {
                            logout();
                        }
                        else if(return_val.equalsIgnoreCase("ok"))
                        {
                            Toast.makeText(DistOrderEditVisitActivity.this,"Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();

                        }
                        // Runs for every reply, including unrecognised ones and "unauthorised", so
                        // the button never stays hidden after a completed replace.
                        btn_upload =(Button) findViewById(R.id.button4);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(DistOrderEditVisitActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
                        return_val = "prob";
                        btn_upload =(Button) findViewById(R.id.button4);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("id", soc);
                params.put("dist_id", dist_id);
                params.put("stock_list", stock_list);
                params.put("itm_list", itm_list);
                params.put("qty_list", qty_list);
                params.put("remark", remark);
                params.put("visit_status", "1");
                params.put("save", "yes");
                params.put("pass", pass);
                params.put("con_file_name", con_file_name);

                return params;
            }
        };
        requestQueue.add(postRequest);

    }

}
