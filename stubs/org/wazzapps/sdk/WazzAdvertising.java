// Stand-in for the Wazzapps SDK, which no registry serves; there is no ad network here.
// loadAd readies an ad at once; showAd shows it as a toast and readies the next one.
package org.wazzapps.sdk;

import android.app.Activity;
import android.widget.Toast;

public class WazzAdvertising {

    private final Activity activity;
    private boolean ready;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        Toast.makeText(activity, "Wazz ad", Toast.LENGTH_SHORT).show();
        loadAd();
    }
}
