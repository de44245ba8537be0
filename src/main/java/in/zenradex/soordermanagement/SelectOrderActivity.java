/*
 * Lets the user choose a beat, a retailer and a date, then either opens an order screen or records
 * a non-productive call on the server. Picking a beat fills the retailer spinner through
 * load_retailers. The extras beat_all, retail_all and date_p, when not "na", preselect the
 * matching entries and date. check_code branches on the checked radio button: the productive path
 * uses the local database to choose between OrderEditActivity and OrderDraftActivity, and the
 * other path posts to the server. edit_order_button_click asks the server about an existing order
 * before opening OrderEdit2Activity. Spinner entries are "name || id" strings, and the dd/MM/yyyy
 * field is turned into yyyy-MM-dd before any lookup or request.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectOrderActivity extends AppCompatActivity {

    private Calendar myCalendar;
    private DatePicker datePicker;
    private TextView sub_date;
    DatabaseHelper databaseHelper;

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    /**
     * Filled from databaseHelper.getUser() on both the productive and non-productive paths before
     * it is used.
     */
    private String soc;


    private int day, month, year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_order);

        Intent retailIdIntnet = getIntent();
        String retailid_p = retailIdIntnet.getStringExtra("retailid_p");
        String retail_all = retailIdIntnet.getStringExtra("retail_all");
        String date_p = retailIdIntnet.getStringExtra("date_p");
        // "na" in beat_all means no preselection. Any other value must equal a beat spinner entry
        // exactly, and date_p must then hold a yyyy-MM-dd string.
        String beat_all = retailIdIntnet.getStringExtra("beat_all");

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();
        final EditText edittext = findViewById(R.id.editText);
        edittext.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));

        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog datePickerDialog = new DatePickerDialog(SelectOrderActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });


        Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);
        // getBeat returns '#'-separated "name || id" entries, one spinner item per entry.
        String beat = databaseHelper.getBeat();
        String[] items = beat.split("#");
        System.out.println("Output is" + beat);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Every beat selection, including the one the spinner reports after its adapter is set,
        // rebuilds the retailer spinner for that beat's id.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String val = parent.getItemAtPosition(position).toString();
                load_retailers(val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // setSelection fires the listener above, so load_retailers runs for the preselected beat
        // and can then preselect retail_all within it.
        if (!beat_all.equalsIgnoreCase("na")) {
            for (int pos = 0; pos < spinner.getCount(); pos++) {
                if (spinner.getItemAtPosition(pos).equals(beat_all)) {
                    spinner.setSelection(pos);
                    break;
                }
            }

            // yyyy-MM-dd -> dd/MM/yyyy
            String[] date_parts = date_p.split("-");
            String yy = date_parts[0];
            String mm = date_parts[1];
            String dd = date_parts[2];
            // Only the outer parts swap places. The month already sits at index 1, so mm is read
            // but not needed.
            date_parts[0] = dd;
            date_parts[2] = yy;

            String text_date = date_parts[0] + "/" + date_parts[1] + "/" + date_parts[2];

            // Overwrites the today's-date text. myCalendar is not changed, so the dialog still
            // opens on today.
            edittext.setText(text_date);
        }
    }

    /**
     * Writes the picked calendar date back into the field as dd/MM/yyyy.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Takes the beat id after " || ", loads that beat's '#'-separated retailers into a fresh
     * adapter, and then tries to select retail_all. For example, "B || 12" looks up
     * getRetail("12").
     */
    private void load_retailers(String val) {
        String[] raw_val_array = val.split(" \\|\\| ");
        String beat_id = raw_val_array[1];

        Spinner spinner = (Spinner) findViewById(R.id.retail_spinner);
        String retails = databaseHelper.getRetail(beat_id);
        String[] items = retails.split("#");
        System.out.println("Output is" + retails);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Intent retailIdIntnet = getIntent();
        String retailid_p = retailIdIntnet.getStringExtra("retailid_p");
        String retail_all = retailIdIntnet.getStringExtra("retail_all");


        // The retail_all extra is read on every beat change, so the preselection is attempted each
        // time but only takes effect when that exact entry exists in the new list.
        if (!retail_all.equalsIgnoreCase("na")) {
            for (int pos = 0; pos < spinner.getCount(); pos++) {
                if (spinner.getItemAtPosition(pos).equals(retail_all)) {
                    spinner.setSelection(pos);
                    break;
                }
            }
        }

    }

    /**
     * A checked button whose text is "Productive Call", compared case-insensitively, opens the
     * order screen. Any other label is treated as a non-productive call.
     */
    public void check_code(View view) {

        int selectedId = radioGroup.getCheckedRadioButtonId();

        // find the radiobutton by returned id
        radioButton = (RadioButton) findViewById(selectedId);

        // The label text, not the button id, decides the branch, so the labels in the layout drive
        // the behaviour.
        String type = radioButton.getText().toString();

        if (type.equalsIgnoreCase("Productive Call")) {
            call_new_order_screen();
        } else {
            non_productive_call_handler();
        }
    }

    public void new_order_button_click(View view) {
        call_new_order_screen();
    }

    /**
     * Arguments are passed in call_volley_check_joint_order's order: beat id, order date, beat
     * name, retailer id, retailer name. Unlike the new-order path, the wtype extra is forwarded
     * unchanged here.
     */
    public void edit_order_button_click(View view) {
        String[] val = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString().split(" \\|\\| ");
        String[] val_2 = ((Spinner) findViewById(R.id.retail_spinner)).getSelectedItem().toString().split(" \\|\\| ");
        String[] date_parts = ((EditText) findViewById(R.id.editText)).getText().toString().split("/");
        // Index 2, 1 and 0 of the dd/MM/yyyy split give yyyy-MM-dd without any date parsing.
        String order_date = date_parts[2] + "-" + date_parts[1] + "-" + date_parts[0];
        call_volley_check_joint_order(databaseHelper.getUser(), val[1], order_date, val[0], val_2[1], val_2[0], getIntent().getStringExtra("wtype"));
    }


    /**
     * Splits both spinner entries into name and id and converts the date. A local order for that
     * beat, retailer and date opens the edit screen; otherwise the draft screen opens.
     */
    public void call_new_order_screen() {
        String raw_val = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString();
        String[] val = raw_val.split(" \\|\\| ");
        String beat_name = val[0];
        String beat_id = val[1];

        raw_val = ((Spinner) findViewById(R.id.retail_spinner)).getSelectedItem().toString();
        String[] val_2 = raw_val.split(" \\|\\| ");
        String retail_name = val_2[0];
        String retail_id = val_2[1];

        String date = ((EditText) findViewById(R.id.editText)).getText().toString();
        if (date.equalsIgnoreCase("")) {
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        } else {
            String[] date_parts = date.split("/");
            String dd = date_parts[0];
            String mm = date_parts[1];
            String yyyy = date_parts[2];
            String order_date = yyyy + "-" + mm + "-" + dd;

            soc = databaseHelper.getUser();

            // The work type is fixed to "1" on this path whatever the intent carried.
            String wtype = "1";

            System.out.println("W type is " + wtype);

            System.out.println("retail id -> " + retail_id + " beat id -> " + beat_id + " date -> " + order_date);

            // Both branches pass the same six extras; only the target activity differs.
            if (databaseHelper.checkOrder(beat_id, retail_id, order_date)) {
                System.out.println("EDITT");
                Intent intent = new Intent(SelectOrderActivity.this, OrderEditActivity.class);
                intent.putExtra("beat_id", beat_id);
                intent.putExtra("retail_id", retail_id);
                intent.putExtra("beat_name", beat_name);
                intent.putExtra("retail_name", retail_name);
                intent.putExtra("order_date", order_date);
                intent.putExtra("wtype", wtype);
                startActivity(intent);
            } else {
                System.out.println("NEW");
                Intent intent = new Intent(SelectOrderActivity.this, OrderDraftActivity.class);
                intent.putExtra("beat_id", beat_id);
                intent.putExtra("retail_id", retail_id);
                intent.putExtra("beat_name", beat_name);
                intent.putExtra("retail_name", retail_name);
                intent.putExtra("order_date", order_date);
                intent.putExtra("wtype", wtype);
                startActivity(intent);
            }
        }
    }

    /**
     * Checks connectivity first because the call is recorded only on the server. An order already
     * saved locally for the same beat, retailer and date blocks a non-productive record.
     */
    public void non_productive_call_handler() {

        //Check internet connection
        CheckConnection checkConnection = new CheckConnection();
        boolean internet_status = checkConnection.isConnected(this);


        if (!internet_status) {
            Toast.makeText(this, "Please Turn ON Inernet Connection !", Toast.LENGTH_LONG).show();
        } else {
            String raw_val = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString();
            String[] val = raw_val.split(" \\|\\| ");
            String beat_name = val[0];
            String beat_id = val[1];

            raw_val = ((Spinner) findViewById(R.id.retail_spinner)).getSelectedItem().toString();
            String[] val_2 = raw_val.split(" \\|\\| ");
            String retail_name = val_2[0];
            String retail_id = val_2[1];

            String date = ((EditText) findViewById(R.id.editText)).getText().toString();
            if (date.equalsIgnoreCase("")) {
                Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
            } else {
                String[] date_parts = date.split("/");
                String dd = date_parts[0];
                String mm = date_parts[1];
                String yyyy = date_parts[2];
                String order_date = yyyy + "-" + mm + "-" + dd;

                soc = databaseHelper.getUser();

                System.out.println("retail id -> " + retail_id + " beat id -> " + beat_id + " date -> " + order_date);

                if (databaseHelper.checkOrder(beat_id, retail_id, order_date)) {
                    Toast.makeText(this, "Order Already Saved as Productive Call!", Toast.LENGTH_LONG).show();
                } else {
                    // The request is asynchronous, so button2 becomes visible as soon as the
                    // request is queued, not after the reply.
                    call_volley_check_np_order(order_date, soc, beat_id, retail_id);
                    ((Button) findViewById(R.id.button2)).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the non-productive call with save=yes. The replies "prob", "productive",
     * "non_productive" and "ok" each get their own toast, and any other text shows nothing.
     */
    private void call_volley_check_np_order(final String od, final String soc, final String bid, final String rid) {

        RequestQueue requestQueue = AppRequestQueue.get(this);
        String url = "https://www.so-orders.example/so/app_new_retail_np_order_upload.php";

        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);

                if (response.equalsIgnoreCase("prob")) {
                    Toast.makeText(SelectOrderActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                } else if (response.equalsIgnoreCase("productive")) {
                    Toast.makeText(SelectOrderActivity.this, "Order Already Uploaded as Productive Order!", Toast.LENGTH_LONG).show();
                } else if (response.equalsIgnoreCase("non_productive")) {
                    Toast.makeText(SelectOrderActivity.this, "Order Already Uploaded !", Toast.LENGTH_LONG).show();
                } else if (response.equalsIgnoreCase("ok")) {
                    Toast.makeText(SelectOrderActivity.this, "Order Uploaded Successfully", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SelectOrderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.button2)).setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<String, String>();
                param.put("od", od);
                param.put("soc", soc);
                param.put("bid", bid);
                param.put("rid", rid);
                // Hard-coded to "1", the same value call_new_order_screen uses.
                param.put("wtype","1");
                param.put("save", "yes");
                param.put("con_file_name", con_file_name);
                return param;
            }
        };
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }


    /**
     * Asks the server whether an order exists for this soc, beat, retailer and date. A reply of
     * "no" ends with a toast, and any other reply opens OrderEdit2Activity with the names, ids,
     * date and wtype. wtype is not sent in the request, only forwarded to the next screen.
     */
    private void call_volley_check_joint_order(final String soc, final String bt, final String dt, final String bt_name, final String ret_id, final String ret_name, final String wtype) {

        RequestQueue requestQueue = AppRequestQueue.get(this);
        String url = "https://www.so-orders.example/so/app_check_joint_order.php";
        String pass = databaseHelper.getPass();
        String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equalsIgnoreCase("no")) {
                    System.out.println("New");
                    Toast.makeText(SelectOrderActivity.this, "No Orders Found !", Toast.LENGTH_LONG).show();
                } else {
                    System.out.println("Edit");
                    Intent intent2 = new Intent(SelectOrderActivity.this, OrderEdit2Activity.class);
                    intent2.putExtra("beat_id", bt);
                    intent2.putExtra("retail_id", ret_id);
                    intent2.putExtra("beat_name", bt_name);
                    intent2.putExtra("retail_name", ret_name);
                    intent2.putExtra("order_date", dt);
                    intent2.putExtra("wtype",wtype);
                    startActivity(intent2);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(SelectOrderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<String, String>();
                param.put("od", dt);
                param.put("soc", soc);
                param.put("bid", bt);
                param.put("rid", ret_id);
                param.put("check", "yes");
                param.put("con_file_name", con_file_name);
                return param;
            }
        };

        // No retry policy is set here, so Volley's default timeout and retries apply.
        requestQueue.add(stringRequest);
    }


    /**
     * finish only marks this screen to close, so the startActivity call after it still runs and
     * HomeActivity replaces this screen.
     */
    public void call_home_activity(View view) {
        Intent intent = new Intent(SelectOrderActivity.this, HomeActivity.class);
        finish();
        startActivity(intent);
    }



}
