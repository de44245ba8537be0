/*
 * Records a distributor visit. The user picks a date no later than today and a distributor from a
 * spinner filled from the local database, and call_save posts both to the server. onCreate puts
 * today's date into the date field in dd/MM/yyyy form and wires a DatePickerDialog whose choice is
 * kept in myCalendar and written back by updateLabel. call_save splits the selected spinner entry
 * on " || ", converts the date to yyyy-MM-dd and starts call_volley_upload. Its reply either shows
 * a message or, on "ok", opens IndividualWorkTypeActivity.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class DistVisitActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;
    /**
     * Holds the currently chosen date; the picker opens on it and updateLabel formats it.
     */
    private Calendar myCalendar;
    private TextView sub_date;
    private DatePicker datePicker;
    private int year, month, day;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dist_visit);
        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();

        final EditText date_in = (EditText)findViewById(R.id.editText);


        // TYPE_NULL keeps the soft keyboard away, so the date can only change through the picker.
        date_in.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker's zero-based month matches Calendar.MONTH, so it is stored without
                // adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };


        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        // Starts with today's date, so the empty-date check in call_save does not trigger unless
        // the field is cleared.
        date_in.setText(sdf.format(myCalendar.getTime()));


        date_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(DistVisitActivity.this,date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH));
                // The upper limit is the current time, so the picker cannot choose a future date.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        Spinner sp = (Spinner)findViewById(R.id.dist_spinner);
        String dist_str = databaseHelper.getDistributor();
        // The stored distributors are separated by '#', and each part becomes one spinner entry.
        String[] dists = dist_str.split("#");
        System.out.println("Output is"+dist_str);


        ArrayAdapter<CharSequence> dataAdapter = new     ArrayAdapter( this,android.R.layout.simple_spinner_item, dists);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);

    }

    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText date_in = (EditText)findViewById(R.id.editText);
        date_in.setText(sdf.format(myCalendar.getTime()));
    }

    public void call_save(View v)
    {
        Spinner sp = (Spinner)findViewById(R.id.dist_spinner);
        String strObj = sp.getSelectedItem().toString();
        // The pipes are escaped because split takes a regular expression. An entry needs at least
        // four fields: "N || x || F || 7" gives name N, fmc F and id 7, and field 1 is not read.
        // Fewer fields throw.
        String[] out = strObj.split(" \\|\\| ");
        String[] dist_name = new String[1];
        String[] fmc = new String[1];
        String[] dist_id = new String[1];
        dist_name[0] = out[0];
        fmc[0] = out[2];
        dist_id[0] = out[3];
        EditText date_in = (EditText)findViewById(R.id.editText);
        String get_date = date_in.getText().toString();
        // Only an empty field is rejected; any other text is assumed to be dd/MM/yyyy.
        if(get_date.equalsIgnoreCase(""))
        {
            Toast.makeText(this,"Please select a date", Toast.LENGTH_LONG).show();
        }
        else
        {
            String [] temp_date = get_date.split("/");
            // Reorders the day, month and year parts into the yyyy-MM-dd form sent as od: parts
            // d/m/y become y-m-d.
            String tmp_dt = temp_date[2]+"-"+temp_date[1]+"-"+temp_date[0];
            String soc= databaseHelper.getUser();
            System.out.println("Distribuor id "+dist_id[0]);
            call_volley_upload(tmp_dt,soc,dist_id[0]);

        }

    }


    /**
     * Posts date, user, distributor id, save "yes" and con_file_name. Replies "prob" and "exist"
     * show a message and show button2, "ok" also opens IndividualWorkTypeActivity, and any other
     * reply changes nothing on screen. A network error shows its message and shows button2.
     */
    private void call_volley_upload(final String od , final String soc, final String dist_id)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postRequest = new StringRequest(Request.Method.POST,"https://www.orders.example/so/app_distributor_visit_upload.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        if(response.equalsIgnoreCase("prob"))
                        {
                            Toast.makeText(DistVisitActivity.this,"Some problem occurred !", Toast.LENGTH_LONG).show();
                            Button btn_upload =(Button) findViewById(R.id.button2);
                            btn_upload.setVisibility(View.VISIBLE);
                        }
                        else if(response.equalsIgnoreCase("exist"))
                        {
                            Toast.makeText(DistVisitActivity.this,"Visit Already recorded !", Toast.LENGTH_LONG).show();
                            Button btn_upload =(Button) findViewById(R.id.button2);
                            btn_upload.setVisibility(View.VISIBLE);

                        }
                        else if(response.equalsIgnoreCase("ok"))
                        {
                            Toast.makeText(DistVisitActivity.this,"Visit Recorded Successfully", Toast.LENGTH_LONG).show();
                            Button btn_upload =(Button) findViewById(R.id.button2);
                            btn_upload.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(DistVisitActivity.this, IndividualWorkTypeActivity.class);
                            startActivity(intent);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(DistVisitActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
                        Button btn_upload =(Button) findViewById(R.id.button2);
                        btn_upload.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley calls getParams when building the body and sends these pairs
                // form-encoded.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("od", od);
                params.put("soc", soc);
                params.put("dist_id", dist_id);
                params.put("save", "yes");
                params.put("con_file_name", con_file_name);

                return params;
            }
        };
        requestQueue.add(postRequest);

    }

}
