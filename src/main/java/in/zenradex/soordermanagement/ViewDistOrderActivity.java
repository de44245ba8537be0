/*
 * Lets the user pick a date, lists the distributors' orders for that date from the server, and
 * opens an edit screen for the distributor that is tapped. The date field is filled only through a
 * DatePickerDialog backed by the shared myCalendar. load_list posts that date with the user code,
 * and setList turns the reply into list rows. A row tap posts a visit-status check, and its answer
 * chooses between the visited and not-visited edit screens. setList replaces order_list together
 * with the adapter, and the row-click listener reads it, so taps use the rows of the most recent
 * reply.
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
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewDistOrderActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;

    /**
     * Keeps the last date picked. It starts at the current date and sets the picker's starting
     * date each time the dialog opens.
     */
    private Calendar myCalendar;
    private DatePicker datePicker;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_dist_order);

        //db
        databaseHelper=new DatabaseHelper(this);



        //create date field
        myCalendar=Calendar.getInstance();
        final EditText date_from=(EditText)findViewById(R.id.editText5);
        // TYPE_NULL keeps the soft keyboard from appearing, so the text comes only from
        // updateLabel.
        date_from.setInputType(InputType.TYPE_NULL);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker and Calendar both count months from zero, so the month is copied
                // without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH,monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel();
            }

        };

        date_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on myCalendar's current value, which is today at first and the
                // previous choice afterwards.
                new DatePickerDialog(ViewDistOrderActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }





    /**
     * Writes myCalendar as dd/MM/yyyy. SimpleDateFormat prints the month counting from one, so the
     * zero-based month 2 shows as "03". Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        EditText from_date = (EditText) findViewById(R.id.editText5);


        from_date.setText(sdf.format(myCalendar.getTime()));
    }



    public void load_list(View view) {

        String order_date=((EditText)findViewById(R.id.editText5)).getText().toString();


        // The field stays empty until a date has been picked, because typing is disabled.
        if(order_date.equalsIgnoreCase(""))
        {
            Toast.makeText(this,"Please Select Order Date",Toast.LENGTH_LONG).show();
        }
        else
        {
            //clear the list
            listView=(ListView)findViewById(R.id.list1);
            // Clearing the adapter first stops the previous date's rows from being tapped while
            // the new request is in flight.
            listView.setAdapter(null);

            //get order for selected date
            call_volley_get_orders(order_date,databaseHelper.getUser());

        }
    }

    /**
     * Sends the date in dd/MM/yyyy form as "od" together with the user code. The reply goes to
     * setList along with the same date, so later row taps can reuse it.
     */
    private void call_volley_get_orders(final String dt, final String soc) {
        //creating a volley request queue
        RequestQueue requestQueue = AppRequestQueue.get(this);

        String password=databaseHelper.getPass();
        final String con_file_name=databaseHelper.getConFile();


        //Creating a string request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.order-portal.example/so/app_get_distributor_orders_by_date.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);

                        setList(response,dt);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //displaying the error in toast if occurrs
                        Toast.makeText(ViewDistOrderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }){


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //creating parameters for the post request
                Map<String, String> params = new HashMap<>();


                //Adding parameters to request
                params.put("od", dt);
                params.put("soc", soc);
                params.put("load", "yes");
                params.put("con_file_name", con_file_name);



                //returning parameter
                return params;
            }
        };

        //Adding the string request to the queue
        requestQueue.add(stringRequest);


    }

    ListView listView;
    ListView listView2;
    List<String> order_list;
    /**
     * The reply is expected as rows separated by "##", and each row is a " || "-separated record.
     * from is the dd/MM/yyyy date the list was loaded for.
     */
    private void setList(String response, final String from)
    {
        //set order list
        //this will split the string on ##; a date without orders gives an empty list
        String[] datearray = response.isEmpty() ? new String[0] : response.split("##");

        //get listview
        listView2=(ListView)findViewById(R.id.list1);
        listView2.setAdapter(null);

        //converting the string to arraylist
        order_list = new ArrayList<>(Arrays.asList(datearray));

        // A raw ArrayAdapter shows each row's toString, so the whole record text appears in the
        // list.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,order_list);
        listView2.setAdapter(arrayAdapter);


        //finally set on clickitem list
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // position indexes order_list directly, because the adapter was built from that same
            // list.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                //get order detail
                String shop_string=order_list.get(position);
                System.out.println(shop_string);

                //distributor name || ... || fmcode || distributor id
                String[] dist_details=shop_string.split(" \\|\\| ");

                // Each row needs at least four fields. For "Dist A || x || FM1 || 57" the name is
                // "Dist A", the FM code is "FM1" and the id is 57; the second field is not read. A
                // shorter row throws here.
                String dist_id=dist_details[3];
                String dist_name=dist_details[0];
                String fmcode=dist_details[2];

                System.out.println(dist_id);

                //get order visit details
                call_volley_get_dist_order_visit_status(from,dist_id,fmcode,dist_name);

            }
        });
    }


    /**
     * Posts the list date and the distributor id. The reply decides which edit screen opens, and
     * both screens receive the same four extras.
     */
    private void call_volley_get_dist_order_visit_status(final String dt, final String idp, final String fmcode, final String dst_name) {
        //creating a volley request queue
        RequestQueue requestQueue = AppRequestQueue.get(this);

        String password=databaseHelper.getPass();
        final String con_file_name=databaseHelper.getConFile();


        //Creating a string request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.order-portal.example/so/app_get_distributor_order_visit_status.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response+" is ouput");


                        //dd/MM/yyyy -> yyyy-MM-dd
                        String date[]=dt.split("/");

                        // dt is the date the list was loaded with, not the field's current text.
                        // Its [dd, MM, yyyy] parts are rejoined in reverse order as yyyy-MM-dd for
                        // the edit screens.
                        String order_date=date[2]+"-"+date[1]+"-"+date[0];

                        System.out.println("date is "+order_date);

                        // Only a reply equal to "0" takes this branch, with case ignored and no
                        // trimming. Any other reply, including unexpected text, opens the visited
                        // editor.
                        if(response.equalsIgnoreCase("0"))
                        {
                            //0 means he has not visited that day
                            System.out.println("no visit");

                            Intent editi=new Intent(ViewDistOrderActivity.this,DistOrderEditNotVisitActivity.class);
                            editi.putExtra("dist_id",idp);
                            editi.putExtra("dist_name",dst_name);
                            editi.putExtra("order_date",order_date);
                            editi.putExtra("fmc",fmcode);
                            startActivity(editi);
                        }
                        else
                        {
                            //he visited that day
                            System.out.println("visit");

                            Intent editi=new Intent(ViewDistOrderActivity.this,DistOrderEditVisitActivity.class);
                            editi.putExtra("dist_id",idp);
                            editi.putExtra("dist_name",dst_name);
                            editi.putExtra("order_date",order_date);
                            editi.putExtra("fmc",fmcode);
                            startActivity(editi);



                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //displaying the error in toast if occurrs
                        Toast.makeText(ViewDistOrderActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }){


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //creating parameters for the post request
                Map<String, String> params = new HashMap<>();


                //Adding parameters to request
                params.put("od", dt);
                params.put("idp", idp);
                params.put("check", "yes");
                params.put("con_file_name", con_file_name);



                //returning parameter
                return params;
            }
        };

        //Adding the string request to the queue
        requestQueue.add(stringRequest);


    }

}
