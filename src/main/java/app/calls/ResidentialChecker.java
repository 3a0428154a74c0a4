/*
 * Asks the API for the session domain's record and reports whether its "resi" field is "yes",
 * caching the answer in a static field. checkResidential runs the request synchronously and
 * returns its result. getResidential returns the cached value afterwards.
 */
package app.calls;

import android.content.Context;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.StatusHolder;
import app.util.AppLog;

import app.json.JsonArray;
import app.json.JsonResponse;

public class ResidentialChecker {
    private static ResidentialChecker instance;
    /**
     * Null until checkResidential runs; the constructor resets it to null.
     */
    private static Boolean residential;

    public ResidentialChecker() {
        residential = null;
        instance = this;
    }

    public static ResidentialChecker getInstance() {
        if (instance == null) {
            instance = new ResidentialChecker();
        }

        return instance;
    }

    public Boolean getResidential() {
        return residential;
    }

    public boolean checkResidential(Context context) {
        // Starts out false, so a missing domain, an exception or a record without "resi" all give
        // false. Only "yes" gives true.
        residential = false;

        AppLog.debug("Domain", "finding residential");

        if (UserSession.getDomain() == null || UserSession.getDomain().equals("")) {
            residential = false;
            return false;
        }

        try {
            String query = "object=domain&action=read&domain=" + UserSession.getDomain() + "&format=json";
            String response = ApiManager.postRequestDefault(UserSession.instance.getApiRoot(), query,
                    new StatusHolder(-1), AuthTokenManager.getUserAgent(context));

            JsonArray json = new JsonArray(response);
            JsonResponse domainInfo = json.getObject(0);
            AppLog.debug("Domain", "isResidential: " + domainInfo.toString());

            if(domainInfo.has("resi")) {
                residential = domainInfo.getString("resi").equals("yes");
                return residential;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        residential = false;
        return false;
    }
}
