/*
 * Loads one retail order from a server, shows it as an editable table of item quantities, and
 * saves the edits locally and, on request, re-uploads them. onCreate reads the date, beat and shop
 * from the launching intent and starts an asynchronous fetch. When the reply arrives, load_details
 * builds one row per item and fills two shared fields: item_list, the item names, and ids, the
 * view ids of the quantity fields, in the same order. call_save and upload_order read the
 * quantities back through ids and pair them with item_list by position. So both must run only
 * after the table has loaded. Server reply strings decide the toasts shown, whether the upload
 * button is visible, and whether the user is logged out.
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

public class OrderEdit2Activity extends AppCompatActivity {

    /**
     * Set once in onCreate: wtype, beat_id, retail_id and order_date come from the intent extras,
     * and soc comes from databaseHelper.getUser().
     */
    String wtype, beat_id, soc, retail_id, order_date;
    TextView dt_retail, dt_date, dt_beat;
    Button btn_save, btn_upload;

    /**
     * Holds the raw text of the latest server reply, or "prob" after a network error; each
     * callback overwrites it before testing it.
     */
    String return_val = "nil";

    EditText val1, val2;
    DatabaseHelper databaseHelper;

    /**
     * Item names, each followed by '*', for example "Soap*Oil*". load_details builds it and the
     * save paths send it unchanged.
     */
    String item_list = "";

    String fmc;

    /**
     * View ids 100, 101, … of the quantity EditTexts, in table order; entry i is the quantity
     * field for the i-th name in item_list.
     */
    List<Integer> ids = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit2);

        btn_upload = (Button) findViewById(R.id.button4);

        CheckConnection checkConnection = new CheckConnection();

        // Connectivity is checked only once here; the button stays gone unless a later network
        // callback sets it visible.
        if (!checkConnection.isConnected(this)) {
            btn_upload.setVisibility(View.GONE);
        }

        wtype = getIntent().getStringExtra("wtype");
        String beat_name = getIntent().getStringExtra("beat_name");
        String retail_name = getIntent().getStringExtra("retail_name");
        beat_id = getIntent().getStringExtra("beat_id");
        retail_id = getIntent().getStringExtra("retail_id");
        order_date = getIntent().getStringExtra("order_date");
        databaseHelper = new DatabaseHelper(this);
        soc = databaseHelper.getUser();


        dt_date = (TextView) findViewById(R.id.date_text);
        // order_date arrives as yyyy-MM-dd; shown as dd/MM/yyyy
        String date_array[] = order_date.split("-");
        // A date with fewer than three '-' parts throws here, before any view below is filled.
        String show_date = date_array[2] + "/" + date_array[1] + "/" + date_array[0];
        dt_date.setText("Date : " + show_date);

        dt_beat = (TextView) findViewById(R.id.beat_text);
        dt_beat.setText("Beat Name : " + beat_name);

        dt_retail = (TextView) findViewById(R.id.retail_text);
        dt_retail.setText("Shop Name : " + retail_name);


        // Asynchronous; the table and the remark field stay empty until load_details runs on the
        // response.
        call_volley_order_details(order_date, soc, beat_id, retail_id);

    }

    /**
     * Clears the local database and returns to MainActivity. finish() only marks this activity as
     * finishing, so startActivity still launches the new screen.
     */
    public void logout() {

        databaseHelper.clearDB();

        Intent i = new Intent(this, MainActivity.class);
        finish();
        startActivity(i);
    }

    /**
     * Saves the current quantities and remark to the local database only, with no network call;
     * this is the save-only counterpart of upload_order.
     */
    public void call_save(View v) {

        String item_list_[] = item_list.split("\\*");

        String qty_list = "";

        String temp;

        // Iterating in ids order keeps each quantity at the same '*' position as its item name in
        // item_list.
        for (int i = 0; i < ids.size(); i++) {

            EditText et = (EditText) findViewById(ids.get(i));
            temp = et.getText().toString();

            if (temp.equalsIgnoreCase(""))
                temp = "0";
            // An empty field counts as 0, and parseInt normalises the text; for example "007"
            // becomes "7*". The number input type and the 9-digit filter in load_details keep the
            // value within int range, since 999,999,999 is below 2,147,483,647.
            temp = String.valueOf(Integer.parseInt(temp)) + "*";

            qty_list = qty_list + temp;

        }

        System.out.println(qty_list);

        EditText et = (EditText) findViewById(R.id.editText7);
        String remark = et.getText().toString();
        // The appended space means the stored remark is never an empty string.
        remark = remark + " ";

        // checkOrder, keyed on beat, shop and date, decides whether the existing local order is
        // updated or a new one is added.
        if (databaseHelper.checkOrder(beat_id, retail_id, order_date)) {
            if (databaseHelper.updateOrder(order_date, beat_id, retail_id,
                    item_list, qty_list, remark)) {

                Toast.makeText(this, "Order Saved Successfully  !", Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();

            }
        } else {
            if (databaseHelper.addOrder(order_date, beat_id, retail_id,
                    item_list, qty_list, remark)) {

                Toast.makeText(this, "Order Added Successfully  !", Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Builds the quantity list exactly as call_save does, saves locally, shows a preview, and only
     * after the user confirms sends the order to the replace endpoint.
     */
    public void upload_order(View v) {

        String item_list_[] = item_list.split("\\*");

        String qty_list = "";

        String temp, preview = "";

        for (int i = 0; i < ids.size(); i++) {

            EditText et = (EditText) findViewById(ids.get(i));
            temp = et.getText().toString();

            if (temp.equalsIgnoreCase(""))
                temp = "0";
            temp = String.valueOf(Integer.parseInt(temp)) + "*";

            qty_list = qty_list + temp;

        }

        EditText et = (EditText) findViewById(R.id.editText7);
        final String remark = et.getText().toString() + " ";

        // Splitting drops the trailing '*'. For example, items "Soap*Oil*" with quantities "3*0*"
        // give the preview "Soap -> 3\nOil -> 0\n"; both lists have one entry per table row.
        int count = item_list.split("\\*").length;

        String item_array[] = item_list.split("\\*");
        String qty_array[] = qty_list.split("\\*");

        for (int i = 0; i < count ; i++)
        {
            preview = preview + item_array[i] + " -> " + qty_array[i] + "\n";
        }

        boolean result = false;

        // The local save happens before the confirmation dialog, so choosing "no" still keeps the
        // edits stored on the device.
        if (databaseHelper.checkOrder(beat_id, retail_id, order_date)) {
            result = databaseHelper.updateOrder(order_date, beat_id, retail_id,
                    item_list, qty_list, remark);
        } else {
            result = databaseHelper.addOrder(order_date, beat_id, retail_id,
                    item_list, qty_list, remark);
        }

        // A final copy is needed because qty_list is reassigned in the loop, and the dialog's
        // anonymous listener can only capture effectively final locals.
        final String fqty_list = qty_list;
        if (result) {

            new AlertDialog.Builder(this)
                    .setTitle("Order Preview & Confirmation")
                    .setMessage(preview + " \nAre you sure to upload?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Hiding the button stops repeat taps while the request is in flight;
                            // every reply and error path of call_volley_replace makes it visible
                            // again.
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.INVISIBLE);
                            call_volley_replace(order_date, soc, beat_id, retail_id,
                                    item_list, fqty_list, remark);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();

        } else {
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a new order upload that includes wtype and reacts to each reply code. "exist" asks
     * whether to switch to call_volley_replace, "unauthorised" logs out, and "ok" marks the local
     * order uploaded and opens HomeActivity.
     */
    private void call_volley_upload(final String od, final String soc, final String bid, final String rid,
                                    final String itm_list, final String qty_list, final String remark) {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        final String pass, con_file_name;
        // Read once before queuing; the getParams override captures these values when Volley
        // builds the request body.
        pass = databaseHelper.getPass();
        con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_new_retail_order_upload.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);

                        // Replies that match none of these codes change nothing, and the "exist"
                        // branch leaves the button as it is unless the replace call later restores
                        // it.
                        if (return_val.equalsIgnoreCase("non_productive")) {
                            System.out.println("ENTERED");
                            Toast.makeText(OrderEdit2Activity.this, "Order Uploaded as Non Productive. Can not be replaced !", Toast.LENGTH_LONG).show();
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(OrderEdit2Activity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("exist")) {

                            new AlertDialog.Builder(OrderEdit2Activity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            call_volley_replace(od, soc, bid, rid, itm_list, qty_list, remark);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();

                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(OrderEdit2Activity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(OrderEdit2Activity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                            // The local status is updated only after the server answers "ok", so a
                            // failed upload leaves the order marked as not uploaded.
                            databaseHelper.updateStatus(od, bid, rid);
                            Intent i = new Intent(OrderEdit2Activity.this, HomeActivity.class);
                            startActivity(i);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OrderEdit2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("soc", soc);
                parameters.put("bid", bid);
                parameters.put("rid", rid);
                parameters.put("itm_list", itm_list);
                parameters.put("qty_list", qty_list);
                parameters.put("remark", remark);
                parameters.put("wtype", wtype);
                parameters.put("save", "yes");
                parameters.put("pass", pass);
                parameters.put("con_file_name", con_file_name);

                return parameters;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Same request pattern as call_volley_upload but aimed at the replace endpoint and without
     * wtype; there is no "exist" case because this call overwrites the stored order.
     */
    private void call_volley_replace(final String od, final String soc, final String bid, final String rid,
                                     final String itm_list, final String qty_list, final String remark) {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        final String pass, con_file_name;
        pass = databaseHelper.getPass();
        con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_replace_retail_order_joint.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);

                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(OrderEdit2Activity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button btn_upload = (Button) findViewById(R.id.button4);
                            btn_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(OrderEdit2Activity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(OrderEdit2Activity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                            // As in the upload path, the status changes only on an "ok" reply.
                            databaseHelper.updateStatus(od, bid, rid);
                        }

                        // This runs after every reply, matched or not, so the button hidden in
                        // upload_order always comes back.
                        Button btn_upload = (Button) findViewById(R.id.button4);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OrderEdit2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("soc", soc);
                parameters.put("bid", bid);
                parameters.put("rid", rid);
                parameters.put("itm_list", itm_list);
                parameters.put("qty_list", qty_list);
                parameters.put("remark", remark);
                parameters.put("save", "yes");
                parameters.put("pass", pass);
                parameters.put("con_file_name", con_file_name);

                return parameters;
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     * Fetches the stored order for this date, beat and shop. The body carries a "load" flag
     * instead of "save" and sends no pass value; the raw reply goes straight to load_details.
     */
    private void call_volley_order_details(final String od, final String soc, final String bid, final String rid) {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        final String pass, con_file_name;
        pass = databaseHelper.getPass();
        con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_get_order_details.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Response is " + response);
                        System.out.println("beat -> " + bid + " order date -> " + od + " ret id -> " + rid);
                        load_details(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(OrderEdit2Activity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button btn_upload = (Button) findViewById(R.id.button4);
                btn_upload.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("soc", soc);
                parameters.put("bid", bid);
                parameters.put("rid", rid);
                parameters.put("load", "yes");
                parameters.put("con_file_name", con_file_name);

                return parameters;
            }
        };

        requestQueue.add(stringRequest);

    }

    // Response format: items separated by '*', then '#', quantities separated by '*', then '#', remark
    private void load_details(String details) {
        // A limit of 3 keeps any '#' inside the remark. For example "Soap*Oil#3*0#fine" gives
        // names Soap and Oil, quantities 3 and 0, and the remark "fine". A reply with fewer than
        // two '#' is rejected below.
        String[] splits = details.split("#", 3);
        if (splits.length < 3) {
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            return;
        }
        String[] item_name_list = splits[0].split("\\*");
        // The number of rows comes from the item names alone; quantities are read by the same
        // index, so the reply must carry at least as many quantities as names.
        int count = item_name_list.length;
        String[] item_quantity_list = splits[1].split("\\*");
        String remark = splits[2];
        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);

        for (int i = 0; i < count; i++) {
            String item_nam = item_name_list[i];
            TableRow tableRow = new TableRow(this);
            TextView textView = new TextView(this);
            // Appending here, in the same loop that assigns ids, keeps item_list and ids aligned
            // position by position.
            item_list = item_list + item_nam + "*";
            textView.setGravity(Gravity.CENTER);
            textView.setText(item_nam);
            textView.setTextSize(17);
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT,
                    1.0f
            );
            textView.setLayoutParams(params);

            String item_qnt = item_quantity_list[i];

            // A zero quantity is shown as an empty field; call_save and upload_order turn an empty
            // field back into "0".
            if (item_qnt.equalsIgnoreCase("0")) item_qnt = "";

            EditText editText = new EditText(this);
            editText.setText(item_qnt);
            // call_save and upload_order look up these fields by the ids 100 + i, so these ids
            // must not clash with other view ids in the layout.
            editText.setId(100 + i);
            ids.add(100 + i);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Nine digits is the longest count that always fits in an int, which the save paths
            // rely on when they call Integer.parseInt.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            editText.setGravity(Gravity.CENTER);
            editText.setTextSize(17);
            TableRow.LayoutParams params1 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT,
                    1.0f
            );
            editText.setLayoutParams(params1);

            tableRow.addView(textView);
            tableRow.addView(editText);
            tableLayout.addView(tableRow);
        }

        EditText et = (EditText) findViewById(R.id.editText7);
        // The remark is shown exactly as received; the save paths add a trailing space again when
        // they store it.
        et.setText(remark.toString());

    }
}
