/*
 * Menu for choosing the work type. Each button, wired from the layout, starts the individual-order
 * screen, the joint-work screen or the home screen.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class WorkTypeActivity extends AppCompatActivity {
    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_type);
    }

    //call individual work type selection
    public void call_individual_order_select(View view)
    {
        Intent individual_i=new Intent(this,IndividualWorkTypeActivity.class);
        // "wtype" is sent as the String "1", so the receiver must read it with getStringExtra
        // rather than getIntExtra.
        individual_i.putExtra("wtype","1");
        startActivity(individual_i);
    }
    public void call_joint_order_select(View view)
    {
        Intent jointi=new Intent(this,NewJointWorkActivity.class);
        // Each of the four joint-work extras is set to the literal "na".
        jointi.putExtra("fmcode_p","na");
        jointi.putExtra("fm_all","na");
        jointi.putExtra("date_p","na");
        jointi.putExtra("beat_all","na");
        startActivity(jointi);

        System.out.println("New joint will be added here ");
    }

    //call home activity
    public void call_home_activity(View view)
    {
        Intent homei=new Intent(this,HomeActivity.class);
        // finish only marks this activity to close, so startActivity still runs. Pressing Back on
        // the home screen then does not return to this menu.
        finish();
        startActivity(homei);
    }
}
