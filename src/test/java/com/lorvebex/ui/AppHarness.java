package com.lorvebex.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvebex.app.AppController;
import com.lorvebex.app.LorveBexMIDlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

import standin.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts, once per JVM, the stand-in server on a free port and the real LorveBexMIDlet in
 * MicroEmulator's Headless mode (with the HTTP adapter and a FileConnection root in a temp
 * folder), then gives each test a freshly started AppController on clean RMS, and drives it the
 * way a user does: keys and taps on the canvas, fields and commands on the native forms.
 */
public abstract class AppHarness {
    public static ApiServer server;
    public static MIDlet midlet;
    public static File galleryRoot;
    private static final AtomicInteger SEQ = new AtomicInteger();

    public AppController app;
    private static AppController current;

    /** Starts the server once, and the MIDlet again whenever a test has exited it. */
    static synchronized void boot() throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) return;
        if (server == null) {
            System.setProperty("java.awt.headless", "true");
            server = new ApiServer(0, false, null, "1.0.0", "1.0.0");
            System.setProperty("lorvebex.server", "http://127.0.0.1:" + server.port());
            galleryRoot = Files.createTempDirectory("lorvebex-fs").toFile();
            new File(galleryRoot, "c/Pictures").mkdirs();
        }
        MIDlet old = midlet;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--impl", "standin.HandsetHttp", LorveBexMIDlet.class.getName() });
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", galleryRoot.getAbsolutePath());
        new FileSystem().registerImplementation(fs);
        waitUntil("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof LorveBexMIDlet
                && MIDletBridge.getCurrentMIDlet() != old);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** True once the MIDlet has asked to be destroyed, as Exit does. */
    public boolean exited() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    @Before
    public void startApp() throws Exception {
        boot();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        app = restart();
    }

    /** Starts the MIDlet anew after a test exited it, on clean RMS. */
    public void relaunch() throws Exception {
        startApp();
    }

    /** A new AppController on the same MIDlet and RMS: what the next launch of the app does. */
    public AppController restart() {
        app = current = new AppController(midlet);
        app.start();
        return app;
    }

    // ── Waiting and reading state ───────────────────────────────────────────

    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.getAsBoolean()) return;
            } catch (RuntimeException ignored) {
                // state still changing on a worker thread
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("Timed out waiting for: " + what + describe());
    }

    /** What the app shows now, for failure messages. */
    static String describe() {
        if (current == null || current.canvas == null) return "";
        ScreenBase s = current.canvas.getCurrentScreen();
        return "; showing " + (s == null ? null : s.getTitle()) + (s instanceof DialogScreen ? " \"" + get(s, "message") + "\"" : "")
                + ", toast " + get(current.canvas, "toastText") + ", display " + Display.getDisplay(midlet).getCurrent();
    }

    public ScreenBase screen() {
        return app.canvas.getCurrentScreen();
    }

    @SuppressWarnings("unchecked")
    public <T extends ScreenBase> T waitScreen(Class<T> type) {
        waitUntil(type.getSimpleName() + " on the canvas",
                () -> type.isInstance(screen()) && Display.getDisplay(midlet).getCurrent() == app.canvas);
        return (T) screen();
    }

    /** Waits for a DialogScreen with this title and returns its message. */
    public String waitDialog(String title) {
        waitUntil("dialog " + title,
                () -> screen() instanceof DialogScreen && title.equals(screen().getTitle()));
        return (String) get(screen(), "message");
    }

    /** Waits until no background task of the app is running and nothing is loading. */
    public void waitIdle() {
        waitUntil("background work to end", () -> (Integer) get(app, "activeThreads") == 0
                && get(app.canvas, "loadingText") == null);
    }

    public String toast() {
        return (String) get(app.canvas, "toastText");
    }

    public void waitToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    /** Paints the whole canvas into an off-screen image, as a repaint does. */
    public void paint() {
        app.canvas.paint(Image.createImage(app.canvas.getWidth(), app.canvas.getHeight()).getGraphics());
    }

    // ── Keys and taps ───────────────────────────────────────────────────────

    public void key(int keyCode) {
        app.canvas.keyPressed(keyCode);
        paint();
    }

    public void fire() { key(Canvas.KEY_NUM5); }
    public void down() { key(Canvas.KEY_NUM8); }
    public void leftSoft() { key(-6); }
    public void rightSoft() { key(-7); }

    public void tap(int x, int y) {
        app.canvas.pointerPressed(x, y);
        paint();
    }

    /** Opens nothing itself: picks the option with this label in the dialog that is showing. */
    public void choose(String label) {
        waitUntil("a dialog offering " + label, () -> screen() instanceof DialogScreen
                && java.util.Arrays.asList((String[]) get(screen(), "options")).contains(label));
        String[] options = (String[]) get(screen(), "options");
        int index = java.util.Arrays.asList(options).indexOf(label);
        int selected = (Integer) get(screen(), "selected");
        while (selected != index) {
            down();
            selected = (Integer) get(screen(), "selected");
        }
        fire();
    }

    /** The story cards of the home grid, the create card first. */
    public static Vector cards(MainTabScreen home) {
        return (Vector) get(home, "storyCards");
    }

    /** Moves the grid selection to the first card whose story has this text or type, and opens it. */
    public void openCard(MainTabScreen home, String textOrType) {
        Vector cards = cards(home);
        int index = -1;
        for (int i = cards.size() - 1; i >= 0; i--) {
            com.lorvebex.models.Story s = (com.lorvebex.models.Story) get(cards.elementAt(i), "story");
            if (s != null && (textOrType.equals(s.textContent) || textOrType.equals(s.type))) index = i;
        }
        check("card " + textOrType, index > 0);
        while ((Integer) get(home, "selectedIndex") != index) down();
        fire();
    }

    /** From home, opens a row of the More tab: 0 profile, 1 friends, 2 search, 3 settings, 4 logout, 5 exit. */
    public void moreRow(int row) {
        MainTabScreen home = waitScreen(MainTabScreen.class);
        while ((Integer) get(home, "activeTab") != 2) key(Canvas.KEY_NUM6);
        while ((Integer) get(home, "selectedIndex") != row) down();
        fire();
    }

    /** Finds a user with Search Users and opens the first result's profile. */
    public ProfileScreen openProfile(String username) {
        moreRow(2);
        submitText("Search Users", username);
        SearchScreen search = waitScreen(SearchScreen.class);
        waitUntil("search results", () -> search.results.size() > 0);
        fire();
        waitUntil("profile of " + username, () -> ("@" + username).equals(screen().getTitle()));
        return (ProfileScreen) screen();
    }

    /** In the file picker showing now, opens each named drive, folder or file in turn. */
    public void pick(String... names) {
        FilePickerScreen picker = waitScreen(FilePickerScreen.class);
        for (String name : names) {
            waitUntil(name + " listed, now " + get(picker, "entries"), () -> ((Vector) get(picker, "entries")).contains(name));
            while (!name.equals(((Vector) get(picker, "entries")).elementAt(picker.selectedIndex))) down();
            fire();
        }
    }

    // ── Native forms ────────────────────────────────────────────────────────

    public Displayable waitNative(String title) {
        waitUntil("native screen " + title, () -> title.equals(Display.getDisplay(midlet).getCurrent().getTitle()));
        return Display.getDisplay(midlet).getCurrent();
    }

    public Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) if (label.equals(form.get(i).getLabel())) return form.get(i);
        throw new AssertionError("No item " + label);
    }

    public void type(Form form, String label, String text) {
        ((TextField) item(form, label)).setString(text);
    }

    /** Presses the command with this label, as its soft key does; every command leaves the form. */
    public void command(Displayable d, String label) {
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
                waitUntil("leaving " + d.getTitle(), () -> Display.getDisplay(midlet).getCurrent() != d);
                return;
            }
        }
        throw new AssertionError("No command " + label);
    }

    public void submitText(String title, String text) {
        TextBox box = (TextBox) waitNative(title);
        box.setString(text);
        command(box, "OK");
    }

    // ── Accounts and the flows most jobs begin with ─────────────────────────

    public static String unique(String base) {
        return base + SEQ.incrementAndGet() + "_" + (System.nanoTime() % 100000);
    }

    /** Registers straight on the server, as another handset would; returns {token, id}. */
    public static String[] account(String username, String first) {
        JsonObject d = call("POST", "/v1/auth/register", null, "{\"username\":\"" + username
                + "\",\"email\":\"" + username + "@example.org\",\"password\":\"secret1\",\"first_name\":\""
                + first + "\",\"gender\":\"female\",\"country\":\"Nepal\"}").getAsJsonObject("data");
        return new String[] { d.get("token").getAsString(), d.getAsJsonObject("user").get("id").getAsString() };
    }

    /** Logs in through the auth menu and the login form, and waits for the synced home. */
    public MainTabScreen login(String username) {
        waitScreen(AuthMenuScreen.class);
        fire();
        Form form = (Form) waitNative("LorveBex Login");
        type(form, "Username or Email", username);
        type(form, "Password", "secret1");
        command(form, "Login");
        MainTabScreen home = waitScreen(MainTabScreen.class);
        waitUntil("signed in", () -> app.auth.currentUser != null && app.auth.currentUser.friendCount >= 0);
        waitIdle();
        return home;
    }

    /** Makes two accounts friends through the server. */
    public static void befriend(String[] a, String[] b) {
        call("POST", "/v1/friends/" + b[1] + "/add", a[0], null);
        call("POST", "/v1/friends/" + a[1] + "/accept", b[0], null);
    }

    /** Posts a multipart form with one file to the server, as another handset would. */
    public static JsonObject upload(String path, String token, String fileField, byte[] file, String... fields) {
        String boundary = "xTestBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                        + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"f.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return send("POST", path, token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** A picture with smooth colour changes and some detail, encoded by Java's ImageIO. */
    public static byte[] picture(String format, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | ((x / 16 + y / 16) % 2 == 0 ? 200 : 40));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** Calls the stand-in server over HTTP with an optional token; returns the reply envelope. */
    public static JsonObject call(String method, String path, String token, String json) {
        return send(method, path, token, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /** An uploaded image as the server serves it back. */
    public static byte[] media(String url) throws java.io.IOException {
        return new URL("http://127.0.0.1:" + server.port() + url).openStream().readAllBytes();
    }

    /** The data of a GET on the server, as the given account sees it. */
    public static JsonElement fetch(String path, String token) {
        return call("GET", path, token, null).get("data");
    }

    private static JsonObject send(String method, String path, String token, String type, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ── Reflection on fields the app keeps private ──────────────────────────

    public static Object get(Object target, String field) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("No field " + field);
    }

    static Object call(Object target, Class<?> owner, String method) {
        try {
            Method m = owner.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void check(String what, boolean cond) {
        assertTrue(what, cond);
    }
}
