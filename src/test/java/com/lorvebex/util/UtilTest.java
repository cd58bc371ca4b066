package com.lorvebex.util;

import com.lorvebex.models.Story;
import com.lorvebex.models.User;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MiniJson, TextUtil's text rules, TimeUtil and UrlEncoder. */
public class UtilTest {

    @Test
    public void replyWithNestedObjectsArraysEscapesAndNonAsciiParsesIntoModels() {
        String reply = "{\"success\":true,\"data\":{\"user\":{\"id\":\"7\",\"username\":\"r\u00e9ka\","
                + "\"first_name\":\"R\u00e9ka \\\"Rea\\\"\",\"last_name\":null,\"about_me\":\"line1\\nline2 \\u00e9\\ud83d\\ude00 \\/ \\\\\","
                + "\"is_online\":1,\"is_following\":\"true\",\"friend_count\":12.9,\"follower_count\":-3},"
                + "\"group\":{\"user_id\":7,\"stories\":[{\"id\":4000000000,\"type\":\"image\",\"seen\":false},"
                + "5,null,{\"text_content\":\"hi\",\"expires_at\":1797400000}]}},\"meta\":{}} ";
        Hashtable root = MiniJson.parseObject(reply);
        Hashtable data = MiniJson.getObject(root, "d", "data");
        User u = User.fromJson(MiniJson.getObject(data, "u", "user"));
        assertEquals(7, u.id);
        assertEquals("r\u00e9ka", u.username);
        assertEquals("R\u00e9ka \"Rea\"", u.name);
        assertEquals("line1\nline2 \u00e9\ud83d\ude00 / \\", u.aboutMe);
        assertTrue(u.isOnline && u.isFollowing);
        assertEquals(12, u.friendCount);
        assertEquals(-3, u.followerCount);
        assertFalse("JSON null is left out", MiniJson.getObject(data, "user", null).containsKey("last_name"));

        Story.Group g = Story.Group.fromJson(MiniJson.getObject(data, "group", null));
        assertEquals(2, g.stories.size());
        assertEquals(4000000000L, MiniJson.getLong((Hashtable) MiniJson.getArray(MiniJson.getObject(data, "group", null), "stories", null).elementAt(0), "id", null, 0));
        assertEquals(1797400000L, ((Story) g.stories.elementAt(1)).expiresAt);
        assertEquals("text", ((Story) g.stories.elementAt(1)).type);
    }

    @Test
    public void gettersTryKeyThenAltKeyAndFallBack() {
        Hashtable h = MiniJson.parseObject("{\"a\":{\"x\":1},\"n\":\"0\",\"s\":5,\"bad\":\"abc\",\"long\":\"9\"}");
        assertEquals(9, MiniJson.getInt(h, "bad", "long", -1));
        assertEquals(-1, MiniJson.getInt(h, "bad", null, -1));
        assertFalse(MiniJson.getBool(h, "n", null, true));
        assertTrue(MiniJson.getBool(h, "missing", "s", false));
        assertEquals("5", MiniJson.getString(h, "a", "s"));
        assertNull(MiniJson.getString(h, "a"));
        assertNull(MiniJson.getArray(h, "a", "s"));
        assertEquals(3, MiniJson.getInt(null, "a", "b", 3));
        assertNull(MiniJson.getObject(null, "a", "b"));
    }

    @Test
    public void textThatIsNotOneObjectGivesNull() {
        String[] bad = { null, "", "[1,2]", "\"s\"", "{", "{\"a\":1} x", "{'a':1}", "{\"a\":tru}", "{\"a\":1,}" };
        for (String s : bad) assertNull(s, MiniJson.parseObject(s));
        assertEquals(0, MiniJson.parseObject(" {} ").size());
    }

    @Test
    public void requestBodyWrittenByToJsonParsesBackTheSame() {
        Hashtable body = new Hashtable();
        body.put("text", "quote \" slash \\ tab\t nl\n cr\r bell\u0007 \u00e9\u20ac\ud83d\ude00");
        body.put("int", new Integer(-5));
        body.put("long", new Long(12345678901L));
        body.put("flag", new Boolean(true));
        Hashtable inner = new Hashtable();
        inner.put("k", "v");
        Vector list = new Vector();
        list.addElement("a");
        list.addElement(new Integer(2));
        list.addElement(inner);
        body.put("list", list);
        body.put("empty", new Hashtable());
        String json = MiniJson.toJson(body);
        assertEquals(body, MiniJson.parseObject(json));
        assertEquals(body, MiniJson.parseObject(new String(TextUtil.encodeUtf8(json), StandardCharsets.UTF_8)));
    }

    @Test
    public void utf8MatchesJavaAndMarksMalformedBytes() {
        String s = "a\u00e9\u20ac\ud83d\ude00 \u0995";
        byte[] bytes = TextUtil.encodeUtf8(s);
        assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), bytes);
        assertEquals(s, TextUtil.decodeUtf8(bytes));
        assertEquals("a\ufffdb\ufffd", TextUtil.decodeUtf8(new byte[] { 'a', (byte) 0xC3, 'b', (byte) 0xE2, (byte) 0x82 }));
        assertEquals("", TextUtil.decodeUtf8(null));
        assertEquals(0, TextUtil.encodeUtf8(null).length);
    }

    @Test
    public void truncateMarksCutTextWithinTheLimit() {
        assertEquals("Hello..", TextUtil.truncate("Hello world", 7));
        assertEquals("Hello", TextUtil.truncate("Hello", 5));
        assertEquals("", TextUtil.truncate(null, 4));
        assertEquals("He", TextUtil.truncate("Hello", 2));
    }

    @Test
    public void timesAreFormattedAgainstTheClock() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals("", TimeUtil.formatRelative(0));
        assertEquals("now", TimeUtil.formatRelative(now - 20));
        assertEquals("now", TimeUtil.formatRelative(now + 600));
        assertEquals("5m", TimeUtil.formatRelative(now - 330));
        assertEquals("2h", TimeUtil.formatRelative(now - 2 * 3600 - 100));
        assertEquals("3d", TimeUtil.formatRelative(now - 3 * 86400 - 100));
        assertEquals("Expired", TimeUtil.formatExpiresIn(now - 1));
        assertEquals("3h left", TimeUtil.formatExpiresIn(now + 3 * 3600 + 100));
        assertEquals("2m left", TimeUtil.formatExpiresIn(now + 90));
        assertEquals("", TimeUtil.formatExpiresIn(0));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(now * 1000));
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 5);
        assertEquals("07:05", TimeUtil.formatShortTime(c.getTime().getTime() / 1000));
        assertEquals("", TimeUtil.formatShortTime(0));
    }

    @Test
    public void urlEncoderPercentEncodesUtf8Bytes() {
        assertEquals("a%20b%2F%3F%26%3D%2B%C3%A9~-_.Z9", UrlEncoder.encode("a b/?&=+\u00e9~-_.Z9"));
    }
}
