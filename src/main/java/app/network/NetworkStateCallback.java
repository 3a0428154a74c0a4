/*
 * Passes ConnectivityManager's network loss and availability reports to
 * LoginActivity.setNetworkAvailable and records whether any loss was seen.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;

import com.lanralin.snapmobileandroid.login.LoginActivity;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    private final LoginActivity loginActivity;
    private boolean isLost = false;

    public NetworkStateCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onLost(Network network) {
        isLost = true;
        loginActivity.setNetworkAvailable(false);
    }

    @Override
    public void onAvailable(Network network) {
        loginActivity.setNetworkAvailable(true);
    }

    /**
     * Stays true after the first loss, because onAvailable never resets it.
     */
    public boolean isLost() {
        return isLost;
    }

}
