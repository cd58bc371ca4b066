/*
 * Turns parsed JSON objects into chat records: a thread summary for a chat list and, in the nested
 * Message class, a single message. Each field is read through MiniJson by a short and a long name,
 * with 0 or false as fallbacks for numbers and flags. Both parsers return null for a null object,
 * so callers must check before use.
 */
package com.lorvebex.models;

import com.lorvebex.util.MiniJson;

import java.util.Hashtable;

public class ChatThread {
    public String chatType;
    public int chatId;
    public int otherUserId;
    public String username;
    public String name;
    public String avatar;
    public String lastMessage;
    public String lastMessageType;
    public long lastTime;
    public int unreadCount;
    public boolean isOnline;
    public String blockStatus;

    /**
     * chatId and otherUserId are 0 when their keys are absent, which cannot be told apart from a
     * zero the server sent; text fields with neither key stay null.
     */
    public static ChatThread fromJson(Hashtable o) {
        if (o == null) {
            return null;
        }
        ChatThread t = new ChatThread();
        t.chatType = MiniJson.getString(o, "ty", "chat_type");
        t.chatId = MiniJson.getInt(o, "ci", "chat_id", 0);
        t.otherUserId = MiniJson.getInt(o, "ou", "other_user_id", 0);
        t.username = MiniJson.getString(o, "un", "username");
        t.name = MiniJson.getString(o, "n", "name");
        t.avatar = MiniJson.getString(o, "av", "avatar");
        t.lastMessage = MiniJson.getString(o, "lmsg", "last_message");
        t.lastMessageType = MiniJson.getString(o, "lmt", "last_message_type");
        t.lastTime = MiniJson.getLong(o, "lt", "last_time", 0);
        t.unreadCount = MiniJson.getInt(o, "uc", "unread_count", 0);
        t.isOnline = MiniJson.getBool(o, "on", "is_online", false);
        // Only the long name is passed here, unlike the other fields.
        t.blockStatus = MiniJson.getString(o, "block_status");
        return t;
    }

    public static class Message {
        public int id;
        public int senderId;
        public String senderName;
        public String senderUsername;
        public String body;
        public String imageUrl;
        public String messageType;
        public boolean isRead;
        public int replyToId;
        public long createdAt;

        /**
         * replyToId and createdAt fall back to 0 when absent, and body and imageUrl stay null, so
         * a message may carry either, both or neither of them whatever its messageType says.
         */
        public static Message fromJson(Hashtable o) {
            if (o == null) {
                return null;
            }
            Message m = new Message();
            m.id = MiniJson.getInt(o, "i", "id", 0);
            m.senderId = MiniJson.getInt(o, "sid", "sender_id", 0);
            m.senderName = MiniJson.getString(o, "sn", "sender_name");
            m.senderUsername = MiniJson.getString(o, "sun", "sender_username");
            m.body = MiniJson.getString(o, "bd", "body");
            m.imageUrl = MiniJson.getString(o, "iu", "image_url");
            m.messageType = MiniJson.getString(o, "mt", "message_type");
            m.isRead = MiniJson.getBool(o, "ir", "is_read", false);
            m.replyToId = MiniJson.getInt(o, "rid", "reply_to_id", 0);
            m.createdAt = MiniJson.getLong(o, "ca", "created_at", 0);
            return m;
        }
    }
}
