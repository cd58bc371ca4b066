/*
 * Wraps the friend-list, friend-action, follow, block and user-search endpoints. The list
 * endpoints share parseUserList to turn the data array into User objects. The action endpoints
 * instead return the state the server reports in the data object. Follow and block use POST to set
 * and DELETE to clear.
 */
package com.lorvebex.api;

import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.util.MiniJson;
import com.lorvebex.util.UrlEncoder;

import java.util.Hashtable;
import java.util.Vector;

public class FriendsManager {

    private final ApiClient api;

    public FriendsManager(ApiClient api) { this.api = api; }

    /**
     * GET /v1/friends?type=X&page=N
     * The "suggestions" type is limited to 10 entries.
     */
    public Vector fetchFriends(String type, int page) throws ApiException {
        String path = "/v1/friends?type=" + type + "&page=" + page;
        if ("suggestions".equals(type)) path += "&limit=10";
        Hashtable root = api.get(path);
        Vector arr = MiniJson.getArray(root, "d", "data");
        return parseUserList(arr);
    }

    /** POST /v1/friends/{id}/{action} — returns the resulting status */
    public String friendAction(int userId, String action) throws ApiException {
        // The action is placed into the path as given, and the request has no body.
        Hashtable root = api.postJson("/v1/friends/" + userId + "/" + action, null);
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        return MiniJson.getString(d, "st", "status");
    }

    /**
     * POST/DELETE /v1/follow/{id}
     * Returns true=now following, false=unfollowed
     */
    public boolean setFollow(int userId, boolean following) throws ApiException {
        Hashtable root;
        if (following)
            root = api.postJson("/v1/follow/" + userId, null);
        else
            root = api.delete("/v1/follow/" + userId);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        // The requested state is the fallback, so e.g. setFollow(5, true) with a reply lacking the
        // flag still returns true.
        return MiniJson.getBool(d, "flg", "following", following);
    }

    /**
     * POST/DELETE /v1/block/{id}
     * Returns true=blocked
     */
    public boolean setBlock(int userId, boolean block) throws ApiException {
        Hashtable root;
        if (block)
            root = api.postJson("/v1/block/" + userId, null);
        else
            root = api.delete("/v1/block/" + userId);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        // As with setFollow, a reply without the blocked flag reports the state that was asked
        // for.
        return MiniJson.getBool(d, "blk", "blocked", block);
    }

    /** GET /v1/blocked */
    public Vector fetchBlocked() throws ApiException {
        Hashtable root = api.get("/v1/blocked");
        Vector arr = MiniJson.getArray(root, "d", "data");
        return parseUserList(arr);
    }

    /** GET /v1/search?query=Q&type=users&page=N */
    public Vector searchUsers(String query, int page) throws ApiException {
        String path = "/v1/search?query=" + UrlEncoder.encode(query) + "&type=users&page=" + page;
        Hashtable root = api.get(path);
        // The data entry may be the user array itself or an object holding it under users; any
        // other shape, or no data at all, gives an empty list.
        Object     d   = root.get("d");
        if (d == null) d = root.get("data");
        Vector arr = null;
        if (d instanceof Vector) arr = (Vector) d;
        else if (d instanceof Hashtable) arr = MiniJson.getArray((Hashtable) d, "users", null);
        return parseUserList(arr);
    }

    /**
     * Always builds a fresh list: null input gives an empty Vector, and entries that are not
     * objects or that fromJson rejects are skipped, so the output can be shorter than the input.
     */
    private Vector parseUserList(Vector arr) {
        Vector out = new Vector();
        if (arr == null) return out;
        for (int i = 0; i < arr.size(); i++) {
            Object obj = arr.elementAt(i);
            if (!(obj instanceof Hashtable)) continue;
            User u = User.fromJson((Hashtable) obj);
            if (u != null) out.addElement(u);
        }
        return out;
    }
}
