package com.lorvebex.storage;

import java.util.Hashtable;

/**
 * Draft & duplicate-send prevention store.
 * Persists composer drafts to RMS and prevents accidental double-posts.
 */
public class DraftStore {

    private Hashtable drafts; // key -> String draft text
    private String lastSentKey  = "";
    private String lastSentBody = "";

    public DraftStore() {
        drafts = RmsStore.loadMap(RmsStore.getDraftsStoreName());
    }

    public String getDraft(final String key) {
        if (drafts == null) return null;
        return (String) drafts.get(key);
    }

    public void saveDraft(final String key, final String text) {
        if (drafts == null) drafts = new Hashtable();
        if (text == null || text.trim().length() == 0) {
            drafts.remove(key);
        } else {
            drafts.put(key, text);
        }
        RmsStore.saveMap(RmsStore.getDraftsStoreName(), drafts);
    }

    public void removeDraft(final String key) {
        if (drafts == null) return;
        drafts.remove(key);
        RmsStore.saveMap(RmsStore.getDraftsStoreName(), drafts);
    }

    // -- Duplicate send prevention -------------------------------------------

    /**
     * Returns true if this exact body was just sent to this key.
     * Used before submitting to suppress duplicate presses.
     */
    public boolean isDuplicateSend(final String key, final String body) {
        return key != null && key.equals(lastSentKey) &&
               body != null && body.equals(lastSentBody);
    }

    public void markSent(final String key, final String body) {
        lastSentKey  = key  != null ? key  : "";
        lastSentBody = body != null ? body : "";
        removeDraft(key);
    }
}
