/*
 * Lists the kinds of individual visit, with each click handler starting one screen; only the
 * retail visit passes extras, and going home finishes this screen first.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class IndividualWorkTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_work_type);
    }

    public void call_retail_visit(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, SelectOrderActivity.class);
        // Sends wtype "1" and the literal "na" for retailid_p, retail_all, date_p and beat_all;
        // all five extras are strings.
        intent.putExtra("wtype", "1");
        intent.putExtra("retailid_p","na");
        intent.putExtra("retail_all","na");
        intent.putExtra("date_p","na");
        intent.putExtra("beat_all","na");
        startActivity(intent);
    }
    public void call_ho_visit(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, HoVisitActivity.class);
        startActivity(intent);
    }
    public void call_other_visit(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, OtherVisitActivity.class);
        startActivity(intent);
    }
    public void call_dist_visit(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, DistVisitActivity.class);
        startActivity(intent);
    }

    public void call_back_check_visit(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, BackCheckVisitActivity.class);
        startActivity(intent);
    }
    public void call_home_activity(View view){
        Intent intent = new Intent(IndividualWorkTypeActivity.this, HomeActivity.class);
        // finish removes this screen before HomeActivity starts, so it is not left on the back
        // stack under the menu.
        finish();
        startActivity(intent);
    }
}
