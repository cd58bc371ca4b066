/*
 * Runs a MIDP client app: it builds one API client and the per-area managers that share it, owns
 * the canvas and the home tab screen, and exposes one method per user action. Most actions follow
 * one pattern. The method switches the visible screen and sets a loading message on the calling
 * thread. It then hands the network work to runAsync, which fills a shared Vector cache or a
 * screen's own list and clears the loading message in a finally block. Failures become a toast or
 * a dialog that returns to the screen that was showing. start() must run first, because it creates
 * canvas and homeScreen, which nearly every other method dereferences.
 */
package com.lorvebex.app;

import com.lorvebex.api.AuthManager;
import com.lorvebex.api.ChatManager;
import com.lorvebex.api.FriendsManager;
import com.lorvebex.api.ProfileManager;
import com.lorvebex.api.StoryManager;
import com.lorvebex.device.DeviceCapabilities;
import com.lorvebex.media.ImageProcessor;
import com.lorvebex.models.AppStatus;
import com.lorvebex.models.ChatThread;
import com.lorvebex.models.Story;
import com.lorvebex.models.User;
import com.lorvebex.network.ApiClient;
import com.lorvebex.network.ApiException;
import com.lorvebex.network.HttpTransport;
import com.lorvebex.storage.DraftStore;
import com.lorvebex.storage.ImageCache;
import com.lorvebex.storage.SettingsStore;
import com.lorvebex.ui.AuthMenuScreen;
import com.lorvebex.ui.CameraScreen;
import com.lorvebex.ui.ChatListScreen;
import com.lorvebex.ui.ChatScreen;
import com.lorvebex.ui.DialogScreen;
import com.lorvebex.ui.FilePickerScreen;
import com.lorvebex.ui.FriendsScreen;
import com.lorvebex.ui.ImageViewerScreen;
import com.lorvebex.ui.InputForm;
import com.lorvebex.ui.MainTabScreen;
import com.lorvebex.ui.ProfileScreen;
import com.lorvebex.ui.ScreenBase;
import com.lorvebex.ui.SearchScreen;
import com.lorvebex.ui.SettingsScreen;
import com.lorvebex.ui.StoryViewerScreen;
import com.lorvebex.ui.UiCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main application controller.
 *   Boots the app, delegates API calls, updates screens,
 *   and shows error messages.
 */
public class AppController implements ApiClient.SessionExpiredListener {
  // ── Core infrastructure ───────────────────────────────────────────────
  public final MIDlet            midlet;
  /**
   * Obtained once from the MIDlet; every switch between the canvas and native Displayables such as
   * forms goes through it.
   */
  public final Display           display;
  /**
   * Loaded in start() before anything else reads it; doRegister takes its rememberSession flag.
   */
  public final SettingsStore     settings  = new SettingsStore();
  public final DraftStore        drafts    = new DraftStore();
  /**
   * Keyed by image URL, filled by fetchAndScaleImage and emptied by doLogout.
   */
  public final ImageCache        imageCache = new ImageCache();
  /**
   * Filled by detect() in start(); its midpVersion is embedded in the client string sent at login.
   */
  public final DeviceCapabilities caps     = new DeviceCapabilities();

  // ── API layer ─────────────────────────────────────────────────────────
  public final ApiClient api;

  // ── Managers ──────────────────────────────────────────────────────────
  public final AuthManager    auth;
  /**
   * All managers wrap the same ApiClient instance, so whatever session it holds applies to every
   * call they make.
   */
  public final StoryManager   storyMgr;
  public final ChatManager    chatMgr;
  public final FriendsManager friendsMgr;
  public final ProfileManager profileMgr;

  // ── UI ────────────────────────────────────────────────────────────────
  public UiCanvas canvas;
  /**
   * Both canvas and homeScreen stay null until start(); setLoading and showToast test canvas for
   * null, but most other methods assume start() has already run.
   */
  public MainTabScreen homeScreen;

  // ── Cached data ───────────────────────────────────────────────────────
  public final Vector storiesCache   = new Vector();
  /**
   * These caches are final and are refilled in place with removeAllElements and addElement, so
   * screens that keep a reference to them see the new contents without being handed a new Vector.
   */
  public final Vector threadsCache   = new Vector();
  public final Vector onlineCache    = new Vector();
  public final Vector suggestionsCache = new Vector();
  /**
   * Null means the countries have not been fetched yet; after a failed fetch it becomes an empty
   * Vector, so the fetch is not tried again while the app runs.
   */
  public Vector countriesCache       = null;

