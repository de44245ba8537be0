/*
 * Builds a quantity form for a distributor order from the local item list and uploads it to a
 * server. onCreate reads the distributor, order date and code from the launching Intent and adds
 * one row per item, holding a name and a numeric box. It records each box id in ids and each name
 * in the star-separated item_list, in the same order. upload_order reads the boxes in that order,
 * builds matching quantity and stock lists, shows a preview and, once confirmed, calls
 * call_volley_upload. An "exist" reply offers a replace, which sends the same fields through
 * call_volley_replace. The upload button is hidden while a request runs and shown again on the
 * problem, closed, ok and error replies.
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

public class DistOrderDraftNotVisitActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    TextView dt_fm, dt_date, dt_party;
    EditText val1, val2, val3;
    Button btn_upload, btn_save;
    String dist_id, dist_name, order_date, soc, fmc;
    /**
     * View ids of the quantity boxes, in item order. Entry i belongs to the item at position i of
     * item_list, and upload_order relies on that pairing.
     */
    List<Integer> ids = new ArrayList<>();
    List<Integer> ids2 = new ArrayList<>();
    /**
     * return_val keeps the last server reply, or "prob" after a network error. item_list collects
     * every item name followed by '*' while onCreate builds the table.
     */
    String return_val = "nil", item_list = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dist_order_draft_not_visit);

        btn_upload = findViewById(R.id.button4);
        CheckConnection cc = new CheckConnection();
        // With no connection at launch the upload button is removed from the layout. GONE frees
        // its space, and nothing in this class brings it back when the connection returns.
        if (!cc.isConnected(this)) {
            btn_upload.setVisibility(View.GONE);
        }
        dist_id = getIntent().getStringExtra("dist_id");
        dist_name = getIntent().getStringExtra("dist_name");
        order_date = getIntent().getStringExtra("order_date");
        fmc = getIntent().getStringExtra("fmc");
        databaseHelper = new DatabaseHelper(this);
        // The logged-in user, sent as the "id" parameter. upload_order reads it again before
        // building a request.
        soc = databaseHelper.getUser();
        dt_date = findViewById(R.id.date_text);
        // order_date must have at least three dash-separated parts, or parts1[2] throws. The parts
        // are shown in reverse order, so "yyyy-mm-dd" is displayed as dd/mm/yyyy.
        String[] parts1 = order_date.split("-");
        String dt_o_d = parts1[2] + "/" + parts1[1] + "/" + parts1[0];
        dt_date.setText("Date : " + dt_o_d);
        dt_fm = findViewById(R.id.fm_text);
        dt_fm.setText("FM CODE : " + fmc);
        dt_party = findViewById(R.id.party_text);
        dt_party.setText("Party Name : " + dist_name);

        // The helper returns all item names joined by '#'. Each piece becomes one table row.
        String[] items = databaseHelper.getAllItems().split("#");
        int l1 = items.length;

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        final TableRow head = new TableRow(DistOrderDraftNotVisitActivity.this);
        TextView tv1 = new TextView(DistOrderDraftNotVisitActivity.this);
        tv1.setText("Item");
        tv1.setGravity(Gravity.CENTER);
        tv1.setTextSize(19);
        tv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
        tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        head.addView(tv1);
        TextView tv2 = new TextView(DistOrderDraftNotVisitActivity.this);
        tv2.setText("Quantity");
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextSize(19);
        tv2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
        tv2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        head.addView(tv2);
        tableLayout.addView(head);

        for (int i = 0; i < l1; i++) {
            final String item = items[i];
            final TableRow row = new TableRow(DistOrderDraftNotVisitActivity.this);
            TextView tv = new TextView(DistOrderDraftNotVisitActivity.this);
            // Two items named A and B leave item_list as "A*B*". split drops the trailing empty
            // piece later, so it yields two names.
            item_list = item_list + item + "*";
            tv.setGravity(Gravity.CENTER);
            tv.setText(item);
            tv.setTextSize(17);
            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));

            EditText et = new EditText(DistOrderDraftNotVisitActivity.this);
            // Ids start at 100, so three items get boxes 100, 101 and 102. upload_order finds each
            // box again by these ids.
            et.setId(100 + i);
            ids.add(100 + i);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Nine digits cap an entry at 999,999,999, which is below the int limit of
            // 2,147,483,647.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            et.setGravity(Gravity.CENTER);
            et.setTextSize(17);
            et.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));

            et.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            row.addView(tv);
            row.addView(et);
            tableLayout.addView(row);
        }
        dt_date.requestFocus();
    }

    /**
     * Clears the local database and returns to MainActivity. finish runs first, so this activity
     * leaves the back stack instead of staying under the login screen.
     */
    public void logout() {
        databaseHelper.clearDB();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    public void upload_order(View view) {
        String qty_list = "";
        String stock_list = "";
        soc = databaseHelper.getUser();
        String[] itm = item_list.split("\\*");
        String order_preview = "";
        // Walks the boxes in the order they were created, so quantity i lines up with item name i.
        for (int i = 0; i < ids.size(); i++) {
            EditText t1 = (EditText) findViewById(ids.get(i));
            String k = t1.getText().toString();
            int l = 0;
            // An empty box counts as quantity 0, so every item always sends a number. The box takes
            // at most nine digits, so the value fits an int.
            if (!k.equalsIgnoreCase("")) {
                l = Integer.parseInt(k);
            }
            // Boxes holding 5 and an empty box give qty_list "5*0*" and stock_list "0*0*". This
            // form has no stock entry, so every stock value is 0.
            qty_list = qty_list + String.valueOf(l) + "*";
            stock_list = stock_list + "0*";
        }

        EditText t2 = (EditText) findViewById(R.id.editText7);
        // The trailing space means the remark sent is never an empty string, even when the box is
        // blank.
        String remark = t2.getText().toString() + " ";
        // All three lists have one entry per item, so indexing them with the same j is in range.
        // An item A with quantity 5 gives the preview line "A -> 5".
        int l1 = item_list.split("\\*").length;
        String[] item_arr_itm = item_list.split("\\*");
        String[] item_arr_qty = qty_list.split("\\*");
        String[] item_arr_stk = stock_list.split("\\*");
        for (int j = 0; j < l1; j++) {
            order_preview = order_preview + item_arr_itm[j] + " -> " + item_arr_qty[j] + "\n";
        }

        // Copies into final locals so the anonymous dialog listener can capture them.
        final String remark2 = remark;
        final String qty_list2 = qty_list;
        final String stock_list2 = stock_list;
        new AlertDialog.Builder(this)
                .setTitle("Order Preview & Confirmation")
                .setMessage(order_preview + " \nAre you sure to upload?")
                .setIcon(android.R.drawable.ic_dialog_alert)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Button button_upload = findViewById(R.id.button4);
                        // Hiding the button stops a second tap from sending a duplicate upload
                        // while the request runs. INVISIBLE keeps its place in the layout.
                        button_upload.setVisibility(View.INVISIBLE);
                        // Captures the current field values into locals and passes them to the
                        // request.
                        final String item_list2 = item_list;
                        final String remark = remark2;
                        final String dist_id = DistOrderDraftNotVisitActivity.this.dist_id;
                        String od = order_date;
                        String soc = DistOrderDraftNotVisitActivity.this.soc;
                        call_volley_upload(od, soc, dist_id, item_list2, qty_list2, stock_list2, remark);
                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * The request goes to the app's one request queue. The callbacks run on the main thread, which
     * lets them update views directly.
     */
    private void call_volley_upload(final String od, final String soc, final String dist_id, final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue request = AppRequestQueue.get(DistOrderDraftNotVisitActivity.this);
        String url = "https://www.orders.example/so/app_new_distributor_order_upload.php";
        // Credentials come from the local database and are sent as form fields with every request.
        final String con_file_name = databaseHelper.getConFile();
        final String pass = databaseHelper.getPass();
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        return_val = response;
                        System.out.println(return_val);
                        // Replies are matched without regard to case against fixed words. A reply
                        // that matches none of them leaves the button hidden.
                        if (return_val.equalsIgnoreCase("prob")) {
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("exist")) {
                            // The button stays hidden while the user decides. A replace reply
                            // restores it, and choosing No leaves it hidden.
                            new AlertDialog.Builder(DistOrderDraftNotVisitActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("Order Already Uploaded. Do you want to replace it?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.out.println("ORDER REPLACE CALLED");
                                            call_volley_replace(od, soc, dist_id, itm_list, qty_list, stock_list, remark);
                                        }
                                    })
                                    // A null listener allows the button to dismiss the dialog and take no further action.
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            // The server rejected the stored credentials, so the local data is
                            // cleared and the user is sent back to MainActivity.
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                            // Opens HomeActivity without finishing this one, so Back returns to
                            // the filled form.
                            Intent intent = new Intent(DistOrderDraftNotVisitActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Shows Volley's error message as a toast and marks the reply as a problem.
                String message = volleyError.getMessage();
                Toast.makeText(DistOrderDraftNotVisitActivity.this, message, Toast.LENGTH_LONG).show();
                return_val = "prob";
                Button button_upload = findViewById(R.id.button4);
                // A network failure makes the button usable again, so the user can retry.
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
                // The first upload sends visit_status "0" and save "yes".
                parameters.put("visit_status", "0");
                parameters.put("save", "yes");
                parameters.put("pass", pass);
                parameters.put("con_file_name", con_file_name);
                return parameters;
            }
        };
        request.add(jsonRequest);
    }

    /**
     * Sends the same fields as call_volley_upload to the replace endpoint, with visit_status "1".
     * Only the fixed words prob, closed, unauthorised and ok get a message.
     */
    private void call_volley_replace(final String od, final String soc, final String dist_id, final String itm_list, final String qty_list, final String stock_list, final String remark) {

        RequestQueue request = AppRequestQueue.get(DistOrderDraftNotVisitActivity.this);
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
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button button_upload = findViewById(R.id.button4);
                            button_upload.setVisibility(View.VISIBLE);
                        } else if (return_val.equalsIgnoreCase("closed")) {
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Order Already processed !", Toast.LENGTH_LONG).show();
                        } else if (return_val.equalsIgnoreCase("unauthorised")) {
                            logout();
                        } else if (return_val.equalsIgnoreCase("ok")) {
                            Toast.makeText(DistOrderDraftNotVisitActivity.this, "Order Re-Uploaded Successfully", Toast.LENGTH_LONG).show();
                        }
                        // Runs after every reply, whichever branch matched, so the button is
                        // always usable again after a replace attempt.
                        Button button_upload = findViewById(R.id.button4);
                        button_upload.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String message = volleyError.getMessage();
                Toast.makeText(DistOrderDraftNotVisitActivity.this, message, Toast.LENGTH_LONG).show();
                // Marks the replace attempt as a problem and shows the button again, so the user
                // can retry the upload.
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
                // The replace request sends visit_status "1" where the first upload sends "0", and
                // the other fields match.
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
