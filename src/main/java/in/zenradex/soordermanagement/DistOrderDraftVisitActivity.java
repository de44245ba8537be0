/*
 * Builds an order form for one visited distributor and uploads it. onCreate reads the distributor,
 * the date and the FM code from the intent. It lays out one table row per item from the local
 * database, each row with a quantity field and a stock field, and records the field ids in two
 * parallel lists. upload_order walks those lists to build star-separated quantity and stock
 * strings, shows a preview and, once confirmed, hides the upload button and posts the order. An
 * "exist" reply leads to a second request that replaces the stored order, and network errors and
 * the prob, closed and ok replies show the button again.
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

/**
 * New order for a distributor that was visited: one row per item with a quantity field (id
 * 100+i) and a stock field (id 1000+i), uploaded with visit_status "1".
 */
public class DistOrderDraftVisitActivity extends AppCompatActivity {

    /**
     * Local store that supplies the logged-in user, the item names, the password and the
     * connection file name; each upload reads the current values from it.
     */
    DatabaseHelper databaseHelper;
    TextView dt_fm, dt_date, dt_party;
    Button btn_upload;
    /**
     * soc is read from databaseHelper.getUser() in onCreate and again at each upload, and is sent
     * as the "id" parameter.
     */
    String dist_id, dist_name, order_date, soc, fmc;
    /**
     * ids holds the quantity field ids in row order and ids2 the stock field ids; index i in both
     * lists belongs to the same item row, which upload_order relies on when it pairs them.
     */
    List<Integer> ids = new ArrayList<>();
    List<Integer> ids2 = new ArrayList<>();
    /**
     * return_val holds the latest reply text, or "prob" after a network error; item_list gets each
     * item name followed by "*" in onCreate, so three items give "A*B*C*", and it is sent
     * unchanged as itm_list.
     */
    String return_val = "nil", item_list = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dist_order_draft_visit);

        btn_upload = findViewById(R.id.button4);
        // Without a connection the upload button is removed from the layout, so the order can be
        // filled in but not sent from this screen.
        CheckConnection cc = new CheckConnection();
        if (!cc.isConnected(this)) {
            btn_upload.setVisibility(View.GONE);
        }
        dist_id = getIntent().getStringExtra("dist_id");
        dist_name = getIntent().getStringExtra("dist_name");
        order_date = getIntent().getStringExtra("order_date");
        fmc = getIntent().getStringExtra("fmc");
        databaseHelper = new DatabaseHelper(this);
        soc = databaseHelper.getUser();
        dt_date = findViewById(R.id.date_text);
        // yyyy-MM-dd -> dd/MM/yyyy
        String[] parts1 = order_date.split("-");
        // order_date must have at least three dash-separated parts, or parts1[2] throws.
        dt_date.setText("Date : " + parts1[2] + "/" + parts1[1] + "/" + parts1[0]);
        dt_fm = findViewById(R.id.fm_text);
        dt_fm.setText("FM CODE : " + fmc);
        dt_party = findViewById(R.id.party_text);
        dt_party.setText("Party Name : " + dist_name);

        // Each "#"-separated piece of getAllItems() becomes one row, so three items give a table
        // of four rows once the header is counted.
        String[] items = databaseHelper.getAllItems().split("#");

        TableLayout tableLayout = findViewById(R.id.tableLayout);
        TableRow head = new TableRow(this);
        for (String title : new String[]{"Item", "Quantity", "Stock"}) {
            TextView tv = new TextView(this);
            tv.setText(title);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(19);
            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            head.addView(tv);
        }
        tableLayout.addView(head);

        for (int i = 0; i < items.length; i++) {
            TableRow row = new TableRow(this);
            TextView tv = new TextView(this);
            // item_list is built in the same order as the rows, so its k-th name lines up with the
            // k-th entries of the quantity and stock lists that upload_order builds.
            item_list = item_list + items[i] + "*";
            tv.setGravity(Gravity.CENTER);
            tv.setText(items[i]);
            tv.setTextSize(17);
            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            row.addView(tv);

            // quantity fields get ids 100+i and stock fields 1000+i
            row.addView(number_field(100 + i));
            // Keeping the ids lets upload_order find the fields again with findViewById instead of
            // holding the EditText objects.
            ids.add(100 + i);
            row.addView(number_field(1000 + i));
            ids2.add(1000 + i);
            tableLayout.addView(row);
        }
        dt_date.requestFocus();
    }

    /**
     * A digits-only field capped at nine characters, so any entry is at most 999999999, which
     * Integer.parseInt in number_value converts to an int without overflow.
     */
    private EditText number_field(int id) {
        EditText et = new EditText(this);
        et.setId(id);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        et.setGravity(Gravity.CENTER);
        et.setTextSize(17);
        et.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
        return et;
    }

    /**
     * finish() takes this screen off the back stack before the login screen opens, so Back does
     * not return to an order form whose local data was just cleared.
     */
    public void logout() {
        databaseHelper.clearDB();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Worked example: quantities "10", empty, "2" and stocks "04", empty, empty give qty_list
     * "10*0*2*" and stock_list "4*0*0*", and the preview's first line reads "<first item> -> 10 ,
     * 4".
     */
    public void upload_order(View view) {
        String qty_list = "";
        String stock_list = "";
        soc = databaseHelper.getUser();
        for (int i = 0; i < ids.size(); i++) {
            qty_list = qty_list + number_value(ids.get(i)) + "*";
            stock_list = stock_list + number_value(ids2.get(i)) + "*";
        }

        // A space is always appended, so an empty remark is sent as " ".
        String remark = ((EditText) findViewById(R.id.editText7)).getText().toString() + " ";
        // Splitting on "*" drops the trailing empty piece, so "10*0*2*" gives three values.
        // number_value never returns an empty string, so the quantity and stock arrays keep one
        // value per row, and index j matches item j.
        String[] item_arr_itm = item_list.split("\\*");
        String[] item_arr_qty = qty_list.split("\\*");
        String[] item_arr_stk = stock_list.split("\\*");
        String order_preview = "";
        for (int j = 0; j < item_arr_itm.length; j++) {
            order_preview = order_preview + item_arr_itm[j] + " -> " + item_arr_qty[j] + " , " + item_arr_stk[j] + "\n";
        }

        // qty_list and stock_list are reassigned in the loop, so the anonymous listener can
        // capture only these final copies.
        final String remark2 = remark;
        final String qty_list2 = qty_list;
        final String stock_list2 = stock_list;
        new AlertDialog.Builder(this)
                .setTitle("Order Preview & Confirmation")
                .setMessage(order_preview + " \nAre you sure to upload?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Button button_upload = findViewById(R.id.button4);
                        // Hiding the button before the request is queued stops a second tap from
                        // posting the same order while the reply is pending.
                        button_upload.setVisibility(View.INVISIBLE);
                        call_volley_upload(order_date, soc, dist_id, item_list, qty_list2, stock_list2, remark2);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    // An empty field counts as 0; "007" is sent as "7".
    private String number_value(int id) {
        String k = ((EditText) findViewById(id)).getText().toString();
        if (k.equalsIgnoreCase("")) {
            return "0";
        }
        return String.valueOf(Integer.parseInt(k));
    }

    /**
     * Posts the order on the shared queue. The reply arrives on the main thread and is compared,
     * ignoring case, with fixed words. A reply that matches none of them changes nothing on
     * screen.
     */
    private void call_volley_upload(final String od, final String soc, final String dist_id, final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue request = AppRequestQueue.get(this);
        String url = "https://www.orders.example/so/app_new_distributor_order_upload.php";
        // The password and connection file name are read at send time. If the stored password no
        // longer matches, the server answers "unauthorised" and the screen logs out.
        final String con_file_name = databaseHelper.getConFile();
        final String pass = databaseHelper.getPass();
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("exist")) {
                            new AlertDialog.Builder(DistOrderDraftVisitActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.out.println("ORDER REPLACE CALLED");
                                            call_volley_replace(od, soc, dist_id, itm_list, qty_list, stock_list, remark);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            // Local data is cleared and the login screen opens, and the upload
                            // button is left hidden.
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                            // This activity is not finished, so it stays behind the home screen.
                            Intent intent = new Intent(DistOrderDraftVisitActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reached on a transport failure rather than a server reply; the button comes back
                // so the upload can be tried again.
                Toast.makeText(DistOrderDraftVisitActivity.this, volleyError.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button button_upload = findViewById(R.id.button4);
                button_upload.setVisibility(View.VISIBLE);
            }
        }) {
            // Volley form-encodes these pairs as the POST body; visit_status "1" marks the
            // distributor as visited.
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
        request.add(jsonRequest);
    }

    /**
     * Takes the same parameters as the upload but posts to a different endpoint. There is no
     * "exist" case and no move to the home screen.
     */
    private void call_volley_replace(final String od, final String soc, final String dist_id, final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue request = AppRequestQueue.get(this);
        final String pass = databaseHelper.getPass();
        final String con_file_name = databaseHelper.getConFile();
        String url = "https://www.orders.example/so/app_replace_distributor_order.php";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(response);
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderDraftVisitActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                        }
                        // Placed after the if chain, so it runs for every reply, including
                        // "unauthorised" after logout has finished the activity.
                        Button button_upload = findViewById(R.id.button4);
                        button_upload.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(DistOrderDraftVisitActivity.this, volleyError.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button button_upload = findViewById(R.id.button4);
                button_upload.setVisibility(View.VISIBLE);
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
        request.add(jsonRequest);
    }
}
