/*
 * Records a back-check visit and uploads it to a server. The user picks a date that cannot be in
 * the future, picks an FM from a spinner filled from the local DatabaseHelper, then picks a beat,
 * which is reloaded for each FM chosen, and sets a rating with a radio button. call_save reads
 * these choices, rewrites the date as year-month-day and passes everything to call_volley_upload.
 * That method posts a form through the shared Volley queue, and the server's plain-text reply
 * decides which toast is shown and which button is made visible.
 */
package in.zenradex.soordermanagement;

import android.app.DatePickerDialog;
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

public class BackCheckVisitActivity extends AppCompatActivity {

    /**
     * Shared date state: the picker dialog opens at this value, onDateSet writes into it and
     * updateLabel formats it, so the field and the dialog stay in step.
     */
    private Calendar myCalendar;
    private int year, month, day;
    DatabaseHelper databaseHelper;
    private DatePicker datePicker;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private String soc;
    private TextView  sub_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_check_visit);

        databaseHelper = new DatabaseHelper(BackCheckVisitActivity.this);
        myCalendar = Calendar.getInstance();

        // to disable keyboard when you click on edittext
        final EditText edittext= (EditText) findViewById(R.id.editText);
        edittext.setInputType(InputType.TYPE_NULL);

        // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; March arrives
        // as 2.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        // The field starts at today in dd/MM/yyyy, the pattern call_save splits on "/".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));


        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // future dates cannot be picked
                DatePickerDialog dpd = new DatePickerDialog(BackCheckVisitActivity.this,date,myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH));
                Date d = new java.util.Date();
                // The current instant is the upper bound, so days after today are disabled.
                dpd.getDatePicker().setMaxDate(d.getTime());
                dpd.show();
            }
        });

        Spinner fm_spin = (Spinner) findViewById(R.id.fm_spinner);

        // getFM returns one string with entries joined by "#", and each entry becomes one spinner
        // row.
        String output=databaseHelper.getFM();
        String fm []=output.split("#");
        System.out.println("Output is"+output);
        // fm adapter
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(BackCheckVisitActivity.this, android.R.layout.simple_spinner_item, fm);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fm_spin.setAdapter(dataAdapter);
        // Spinner click listener
        fm_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String curr_selected_fm = parent.getItemAtPosition(position).toString();

                // load beat

                load_beats(curr_selected_fm);


            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



    }

    /**
     * Uses the same pattern as onCreate, so call_save can parse both the initial value and the
     * picked value.
     */
    private void updateLabel() {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        final EditText edittext = (EditText) findViewById(R.id.editText);

        edittext.setText(sdf.format(myCalendar.getTime()));


    }

    private void load_beats(String current_fm) {

        // Rows have the form "name || code". The pipes are escaped because | means alternation in
        // a regex. Index 1 is the code, so every row must contain the separator.
        String[] parts = current_fm.split(" \\|\\| ");
        String fm_code = parts[1];

        Spinner beat_spin= (Spinner) findViewById(R.id.beat_spinner);
        // Beats come back "#"-joined in the same "name || id" form. Setting a new adapter replaces
        // the previous FM's beats.
        String output=databaseHelper.getFmBeats(fm_code);
        String beat []=output.split("#");
        System.out.println("Output is"+output);

        // beat
        ArrayAdapter<String> dataAdapter_beat = new ArrayAdapter<String>(BackCheckVisitActivity.this, android.R.layout.simple_spinner_item,beat);
        dataAdapter_beat .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beat_spin.setAdapter(dataAdapter_beat);



    }


    /**
     * Takes a View so it can serve as a click handler. It reads the current spinner, date field
     * and radio state at the moment of the click.
     */
    public void call_save(View v){

        String fm,fm_code,bea_id,bea_name,od;


        Spinner status_fm=(Spinner) findViewById(R.id.fm_spinner);
        String status_fm_text=status_fm.getSelectedItem().toString();
        // Same split as in load_beats: [0] is the FM name and [1] is its code, which is what gets
        // uploaded.
        String []status_fm_arr=status_fm_text.split(" \\|\\| ");
        fm=status_fm_arr[0];
        fm_code=status_fm_arr[1];


        Spinner status_beat=(Spinner) findViewById(R.id.beat_spinner);
        String status_beat_text=status_beat.getSelectedItem().toString();
        // Beat rows are "name || id". Only the id is uploaded, and the name is just printed.
        String []status_beat_arr=status_beat_text.split(" \\|\\| ");

        bea_name=status_beat_arr[0];
        bea_id=status_beat_arr[1];

        EditText editText = (EditText) findViewById(R.id.editText);
        String editText_get = editText.getText().toString();
        // dd/MM/yyyy splits into [day, month, year], and these are joined in reverse; day 07 and
        // month 03 give "yyyy-03-07" with the year in front.
        String[] parts_date = editText_get.split("/");
        String part1_date = parts_date[2];
        String part2_date = parts_date[1];
        String part3_date = parts_date[0];

        od = part1_date + "-" + part2_date + "-" + part3_date;

        if(od.equalsIgnoreCase("")){

            Toast.makeText(BackCheckVisitActivity.this,"Please select a date",Toast.LENGTH_LONG).show();

        }

        else {

            // The locally stored user is sent as the "soc" parameter.
            soc = databaseHelper.getUser();

            System.out.println("fm name -> "+fm+" fm code -> "+fm_code+" date -> "+od+" beat name -> "+bea_name+" bea id -> "+bea_id);

            radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
            // The checked button is looked up on each save, so a rating must be selected before
            // saving.
            radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());

            String curr_radioButton = radioButton.getText().toString();

            // The label is compared ignoring case against three ratings, and any other label is
            // sent as GOOD.
            String f_check="";
            if(curr_radioButton.equalsIgnoreCase("GOOD")){
                System.out.println("GOOD");
                f_check = "GOOD";

            }
            else if(curr_radioButton.equalsIgnoreCase("AVERAGE"))
            {
                System.out.println("AVERAGE");
                f_check = "AVERAGE";
            }
            else if(curr_radioButton.equalsIgnoreCase("BAD"))
            {
                System.out.println("BAD");
                f_check = "BAD";
            }
            else{
                f_check = "GOOD";
            }
            call_volley_upload(od,soc,fm_code,bea_id,f_check);

        }

    }

    /**
     * The arguments are final because getParams reads them later, when Volley builds the request
     * body after this method has returned.
     */
    private void call_volley_upload(final String current_date_date,final String soc,final String fmcode, final String beat_id,final String f_check) {
        // Each save adds its request to the app's one request queue.
        RequestQueue queue = AppRequestQueue.get(BackCheckVisitActivity.this);
        String service_url = "https://www.distributor.example/so/app_backchecking_upload.php";

        // Read once when the request is built and sent with every upload as con_file_name.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, service_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                System.out.println(response);

                // The server replies with a plain word. "prob" reveals button4, while "exist" and
                // "ok" reveal button2. Any other reply is only printed.
                if(response.equalsIgnoreCase("prob")){

                    Toast.makeText(BackCheckVisitActivity.this,"Some problem occurred !", Toast.LENGTH_LONG).show();
                    Button temp=(Button) findViewById(R.id.button4);
                    temp.setVisibility(View.VISIBLE);

                }

                else if(response.equalsIgnoreCase("exist")){
                    Toast.makeText(BackCheckVisitActivity.this, "Visit Already recorded !", Toast.LENGTH_LONG).show();
                    Button temp=(Button) findViewById(R.id.button2);
                    temp.setVisibility(View.VISIBLE);
                }

                else if(response.equalsIgnoreCase("ok")){

                    Toast.makeText(BackCheckVisitActivity.this, "Visit Recorded Successfully", Toast.LENGTH_LONG).show();
                    Button temp=(Button) findViewById(R.id.button2);
                    temp.setVisibility(View.VISIBLE);
                }





            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // On a network or HTTP error, the Volley message is shown and button2 is revealed,
                // as after "exist" or "ok".
                Toast.makeText(BackCheckVisitActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                Button temp=(Button) findViewById(R.id.button2);
                temp.setVisibility(View.VISIBLE);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String,String> params=new HashMap<String,String>();

                params.put("od", current_date_date);
                params.put("soc",soc);
                params.put("fmcode",fmcode);
                params.put("beat_id",beat_id);
                params.put("f_check",f_check);
                // A fixed "save"="yes" flag goes with every upload.
                params.put("save","yes");
                params.put("con_file_name",con_file_name);

                return params;
            }

        };

        // The request runs asynchronously. Volley calls both listeners on the main thread, so they
        // can show toasts and change views directly.
        queue.add(stringRequest);
    }


}
