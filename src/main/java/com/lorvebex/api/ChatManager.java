/*
 * Wraps the direct-message endpoints: listing threads, paging messages, sending text or image
 * messages, listing online users and reading the unread count. Each reply is unpacked from its
 * data entry and converted element by element into ChatThread, ChatThread.Message or User objects,
 * skipping entries that are not JSON objects. fetchMessages also records paging meta in two public
 * fields that persist between calls. A caller must read lastOldestId and lastHasMore after a fetch
 * and before the next fetch overwrites them.
 */
package com.lorvebex.api;

import com.lorvebex.models.ChatThread;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.network.HttpTransport;
import com.lorvebex.util.MiniJson;

import java.util.Hashtable;
import java.util.Vector;

public class ChatManager {

    private final ApiClient api;
    // Side-channel: parsed from last fetchMessages() call
    public int     lastOldestId;
    /**
     * If the request throws, these fields are not updated and still describe the previous page.
     */
    public boolean lastHasMore;

    public ChatManager(ApiClient api) {
        this.api       = api;
        this.lastOldestId = 0;
        this.lastHasMore  = false;
    }

    /** GET /v1/messenger/threads */
    public Vector fetchDmThreads(int page) throws ApiException {
        Hashtable root = api.get("/v1/messenger/threads?page=" + page);
        Vector    arr  = MiniJson.getArray(root, "d", "data");
        Vector    out  = new Vector();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object obj = arr.elementAt(i);
                if (!(obj instanceof Hashtable)) continue;
                ChatThread ct = ChatThread.fromJson((Hashtable) obj);
                // Threads whose chatType is not exactly "dm" are dropped, so a page can hold fewer
                // threads than the server sent.
                if (ct != null && "dm".equals(ct.chatType)) out.addElement(ct);
            }
        }
        return out;
    }

    /** GET /v1/messenger/threads/dm/{id}/messages — populates lastOldestId/lastHasMore */
    public Vector fetchMessages(int chatId, int beforeId, int afterId) throws ApiException {
        StringBuffer path = new StringBuffer();
        path.append("/v1/messenger/threads/dm/").append(chatId).append("/messages?limit=20");
        // Each bound is added only when positive, so 0 means no bound; e.g. chatId 7, beforeId
        // 120, afterId 0 gives /v1/messenger/threads/dm/7/messages?limit=20&before_id=120.
        if (beforeId > 0) path.append("&before_id=").append(beforeId);
        if (afterId  > 0) path.append("&after_id=").append(afterId);

        Hashtable root = api.get(path.toString());

        // Parse meta (hm = has_more, oldest_id)
        Hashtable meta = MiniJson.getObject(root, "me", "meta");
        // Meta is read before the data array, with false and 0 as fallbacks; oldest_id is looked
        // up by its long key only.
        lastHasMore  = MiniJson.getBool(meta, "hm", "has_more", false);
        lastOldestId = MiniJson.getInt(meta, "oldest_id", null, 0);

        Vector raw = MiniJson.getArray(root, "d", "data");
        Vector out = new Vector();
        if (raw != null) {
            for (int i = 0; i < raw.size(); i++) {
                Object obj = raw.elementAt(i);
                if (!(obj instanceof Hashtable)) continue;
                ChatThread.Message m = ChatThread.Message.fromJson((Hashtable) obj);
                if (m != null) out.addElement(m);
            }
        }
        return out;
    }

    /** POST /v1/messenger/threads/dm/{id}/messages — text */
    public ChatThread.Message sendTextMessage(int chatId, String body, int replyToId)
            throws ApiException {
        Hashtable reqBody = new Hashtable();
        reqBody.put("body", body);
        // reply_to_id is sent as a JSON number only when positive; otherwise the message goes out
        // as a plain message, not a reply.
        if (replyToId > 0) reqBody.put("reply_to_id", new Integer(replyToId));
        Hashtable root = api.postJson(
                "/v1/messenger/threads/dm/" + chatId + "/messages", reqBody);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        return ChatThread.Message.fromJson(d);
    }

    /** POST /v1/messenger/threads/dm/{id}/messages — image (multipart) */
    public ChatThread.Message sendImageMessage(int chatId, String caption, int replyToId,
                                                byte[] imageBytes, HttpTransport.ProgressListener progress)
            throws ApiException {
        // Second slot stays null when there is no reply target
        String[] fieldNames  = new String[2];
        String[] fieldValues = new String[2];
        fieldNames[0]  = "body";
        fieldValues[0] = caption != null ? caption : "";
        // With no reply target, the second name and value stay null and are passed to
        // postMultipart as they are.
        if (replyToId > 0) {
            fieldNames[1]  = "reply_to_id";
            fieldValues[1] = String.valueOf(replyToId);
        }
        Hashtable root = api.postMultipart(
                "/v1/messenger/threads/dm/" + chatId + "/messages",
                fieldNames, fieldValues,
                "msg_image", "photo.jpg", "image/jpeg",
                imageBytes, progress);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        return ChatThread.Message.fromJson(d);
    }

    /** GET /v1/messenger/online */
    public Vector fetchOnlineUsers(int page) throws ApiException {
        Hashtable root = api.get("/v1/messenger/online?page=" + page);
        Vector    arr  = MiniJson.getArray(root, "d", "data");
        Vector    out  = new Vector();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object obj = arr.elementAt(i);
                if (!(obj instanceof Hashtable)) continue;
                User u = User.fromJson((Hashtable) obj);
                // Every user from this endpoint is marked online here, whatever the reply says
                // about them.
                if (u != null) { u.isOnline = true; out.addElement(u); }
            }
        }
        return out;
    }

    /** GET /v1/messenger/unread-count → dm count */
    public int fetchUnreadDmCount() {
        try {
            Hashtable root = api.get("/v1/messenger/unread-count");
            Hashtable d    = MiniJson.getObject(root, "d", "data");
            return MiniJson.getInt(d, "dm", "unread_count", 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
