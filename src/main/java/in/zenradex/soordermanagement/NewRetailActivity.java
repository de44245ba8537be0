/*
 * Creates a new retail shop record. Three spinners choose beat, FM and category, and text fields
 * take the shop name, contact and address. The beat spinner is first filled from getBeat, then
 * replaced with the selected FM's beats each time the FM spinner reports a selection. On submit,
 * the shop name must be non-blank and the user must confirm in a dialog. The upload button is then
 * hidden and the data is posted to the server. A "prob" reply or a network error shows the button
 * again. Any other reply is saved locally through addRetail as the new retail's code, and
 * HomeActivity opens.
 */
package in.zenradex.soordermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class NewRetailActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_retail);

        databaseHelper = new DatabaseHelper(this);

        // This initial list from getBeat is normally replaced quickly. The FM spinner's first
        // reported selection calls load_beats, which swaps in that FM's beats.
        Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);

        String beats = databaseHelper.getBeat();
        String[] beat_array = beats.split("#");

        System.out.println("Output is" + beats);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, beat_array);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The beat listener only logs the choice. The value that is actually used is read from the
        // spinner at submit time.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String beat_val = parent.getItemAtPosition(position).toString();
                System.out.println("Selected Beat is " + beat_val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The same local variable is reused for each spinner, so each listener is attached to the
        // spinner assigned just before it.
        spinner = (Spinner) findViewById(R.id.fm_spinner);

        String fm = databaseHelper.getFM();
        String[] fm_array = fm.split("#");

        System.out.println("Output is" + fm);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, fm_array);

        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String fm_val = parent.getItemAtPosition(position).toString();
                System.out.println("Selected fm is " + fm_val);
                // Each FM selection rebuilds the beat spinner. That resets the chosen beat to the
                // first item of the new list.
                load_beats(fm_val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner = (Spinner) findViewById(R.id.category_type_spinner);
        // These fixed category codes are sent unchanged as cat_val.
        String category[] = {"G","A","B","C","E","M","S"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, category);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String category_val = parent.getItemAtPosition(position).toString();
                System.out.println("SELECTED category type IS "+category_val);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Takes the FM code from the second " || " field. For example, "Name || F9" gives
     * getFmBeats("F9"). The beat spinner's adapter is then replaced with the resulting
     * "#"-separated list.
     */
    private void load_beats(String fm_val) {
        String[] all_fm_data = fm_val.split(" \\|\\| ");
        String fmcode = all_fm_data[1];
        Spinner spinner = (Spinner) findViewById(R.id.beat_spinner);

        String beats = databaseHelper.getFmBeats(fmcode);
        String[] beat_array = beats.split("#");

        System.out.println("Output is" + beats);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, beat_array);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void new_retail_button_click(View view) {
        String beat_val = ((Spinner)findViewById(R.id.beat_spinner)).getSelectedItem().toString();
        String beat_name, beat_id;
        // A beat entry "name || id" splits into name at index 0 and id at index 1. The FM entry
        // below uses index 1 as its code.
        beat_name = beat_val.split(" \\|\\| ")[0];
        beat_id = beat_val.split(" \\|\\| ")[1];
        String fm_val = ((Spinner)findViewById(R.id.fm_spinner)).getSelectedItem().toString();
        String fmcode;
        fmcode = fm_val.split(" \\|\\| ")[1];
        String cat_val = ((Spinner)findViewById(R.id.category_type_spinner)).getSelectedItem().toString();

        databaseHelper.getUser();

        String retail_val = ((EditText)findViewById(R.id.retail_text)).getText().toString();
        String contact_val = ((EditText)findViewById(R.id.contact_text)).getText().toString();
        String address_val = ((EditText)findViewById(R.id.address_text)).getText().toString();

        // Only the shop name is required. Contact and address are sent even when empty.
        if(retail_val.equalsIgnoreCase("")){
            Toast.makeText(this,"Shop name can not be blank",Toast.LENGTH_LONG).show();
        }else{
            // The values are copied into final locals so the anonymous dialog listener can capture
            // them.
            final String finalRetail_val = retail_val;
            final String finalBeat_id = beat_id;
            final String finalFmcode = fmcode;
            final String finalContact_val = contact_val;
            final String finalAddress_val = address_val;
            final String finalCat_val = cat_val;
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Are you sure to Create retail "+ finalRetail_val + " ?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Button newRetailButton = (Button)findViewById(R.id.button_upload);
                            // The button is hidden before posting, so it cannot be tapped again
                            // while the request is pending. The response and error handlers show
                            // it again only on failure.
                            newRetailButton.setVisibility(View.INVISIBLE);
                            call_volley_new_retail(finalFmcode,finalBeat_id,finalRetail_val,finalContact_val,finalAddress_val,finalCat_val);
                            System.out.println("FMCODE IS >> "+finalFmcode+" BEAT ID >> "+finalBeat_id+" retail >> "+
                            finalRetail_val+" contact >> "+finalContact_val+" address >> "+finalAddress_val);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
            //call volley to add this data to this retail, send back the retail code and update in table
        }
    }

    //NEW RETAIL CREATE
    private void call_volley_new_retail(final String fc, final String bid, final String shop_name, final String contact_no, final String shop_address, final String cat_val) {

        RequestQueue queue = AppRequestQueue.get(this);
        databaseHelper.getPass();
        // The value read here is sent to the server as the con_file_name form field.
        final String con_file_name = databaseHelper.getConFile();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orderhost.example/so/app_new_retail_upload.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Only "prob", compared without regard to case, counts as failure. Any
                        // other body, including an empty one, is taken as the new retail code.
                        if(response.equalsIgnoreCase("prob")){
                            System.out.println("Proble Occurred");
                            Toast.makeText(NewRetailActivity.this, "Some Error Occurred ! Please try again later. ", Toast.LENGTH_LONG).show();
                            Button newRetailButton = (Button)findViewById(R.id.button_upload);
                            newRetailButton.setVisibility(View.VISIBLE);
                        }else{
                            System.out.println(response);
                            // The server reply becomes the first addRetail argument, next to the
                            // entered shop details, beat id and FM code. The status is fixed at
                            // "ACTIVE", with a single space and null in the remaining slots.
                            databaseHelper.addRetail(response,shop_name,contact_no,shop_address," ",bid,fc,"ACTIVE",null);
                            Toast.makeText(NewRetailActivity.this, "Retail successfully added ! ", Toast.LENGTH_LONG).show();
                            // HomeActivity is started without finishing this form, so the form
                            // stays on the back stack.
                            Intent jumpTo_home = new Intent(NewRetailActivity.this, HomeActivity.class);
                            startActivity(jumpTo_home);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure shows Volley's message and restores the upload button
                // so the user can retry.
                Toast.makeText(NewRetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                Button newRetailButton = (Button)findViewById(R.id.button_upload);
                newRetailButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // These form fields make up the POST body. The "save" field is always "yes".
                Map<String, String> params = new HashMap<String, String>();
                params.put("fc",fc);
                params.put("bid",bid);
                params.put("r_name",shop_name);
                params.put("r_contact",contact_no);
                params.put("r_address",shop_address);
                params.put("cat_val",cat_val);
                params.put("save","yes");
                params.put("con_file_name",con_file_name);

                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
