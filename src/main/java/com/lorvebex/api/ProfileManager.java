/*
 * Wraps the current user's profile endpoints, the lookup of other users' profiles and the unread
 * notification count. Reads unwrap the data object and build a User from it. The update sends only
 * the fields supplied and reads the result from a nested user object. The avatar upload sends a
 * single multipart file with no form fields.
 */
package com.lorvebex.api;

import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.network.HttpTransport;
import com.lorvebex.util.MiniJson;
import com.lorvebex.util.UrlEncoder;

import java.util.Hashtable;

public class ProfileManager {

    private final ApiClient api;

    public ProfileManager(ApiClient api) { this.api = api; }

    /** GET /v1/users/me */
    public User fetchMyProfile() throws ApiException {
        Hashtable root = api.get("/v1/users/me");
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        User u = User.fromJson(d);
        // isOwn is set locally only on this path; fetchUserProfile leaves it as User.fromJson sets
        // it, even for one's own username.
        if (u != null) u.isOwn = true;
        return u;
    }

    /** GET /v1/users/{username} */
    public User fetchUserProfile(String username) throws ApiException {
        // The username is URL-encoded because it becomes a path segment.
        Hashtable root = api.get("/v1/users/" + UrlEncoder.encode(username));
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        return User.fromJson(d);
    }

    /**
     * PUT /v1/users/me
     * Any null field is skipped.
     */
    public User updateMyProfile(String firstName, String lastName, String aboutMe,
                                String location, String country, String gender)
            throws ApiException {
        Hashtable req = new Hashtable();
        if (firstName  != null) req.put("first_name",   firstName);
        if (lastName   != null) req.put("last_name",    lastName);
        if (aboutMe    != null) req.put("about_me",     aboutMe);
        if (location   != null) req.put("location",     location);
        if (country    != null) req.put("country",      country);
        if (gender     != null) req.put("gender",       gender);
        Hashtable root = api.putJson("/v1/users/me", req);
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        // The updated user sits one level down, under u or user inside data, unlike the other
        // profile reads.
        Hashtable u    = MiniJson.getObject(d, "u", "user");
        return User.fromJson(u);
    }

    /**
     * POST /v1/users/me/avatar
     * Avatar sent as field "file". Returns the new avatar value.
     */
    public String uploadAvatar(byte[] imageData, HttpTransport.ProgressListener progress) throws ApiException {
        // The two nulls mean no text fields are sent with the file.
        Hashtable root = api.postMultipart("/v1/users/me/avatar",
                null, null,
                "file", "avatar.jpg", "image/jpeg",
                imageData, progress);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        return MiniJson.getString(d, "av", "avatar");
    }

    /**
     * GET /v1/notifications/unread-count
     * Returns unread count, or 0 on failure.
     */
    public int fetchUnreadNotificationCount() {
        try {
            Hashtable root = api.get("/v1/notifications/unread-count");
            Hashtable d    = MiniJson.getObject(root, "d", "data");
            return MiniJson.getInt(d, "uc", "unread_count", 0);
        } catch (Exception e) {
            // Any exception yields 0, so a failure looks the same as having no unread
            // notifications.
            return 0;
        }
    }
}
