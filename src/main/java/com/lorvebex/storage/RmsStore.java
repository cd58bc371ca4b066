/*
 * Persists string-to-string maps in MIDP record stores, one map serialized into the first record
 * of a named store, with session and preference helpers on top. loadMap and saveMap each open the
 * store and find the first record through an enumeration. Both destroy the enumeration and close
 * the store in finally, so no handle outlives a call.
 */
package com.lorvebex.storage;

import com.lorvebex.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDP 2.0 RecordStore wrapper with session + preference key-value persistence.
 */
public class RmsStore {

    public static Hashtable loadMap(final String storeName) {
        final Hashtable out = new Hashtable();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);
            // Only the first record is read. Its layout is an int count followed by that many key
            // and value pairs, as written by saveMap.
            if (re.hasNextElement()) {
                final byte[] record = re.nextRecord();
                if (record != null && record.length > 0) {
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                    // If reading fails partway, out keeps the pairs already read. A missing store
                    // is created empty because openRecordStore is called with true.
                    final int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        final String k = dis.readUTF();
                        final String v = dis.readUTF();
                        out.put(k, v);
                    }
                    dis.close();
                }
            }
        } catch (final Exception e) {
            // empty store or corrupt — return what we have
        } finally {
            if (re != null) {
                try { re.destroy(); } catch (Exception e) { }
            }
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) { }
            }
        }
        return out;
    }

    public static boolean saveMap(final String storeName, final Hashtable map) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(buf);
            // Keys are cast to String, so any other key type throws and the method returns false.
            // writeUTF also throws for a string over 65535 encoded bytes, with the same result.
            dos.writeInt(map.size());
            final Enumeration keys = map.keys();
            while (keys.hasMoreElements()) {
                final String k = (String) keys.nextElement();
                final String v = TextUtil.safe((String) map.get(k));
                dos.writeUTF(k);
                dos.writeUTF(v);
            }
            dos.flush();
            final byte[] data = buf.toByteArray();
            dos.close();

            rs = RecordStore.openRecordStore(storeName, true);
            // Replace first record or add a new one
            re = rs.enumerateRecords(null, null, false);
            // Overwriting the first record keeps a single record per store, which is all loadMap
            // reads.
            if (re.hasNextElement()) {
                final int id = re.nextRecordId();
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            // A false return means the map was not stored; DraftStore and SettingsStore ignore the
            // result.
            return true;
        } catch (final Exception e) {
            return false;
        } finally {
            if (re != null) {
                try { re.destroy(); } catch (Exception e) { }
            }
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) { }
            }
        }
    }

    public static void deleteStore(final String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (final Exception e) {
            // store may not exist
        }
    }

    public static void saveSession(final String token,
                                   final int userId,
                                   final String username,
                                   final String name) {
        final Hashtable h = new Hashtable();
        h.put("token",    TextUtil.safe(token));
        // userId is kept as its decimal string because the stored map holds only strings.
        h.put("user_id",  String.valueOf(userId));
        h.put("username", TextUtil.safe(username));
        h.put("name",     TextUtil.safe(name));
        saveMap("lorvebex_auth", h);
    }

    /**
     * Returns an empty map when no session was saved or after clearSession deleted the store.
     */
    public static Hashtable loadSession() {
        return loadMap("lorvebex_auth");
    }

    public static void clearSession() {
        deleteStore("lorvebex_auth");
    }

    public static String getPrefsStoreName() {
        return "lorvebex_prefs";
    }

    public static String getDraftsStoreName() {
        return "lorvebex_drafts";
    }
}
