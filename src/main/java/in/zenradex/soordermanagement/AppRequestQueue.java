package in.zenradex.soordermanagement;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app. Each queue starts its own dispatcher threads, so the
 * screens share this one instead of starting a queue per request.
 */
public class AppRequestQueue {

    private static RequestQueue queue;

    public static RequestQueue get(Context context) {
        if (queue == null) {
            // The application context is used so the static queue never holds an activity alive.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
