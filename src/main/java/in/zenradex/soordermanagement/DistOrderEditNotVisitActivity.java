/*
 * Loads a distributor's saved order from the server, shows its items in an editable quantity
 * table, and sends the edited quantities back to replace that order. onCreate reads the order keys
 * from the launching Intent and starts the fetch. The fetch reply is handed to load_details, which
 * builds one numeric field per item and fills item_list and ids. upload_order reads those fields
 * back in the same order, joins them into '*'-terminated lists, and asks for confirmation before
 * sending them. An "unauthorised" reply from either write request clears local data through
 * logout.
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
import android.view.ViewGroup;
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

public class DistOrderEditNotVisitActivity extends AppCompatActivity {
    TextView dt_date, dt_fm, dt_party;
    Button btn_upload, btn_save;
    /**
     * View ids of the quantity fields created by load_details, in item order; upload_order walks
     * this list so its quantities line up by index with item_list.
     */
    List<Integer> ids = new ArrayList<>();
    List<Integer> ids2 = new ArrayList<>();

    EditText val1, val2, val3;
    /**
     * Item names, each followed by '*', appended by load_details; for example "Soap*Oil*". The
     * same string is sent as itm_list and split again to build the preview.
     */
    String item_list = "";
    /**
     * Holds the last write-request reply, or "prob" after a network error; callers branch on it
     * case-insensitively.
     */
    String return_val = "nil";
    DatabaseHelper databaseHelper;

    /**
     * order_date is expected as three '-'-separated parts, year first, because onCreate reverses
     * them for display. soc is the user value read from DatabaseHelper.
     */
    String order_date, dist_name, fmc, soc;
    String dist_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dist_order_edit_not_visit);

        btn_upload = (Button) findViewById(R.id.button4);

        // The upload button starts hidden when there is no connection; the fetch error handler and
        // the write-request handlers make it visible again.
        CheckConnection checkConnection = new CheckConnection();
        boolean connection_status = checkConnection.isConnected(this);
        if (!connection_status) btn_upload.setVisibility(View.GONE);


        dist_id = getIntent().getStringExtra("dist_id");

        dist_name = getIntent().getStringExtra("dist_name");
        order_date = getIntent().getStringExtra("order_date");
        fmc = getIntent().getStringExtra("fmc");

        databaseHelper = new DatabaseHelper(this);
        soc = databaseHelper.getUser();

        dt_date = (TextView) findViewById(R.id.date_text);
        // Reverses the three parts, so yyyy-mm-dd is shown as dd/mm/yyyy. A value with fewer than
        // three '-'-separated parts would throw here.
        String[] a = order_date.split("-");
        String dt = a[2] + "/" + a[1] + "/" + a[0];
        dt_date.setText("Date : " + dt);

        dt_fm = (TextView) findViewById(R.id.fm_text);
        dt_fm.setText("FM CODE : " + fmc);

        dt_party = (TextView) findViewById(R.id.party_text);
        dt_party.setText("Party Name : " + dist_name);

        // Runs after soc is read and the header is filled, because the request parameters and the
        // row layout rely on them.
        call_volley_dist_order_details(order_date, soc, dist_id);
    }

    /**
     * Posts the order date, user, distributor and a "yes" load flag, and passes the raw text reply
     * to load_details. A transport failure shows the error message and re-shows the upload button
     * instead.
     */
    private void call_volley_dist_order_details(final String od, final String soc, final String dist_id) {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        String url1 = "https://www.order-portal.example/so/app_get_distributor_order_details.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        System.out.println("Response is " + response);

                        System.out.println("order date -> " + od + " Dist id -> " + dist_id);

                        load_details(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DistOrderEditNotVisitActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button b = (Button) findViewById(R.id.button4);
                b.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("soc", soc);
                parameters.put("dist_id", dist_id);
                parameters.put("load", "yes");
                parameters.put("con_file_name", con_file_name);
                return parameters;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void load_details(String response) {
        // The reply holds four '#'-separated parts: items, quantities, an ignored third list, and
        // the remark. The limit of 4 keeps any '#' inside the remark in the last part. For
        // example, "Soap*Oil#5*0#x*y#note" gives items [Soap, Oil], quantities ["5","0"] and
        // remark "note". Any reply with fewer than three '#' shows a toast and builds no table.
        String[] arr = response.split("#", 4);
        if (arr.length < 4) {
            Toast.makeText(this, "Some problem occurred !", Toast.LENGTH_LONG).show();
            return;
        }
        String[] items = arr[0].split("\\*");
        int n = items.length;
        String[] qty = arr[1].split("\\*");
        arr[2].split("\\*");
        String remark_db = arr[3];

        TableLayout layout = (TableLayout) findViewById(R.id.tableLayout);
        TableRow header = new TableRow(this);
        TextView t1 = new TextView(this);
        t1.setText("Item");
        t1.setGravity(Gravity.CENTER);
        t1.setTextSize(19f);
        t1.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        t1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        header.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText("Quantity");
        t2.setGravity(Gravity.CENTER);
        t2.setTextSize(19f);
        t2.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        t2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        header.addView(t2);

        layout.addView(header);

        // Field ids start at 100 so that row r gets id 100 + r. The same value is stored in ids,
        // which lets upload_order find the field with findViewById.
        int id = 100;
        // index of r is in sync with id code
        for (int r = 0; r < n; r++) {
            String s = items[r];
            TableRow row = new TableRow(this);
            TextView textView = new TextView(this);
            item_list += s + "*";
            textView.setGravity(Gravity.CENTER);
            textView.setText(s);
            textView.setTextSize(17f);
            textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            // The quantity list is indexed with the item index, so it is expected to have at least
            // as many entries as there are items.
            String quantity = qty[r];
            // A stored zero is shown as an empty field; upload_order turns an empty field back
            // into "0".
            if (quantity.equalsIgnoreCase("0")) quantity = "";
            EditText e = new EditText(this);
            e.setText(quantity);
            e.setId(id + r);
            ids.add(id + r);

            e.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Nine digits at most, so the largest entry, 999999999, still fits in an int when
            // upload_order parses it.
            e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            e.setGravity(Gravity.CENTER);
            e.setTextSize(17f);
            e.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            row.addView(textView);
            row.addView(e);

            layout.addView(row);
        }
        // editText7 is the remark field from the layout; it is filled with the fourth reply part
        // as received.
        EditText e = (EditText) findViewById(R.id.editText7);
        e.setText(remark_db.toString());
    }

    /**
     * Clears the local database, closes this screen and opens MainActivity. Both write requests
     * call it on an "unauthorised" reply.
     */
    public void logout(){
        databaseHelper.clearDB();

        Intent i1 = new Intent(DistOrderEditNotVisitActivity.this, MainActivity.class);
        finish();
        startActivity(i1);
    }

    /**
     * Click handler for the upload button. It reads the current value of every field, builds the
     * lists and a preview, and sends the replace request only after the user confirms.
     */
    public void upload_order(View view) {
        // Reads the user again, so the request carries the value stored at click time.
        soc = databaseHelper.getUser();

        item_list.split("\\*");
        String qty_list = "";
        String stock_list = "";
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            EditText editText = (EditText) findViewById(id);
            String li = editText.getText().toString();
            // An empty field counts as "0". Other input goes through Integer.parseInt, which drops
            // leading zeros, so "007" is sent as "7". The number-only input type and the
            // nine-digit filter keep the parse within int range.
            if (li.equalsIgnoreCase("")) li = "0";
            else li = String.valueOf(Integer.parseInt(li));
            qty_list += li + "*";
            // Stock is not entered on this screen; each item gets a "0" so stock_list has as many
            // entries as qty_list.
            stock_list += "0*"; // dummy
        }

        // A space is always appended, so the remark sent is never zero-length, even when the field
        // is empty.
        String remark = (((EditText) findViewById(R.id.editText7)).getText().toString()) + " ";

        String preview = "";
        // count comes from the item names. With "Soap*Oil*" and qty_list "5*0*", split drops the
        // trailing empty part, so the loop builds "Soap -> 5 , 0" and "Oil -> 0 , 0".
        String[] a = item_list.split("\\*");
        int count = a.length;
        a = item_list.split("\\*");
        String[] b = qty_list.split("\\*");
        String[] c = stock_list.split("\\*");

        for (int i = 0; i < count; i++) {
            preview += a[i] + " -> " + b[i] + " , " + c[i] + "\n";
        }
        // Copies the lists into effectively final locals so the dialog's click listener can
        // capture them.
        String fqty_list = qty_list;
        String fstock_list = stock_list;

        new AlertDialog.Builder(this)
                .setTitle("Order Preview & Confirmation")
                .setMessage(preview + " " +
                        "\nAre you sure to Re upload?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Hides the upload button while the replace request is in flight. That
                    // request's handlers make it visible again on every reply and on failure.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Button b = (Button) findViewById(R.id.button4);
                        b.setVisibility(View.INVISIBLE);
                        call_volley_replace(order_date, soc, dist_id, item_list, fqty_list, fstock_list, remark);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Posts a new order with visit_status "1", together with the stored password and connection
     * file name. An "exist" reply asks the user whether to replace the order and then calls
     * call_volley_replace with the same arguments. "ok" opens HomeActivity, and "prob" or "closed"
     * re-shows the upload button. Any reply that matches none of these values leaves the button as
     * it is.
     */
    private void call_volley_upload(final String od, final String soc, final String dist_id,
                                    final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue requestQueue = AppRequestQueue.get(this);

        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        String url1 = "https://www.order-portal.example/so/app_new_distributor_order_upload.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;

                        System.out.println(return_val);
                        // Replies are compared case-insensitively, so "OK" and "ok" are handled
                        // the same way.
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button b = (Button) findViewById(R.id.button4);
                            b.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("exist")) {
                            new AlertDialog.Builder(DistOrderEditNotVisitActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            System.out.println("ORDER REPLACE CALLED");
                                            call_volley_replace(od, soc, dist_id, itm_list, qty_list, stock_list, remark);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                            Button b = (Button) findViewById(R.id.button4);
                            b.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            Button b = (Button) findViewById(R.id.button4);
                            b.setVisibility(View.VISIBLE);
                            Intent i = new Intent(DistOrderEditNotVisitActivity.this, HomeActivity.class);
                            startActivity(i);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DistOrderEditNotVisitActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button b = (Button) findViewById(R.id.button4);
                b.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("id", soc);
                parameters.put("dist_id", dist_id);
                parameters.put("stock_list", stock_list);
                parameters.put("itm_list", itm_list);
                parameters.put("qty_list", qty_list);
                parameters.put("remark", remark);
                parameters.put("visit_status", "1");
                parameters.put("save", "yes");
                parameters.put("pass", pass);
                parameters.put("con_file_name", con_file_name);

                return parameters;
            }
        };
        requestQueue.add(stringRequest);
    }


    // sends the same parameters as call_volley_upload to the replace endpoint
    private void call_volley_replace(final String od, final String soc, final String dist_id,
                                     final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue requestQueue = AppRequestQueue.get(this);

        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        String url1 = "https://www.order-portal.example/so/app_replace_distributor_order.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;

                        System.out.println(return_val);
                        // Each listed reply shows its own message, and "unauthorised" logs out.
                        // Any other reply text is only printed.
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button b = (Button) findViewById(R.id.button4);
                            b.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderEditNotVisitActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                        }
                        // Runs after every reply, whatever its text, so the upload button hidden
                        // by the confirm dialog always comes back.
                        Button b = (Button) findViewById(R.id.button4);
                        b.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DistOrderEditNotVisitActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button b = (Button) findViewById(R.id.button4);
                b.setVisibility(View.VISIBLE);
            }
        }) {
            // These keys and values match call_volley_upload; only the endpoint differs. The lists
            // are the '*'-terminated strings built by upload_order.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("od", od);
                parameters.put("id", soc);
                parameters.put("dist_id", dist_id);
                parameters.put("stock_list", stock_list);
                parameters.put("itm_list", itm_list);
                parameters.put("qty_list", qty_list);
                parameters.put("remark", remark);
                parameters.put("visit_status", "1");
                parameters.put("save", "yes");
                parameters.put("pass", pass);
                parameters.put("con_file_name", con_file_name);

                return parameters;
            }
        };
        requestQueue.add(stringRequest);
    }
}
