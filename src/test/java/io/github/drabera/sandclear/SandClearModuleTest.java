/*
 * Checks the module's entry point the way the framework drives it. loadModule reads the class name
 * from xposed_init, creates that class reflectively and hands it a package name. Each test then
 * fills the shade and presses Clear all. In SystemUI the test expects one overlay and the removal
 * of only the clearable row. For any other package it expects no hook, no overlay and an empty
 * log, while the shade still clears on its own.
 */
package io.github.drabera.sandclear;

import static io.github.drabera.sandclear.ShatterEffectViewTest.addRow;
import static io.github.drabera.sandclear.ShatterEffectViewTest.layOut;
import static io.github.drabera.sandclear.ShatterEffectViewTest.log;
import static io.github.drabera.sandclear.ShatterEffectViewTest.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.view.View;

import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SandClearModuleTest {
    Activity activity;
    NotificationStackScrollLayout shade;

    @Before
    public void setUp() throws Exception {
        // The stand-in bridge keeps hooks for the whole process; each test starts with none.
        Field hooks = XposedBridge.class.getDeclaredField("sHooks");
        // sHooks is private, so it must be made accessible before get(null) can read the static
        // map.
        hooks.setAccessible(true);
        ((Map<?, ?>) hooks.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showShade clears the log, so the log checks below see only lines written during this
        // test.
        shade = ShatterEffectViewTest.showShade(activity);
    }

    /** Loads the module as the framework does: the class that xposed_init names, for packageName. */
    static void loadModule(String packageName) throws Throwable {
        // trim drops a trailing newline or spaces in the file, which would otherwise make
        // Class.forName fail. The path is relative, so it resolves only when run from the project
        // root.
        String entry = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init")),
                StandardCharsets.UTF_8).trim();
        IXposedHookLoadPackage module = (IXposedHookLoadPackage)
                Class.forName(entry).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        // The test's own class loader lets findClass resolve the shade class from the test
        // classpath.
        lpparam.classLoader = SandClearModuleTest.class.getClassLoader();
        module.handleLoadPackage(lpparam);
    }

    @Test
    public void clearAllInSystemUiShattersTheClearableRows() throws Throwable {
        // The module must be loaded before the press; a hook recorded later would not run for it.
        loadModule("com.android.systemui");
        ExpandableNotificationRow clearable = addRow(shade, 0, true, 100);
        ExpandableNotificationRow ongoing = addRow(shade, Notification.FLAG_ONGOING_EVENT, true, 100);
        layOut();

        shade.clearNotifications(0, true);

        assertEquals(1, overlays(activity).size());
        // Only the clearable row becomes a card; the ongoing row is skipped.
        assertEquals(1, overlays(activity).get(0).mCards.size());
        // The hook runs first and the method then removes the clearable row; the ongoing row stays
        // attached and VISIBLE.
        assertNull(clearable.getParent());
        assertSame(shade, ongoing.getParent());
        assertEquals(View.VISIBLE, ongoing.getVisibility());
        assertTrue(log(), log().contains("[SandClear] overlay added, shards="));
    }

    @Test
    public void otherPackagesGetNoHook() throws Throwable {
        // Any package other than com.android.systemui makes handleLoadPackage return at once, so
        // nothing is hooked or logged, which is why the log must be empty.
        loadModule("com.android.settings");
        ExpandableNotificationRow clearable = addRow(shade, 0, true, 100);
        layOut();

        shade.clearNotifications(0, true);

        assertTrue(overlays(activity).isEmpty());
        // The row is still removed, because clearNotifications clears by itself whether or not a
        // hook runs.
        assertNull(clearable.getParent());
        assertEquals("", log());
    }
}