  // ── Badge counters ────────────────────────────────────────────────────
  public int unreadNotifCount    = 0;
  /**
   * Set by refreshHomeSync; pendingReqCount is the size of the first page of friend requests, so
   * it counts at most one page.
   */
  public int unreadDmCount       = 0;
  public int pendingReqCount     = 0;

  // ── Thread pool ───────────────────────────────────────────────────────
  private int activeThreads = 0;
  /**
   * Caps how many runAsync tasks execute at once; activeThreads is read and changed only while
   * holding this controller's monitor.
   */
  private static final int MAX_THREADS = 2;

  /**
   * Only wires objects together; no settings are read and no network or UI work happens until
   * start().
   */
  public AppController(MIDlet midlet) {
    this.midlet   = midlet;
    this.display  = Display.getDisplay(midlet);
    this.api      = new ApiClient();
    this.auth     = new AuthManager(api);
    this.storyMgr   = new StoryManager(api);
    this.chatMgr    = new ChatManager(api);
    this.friendsMgr = new FriendsManager(api);
    this.profileMgr = new ProfileManager(api);
  }

  public void start() {
    // Stored settings are loaded before any screen or manager action can read them.
    settings.load();
    // Registered before the first API request, so an expiry reported by the session restore or the
    // first sync already reaches onSessionExpired.
    api.setSessionExpiredListener(this);

    canvas      = new UiCanvas(this);
    homeScreen  = new MainTabScreen(this);

    // Detect device capabilities from display dimensions
    caps.detect(midlet,
        canvas.getWidth(), canvas.getHeight(),
        canvas.hasPointerEvents());

    // The canvas becomes current before the session branch, so the loading text and any dialog
    // raised by the background check have a surface to draw on.
    display.setCurrent(canvas);

    // Restore session
    if (auth.restoreSession()) {
      // With a restored session the home screen appears at once with whatever the caches hold, and
      // the status check and data sync follow in the background; without one, only the status
      // check runs, behind the auth menu.
      showHome();
      startupCheckAndRefresh();
    } else {
      showAuthMenu();
      checkAppStatusOnly();
    }
  }

  // ══════════════════════════════════════════════════════════════════════
  // NAVIGATION
  // ══════════════════════════════════════════════════════════════════════

  public void display(Displayable d) {
    // Used for native Displayables such as forms that are drawn outside the canvas.
    display.setCurrent(d);
  }

  public void showCanvas() {
    display.setCurrent(canvas);
  }

  /**
   * Swaps the canvas content and also makes the canvas current again, which is needed when the
   * user is returning from a native form.
   */
  public void setScreen(ScreenBase screen) {
    canvas.setScreen(screen);
    display.setCurrent(canvas);
  }

  /**
   * A null message clears the indicator; every async task passes null in its finally block.
   */
  public void setLoading(String msg) {
    if (canvas != null) canvas.setLoading(msg);
  }

  public void showToast(final String msg) {
    if (canvas != null) canvas.showToast(msg);
  }

  /**
   * Brings the canvas back before the toast, because the toast is drawn on the canvas and the
   * caller may still be showing a native form.
   */
  public void showCanvasToast(final String msg) {
    showCanvas();
    showToast(msg);
  }

  /**
   * The dialog's last argument is the screen to return to: the one currently on the canvas, or a
   * new auth menu when the canvas has none yet.
   */
  public void showCanvasError(final String title, final String msg) {
    ScreenBase cur = canvas.getCurrentScreen();
    if (cur == null) cur = new AuthMenuScreen(this);
    setScreen(new DialogScreen(this, title, msg,
        new String[]{ "OK" }, null, cur));
  }

  public void showAuthMenu() {
    setScreen(new AuthMenuScreen(this));
  }

  /**
   * Rows are rebuilt before the screen is shown, so the tabs reflect the current contents of the
   * caches.
   */
  public void showHome() {
    homeScreen.rebuildRows();
    setScreen(homeScreen);
  }

  public void exitApp() {
    midlet.notifyDestroyed();
  }

  // ══════════════════════════════════════════════════════════════════════
  // THREADING
  // ══════════════════════════════════════════════════════════════════════

