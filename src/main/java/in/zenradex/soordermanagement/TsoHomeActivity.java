/*
 * Home screen for a TSO. It shows the TSO code received from the launching intent. Each report
 * button starts the matching report-selection activity and passes that code as the "soc" extra.
 * Every handler is wired from the layout and receives the clicked View.
 */
package in.zenradex.soordermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class TsoHomeActivity extends AppCompatActivity {
    /**
     * Starts empty and is replaced in onCreate by the intent value, which every button handler
     * forwards.
     */
    String cur_tso="";


    //db
    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tso_home);

        // The launching intent must carry extras. getExtras returns null when the intent has none,
        // and this call would then throw.
        cur_tso=getIntent().getExtras().getString("cur_tso");

        TextView fmc=(TextView)findViewById(R.id.fm_code);

        fmc.setText("TSO CODE : "+cur_tso);
    }

    /**
     * Both daily order handlers send the same "soc" extra; they differ only in the activity they
     * start.
     */
    public void call_daily_order_report_so(View view)
    {
        //call daily order report for so
        Intent dailyi=new Intent(this,SelectDailyOrderSOActivity.class);
        dailyi.putExtra("soc",cur_tso);
        startActivity(dailyi);
    }

    public void call_monthly_beat_analysis_report(View view)
    {
        //call monthly beat analysis report
        Intent dailyi=new Intent(this,SelectMonthlyBeatAnalysisReportActivity.class);
        dailyi.putExtra("soc",cur_tso);
        startActivity(dailyi);
    }

    public void call_fmwise_report(View view)
    {
        Intent fmi=new Intent(this,SelectFmWiseReportActivity.class);
        fmi.putExtra("soc",cur_tso);
        startActivity(fmi);
    }

    public void call_focal_report(View view)
    {
        Intent foc=new Intent(this,SelectFocalReportActivity.class);
        foc.putExtra("soc",cur_tso);
        startActivity(foc);
    }

    public void call_daily_order_report(View view)
    {
        Intent s=new Intent(this,SelectDailyOrderActivity.class);
        s.putExtra("soc",cur_tso);
        startActivity(s);
    }

    //shop contribution report
    public void call_shop_contribution_report(View view)
    {
        Intent s=new Intent(this,SelectShopContributionReportActivity.class);
        s.putExtra("soc",cur_tso);
        startActivity(s);
    }

    //new beat analysis review
    public void call_beat_analysis_report_2(View view)
    {
        Intent s=new Intent(this,SelectBeatAnalysis2Activity.class);
        s.putExtra("soc",cur_tso);
        startActivity(s);
    }

}
