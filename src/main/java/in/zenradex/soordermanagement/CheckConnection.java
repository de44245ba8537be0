/*
 * Reports whether the device has a usable connection. isConnected returns true only when there is
 * active network info, it is connected or connecting, and the Wi-Fi or mobile network itself is
 * connected or connecting.
 */
package in.zenradex.soordermanagement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {

    private Context context;

    public boolean isConnected(Context context){
        this.context = context;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {
            if (info.isConnectedOrConnecting()) {

                NetworkInfo wifinetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo mobilenetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


                // An active network of another type, such as ethernet, gives false unless Wi-Fi or
                // mobile also reports connected or connecting.
                if ((mobilenetInfo != null && mobilenetInfo.isConnectedOrConnecting())
                        || (wifinetInfo != null && wifinetInfo.isConnectedOrConnecting())) {

                    return true;

                }  else {

                    return false;

                }
            }
            else {

                return false;

            }
        }
        else {
            return false;
        }

    }
}