  public void runAsync(final Runnable task) {
    // Every call starts a new thread at once, but that thread blocks until fewer than MAX_THREADS
    // tasks are running. For example, with three quick calls the first two raise activeThreads to
    // 2 and run; the third loops in wait until one finishes. Waiting tasks are not started in call
    // order.
    new Thread(new Runnable() {
      public void run() {
        synchronized (AppController.this) {
          while (activeThreads >= MAX_THREADS) {
            // The 500 ms timeout makes a waiting thread recheck the count every half second even
            // without a notifyAll; an interrupt is swallowed and the loop simply tests again.
            try { AppController.this.wait(500); } catch (InterruptedException e) { /* ignore */ }
          }
          activeThreads++;
        }
        try {
          task.run();
        } finally {
          synchronized (AppController.this) {
            activeThreads--;
            AppController.this.notifyAll();
          }
        }
      }
    }).start();
  }

  // ══════════════════════════════════════════════════════════════════════
  // SESSION EXPIRED
  // ══════════════════════════════════════════════════════════════════════

  public void onSessionExpired() {
    // The local session is cleared before the dialog appears; its single button opens the login
    // form, and backing out of the dialog lands on a fresh auth menu.
    auth.logout();
    setScreen(new DialogScreen(this,
        "Session Expired",
        "Your session expired or was signed out. Please log in again.",
        new String[]{ "Login" },
        new DialogScreen.ActionHandler() {
          public void onAction(int index) {
            InputForm.showLoginForm(AppController.this);
          }
        },
        new AuthMenuScreen(this)));
  }

  // ══════════════════════════════════════════════════════════════════════
  // APP STATUS
  // ══════════════════════════════════════════════════════════════════════

  private void checkAppStatusOnly() {
    // Runs without a login, and any failure is ignored, so an offline start still leaves the auth
    // menu usable.
    runAsync(new Runnable() {
      public void run() {
        try {
          // The app reports a fixed version string to the status check.
          AppStatus s = auth.checkAppStatus("1.0.0");
          handleAppStatus(s);
        } catch (Exception ignored) { /* ignore */ }
      }
    });
  }

