/*
 * Wraps the sign-in and app-start endpoints around one ApiClient and keeps the signed-in user in
 * the public currentUser field. A session starts either from stored values through restoreSession
 * or from a login or register reply. Either way the token is set on the ApiClient, which other
 * managers built on the same client share. login and register only build request maps;
 * handleAuthResponse checks the token before anything changes. logout undoes all of it: token,
 * currentUser and the stored session.
 */
package com.lorvebex.api;

import com.lorvebex.models.AppStatus;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.storage.RmsStore;
import com.lorvebex.util.MiniJson;

import java.util.Hashtable;
import java.util.Vector;

public class AuthManager {

    private final ApiClient api;
    /**
     * Null until restoreSession succeeds or an auth reply is handled, and set back to null by
     * logout.
     */
    public  User            currentUser;

    public AuthManager(ApiClient api) { this.api = api; }

    /** Loads saved token from RMS. Returns true if session restored. */
    public boolean restoreSession() {
        Hashtable saved = RmsStore.loadSession();
        String tok = (String) saved.get("token");
        // An empty stored token counts as no session, so the client and currentUser are left
        // untouched and false is returned.
        if (tok != null && tok.length() > 0) {
            api.setToken(tok);
            currentUser = new User();
            // A missing or non-numeric user_id makes parseInt throw, which leaves id at 0 instead
            // of failing the restore.
            try { currentUser.id = Integer.parseInt((String) saved.get("user_id")); }
            catch (Exception e) { currentUser.id = 0; }
            // username and name are used as stored and may be null; the restored token is not
            // checked with the server here.
            currentUser.username  = (String) saved.get("username");
            currentUser.name      = (String) saved.get("name");
            return true;
        }
        return false;
    }

    /** GET /v1/app/status */
    public AppStatus checkAppStatus(String appVersion) throws ApiException {
        Hashtable root = api.get("/v1/app/status?app=lorvebex&platform=j2me&version=" + appVersion);
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        return AppStatus.fromJson(d);
    }

    /** GET /v1/countries */
    public Vector fetchCountries() throws ApiException {
        Hashtable root = api.get("/v1/countries");
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        Vector arr = MiniJson.getArray(d, "countries", null);
        Vector out = new Vector();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object val = arr.elementAt(i);
                if (val != null) out.addElement(val.toString());
            }
        }
        return out;
    }

    /** POST /v1/auth/login */
    public User login(String username, String password, String deviceLabel, boolean rememberMe)
            throws ApiException {
        Hashtable body = new Hashtable();
        body.put("username",     username);
        body.put("password",     password);
        body.put("device_type",  "j2me");
        body.put("device_label", deviceLabel != null ? deviceLabel : "LorveBex J2ME");
        Hashtable root = api.postJson("/v1/auth/login", body);
        return handleAuthResponse(root, rememberMe);
    }

    /** POST /v1/auth/register */
    public User register(String username, String email, String password, String firstName,
                         String lastName, String gender, String country, String deviceLabel,
                         boolean rememberMe) throws ApiException {
        Hashtable body = new Hashtable();
        body.put("username",     username);
        body.put("email",        email);
        body.put("password",     password);
        body.put("first_name",   firstName);
        // last_name is the only optional field: it is left out when null or empty.
        if (lastName != null && lastName.length() > 0) body.put("last_name", lastName);
        body.put("gender",       gender);
        body.put("country",      country);
        body.put("device_type",  "j2me");
        body.put("device_label", deviceLabel != null ? deviceLabel : "LorveBex J2ME");
        Hashtable root = api.postJson("/v1/auth/register", body);
        return handleAuthResponse(root, rememberMe);
    }

    private User handleAuthResponse(Hashtable root, boolean rememberMe) throws ApiException {
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        String    tok  = MiniJson.getString(d, "tok", "token");
        Hashtable obj  = MiniJson.getObject(d, "u", "user");
        // The token is checked before setToken or currentUser change, so a reply without one
        // throws and leaves any earlier session in place.
        if (tok == null || tok.length() == 0)
            throw new ApiException(0, "invalid_response", "Missing session token.");
        api.setToken(tok);
        // currentUser takes whatever User.fromJson returns, and the session is saved only when
        // that is non-null and rememberMe is set.
        currentUser = User.fromJson(obj);
        if (rememberMe && currentUser != null)
            RmsStore.saveSession(tok, currentUser.id, currentUser.username, currentUser.name);
        return currentUser;
    }

    /** POST /v1/auth/logout */
    public void logout() {
        try {
            // The server is told only when a token is set, and any failure of that request is
            // swallowed.
            if (api.getToken().length() > 0)
                api.postJson("/v1/auth/logout", null);
        } catch (Exception ignored) {
        } finally {
            // Runs whether or not the request succeeded, so the local token, the user and the
            // stored session are always cleared.
            api.setToken("");
            currentUser = null;
            RmsStore.clearSession();
        }
    }
}
