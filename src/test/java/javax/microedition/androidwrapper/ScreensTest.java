package javax.microedition.androidwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** Lists and forms show their content and pass commands and changes to their listeners. */
@RunWith(MidletTestRunner.class)
public class ScreensTest {
    private final List<Object[]> heard = new ArrayList<Object[]>();

    @Before
    public void setContext() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        MIDlet.useAdLayout = false; // the plain layout (Start turns the ad layout on)
    }

    /** The lines of text the screen's view draws. */
    private static List<String> shownText(Screen2 screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        screen.getView().layout(0, 0, 240, 320);
        screen.getView().draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            lines.add(shadow.getDrawnTextEvent(i).text);
        }
        return lines;
    }

    private static void press(Screen2 screen, int keyCode) {
        screen.getView().handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void implicitListShowsItsItemsAndSelectingReachesTheListener() {
        List2 menu = new List2("Menu", ChoiceGroupApi.CHOICE_TYPE_3, new String[] { "Play", "Options" }, null);
        menu.append3("Quit", null);
        menu.setCommandListener2((c, s) -> heard.add(new Object[] { c, s }));

        assertEquals(3, menu.size2());
        List<String> shown = shownText(menu);
        assertEquals("Menu", shown.get(0));
        assertEquals(4, shown.size());
        assertEquals("Quit", shown.get(3).substring(shown.get(3).length() - 4));

        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, menu.getSelectedIndex2());
        assertEquals(1, heard.size());
        assertSame(List2.SELECT_COMMAND, heard.get(0)[0]);
        assertSame(menu, heard.get(0)[1]);
    }

    /** A MIDlet whose first screen is an implicit list with an Exit command. */
    public static class MenuMidlet extends MIDlet {
        List2 menu;
        final List<String> heard = new ArrayList<String>();

        @Override
        public void startApp() {
            if (menu == null) {
                menu = new List2("Menu", ChoiceGroupApi.CHOICE_TYPE_3, new String[] { "Play", "Quit" }, null);
                menu.addCommand2(new Command("Exit", Command.COMMAND_TYPE_7, 1));
                menu.setCommandListener2((c, s) -> heard.add(c == List2.SELECT_COMMAND ? "select " + menu.getSelectedIndex2() : c.getLabel()));
                Display.getDisplay(this).setCurrent(menu);
            }
        }
    }

    @Test
    public void aMidletShowsItsListAndKeysAndMenuReachTheListener() {
        MenuMidlet midlet = Robolectric.buildActivity(MenuMidlet.class).setup().get();
        assertSame(midlet.menu.getView(), ((ViewGroup) midlet.findViewById(android.R.id.content)).getChildAt(0));

        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(midlet).clickMenuItem(0);
        assertEquals("[select 1, Exit]", midlet.heard.toString());
    }

    @Test
    public void alertIsDismissedByItsTimeoutOrAKey() {
        Alert alert = new Alert("Saved", "Game saved", null, AlertType.INFO);
        alert.setCommandListener2((c, s) -> heard.add(new Object[] { c, s }));
        alert.setTimeout2(1500);
        assertEquals(List.of("Saved", "Game saved"), shownText(alert));

        alert.getView().onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertEquals(0, heard.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertSame(Alert.DISMISS_COMMAND, heard.get(0)[0]);
        assertSame(alert, heard.get(0)[1]);

        // with a command of its own, a key gives that one and the timeout is dropped
        Command ok = new Command("OK", Command.COMMAND_TYPE_4, 1);
        alert.addCommand2(ok);
        alert.getView().onWindowFocusChanged(true);
        press(alert, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, heard.size());
        assertSame(ok, heard.get(1)[0]);
    }

    @Test
    public void anAlertSetCurrentInAFocusedWindowIsDismissedByItsTimeout() {
        MenuMidlet midlet = Robolectric.buildActivity(MenuMidlet.class).setup().windowFocusChanged(true).get();
        Alert alert = new Alert("Saved");
        alert.setCommandListener2((c, s) -> heard.add(new Object[] { c, s }));
        Display.getDisplay(midlet).setCurrent(alert);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertSame(Alert.DISMISS_COMMAND, heard.get(0)[0]);
    }

    @Test
    public void multipleListTogglesWithoutCommand() {
        List2 options = new List2("Sound", ChoiceGroupApi.CHOICE_TYPE_2, new String[] { "Music", "Effects" }, null);
        options.setCommandListener2((c, s) -> heard.add(new Object[] { c, s }));
        press(options, KeyEvent.KEYCODE_DPAD_CENTER);
        press(options, KeyEvent.KEYCODE_DPAD_DOWN);
        press(options, KeyEvent.KEYCODE_DPAD_CENTER);
        press(options, KeyEvent.KEYCODE_DPAD_CENTER);
        boolean[] flags = new boolean[2];
        assertEquals(1, options.getSelectedFlags2(flags));
        assertEquals(true, flags[0]);
        assertEquals(-1, options.getSelectedIndex2());
        assertEquals(0, heard.size());
    }

    @Test
    public void formShowsItsItemsAndPassesChangesAndItemCommands() {
        FormView form = new FormView("Profile");
        StringItem hello = new StringItem("Hello", "Player one");
        TextField name = new TextField("Name", "Al", 3, TextField.ANY);
        GaugeView volume = new GaugeView("Volume", true, 10, 3);
        Command save = new Command("Save", Command.COMMAND_TYPE_8, 1);
        volume.setDefaultCommand2(save);
        volume.setItemCommandListener2((c, item) -> heard.add(new Object[] { c, item }));
        form.append(hello);
        form.append(name);
        assertEquals(2, form.append(volume));
        form.setItemStateListener2(item -> heard.add(new Object[] { "changed", item }));

        List<String> shown = shownText(form);
        assertEquals(List.of("Profile", "Hello", "Player one", "Name", "Al", "Volume", "3 / 10"), shown);

        // the focus moves to the text field, where keys type
        press(form, KeyEvent.KEYCODE_DPAD_DOWN);
        form.getView().handleKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I, 0, KeyEvent.META_SHIFT_ON));
        press(form, KeyEvent.KEYCODE_X); // the field is full
        assertEquals("AlI", name.getString5());
        assertEquals(1, heard.size());
        assertSame(name, heard.get(0)[1]);

        // on the gauge, right raises the value and centre gives the default command
        press(form, KeyEvent.KEYCODE_DPAD_DOWN);
        press(form, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(form, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4, volume.getValue2());
        assertEquals(3, heard.size());
        assertSame(volume, heard.get(1)[1]);
        assertSame(save, heard.get(2)[0]);
        assertSame(volume, heard.get(2)[1]);
    }
}
