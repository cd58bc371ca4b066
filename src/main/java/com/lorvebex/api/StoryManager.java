/*
 * Wraps the story endpoints: listing grouped stories, creating text or image stories, recording a
 * view, listing viewers and deleting. Both create calls post to the same path and differ in the
 * type field, which is sent as JSON for text and as a multipart form field for images. Both return
 * the id from the reply. Recording a view is fire-and-forget, while the other calls pass
 * ApiException on to the caller.
 */
package com.lorvebex.api;

import com.lorvebex.models.Story;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.network.HttpTransport;
import com.lorvebex.util.MiniJson;

import java.util.Hashtable;
import java.util.Vector;

public class StoryManager {

    private final ApiClient api;

    public StoryManager(ApiClient api) { this.api = api; }

    /** GET /v1/stories — returns Vector of Story.Group */
    public Vector fetchStories() throws ApiException {
        Hashtable root = api.get("/v1/stories");
        Vector    arr  = MiniJson.getArray(root, "d", "data");
        Vector    out  = new Vector();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object obj = arr.elementAt(i);
                if (!(obj instanceof Hashtable)) continue;
                Story.Group g = Story.Group.fromJson((Hashtable) obj);
                // Groups that parse with no stories are left out, so every returned group has at
                // least one story.
                if (g != null && g.stories.size() > 0) out.addElement(g);
            }
        }
        return out;
    }

    /**
     * POST /v1/stories — create text story.
     * gradient defaults to "g1".
     * Returns new story id.
     */
    public int createTextStory(String text, String gradient) throws ApiException {
        Hashtable req = new Hashtable();
        req.put("type",          "text");
        req.put("text_content",  text);
        req.put("bg_gradient",   gradient != null ? gradient : "g1");
        Hashtable root = api.postJson("/v1/stories", req);
        Hashtable d    = MiniJson.getObject(root, "d", "data");
        // 0 is the fallback, so a result of 0 means the reply carried no id.
        return MiniJson.getInt(d, "i", "id", 0);
    }

    /**
     * POST /v1/stories — create image story (multipart, field "story_image").
     * Returns new story id.
     */
    public int createImageStory(byte[] imageData, HttpTransport.ProgressListener progress) throws ApiException {
        // type=image goes as a form field, and the image bytes go under story_image.
        Hashtable root = api.postMultipart("/v1/stories",
                new String[]{ "type" }, new String[]{ "image" },
                "story_image", "story.jpg", "image/jpeg",
                imageData, progress);
        Hashtable d = MiniJson.getObject(root, "d", "data");
        return MiniJson.getInt(d, "i", "id", 0);
    }

    /** POST /v1/stories/{id}/view */
    public void markViewed(int storyId) {
        // Failures are ignored, so marking a view never throws to the caller.
        try { api.postJson("/v1/stories/" + storyId + "/view", null); }
        catch (Exception ignored) {}
    }

    /** GET /v1/stories/{id}/viewers */
    public Vector fetchViewers(int storyId) throws ApiException {
        Hashtable root = api.get("/v1/stories/" + storyId + "/viewers");
        Vector    arr  = MiniJson.getArray(root, "d", "data");
        Vector    out  = new Vector();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                Object obj = arr.elementAt(i);
                if (!(obj instanceof Hashtable)) continue;
                User u = User.fromJson((Hashtable) obj);
                if (u != null) out.addElement(u);
            }
        }
        return out;
    }

    /** DELETE /v1/stories/{id} */
    public void deleteStory(int storyId) throws ApiException {
        // The reply body is discarded; success is shown only by the call not throwing.
        api.delete("/v1/stories/" + storyId);
    }
}
