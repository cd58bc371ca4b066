/*
 * Parses a user profile from JSON, filling in the id, display name and avatar from fallback keys
 * when the main ones are missing. Counts default to 0, flags to false, and friendshipStatus to -1
 * when absent, and a null object gives null.
 */
package com.lorvebex.models;

import com.lorvebex.util.MiniJson;

import java.util.Hashtable;

public class User {
    public int id;
    public String username;
    public String name;
    public String firstName;
    public String lastName;
    public String avatar;
    public String aboutMe;
    public String location;
    public String country;
    public String gender;
    public boolean isVerified;
    public boolean isOwn;
    public int friendshipStatus = -1;
    public boolean isFollowing;
    public boolean isBlockedByMe;
    public int friendCount;
    public int followerCount;
    public int followingCount;
    public boolean isOnline;

    public static User fromJson(Hashtable o) {
        if (o == null) {
            return null;
        }
        User u = new User();
        u.id = MiniJson.getInt(o, "i", "id", 0);
        // If neither i nor id gives a nonzero value, uid and user_id are tried next; an id still 0
        // afterwards means none of the four keys held one.
        if (u.id == 0) {
            u.id = MiniJson.getInt(o, "uid", "user_id", 0);
        }
        u.username = MiniJson.getString(o, "un", "username");
        u.firstName = MiniJson.getString(o, "fn", "first_name");
        u.lastName = MiniJson.getString(o, "ln", "last_name");
        u.name = MiniJson.getString(o, "n", "name");
        // A name is built only when name is null or empty: first "Ana" and last "Lee" give "Ana
        // Lee", a null or empty last name gives "Ana", and a null first name falls back to
        // username, which may itself be null.
        if (u.name == null || u.name.length() == 0) {
            if (u.firstName != null) {
                u.name = u.firstName + (u.lastName != null && u.lastName.length() > 0 ? " " + u.lastName : "");
            } else {
                u.name = u.username;
            }
        }
        u.avatar = MiniJson.getString(o, "av", "avatar");
        // Only a null avatar triggers the profile_image_path read; an empty string is kept as it
        // is.
        if (u.avatar == null) {
            u.avatar = MiniJson.getString(o, "profile_image_path");
        }
        u.aboutMe = MiniJson.getString(o, "bio", "about_me");
        u.location = MiniJson.getString(o, "location");
        u.country = MiniJson.getString(o, "ctr", "country");
        u.gender = MiniJson.getString(o, "gd", "gender");
        u.isVerified = MiniJson.getBool(o, "vf", "is_verified", false);
        u.isOwn = MiniJson.getBool(o, "iso", "is_own", false);
        u.friendshipStatus = MiniJson.getInt(o, "fst", "friendship_status", -1);
        u.isFollowing = MiniJson.getBool(o, "ifg", "is_following", false);
        u.isBlockedByMe = MiniJson.getBool(o, "ibm", "is_blocked_by_me", false);
        u.friendCount = MiniJson.getInt(o, "frc", "friend_count", 0);
        u.followerCount = MiniJson.getInt(o, "flc", "follower_count", 0);
        u.followingCount = MiniJson.getInt(o, "fgc", "following_count", 0);
        u.isOnline = MiniJson.getBool(o, "on", "is_online", false);
        return u;
    }
}
