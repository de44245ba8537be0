/*
 * Runs the login screen. On start it asks DatabaseHelper whether a user is already stored and, if
 * so, goes straight to HomeActivity. Otherwise the login button checks connectivity and posts the
 * typed user name and password to the server. The reply string decides the outcome: "nil" or
 * "prob" shows a wait message, "wrong" shows a credentials error, and any other reply is stored
 * with the password through addUser before SyncActivity opens. The field return_val holds the
 * latest reply and is shared by the success and error callbacks.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    EditText user_name, password;
    Button btnLogin;
    DatabaseHelper databaseHelper;
    /**
     * Holds the most recent server reply. It starts as "nil", and the error listener sets it to
     * "prob".
     */
    String return_val = "nil";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnLogin = (Button) findViewById(R.id.btn_login);
        user_name = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.pass);

        databaseHelper = new DatabaseHelper(this);

        // A stored user skips the login form. onCreate does not return here, so the click listener
        // below is still attached to this finishing activity.
        boolean user_checked = databaseHelper.checkUserExist();
        if(user_checked){
            System.out.println("EXIST");
            Intent jumpTo_home = new Intent(MainActivity.this, HomeActivity.class);
            // Calling finish() before opening the next screen takes this login activity off the
            // back stack, so Back from the home screen does not return here.
            finish();
            startActivity(jumpTo_home);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when a connection is reported. Otherwise a toast is
                // shown and nothing is posted.
                boolean check = new CheckConnection().isConnected(MainActivity.this);
                if(!check){
                    Toast.makeText(MainActivity.this,"Please Connect to Internet !",Toast.LENGTH_LONG).show();
                }else {
                    String usrname = user_name.getText().toString();
                    String pass = password.getText().toString();
                    call_volley_1(usrname, pass);
                }
            }
        });

    }

    private void call_volley_1(final String usrname, final String pass) {
        // The queue is taken from AppRequestQueue. The request runs asynchronously, and the
        // listeners below receive its result on the main thread.
        RequestQueue queue = AppRequestQueue.get(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orderhost.example/so/app_login_check.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        return_val = response;
                        System.out.println(return_val);
                        // The reply is compared without regard to case, so "NIL", "nil" and "Prob"
                        // all lead to the same wait message.
                        if(return_val.equalsIgnoreCase("nil") || return_val.equalsIgnoreCase("prob")){
                            Toast.makeText(MainActivity.this,"App getting ready. Please wait !",Toast.LENGTH_LONG).show();
                        }else {
                            if (return_val.equalsIgnoreCase("wrong")) {
                                Toast.makeText(MainActivity.this, "Wrong user name or password !", Toast.LENGTH_LONG).show();
                            } else {
                                // Any reply other than the three markers is treated as the value
                                // to store. For example, a reply "X1" becomes addUser("X1", pass),
                                // and only a true result opens SyncActivity.
                                boolean user_added = databaseHelper.addUser(return_val, pass);
                                if (user_added) {
                                    Intent jumpTo_sync = new Intent(MainActivity.this, SyncActivity.class);
                                    finish();
                                    startActivity(jumpTo_sync);
                                    System.out.println("added");
                                } else {
                                    Toast.makeText(MainActivity.this, "Some Error Occurred !", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures end up here. The message shown is Volley's own, and
                // return_val is marked "prob".
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                return_val = "prob";
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name_val", usrname);
                params.put("password_val", pass);
                params.put("check", "yes");
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

}
