/*
 * Records a visit for a chosen day: the date field starts at today, can be changed only through a
 * date picker that stops at the current moment, and call_save sends that date with the stored user
 * to the server through Volley. myCalendar is the state shared by the field, the picker listener
 * and the dialog, so each new dialog opens on the last date picked. The server's text reply
 * decides the feedback: "prob", "exist" and "ok" each show a toast and reveal a button, and only
 * "ok" moves on to IndividualWorkTypeActivity.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class HoVisitActivity extends AppCompatActivity {
    /**
     * Holds the date currently shown in the field; the picker listener writes it, and both
     * updateLabel and the dialog read it.
     */
    private Calendar myCalendar;
    private TextView sub_date;
    private DatePicker datePicker;
    private int year,month,day;
    DatabaseHelper databaseHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ho_visit);
        databaseHelper=new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();
        EditText edittext= (EditText) findViewById(R.id.editText);
        // With TYPE_NULL no soft keyboard opens, so the text changes only through the picker and
        // updateLabel, which keeps it in the dd/MM/yyyy shape that call_save splits.
        edittext.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear from the picker is zero-based like Calendar.MONTH, so it is stored
                // without any offset.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel();

            }

        };

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        // myCalendar was just created, so the field starts on today's date.
        edittext.setText(sdf.format(myCalendar.getTime()));

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dp=  new DatePickerDialog(HoVisitActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // future dates cannot be picked
                DatePicker datePicker = dp.getDatePicker();
                // The limit is taken each time the dialog opens, so it follows the current time
                // rather than the moment the screen was created.
                Date date1=new Date();
                datePicker.setMaxDate(date1.getTime());
                dp.show();
            }
        });



    }

    /**
     * Rewrites the field from myCalendar with the same pattern as onCreate; call_save depends on
     * the slashes and on the order day, month, year.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        EditText edittext= (EditText) findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }

    public void call_save(View v){
        EditText edittext= (EditText) findViewById(R.id.editText);
        String order_date=edittext.getText().toString();
        String soc=new DatabaseHelper(HoVisitActivity.this).getUser();

        // dd/MM/yyyy -> yyyy-MM-dd
        String dt[]= order_date.split("/");
        // The parts come out as day, month and year at indexes 0, 1 and 2 and are joined in
        // reverse with dashes, so "05/03/YYYY" gives "YYYY-03-05" with the zero padding kept.
        order_date = dt[2]+"-"+dt[1]+"-"+dt[0];

        System.out.println("Call HO VISIT ON "+order_date);

        call_volley_upload(order_date,soc);
    }

    /**
     * Posts the date and user as form fields; con_file_name is read from the database before the
     * request is built and captured for getParams, which Volley calls when it encodes the body.
     */
    private void call_volley_upload(final String od, final String soc) {
        RequestQueue requestQueue;
        requestQueue= AppRequestQueue.get(this);
        final String con_file_name=databaseHelper.getConFile();

        StringRequest request=new StringRequest(Request.Method.POST, "https://www.orders.example/so/app_ho_visit_upload.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String return_val) {
                System.out.println(return_val);
                // Replies are compared ignoring case; any reply other than the three below is only
                // printed and leaves the screen as it was.
                if(return_val.equalsIgnoreCase("prob")){
                    Toast.makeText(HoVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button4)).setVisibility(View.VISIBLE);
                }else if(return_val.equalsIgnoreCase("exist")){
                    Toast.makeText(HoVisitActivity.this, "Visit Already recorded !", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button2)).setVisibility(View.VISIBLE);
                }else if(return_val.equalsIgnoreCase("ok")){
                    Toast.makeText(HoVisitActivity.this, "Visit Recorded Successfully", Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.button2)).setVisibility(View.VISIBLE);

                    // This activity is not finished before the next one starts.
                    Intent intent = new Intent(HoVisitActivity.this, IndividualWorkTypeActivity.class);
                    startActivity(intent);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error Volley calls this instead of onResponse;
                        // button2 is revealed the same as after "exist" or "ok".
                        Toast.makeText(HoVisitActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        ((Button)findViewById(R.id.button2)).setVisibility(View.VISIBLE);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map=new HashMap<>();
                map.put("od",od);
                map.put("soc",soc);
                map.put("save","yes");
                map.put("con_file_name",con_file_name);
                return map;
            }
        };
        requestQueue.add(request);
    }

}
