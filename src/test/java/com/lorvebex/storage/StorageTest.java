/*
 * Checks persistence through RmsStore and DraftStore on record stores the harness empties before
 * each test; a fresh DraftStore reading back what another saved shows drafts outlive the object.
 */
package com.lorvebex.storage;

import com.lorvebex.ui.AppHarness;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RmsStore's maps and session, and DraftStore's drafts and duplicate check. */
public class StorageTest extends AppHarness {

    @Test
    public void mapsAreReplacedWholeAndSessionIsClearedAway() {
        // Accented and non-Latin text and an empty value must round-trip; saving a smaller map
        // then leaves no old key behind, so a save replaces the whole map.
        Hashtable h = new Hashtable();
        h.put("name", "Jos\u00e9 \u0995\u09be");
        h.put("empty", "");
        assertTrue(RmsStore.saveMap("test_store", h));
        assertEquals(h, RmsStore.loadMap("test_store"));
        Hashtable smaller = new Hashtable();
        smaller.put("only", "1");
        RmsStore.saveMap("test_store", smaller);
        assertEquals(smaller, RmsStore.loadMap("test_store"));
        // A store never written loads as an empty map rather than null.
        assertEquals(0, RmsStore.loadMap("never_written").size());

        // The numeric id reads back as the string 42 and the name as an empty string; clearSession
        // then leaves nothing to load.
        RmsStore.saveSession("tok", 42, "ana", null);
        Hashtable s = RmsStore.loadSession();
        assertEquals("tok", s.get("token"));
        assertEquals("42", s.get("user_id"));
        assertEquals("", s.get("name"));
        RmsStore.clearSession();
        assertEquals(0, RmsStore.loadSession().size());
    }

    @Test
    public void draftsPersistAndOnlyTheSameBodyToTheSameKeyIsADuplicate() {
        DraftStore drafts = new DraftStore();
        drafts.saveDraft("dm_1", "half written");
        drafts.saveDraft("dm_2", "other");
        assertEquals("half written", new DraftStore().getDraft("dm_1"));
        drafts.saveDraft("dm_2", "   ");
        assertNull("blank text drops the draft", new DraftStore().getDraft("dm_2"));

        // isDuplicateSend is true only for the key and body last passed to markSent: another key,
        // other text or a null key is not a duplicate, and marking new text forgets the old.
        assertFalse(drafts.isDuplicateSend("dm_1", "hi"));
        drafts.markSent("dm_1", "hi");
        assertNull("a sent draft is gone", new DraftStore().getDraft("dm_1"));
        assertTrue(drafts.isDuplicateSend("dm_1", "hi"));
        assertFalse(drafts.isDuplicateSend("dm_2", "hi"));
        assertFalse(drafts.isDuplicateSend("dm_1", "hi again"));
        assertFalse(drafts.isDuplicateSend(null, "hi"));
        drafts.markSent("dm_1", "next");
        assertFalse(drafts.isDuplicateSend("dm_1", "hi"));
    }
}
