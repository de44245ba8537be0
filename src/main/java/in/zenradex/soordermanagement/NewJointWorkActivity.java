/*
 * Lets the user pick a field member or SO entry, a beat and a date, then opens
 * JointWorkDraftActivity with those choices. The first spinner is filled from DatabaseHelper's FM
 * list and TSO list together. Each selection in it reloads the beat spinner through load_beats,
 * which reads a different " || "-separated field depending on whether the entry contains "SO/".
 * When the fmcode_p extra is not "na", the extras fm_all, date_p and beat_all restore an earlier
 * selection and date. The date field shows dd/MM/yyyy and is turned into yyyy-MM-dd when passed
 * on.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewJointWorkActivity extends AppCompatActivity {

    /**
     * Holds the chosen date. The picker callback writes to it, and updateLabel and the dialog's
     * initial value read from it.
     */
    private Calendar myCalendar;
    private int day;
    private int month;
    private int year;
    private DatePicker datePicker;
    private String soc;

    DatabaseHelper databaseHelper;
    private TextView sub_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_joint_work);

        String fmcode_p = getIntent().getStringExtra("fmcode_p");
        String fm_all = getIntent().getStringExtra("fm_all");
        String date_p = getIntent().getStringExtra("date_p");
        getIntent().getStringExtra("beat_all");

        databaseHelper = new DatabaseHelper(this);

        myCalendar = Calendar.getInstance();

        final EditText sub_date = (EditText) findViewById(R.id.editText);
        // TYPE_NULL keeps the soft keyboard from appearing, so the date changes only through the
        // picker dialog.
        sub_date.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The month from DatePicker is zero-based, the same as Calendar.MONTH, so it is
                // stored without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // The field starts with today's date, so it is normally not blank when submitted.
        sub_date.setText(sdf.format(myCalendar.getTime()));

        sub_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on the last picked date, because its initial values are read
                // from myCalendar each time.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        NewJointWorkActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // future dates cannot be picked
                datePickerDialog.getDatePicker().setMaxDate(
                        new Date().getTime());

                datePickerDialog.show();
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.fm_spinner);

        String fm = databaseHelper.getFMAll();
        String tso = databaseHelper.getTso();
        // The two lists are joined as plain strings and split once on "#", so each piece between
        // "#" marks becomes one spinner item. An empty combined string still gives one empty item,
        // because "".split("#") returns a single element.
        String fm_final = fm + tso;
        String[] fm_array = fm_final.split("#");

        System.out.println("Output is" + fm_final);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, fm_array);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Selecting an entry reloads the beat list. Spinner also reports the initial selection and
        // every setSelection call, so beats load without a tap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String fm_code = parent.getItemAtPosition(position).toString();
                load_beats(fm_code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores a previous choice: the spinner entry equal to fm_all is selected, which in turn
        // reloads its beats, and the date is rewritten from date_p.
        if(!fmcode_p.equalsIgnoreCase("na")){
            for(int i = 0; i < spinner.getCount(); i++){
                if(spinner.getItemAtPosition(i).equals(fm_all)){
                    spinner.setSelection(i);
                    break;
                }
            }
            // yyyy-MM-dd -> dd/MM/yyyy
            String[] dateString = date_p.split("-");
            // The first and third parts are swapped. For example, "a-b-c" gives parts [a, b, c],
            // which become [c, b, a] and display as "c/b/a".
            String tempDate = dateString[0];
            dateString[0] = dateString[2];
            dateString[2] = tempDate;
            sub_date.setText(dateString[0]+"/"+dateString[1]+"/"+dateString[2]);
        }

    }

    /**
     * Rewrites the date field from myCalendar in dd/MM/yyyy form. It looks up the EditText again
     * rather than using the sub_date field.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        final EditText sub_date = (EditText) findViewById(R.id.editText);
        sub_date.setText(sdf.format(myCalendar.getTime()));

    }

    private void load_beats(String fm_code) {
        int i;
        // Entries containing "SO/" carry the id in their third " || " field and use getTsoBeats.
        // Other entries carry the FM code in their second field and use getFmBeats. For example,
        // "P || Q || R" with "SO/" gives the id "R".
        if(fm_code.contains("SO/")){
            System.out.println("SO IS SELECTED");
            System.out.println("FM IS "+fm_code);
            // The separator is space, two pipes, space. The pipes are escaped because | means
            // alternation in a regular expression.
            String[] all_fm_data = fm_code.split(" \\|\\| ");
            String tso_id = all_fm_data[2];
            Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);

            String beats = databaseHelper.getTsoBeats(tso_id);
            String[] beat_array = beats.split("#");

            System.out.println("Output is" + beats);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, beat_array);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The beat_all preselection runs on every reload. It selects a beat only when an
            // item's text equals beat_all exactly; otherwise the adapter's first item stays
            // selected.
            String beat_all = getIntent().getStringExtra("beat_all");
            if(!beat_all.equalsIgnoreCase("na")){
                for(i = 0; i < spinner.getCount(); i++){
                    if(spinner.getItemAtPosition(i).equals(beat_all)){
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }else{
            String[] all_fm_data = fm_code.split(" \\|\\| ");
            String fmcode = all_fm_data[1];
            Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);

            // Non-SO entries take their FM code from index 1. For example, "Name || F9" looks up
            // the beats for "F9".
            String beats = databaseHelper.getFmBeats(fmcode);
            String[] beat_array = beats.split("#");

            System.out.println("Output is" + beats);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, beat_array);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            String beat_all = getIntent().getStringExtra("beat_all");
            if(!beat_all.equalsIgnoreCase("na")){
                for(i = 0; i < spinner.getCount(); i++){
                    if(spinner.getItemAtPosition(i).equals(beat_all)){
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the extras from the current selections. For SO entries the name and id are fields 1
     * and 2; for other entries they are fields 0 and 1.
     */
    public void call_new_order_screen(View view) {

        String fm_code = ((Spinner) findViewById(R.id.fm_spinner)).getSelectedItem().toString();

        String fm_name, fm_id;
        if(fm_code.contains("SO/")){
            String[] all_fm_data = fm_code.split(" \\|\\| ");
            fm_name = all_fm_data[1];
            fm_id = all_fm_data[2];
        }else{
            String[] all_fm_data = fm_code.split(" \\|\\| ");
            fm_name = all_fm_data[0];
            fm_id = all_fm_data[1];
        }
        String beat_val = ((Spinner) findViewById(R.id.beat_spinner)).getSelectedItem().toString();
        // Each beat entry is expected as "name || id". Index 0 becomes beat_name and index 1
        // becomes beat_id.
        String[] beat_array = beat_val.split(" \\|\\| ");
        String beat_name = beat_array[0];
        String beat_id = beat_array[1];

        String date_val = ((EditText) findViewById(R.id.editText)).getText().toString();

        // A blank date stops here with a toast, and no screen is opened.
        if(date_val.equalsIgnoreCase("")){
            Toast.makeText(this, "Please select a date", Toast.LENGTH_LONG).show();
        }else {
            // Converts dd/MM/yyyy to yyyy-MM-dd by reversing the three parts. For example, "d/m/y"
            // becomes "y-m-d".
            String [] date_val_array = date_val.split("/");
            String today = date_val_array[2]+"-"+date_val_array[1]+"-"+date_val_array[0];
            soc = databaseHelper.getUser();

            System.out.println("fm name -> "+fm_name+" fm code -> "+fm_id+" date -> "+today+" beat name -> "+beat_name+" bea id -> "+beat_id);

            // Passes the FM name, FM code, beat name, beat id and order date as extras. This
            // screen stays open underneath, because it is not finished.
            Intent jumpTo_new_order_view = new Intent(NewJointWorkActivity.this, JointWorkDraftActivity.class);
            jumpTo_new_order_view.putExtra("fm_name",fm_name);
            jumpTo_new_order_view.putExtra("fm_code",fm_id);
            jumpTo_new_order_view.putExtra("beat_name",beat_name);
            jumpTo_new_order_view.putExtra("beat_id",beat_id);
            jumpTo_new_order_view.putExtra("order_date",today);
            startActivity(jumpTo_new_order_view);
        }
    }

    public void call_home_activity(View view) {
        // The screen is finished before HomeActivity starts, so Back does not return to this form.
        Intent jumpTo_home = new Intent(this,HomeActivity.class);
        finish();
        startActivity(jumpTo_home);
    }
}
