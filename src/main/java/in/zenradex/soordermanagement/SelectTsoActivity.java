/*
 * Shows the TSO entries from the local database in a spinner and opens TsoHomeActivity for the
 * chosen one, passing its name as the cur_tso extra.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

public class SelectTsoActivity extends AppCompatActivity {

    private TextView sub_date;

    DatabaseHelper databaseHelper;
    private Calendar myCalendar;
    private DatePicker datePicker;
    private int year, month, day ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tso);

        databaseHelper= new DatabaseHelper(this);
        Spinner spinner = (Spinner) findViewById(R.id.tso_spinner);
        String temp = databaseHelper.getTso();
        System.out.println("TSO ARE "+temp);
        // getTso returns one string with entries joined by #; each piece becomes one spinner item.
        String items[] = temp.split("#");
        System.out.println("Output is"+temp);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        setTitle("");

    }

    public void call_save(View view) {

        Spinner spinner = (Spinner) findViewById(R.id.tso_spinner);
        String selected_tso = spinner.getSelectedItem().toString();
        // Each item is expected to hold three parts separated by ' || '; with fewer parts, the
        // index reads below throw. Only the third part, the name, is passed on to the next screen.
        String tso[] = selected_tso.split(" \\|\\| ");
        String tso_id = tso[0];
        String tso_tso_id = tso[1];
        String tso_name = tso[2];


        System.out.println("SELECTED TSO IS "+tso_name);

        Intent I = new Intent(this, TsoHomeActivity.class);
        I.putExtra("cur_tso", tso_name);
        startActivity(I);


    }
}
