/*
 * Collects an order date, a distributor from a spinner and a radio choice, then asks a server
 * whether an order already exists and opens the matching order form. onCreate fills the date field
 * with today's date, limits the DatePickerDialog to dates up to now and fills the spinner from a
 * '#'-separated DatabaseHelper string. check_code splits the chosen entry on " || ", reorders the
 * date to yyyy-MM-dd, takes soc from DatabaseHelper.getUser() and calls call_check_order. A "new"
 * reply opens a draft activity and an "edit" reply opens an edit activity; the checked radio
 * button's label decides between the visit and not-visit variant of each. Each of the four target
 * activities gets the same four extras: dist_id, dist_name, order_date and fmc.
 */
package in.zenradex.soordermanagement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectDistOrderActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    private DatePicker datePicker;
    private Calendar myCalendar;
    private int year, month, day;
    private TextView sub_date;
    private RadioGroup radioGroup;
    private RadioButton radioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dist_order);
        // radioGroup is kept in a field because the response listener reads its checked button
        // after the server replies.
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        databaseHelper = new DatabaseHelper(this);
        // myCalendar starts at now and is the one date shared by the initial text, the picker and
        // updateLabel.
        myCalendar = Calendar.getInstance();
        final EditText edittext = (EditText) findViewById(R.id.editText);
        // TYPE_NULL suppresses the soft keyboard, so the text stays in the dd/MM/yyyy form that
        // check_code splits.
        edittext.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so no conversion is needed.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };



        // The prefilled date means the empty-date toast appears only if the field is cleared.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(SelectDistOrderActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Future dates are disabled by capping the picker at the current time.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });


        Spinner distSpinner = (Spinner) findViewById(R.id.dist_spinner);
        String distributor = databaseHelper.getDistributor();
        // Each '#'-separated piece becomes one spinner entry; an empty string still yields a
        // single empty entry.
        String[] dist_array = distributor.split("#");
        System.out.println("Output is" + distributor);


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dist_array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distSpinner.setAdapter(dataAdapter);

    }
    /**
     * Refreshes the field from myCalendar after each dialog pick.
     */
    private void updateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy", Locale.US);
        EditText edittext = (EditText) findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * The spinner entry, the date and the radio choice are all read here at click time, and the
     * radio choice is read again in the response listener.
     */
    public void check_code(View view) {
        Spinner distSpinner = (Spinner) findViewById(R.id.dist_spinner);
        String dist_id= distSpinner.getSelectedItem().toString();
        // An entry needs at least four " || " parts, and index 1 is not used: "N || x || 12 || 40"
        // gives dist_name "N", fmc "12" and dist_id_final "40"; with fewer parts, darr[2] or
        // darr[3] throws.
        String[] darr = dist_id.split(" \\|\\| ");
        String dist_name = darr[0];
        String fmc = darr[2];
        String dist_id_final = darr[3];

        EditText order_date = (EditText) findViewById(R.id.editText);
        String string_size = order_date.getText().toString();

        if (string_size.equalsIgnoreCase(""))
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        else {
            String[] order_date_arr = string_size.split("/");
            // Splitting on '/' gives [dd, MM, yyyy], which are joined as yyyy-MM-dd for the "od"
            // field.
            String order_date_main = order_date_arr[2] + "-" + order_date_arr[1] + "-" + order_date_arr[0];
            // Here soc comes from the local database rather than from an intent extra.
            String soc = databaseHelper.getUser();
            call_check_order(dist_id_final, order_date_main, soc, dist_name, fmc);
            // The request runs asynchronously, so this log prints before any response is handled.
            System.out.println("Distribuor id " + dist_id_final);
        }

    }

    /**
     * Posts check=yes, soc, od, did and con_file_name, and branches on the plain-text reply.
     */
    private void call_check_order(final String dist_id, final String od, final String soc, final String dist_name, final String fmc) {
        RequestQueue queue = AppRequestQueue.get(this);
        String con_file_name = databaseHelper.getConFile();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_check_distributor_order.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // The reply must equal "new" or "edit" ignoring case; any other text,
                        // including one with extra whitespace, ends in the failure toast.
                        if (response.equalsIgnoreCase("new")){
                            System.out.println("New");
                            // Get Order Type
                            int selectedId = radioGroup.getCheckedRadioButtonId();
                            // A button must be checked: with none, the id is -1, no view is found
                            // and the getText call that follows throws.
                            radioButton = (RadioButton) findViewById(selectedId);
                            String text = radioButton.getText().toString();
                            // A label of "VISITED" in any case opens the visit form; any other
                            // label opens the not-visit form.
                            if (text.equalsIgnoreCase("VISITED")){
                                System.out.println("visited");
                                Activity ini = SelectDistOrderActivity.this;
                                // These extras (dist_id, dist_name, order_date in yyyy-MM-dd, fmc)
                                // are the same four passed to every target activity.
                                Intent newForm = new Intent(SelectDistOrderActivity.this, DistOrderDraftVisitActivity.class);
                                newForm.putExtra("dist_id", dist_id);
                                newForm.putExtra("dist_name", dist_name);
                                newForm.putExtra("order_date",od);
                                newForm.putExtra("fmc", fmc);
                                startActivity(newForm);

                            }
                            else {
                                System.out.println("not visited");
                                Activity ini = SelectDistOrderActivity.this;
                                Intent newForm = new Intent(SelectDistOrderActivity.this, DistOrderDraftNotVisitActivity.class);
                                newForm.putExtra("dist_id", dist_id);
                                newForm.putExtra("dist_name", dist_name);
                                newForm.putExtra("order_date",od);
                                newForm.putExtra("fmc", fmc);
                                startActivity(newForm);
                            }
                        }
                        else if (response.equalsIgnoreCase("edit")){
                            System.out.println("Edit");
                            // Get Order Type
                            int selectedId = radioGroup.getCheckedRadioButtonId();
                            radioButton = (RadioButton) findViewById(selectedId);
                            String text = radioButton.getText().toString();
                            // The same label test as the "new" branch decides between the visit
                            // and not-visit edit screens.
                            if (text.equalsIgnoreCase("VISITED")){
                                System.out.println("visited");
                                Activity ini = SelectDistOrderActivity.this;
                                Intent newForm = new Intent(SelectDistOrderActivity.this, DistOrderEditVisitActivity.class);
                                newForm.putExtra("dist_id", dist_id);
                                newForm.putExtra("dist_name", dist_name);
                                newForm.putExtra("order_date",od);
                                newForm.putExtra("fmc", fmc);
                                startActivity(newForm);

                            }
                            else {
                                System.out.println("not visited");
                                Activity ini = SelectDistOrderActivity.this;
                                Intent newForm = new Intent(SelectDistOrderActivity.this, DistOrderEditNotVisitActivity.class);
                                newForm.putExtra("dist_id", dist_id);
                                newForm.putExtra("dist_name", dist_name);
                                newForm.putExtra("order_date",od);
                                newForm.putExtra("fmc", fmc);
                                startActivity(newForm);
                            }
                        }
                        else {
                            // Unexpected response
                            Toast.makeText(SelectDistOrderActivity.this, "Some Problem Occurred !!", Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error shows Volley's message with "error" appended.
                        Toast.makeText(SelectDistOrderActivity.this, error.getMessage()+"error", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("check", "yes");
                params.put("soc" , soc);
                params.put("od" , od);
                params.put("did" , dist_id);
                params.put("con_file_name", con_file_name);
                return params;
            }
        };
        // No retry policy is set here, so Volley's default timeout and retry settings apply
        // instead of the 300000 ms used by the download screens.
        queue.add(postRequest);
    }
}
