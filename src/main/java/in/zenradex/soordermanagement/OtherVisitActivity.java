/*
 * Records a visit that has no order: the user picks a date no later than today and types a remark,
 * and call_save sends both with the user code to the server. The chosen date lives in myCalendar,
 * which the picker listener updates. updateLabel writes it into the date field as dd/MM/yyyy, and
 * call_save reads that text back and reorders it to yyyy-MM-dd before the request.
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

public class OtherVisitActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    private int year;
    private int month;
    private int day;
    private TextView sub_date;
    private DatePicker datePicker;
    /**
     * Holds the selected date; it starts at the current moment and changes only through the
     * picker.
     */
    private Calendar myCalendar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_visit);

        databaseHelper= new DatabaseHelper(this);
        myCalendar = Calendar.getInstance();
        final EditText edittext= (EditText) findViewById(R.id.editText);
        // TYPE_NULL keeps the soft keyboard from editing the field, so its text comes from the
        // picker and keeps the dd/MM/yyyy form that call_save splits.
        edittext.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        // Locale.US fixes the digits and separators whatever the device language is, so the later
        // split on "/" finds three parts.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String date = sdf.format(myCalendar.getTime());
        edittext.setText(date);



        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // picker starts at the currently selected date and cannot go past today
                DatePickerDialog d = new DatePickerDialog(OtherVisitActivity.this, dateSetListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                d.getDatePicker().setMaxDate(new Date().getTime());
                d.show();

            }
        });

    }

    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText edittext = (EditText) findViewById(R.id.editText);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }



    public void call_save(View view){

        EditText editText1 = (EditText)findViewById(R.id.editText);
        String dt = editText1.getText().toString();
        DatabaseHelper db = new DatabaseHelper(OtherVisitActivity.this);
        String soc = db.getUser();
        // The field text is dd/MM/yyyy, so its three parts are reversed into yyyy-MM-dd, e.g.
        // DD/MM/YYYY becomes YYYY-MM-DD.
        String arr[]  = dt.split("/");
        String date = arr[2]+"-"+arr[1]+"-"+arr[0];
        editText1 = (EditText)findViewById(R.id.remark_text);
        String remark = editText1.getText().toString();
        System.out.println("Call HO VISIT ON "+date+"remark - "+remark);
        // Only a fully empty remark is rejected; one made only of spaces is sent.
        if(remark.equalsIgnoreCase(""))
        {
            Toast.makeText(this, "Remark field can not be empty", Toast.LENGTH_LONG).show();
            return;
        }

        call_volley_upload(date,soc,remark);
    }


    /**
     * Posts the visit and reacts to the text reply, compared ignoring case: "prob" shows an error,
     * "exist" reports the visit as already recorded, and "ok" confirms it and opens
     * IndividualWorkTypeActivity. Any other reply shows nothing.
     */
    private void call_volley_upload(final String od,final String soc,final String rem)
    {
        RequestQueue requestQueue = AppRequestQueue.get(this);

        final String url = "https://www.order-portal.example/so/app_other_visit_upload.php";
        final String con_file_name = databaseHelper.getConFile();

        StringRequest postreq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {

                System.out.println(response);

                if(response.equalsIgnoreCase("prob"))
                {
                    Toast.makeText(OtherVisitActivity.this, "Some problem occurred !", Toast.LENGTH_LONG).show();
                    Button button2 = (Button) findViewById(R.id.button4);
                    button2.setVisibility(View.VISIBLE);
                }

                else if(response.equalsIgnoreCase("exist"))
                {
                    Toast.makeText(OtherVisitActivity.this, "Visit Already recorded !", Toast.LENGTH_LONG).show();
                    Button button1 = (Button) findViewById(R.id.button2);
                    button1.setVisibility(View.VISIBLE);
                }
                else if(response.equalsIgnoreCase("ok"))
                {
                    Toast.makeText(OtherVisitActivity.this, "Visit Recorded Successfully", Toast.LENGTH_LONG).show();
                    Button button1 = (Button) findViewById(R.id.button2);
                    button1.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(OtherVisitActivity.this,IndividualWorkTypeActivity.class);
                    startActivity(intent);

                }
            }
        }, new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error){

                Toast.makeText(OtherVisitActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                Button button1 = (Button) findViewById(R.id.button2);
                button1.setVisibility(View.VISIBLE);

            }
        }){
            // Only the date, the user code, the remark, the fixed "save" flag and the connection
            // file name are sent as form fields.
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String,String> params = new HashMap<String,String>();

                params.put("od", od);
                params.put("soc", soc);
                params.put("rem", rem);
                params.put("save", "yes");
                params.put("con_file_name", con_file_name);
                return params;
            }
        };

        requestQueue.add(postreq);
    }
}
