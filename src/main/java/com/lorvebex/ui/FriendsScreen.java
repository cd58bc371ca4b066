/*
 * Lists users for one of five friend tabs and opens an action dialog for the selected user.
 * Loading is delegated: app.loadFriendsTab receives this screen and refills the public items
 * vector, which must hold User objects because every getter casts to User. Choosing a user builds
 * options that depend on activeTab and shows them in a DialogScreen whose return screen is this
 * one. The chosen label is then mapped back to an app call, and most of the calls that change data
 * also receive this screen.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.User;
import com.lorvebex.util.TextUtil;

import java.util.Vector;

public class FriendsScreen extends ListScreenBase {
    private final AppController app;
    /**
     * The order matters: activeTab values 0 to 4 index this array, and the option rules in
     * onLeftSoftkey use the same numbers.
     */
    private final String[] tabs = {"Friends", "Req", "Sent", "Suggest", "Blocked"};
    public final Vector items = new Vector();

    public FriendsScreen(AppController app, int activeTab) {
        this.app = app;
        // activeTab is inherited rather than declared here; setting it directly makes the first
        // tab shown match the caller's request.
        this.activeTab = activeTab;
    }

    public String getTitle() { return "Friends"; }
    public String getLeftLabel() { return "Actions"; }
    public String getRightLabel() { return "Back"; }

    protected String[] getTabs() { return tabs; }
    protected int getItemCount() { return items.size(); }
    protected String getItemTitle(int index) { return TextUtil.safe(((User) items.elementAt(index)).name); }
    protected String getItemSubtitle(int index) { 
        User u = (User) items.elementAt(index); 
        return "@" + TextUtil.safe(u.username); 
    }
    protected String getEmptyText() { return "No users in this list."; }

    protected void onTabChanged(int index) {
        app.loadFriendsTab(this, index);
    }

    protected void onItemSelected(int index) {
        // Selecting a row behaves exactly like the Actions softkey and opens the same dialog.
        onLeftSoftkey(); // Open options dialog!
    }

    public void onLeftSoftkey() {
        // With an empty list there is no user to act on, so Actions reloads the current tab
        // instead.
        if (items.size() == 0) {
            app.loadFriendsTab(this, activeTab);
            return;
        }
        // The user is captured once, when the dialog is built, so a later reload of items does not
        // change which user the chosen action targets.
        final User u = (User) items.elementAt(selectedIndex);
        
        // Context-sensitive options based on the active tab!
        Vector opts = new Vector();
        if (activeTab == 0) { // Friends
            opts.addElement("Message");
            opts.addElement("View Profile");
            opts.addElement("Unfriend");
            opts.addElement("Block");
        } else if (activeTab == 1) { // Requests
            opts.addElement("Accept Request");
            opts.addElement("Decline Request");
            opts.addElement("View Profile");
        } else if (activeTab == 2) { // Sent
            opts.addElement("Cancel Request");
            opts.addElement("View Profile");
        } else if (activeTab == 3) { // Suggestions
            opts.addElement("Add Friend");
            opts.addElement("Follow");
            opts.addElement("View Profile");
        } else { // Blocked
            opts.addElement("Unblock");
        }
        // Refresh is added on every tab, so even the Blocked tab's dialog has two options.
        opts.addElement("Refresh");

        final String[] optionsArr = new String[opts.size()];
        opts.copyInto(optionsArr);

        app.setScreen(new DialogScreen(app, TextUtil.safe(u.name), null, optionsArr, new DialogScreen.ActionHandler() {
            public void onAction(int index) {
                // Dispatch goes by label text rather than index, because the same action sits at
                // different positions on different tabs. For example, "View Profile" is index 1 on
                // Friends and Sent but index 2 on Requests and Suggestions. The labels here must
                // match the ones added above exactly.
                String label = optionsArr[index];
                if ("Message".equals(label)) {
                    ChatThread t = new ChatThread();
                    t.chatType = "dm";
                    t.otherUserId = u.id;
                    t.username = u.username;
                    t.name = u.name;
                    app.openChat(t);
                } else if ("View Profile".equals(label)) {
                    app.openUserProfile(u.username);
                } else if ("Accept Request".equals(label)) {
                    app.doFriendAction(u.id, "accept", FriendsScreen.this);
                } else if ("Decline Request".equals(label)) {
                    app.doFriendAction(u.id, "decline", FriendsScreen.this);
                } else if ("Cancel Request".equals(label)) {
                    app.doFriendAction(u.id, "cancel", FriendsScreen.this);
                } else if ("Add Friend".equals(label)) {
                    app.doFriendAction(u.id, "add", FriendsScreen.this);
                } else if ("Unfriend".equals(label)) {
                    app.doFriendAction(u.id, "unfriend", FriendsScreen.this);
                } else if ("Follow".equals(label)) {
                    app.doFollow(u.id, true);
                } else if ("Block".equals(label)) {
                    app.doBlock(u.id, true, FriendsScreen.this);
                } else if ("Unblock".equals(label)) {
                    app.doBlock(u.id, false, FriendsScreen.this);
                } else if ("Refresh".equals(label)) {
                    app.loadFriendsTab(FriendsScreen.this, activeTab);
                }
            }
        }, this));
    }

    public void onRightSoftkey() {
        app.showHome();
    }
}
