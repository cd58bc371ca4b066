package com.lorvebex.ui;

import com.lorvebex.device.ScreenAdapter;
import com.lorvebex.util.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Key and tap handling of the canvas and its screens, and the text wrapping they draw with. */
public class ScreenRulesTest extends AppHarness {

    ScreenAdapter sa() {
        return app.canvas.getScreenAdapter();
    }

    @Test
    public void homeTabsFollowKeysAndTapsAndRowsNeedASecondTap() {
        String me = unique("tab");
        account(me, "Tab");
        MainTabScreen home = login(me);
        key(Canvas.KEY_NUM4); // left on the create card wraps to More
        assertEquals(2, get(home, "activeTab"));
        key(Canvas.KEY_NUM6);
        assertEquals(0, get(home, "activeTab"));

        int tabW = sa().width / 3, tabY = sa().contentTop() + 2;
        tap(tabW + tabW / 2, tabY);
        assertEquals(1, get(home, "activeTab"));
        int rowY = sa().contentTop() + sa().tabHeight + 4 + sa().rowHeight + 6; // second row: Online Friends
        tap(20, rowY);
        assertEquals(1, get(home, "selectedIndex"));
        assertSame(home, screen());
        tap(20, rowY);
        waitScreen(ChatListScreen.class);
    }

    @Test
    public void listsWrapAndSwitchTabsByKeyAndTap() {
        String me = unique("lst");
        account(me, "Lst");
        login(me);
        moreRow(3);
        SettingsScreen settings = waitScreen(SettingsScreen.class);
        key(Canvas.KEY_NUM2);
        assertEquals(7, settings.selectedIndex);
        key(Canvas.KEY_NUM8);
        assertEquals(0, settings.selectedIndex);
        int secondRow = sa().contentTop() + sa().rowHeight + 2;
        tap(30, secondRow);
        assertEquals(1, settings.selectedIndex);
        check("a first tap only selects", app.settings.imageAutoLoad);
        tap(30, secondRow);
        check("a second tap activates", !app.settings.imageAutoLoad);

        rightSoft();
        moreRow(1);
        FriendsScreen friends = waitScreen(FriendsScreen.class);
        key(app.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(4, friends.activeTab);
        tap(sa().width / 5 * 3 + 2, sa().contentTop() + 2);
        assertEquals(3, friends.activeTab);
        waitIdle();
        check("suggestions loaded for the tapped tab", friends.items.size() > 0);
    }

    @Test
    public void dialogsWrapAndBackSkipsTheHandler() {
        waitScreen(AuthMenuScreen.class);
        ScreenBase menu = screen();
        int[] chosen = { -1 };
        app.setScreen(new DialogScreen(app, "Pick", "Choose one", new String[] { "A", "B", "C" }, i -> chosen[0] = i, menu));
        key(Canvas.KEY_NUM2);
        assertEquals(2, get(screen(), "selected"));
        rightSoft();
        assertSame(menu, screen());
        assertEquals(-1, chosen[0]);

        app.setScreen(new DialogScreen(app, "Pick", null, null, i -> chosen[0] = i, menu));
        key(Canvas.KEY_NUM8); // one option, so down stays on it
        fire();
        assertEquals(0, chosen[0]);
        assertSame(menu, screen());
    }

    @Test
    public void authMenuButtonsTakeTapsAndTheFooterActsAsSoftKeys() {
        waitScreen(AuthMenuScreen.class);
        paint(); // button positions come from the last paint
        int[] tops = (int[]) get(screen(), "btnTops");
        tap(sa().width / 2, tops[1] + 3);
        command(waitNative("Create LorveBex Account"), "Back");

        String me = unique("ftr");
        account(me, "Ftr");
        login(me);
        moreRow(3);
        SettingsScreen first = waitScreen(SettingsScreen.class);
        key(Canvas.KEY_NUM0); // settings leave 0 to the canvas, which refreshes home
        waitToast("Updated");
        tap(sa().width - 5, app.canvas.getHeight() - 2); // right half of the footer: Back
        waitScreen(MainTabScreen.class);
        tap(5, app.canvas.getHeight() - 2); // left half on More: Select, the Settings row again
        check("settings reopened", waitScreen(SettingsScreen.class) != first);
    }

    @Test
    public void storyViewerTapsGoBackOnTheLeftThirdAndOnElsewhere() {
        String me = unique("stv");
        String[] mine = account(me, "Stv");
        call("POST", "/v1/stories", mine[0], "{\"type\":\"text\",\"text_content\":\"Only one\"}");
        MainTabScreen home = login(me);
        openCard(home, "Only one");
        waitScreen(StoryViewerScreen.class);
        int y = sa().contentTop() + 20;
        tap(5, y);
        waitToast("First story");
        tap(sa().width - 5, y);
        waitToast("End of stories");
    }

    @Test
    public void wrapBreaksAtSpacesSplitsLongWordsAndKeepsNewlines() {
        Font f = sa().fontMedium;
        Vector lines = TextUtil.wrap("hello world and more\n\nx", f, f.stringWidth("hello world"));
        assertEquals("[hello world, and more, , x]", lines.toString());
        assertEquals("[hello, world]", TextUtil.wrap("hello world", f, f.stringWidth("hello worl")).toString());
        Vector split = TextUtil.wrap("abcdefghijklmnopqrstuvwxyz", f, f.stringWidth("abcdefgh"));
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < split.size(); i++) {
            String line = (String) split.elementAt(i);
            check(line + " fits", f.stringWidth(line) <= f.stringWidth("abcdefgh"));
            joined.append(line);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
        assertEquals("[]".length(), TextUtil.wrap("", f, 0).toString().length());
    }
}
