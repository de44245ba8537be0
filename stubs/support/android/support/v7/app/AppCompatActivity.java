/*
 * Stand-in for the support library's AppCompatActivity, which no registry reachable here serves.
 * The app uses only what android.app.Activity already has, so this adds nothing to it.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the support library's class, which extends FragmentActivity, this has no
 * getSupportActionBar or getSupportFragmentManager.
 */
public class AppCompatActivity extends Activity {
}