  private void startupCheckAndRefresh() {
    setLoading("Syncing...");
    runAsync(new Runnable() {
      public void run() {
        try {
          AppStatus s = auth.checkAppStatus("1.0.0");
          // When a maintenance or update dialog has been shown, the sync is skipped, so no data is
          // fetched and no rows are rebuilt behind that dialog.
          if (handleAppStatus(s)) return;
          refreshHomeSync();
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  /** Returns true if a blocking dialog was shown. */
  private boolean handleAppStatus(AppStatus s) {
    // A null status counts as all clear. Maintenance is tested before updateRequired, so when both
    // flags are set only the maintenance dialog appears. An available update only raises a toast
    // and returns false, so startup carries on.
    if (s == null) return false;
    if (s.maintenance) {
      // A default text is used when the server sends no maintenance message.
      String msg = (s.maintenanceMessage != null)
          ? s.maintenanceMessage : "LorveBex is under maintenance.";
      setScreen(new DialogScreen(this,
          "Maintenance", msg,
          new String[]{ "Exit" },
          new DialogScreen.ActionHandler() {
            public void onAction(int i) { exitApp(); }
          },
          new AuthMenuScreen(AppController.this)));
      return true;
    }
    if (s.updateRequired) {
      setScreen(new DialogScreen(this,
          "Update Required",
          "Please update to LorveBex v" + s.latestVersion + ".",
          new String[]{ "Exit" },
          new DialogScreen.ActionHandler() {
            public void onAction(int i) { exitApp(); }
          },
          new AuthMenuScreen(AppController.this)));
      return true;
    }
    if (s.updateAvailable && s.latestVersion != null) {
      showToast("Update v" + s.latestVersion + " available");
    }
    return false;
  }

  // ══════════════════════════════════════════════════════════════════════
  // HOME REFRESH (all tabs)
  // ══════════════════════════════════════════════════════════════════════

  public void refreshHome() {
    // The "Updated" toast appears only when refreshHomeSync finishes without throwing; otherwise
    // the exception message is shown instead.
    setLoading("Refreshing...");
    runAsync(new Runnable() {
      public void run() {
        try { refreshHomeSync(); showToast("Updated"); }
        catch (Exception e) { showToast(e.getMessage()); }
        finally { setLoading(null); }
      }
    });
  }

  /**
   * Runs on a worker thread. Profile errors are dropped unless the session has expired. The two
   * badge fetches are not wrapped, so an exception from either one stops the remaining steps and
   * reaches the caller. Each list fetch after them fails on its own without affecting the others.
   */
  private void refreshHomeSync() throws ApiException {
    // Profile
    try {
      User me = profileMgr.fetchMyProfile();
      // A null profile keeps the previously known user.
      if (me != null) auth.currentUser = me;
    } catch (ApiException ae) {
      // Auth expiry is rethrown so the caller stops the refresh; any other API error leaves the
      // cached profile in place.
      if (ae.isAuthExpired()) throw ae;
    }

    // Badges
    unreadNotifCount = profileMgr.fetchUnreadNotificationCount();
    unreadDmCount    = chatMgr.fetchUnreadDmCount();

    // Pending friend requests count — extract from list response
    try {
      // Counts the entries of the first page of requests.
      Vector reqList = friendsMgr.fetchFriends("requests", 1);
      pendingReqCount = reqList.size();
    } catch (Exception ignored) { /* ignore */ }

    // Stories tab
    try {
      Vector sg = storyMgr.fetchStories();
      // The cache is cleared only after the fetch has succeeded, so a failed fetch leaves the old
      // stories in place; the chat and suggestion blocks below follow the same order.
      storiesCache.removeAllElements();
      for (int i = 0; i < sg.size(); i++) storiesCache.addElement(sg.elementAt(i));
    } catch (Exception ignored) { /* ignore */ }

    // Chat tab
    try {
      Vector threads = chatMgr.fetchDmThreads(1);
      threadsCache.removeAllElements();
      for (int i = 0; i < threads.size(); i++) threadsCache.addElement(threads.elementAt(i));
    } catch (Exception ignored) { /* ignore */ }

    // Friends suggestions
    try {
      Vector sugg = friendsMgr.fetchFriends("suggestions", 1);
      suggestionsCache.removeAllElements();
      for (int i = 0; i < sugg.size(); i++) suggestionsCache.addElement(sugg.elementAt(i));
    } catch (Exception ignored) { /* ignore */ }

    // Refresh the home screen rows
    homeScreen.rebuildRows();
    // Repaints after the rows are rebuilt, because this runs off the UI thread and nothing else
    // triggers a redraw here.
    canvas.repaint();
  }

  // ══════════════════════════════════════════════════════════════════════
  // AUTH OPERATIONS
  // ══════════════════════════════════════════════════════════════════════

  public void doLogin(final String handle, final String password, final boolean remember) {
    // Returns from the native login form to the auth menu first, so the loading text and any error
    // dialog appear on the canvas and the dialog goes back to that menu.
    showAuthMenu();
    setLoading("Signing in...");
    runAsync(new Runnable() {
      public void run() {
        try {
          // The client description sent with the login embeds the detected MIDP version.
          auth.login(handle, password,
              "LorveBex J2ME (" + caps.midpVersion + ")", remember);
          // Home is shown as soon as login succeeds, and refreshHomeSync then fills its rows; an
          // exception from either step is reported through the same dialog.
          showHome();
          refreshHomeSync();
        } catch (Exception e) {
          showCanvasError("Login Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openRegisterForm() {
    // Countries are fetched once and reused by later register and edit-profile forms.
    if (countriesCache != null) {
      InputForm.showRegisterForm(this, countriesCache);
    } else {
      setLoading("Loading countries...");
      runAsync(new Runnable() {
        public void run() {
          try {
            countriesCache = auth.fetchCountries();
          } catch (Exception e) {
            // A failed fetch still opens the form, with an empty country list.
            countriesCache = new Vector();
          } finally {
            setLoading(null);
          }
          // The form opens after the finally block has cleared the loading text.
          InputForm.showRegisterForm(AppController.this, countriesCache);
        }
      });
    }
  }

  public void doRegister(final String username, final String email,
                          final String password, final String firstName,
                          final String lastName, final String gender, final String country) {
    showAuthMenu();
    setLoading("Creating account...");
    runAsync(new Runnable() {
      public void run() {
        try {
          // The remember flag comes from stored settings, and the client string here carries no
          // version.
          auth.register(username, email, password, firstName, lastName,
              gender, country, "LorveBex J2ME", settings.rememberSession);
          showHome();
          refreshHomeSync();
        } catch (Exception e) {
          showCanvasError("Register Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void doLogout() {
    setLoading("Logging out...");
    runAsync(new Runnable() {
      public void run() {
        // Clears the session, then the image cache and the list caches, and only then clears the
        // loading text and returns to the auth menu.
        auth.logout();
        imageCache.clear();
        storiesCache.removeAllElements();
        threadsCache.removeAllElements();
        onlineCache.removeAllElements();
        suggestionsCache.removeAllElements();
        setLoading(null);
        showAuthMenu();
      }
    });
  }

  // ══════════════════════════════════════════════════════════════════════
  // STORIES FLOW
  // ══════════════════════════════════════════════════════════════════════

  public void openStories() {
    // Tab 0 is stories. A fetch happens here only when the cache is empty; after that, new data
    // comes from refreshStories or from the post and delete flows.
    homeScreen.setActiveTab(0);
    setScreen(homeScreen);
    if (storiesCache.size() == 0) {
      refreshStories();
    }
  }

  public void refreshStories() {
    setLoading("Loading stories...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector sg = storyMgr.fetchStories();
          storiesCache.removeAllElements();
          for (int i = 0; i < sg.size(); i++) storiesCache.addElement(sg.elementAt(i));
          homeScreen.rebuildRows();
          showToast("Stories updated");
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openStoryViewer(Story.Group group, int startIndex) {
    setScreen(new StoryViewerScreen(this, group, startIndex));
  }

  public void doCreateTextStory(final String text, final String bgColor) {
    openStories();
    setLoading("Posting story...");
    runAsync(new Runnable() {
      public void run() {
        try {
          storyMgr.createTextStory(text, bgColor);
          // On success the draft under "story_draft" is marked sent; on any failure in this block
          // the text is saved under the same key, so it is not lost.
          drafts.markSent("story_draft", text);
          // Refresh stories
          Vector sg = storyMgr.fetchStories();
          storiesCache.removeAllElements();
          for (int i = 0; i < sg.size(); i++) storiesCache.addElement(sg.elementAt(i));
          homeScreen.rebuildRows();
          showToast("Story posted!");
        } catch (Exception e) {
          drafts.saveDraft("story_draft", text);
          showCanvasError("Story Failed (Saved Draft)", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openCameraForStory() {
    setScreen(new CameraScreen(this, new CameraScreen.CaptureCallback() {
      public void onCaptured(byte[] jpeg) {
        uploadStoryImage(jpeg);
      }
      public void onCancel() { openStories(); }
    }));
  }

  public void openGalleryForStory() {
    setScreen(new FilePickerScreen(this, new FilePickerScreen.FileCallback() {
      public void onFileSelected(byte[] jpeg) {
        uploadStoryImage(jpeg);
      }
      public void onCancel() { openStories(); }
    }));
  }

  /**
   * openStories runs first, so the upload progress shows over the stories tab.
   */
  private void uploadStoryImage(final byte[] jpeg) {
    openStories();
    setLoading("Uploading story...");
    runAsync(new Runnable() {
      public void run() {
        try {
          storyMgr.createImageStory(jpeg, new HttpTransport.ProgressListener() {
            public void onProgress(int sent, int total) {
              // Percentage in whole numbers: sending 30720 of 102400 bytes gives 3072000 / 102400
              // = 30, shown as "Uploading 30%". A total of 0 shows 0% instead of dividing by zero.
              int pct = total > 0 ? (sent * 100 / total) : 0;
              setLoading("Uploading " + pct + "%");
            }
          });
          Vector sg = storyMgr.fetchStories();
          storiesCache.removeAllElements();
          for (int i = 0; i < sg.size(); i++) storiesCache.addElement(sg.elementAt(i));
          homeScreen.rebuildRows();
          showToast("Photo story posted!");
        } catch (Exception e) {
          showCanvasError("Upload Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openStoryViewers(final int storyId) {
    // The current screen is captured before the task starts, so the viewers dialog returns to it.
    final ScreenBase ret = canvas.getCurrentScreen();
    setLoading("Loading viewers...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector viewers = storyMgr.fetchViewers(storyId);
          StringBuffer sb = new StringBuffer();
          if (viewers.size() == 0) {
            sb.append("No viewers yet.");
          } else {
            for (int i = 0; i < viewers.size(); i++) {
              User v = (User) viewers.elementAt(i);
              // Each viewer becomes one line of the form "- name (@username)".
              sb.append("- ").append(v.name).append(" (@").append(v.username).append(")\n");
            }
          }
          setScreen(new DialogScreen(AppController.this,
              "Viewers (" + viewers.size() + ")",
              sb.toString(),
              new String[]{ "OK" }, null, ret));
        } catch (Exception e) {
          showCanvasError("Viewers", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void doDeleteStory(final int storyId) {
    setLoading("Deleting story...");
    runAsync(new Runnable() {
      public void run() {
        try {
          storyMgr.deleteStory(storyId);
          // Refresh
          Vector sg = storyMgr.fetchStories();
          storiesCache.removeAllElements();
          for (int i = 0; i < sg.size(); i++) storiesCache.addElement(sg.elementAt(i));
          // The cache is refilled before openStories runs, so that call finds it non-empty and
          // does not start a second fetch.
          openStories();
          showToast("Story deleted.");
        } catch (Exception e) {
          showCanvasError("Delete Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  // ══════════════════════════════════════════════════════════════════════
  // CHATS FLOW
  // ══════════════════════════════════════════════════════════════════════

  public void openChatList() {
    homeScreen.setActiveTab(1);
    setScreen(homeScreen);
    if (threadsCache.size() == 0) refreshChats();
  }

  /**
   * Opens a separate ChatListScreen on its tab 1 and always refreshes the online list, unlike
   * openChatList, which reuses the cache.
   */
  public void openChatListOnline() {
    ChatListScreen cs = new ChatListScreen(this);
    cs.activeTab = 1;
    setScreen(cs);
    refreshOnlineUsers();
  }

  public void refreshChats() {
    setLoading("Loading chats...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector threads = chatMgr.fetchDmThreads(1);
          threadsCache.removeAllElements();
          for (int i = 0; i < threads.size(); i++) threadsCache.addElement(threads.elementAt(i));
          homeScreen.rebuildRows();
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void refreshOnlineUsers() {
    setLoading("Checking online...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector online = chatMgr.fetchOnlineUsers(1);
          onlineCache.removeAllElements();
          for (int i = 0; i < online.size(); i++) onlineCache.addElement(online.elementAt(i));
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  /**
   * The chat screen is shown at once, and its messages load in the background.
   */
  public void openChat(ChatThread thread) {
    ChatScreen cs = new ChatScreen(this, thread);
    setScreen(cs);
    refreshCurrentChat(cs);
  }

  public void refreshCurrentChat(final ChatScreen cs) {
    setLoading("Loading messages...");
    runAsync(new Runnable() {
      public void run() {
        try {
          // Passes 0 as the cursor, where loadOlderMessages passes cs.oldestId. The paging values
          // are read from the manager's fields right after this fetch, so they describe this call.
          Vector msgs = chatMgr.fetchMessages(cs.thread.otherUserId, 0, 0);
          cs.setMessages(msgs, chatMgr.lastHasMore, chatMgr.lastOldestId);
          // Opening the chat resets the thread's unread count locally.
          cs.thread.unreadCount = 0;
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void loadOlderMessages(final ChatScreen cs) {
    // Nothing is requested when the screen reports no more history or holds no positive oldest id
    // to page from.
    if (!cs.hasMore || cs.oldestId <= 0) return;
    setLoading("Loading older...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector msgs = chatMgr.fetchMessages(cs.thread.otherUserId, cs.oldestId, 0);
          cs.prependMessages(msgs, chatMgr.lastHasMore, chatMgr.lastOldestId);
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void sendTextMessage(final ChatScreen cs, final String text, final int replyId) {
    // One draft key per conversation partner; for other user id 42 the key is "dm_42".
    final String draftKey = "dm_" + cs.thread.otherUserId;
    // The duplicate check runs before any network call and shows its toast on the canvas, leaving
    // the input form.
    if (drafts.isDuplicateSend(draftKey, text)) {
      showCanvasToast("Duplicate message prevented.");
      return;
    }
    // Returns from the input form to the chat screen before the send starts.
    setScreen(cs);
    setLoading("Sending...");
    runAsync(new Runnable() {
      public void run() {
        try {
          ChatThread.Message msg = chatMgr.sendTextMessage(
              cs.thread.otherUserId, text, replyId);
          drafts.markSent(draftKey, text);
          cs.appendMessage(msg);
        } catch (Exception e) {
          drafts.saveDraft(draftKey, text);
          showCanvasError("Send Failed (Saved Draft)", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openCameraForChat(final ChatScreen cs) {
    setScreen(new CameraScreen(this, new CameraScreen.CaptureCallback() {
      public void onCaptured(byte[] jpeg) {
        uploadChatImage(cs, jpeg);
      }
      public void onCancel() { setScreen(cs); }
    }));
  }

  public void openGalleryForChat(final ChatScreen cs) {
    setScreen(new FilePickerScreen(this, new FilePickerScreen.FileCallback() {
      public void onFileSelected(byte[] jpeg) {
        uploadChatImage(cs, jpeg);
      }
      public void onCancel() { setScreen(cs); }
    }));
  }

  private void uploadChatImage(final ChatScreen cs, final byte[] jpeg) {
    setScreen(cs);
    setLoading("Uploading photo...");
    runAsync(new Runnable() {
      public void run() {
        try {
          ChatThread.Message msg = chatMgr.sendImageMessage(
              cs.thread.otherUserId, "", 0, jpeg,
              new HttpTransport.ProgressListener() {
                public void onProgress(int sent, int total) {
                  int pct = total > 0 ? (sent * 100 / total) : 0;
                  setLoading("Uploading " + pct + "%");
                }
              });
          cs.appendMessage(msg);
          showToast("Photo sent!");
        } catch (Exception e) {
          showCanvasError("Photo Send Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openChatImage(String imageUrl, ScreenBase returnScreen) {
    setScreen(new ImageViewerScreen(this, imageUrl, returnScreen));
  }

  // ══════════════════════════════════════════════════════════════════════
  // FRIENDS FLOW
  // ══════════════════════════════════════════════════════════════════════

  public void openFriends(int initialTab) {
    FriendsScreen fs = new FriendsScreen(this, initialTab);
    setScreen(fs);
    loadFriendsTab(fs, initialTab);
  }

  public void loadFriendsTab(final FriendsScreen fs, final int tabIdx) {
    // The list is cleared on the calling thread, before the fetch, so items from the previous tab
    // never appear under the new one.
    fs.items.removeAllElements();
    setLoading("Loading...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector items;
          // Tab map: 0 friends list, 1 incoming requests, 2 sent requests, 3 suggestions; any
          // other index loads the blocked list.
          if (tabIdx == 0) items = friendsMgr.fetchFriends("list", 1);
          else if (tabIdx == 1) items = friendsMgr.fetchFriends("requests", 1);
          else if (tabIdx == 2) items = friendsMgr.fetchFriends("sent", 1);
          else if (tabIdx == 3) items = friendsMgr.fetchFriends("suggestions", 1);
          else items = friendsMgr.fetchBlocked();
          for (int i = 0; i < items.size(); i++) fs.items.addElement(items.elementAt(i));
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void doFriendAction(final int userId, final String action,
                               final FriendsScreen refreshFs) {
    setLoading("Updating...");
    runAsync(new Runnable() {
      public void run() {
        try {
          String status = friendsMgr.friendAction(userId, action);
          // Shows the status string returned by the server, falling back to the action name when
          // it is null.
          showToast("Status: " + (status != null ? status : action));
          // runAsync returns at once, so this task does not wait for the reload; the reload runs
          // as its own task once a slot is free.
          if (refreshFs != null) loadFriendsTab(refreshFs, refreshFs.activeTab);
        } catch (Exception e) {
          showCanvasError("Friend Action", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void doFollow(final int userId, final boolean follow) {
    setLoading("Updating...");
    runAsync(new Runnable() {
      public void run() {
        try {
          friendsMgr.setFollow(userId, follow);
          showToast(follow ? "Followed" : "Unfollowed");
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void doBlock(final int userId, final boolean block,
                       final FriendsScreen refreshFs) {
    setLoading("Updating...");
    runAsync(new Runnable() {
      public void run() {
        try {
          friendsMgr.setBlock(userId, block);
          showToast(block ? "User blocked" : "User unblocked");
          if (refreshFs != null) loadFriendsTab(refreshFs, refreshFs.activeTab);
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  // ══════════════════════════════════════════════════════════════════════
  // SEARCH FLOW
  // ══════════════════════════════════════════════════════════════════════

  public void openSearch() {
    SearchScreen ss = new SearchScreen(this);
    setScreen(ss);
    // The search box opens right after the screen is shown, so the user can type straight away.
    ss.openSearchBox();
  }

  public void doSearchUsers(final SearchScreen ss, final String query) {
    setScreen(ss);
    // Results and scroll position are reset synchronously, so stale hits vanish before the new
    // search runs.
    ss.results.removeAllElements();
    ss.resetScroll();
    setLoading("Searching...");
    runAsync(new Runnable() {
      public void run() {
        try {
          Vector results = friendsMgr.searchUsers(query, 1);
          for (int i = 0; i < results.size(); i++) ss.results.addElement(results.elementAt(i));
        } catch (Exception e) {
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  // ══════════════════════════════════════════════════════════════════════
  // PROFILE FLOW
  // ══════════════════════════════════════════════════════════════════════

  public void openMyProfile() {
    setLoading("Loading profile...");
    runAsync(new Runnable() {
      public void run() {
        try {
          User me = profileMgr.fetchMyProfile();
          // A fetched profile replaces the cached user. If the fetch fails, the cached user is
          // still shown when there is one, followed by the error toast.
          if (me != null) auth.currentUser = me;
          setScreen(new ProfileScreen(AppController.this,
              me != null ? me : auth.currentUser));
        } catch (Exception e) {
          // use cached user
          if (auth.currentUser != null) {
            setScreen(new ProfileScreen(AppController.this, auth.currentUser));
          }
          showToast(e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openUserProfile(final String username) {
    setLoading("Loading @" + username + "...");
    runAsync(new Runnable() {
      public void run() {
        try {
          User u = profileMgr.fetchUserProfile(username);
          setScreen(new ProfileScreen(AppController.this, u));
        } catch (Exception e) {
          showCanvasError("Profile", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  /**
   * Uses the same fetch-once countries pattern as openRegisterForm.
   */
  public void openEditProfile(final User me) {
    if (countriesCache != null) {
      InputForm.showEditProfileForm(this, me, countriesCache);
    } else {
      setLoading("Loading countries...");
      runAsync(new Runnable() {
        public void run() {
          try { countriesCache = auth.fetchCountries(); }
          catch (Exception e) { countriesCache = new Vector(); }
          finally { setLoading(null); }
          InputForm.showEditProfileForm(AppController.this, me, countriesCache);
        }
      });
    }
  }

  public void doUpdateProfile(final String firstName, final String lastName,
                               final String bio, final String location,
                               final String country, final String gender) {
    // Returns from the native edit form to the canvas before saving.
    showCanvas();
    setLoading("Saving profile...");
    runAsync(new Runnable() {
      public void run() {
        try {
          User updated = profileMgr.updateMyProfile(
              firstName, lastName, bio, location, country, gender);
          if (updated != null) {
            // The returned user becomes the current user and is flagged as the account owner's own
            // profile.
            updated.isOwn = true;
            auth.currentUser = updated;
          }
          // openMyProfile starts its own background fetch and shows the profile when it completes,
          // so the toast appears before the refreshed screen does.
          openMyProfile(); // refresh
          showToast("Profile updated!");
        } catch (Exception e) {
          showCanvasError("Update Failed", e.getMessage());
        } finally {
          setLoading(null);
        }
      }
    });
  }

  public void openGalleryForAvatar() {
    setScreen(new FilePickerScreen(this, new FilePickerScreen.FileCallback() {
      public void onFileSelected(final byte[] jpeg) {
        // The upload runs as its own task, reporting progress with the same percentage formula as
        // the story upload, and then reopens the profile.
        setLoading("Uploading avatar...");
        runAsync(new Runnable() {
          public void run() {
            try {
              profileMgr.uploadAvatar(jpeg, new HttpTransport.ProgressListener() {
                public void onProgress(int sent, int total) {
                  int pct = total > 0 ? (sent * 100 / total) : 0;
                  setLoading("Uploading " + pct + "%");
                }
              });
              openMyProfile();
              showToast("Avatar updated!");
            } catch (Exception e) {
              showCanvasError("Avatar Upload", e.getMessage());
            } finally {
              setLoading(null);
            }
          }
        });
      }
      // Cancelling returns to the profile by fetching it again.
      public void onCancel() { openMyProfile(); }
    }));
  }

  // ══════════════════════════════════════════════════════════════════════
  // SETTINGS
  // ══════════════════════════════════════════════════════════════════════

  public void openSettings() {
    setScreen(new SettingsScreen(this));
  }

  // ══════════════════════════════════════════════════════════════════════
  // IMAGE HELPERS
  // ══════════════════════════════════════════════════════════════════════

  /**
   * Fetch, cache, and decode an image URL at display-optimal resolution.
   * Call from background thread only.
   */
  public Image fetchAndScaleImage(String imageUrl, int maxW, int maxH) throws Exception {
    // A cache hit returns immediately, with no network access.
    Image cached = imageCache.get(imageUrl);
    if (cached != null) return cached;

    // Downloads are capped at 512 * 1024 = 524288 bytes.
    byte[] bytes = HttpTransport.downloadBytes(imageUrl, 512 * 1024); // max 512 KB
    Image scaled = ImageProcessor.decodeScaled(bytes, maxW, maxH);
    // Only images that decoded are cached, so a URL that failed to decode is downloaded again next
    // time.
    if (scaled != null) imageCache.put(imageUrl, scaled);
    return scaled;
  }
}
