/*
 * Parses story JSON into Story records and groups them per author in Story.Group, which holds one
 * user's parsed stories in array order. Fields are read through MiniJson by a short and a long
 * name. A missing type or background is given a fixed default, so those two fields are never null
 * after parsing.
 */
package com.lorvebex.models;

import com.lorvebex.util.MiniJson;

import java.util.Hashtable;
import java.util.Vector;

public class Story {
    public int id;
    public String type;
    public String imageUrl;
    public String bgGradient;
    public String textContent;
    public boolean seen;
    /**
     * -1 marks a view count the server did not send, and the fallback in fromJson uses the same
     * value, so a new Story and a parsed one agree.
     */
    public int viewCount = -1;
    public long createdAt;
    public long expiresAt;

    public static Story fromJson(Hashtable o) {
        if (o == null) {
            return null;
        }
        Story s = new Story();
        s.id = MiniJson.getInt(o, "i", "id", 0);
        s.type = MiniJson.getString(o, "ty", "type");
        // A story with no type is treated as "text"; likewise a missing background falls back to
        // "g1" below.
        if (s.type == null) {
            s.type = "text";
        }
        s.imageUrl = MiniJson.getString(o, "iu", "image_url");
        s.bgGradient = MiniJson.getString(o, "bg_gradient");
        if (s.bgGradient == null) {
            s.bgGradient = "g1";
        }
        // The long name is passed first here, the reverse of the other fields.
        s.textContent = MiniJson.getString(o, "text_content", "ct");
        s.seen = MiniJson.getBool(o, "seen", null, false);
        s.viewCount = MiniJson.getInt(o, "vc", "view_count", -1);
        s.createdAt = MiniJson.getLong(o, "ca", "created_at", 0);
        s.expiresAt = MiniJson.getLong(o, "exp", "expires_at", 0);
        return s;
    }

    public static class Group {
        public int userId;
        public String username;
        public String name;
        public String avatar;
        public boolean isVerified;
        public boolean hasUnseen;
        public Vector stories = new Vector();

        public static Group fromJson(Hashtable o) {
            if (o == null) {
                return null;
            }
            Group g = new Group();
            g.userId = MiniJson.getInt(o, "uid", "user_id", 0);
            g.username = MiniJson.getString(o, "un", "username");
            g.name = MiniJson.getString(o, "n", "name");
            g.avatar = MiniJson.getString(o, "av", "avatar");
            g.isVerified = MiniJson.getBool(o, "vf", "is_verified", false);
            g.hasUnseen = MiniJson.getBool(o, "has_unseen", null, false);
            // Elements that are not JSON objects are skipped and the rest keep their array order;
            // a missing array leaves stories as the empty Vector from its initializer rather than
            // null.
            Vector arr = MiniJson.getArray(o, "stories", null);
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    Object v = arr.elementAt(i);
                    if (v instanceof Hashtable) {
                        Story st = Story.fromJson((Hashtable) v);
                        if (st != null) {
                            g.stories.addElement(st);
                        }
                    }
                }
            }
            return g;
        }
    }
}
