/*
 * Lists users found by a search, showing each name and handle, and opens the chosen user's profile
 * by username. The left softkey opens a text box filled with the previous query. A non-empty
 * trimmed query is stored and passed, together with this screen, to AppController.doSearchUsers.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.models.User;
import com.lorvebex.util.TextUtil;

import java.util.Vector;

public class SearchScreen extends ListScreenBase {
    private final AppController app;
    /**
     * Holds User objects; the item methods cast each element to User.
     */
    public final Vector results = new Vector();
    public String lastQuery = "";

    public SearchScreen(AppController app) { this.app = app; }

    public String getTitle() { return lastQuery.length() > 0 ? ("Search: " + lastQuery) : "Search Users"; }
    public String getLeftLabel() { return "Search"; }
    public String getRightLabel() { return "Back"; }

    protected int getItemCount() { return results.size(); }
    protected String getItemTitle(int index) { return TextUtil.safe(((User) results.elementAt(index)).name); }
    protected String getItemSubtitle(int index) { User u = (User) results.elementAt(index); return "@" + TextUtil.safe(u.username); }
    protected String getEmptyText() { return "Press Search to find users."; }

    protected void onItemSelected(int index) {
        User u = (User) results.elementAt(index);
        app.openUserProfile(u.username);
    }

    public void openSearchBox() {
        InputForm.showTextBox(app, "Search Users", lastQuery, 60, new InputForm.TextCallback() {
            public void onSubmit(String text) {
                // A null or blank entry runs no search, leaves lastQuery unchanged and returns to
                // the canvas.
                String q = text != null ? text.trim() : "";
                if (q.length() > 0) { lastQuery = q; app.doSearchUsers(SearchScreen.this, q); }
                else app.showCanvas();
            }
            public void onCancel() { app.showCanvas(); }
        });
    }

    public void onLeftSoftkey() { openSearchBox(); }
    public void onRightSoftkey() { app.showHome(); }
}
