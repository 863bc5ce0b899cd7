package io.github.drabera.sandclear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: does the Xposed framework's and SystemUI's part, and no more. Loads the
 * module named in xposed_init into "com.android.systemui", fills the shade, presses Clear all,
 * runs the animation, prints the log and the rows' states, and saves frames under target/frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearAllExample {
    Activity activity;
    NotificationStackScrollLayout shade;
    final Map<String, View> rows = new LinkedHashMap<>();

    @Test
    public void clearAll() throws Throwable {
        String entry = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init")),
                StandardCharsets.UTF_8).trim();
        IXposedHookLoadPackage module = (IXposedHookLoadPackage)
                Class.forName(entry).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "com.android.systemui";
        lpparam.classLoader = getClass().getClassLoader();
        module.handleLoadPackage(lpparam);

        // Frames come in time, as on a device, instead of all at once when the looper idles.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shade = new NotificationStackScrollLayout(activity);
        activity.setContentView(shade);
        addRow("message (clearable)", 0, true, 110);
        addRow("ongoing download", Notification.FLAG_ONGOING_EVENT, true, 90);
        addRow("email (clearable)", 0, true, 90);
        addRow("pinned (not dismissible)", 0, false, 90);
        addRow("reminder (clearable)", 0, true, 70);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        printRows("before Clear all");

        File dir = new File("target/frames");
        dir.mkdirs();
        shade.clearNotifications(0, true);
        int elapsed = 0;
        for (int at : new int[]{16, 96, 192, 320, 700}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - elapsed));
            elapsed = at;
            saveFrame(new File(dir, String.format("frame-%03dms.png", at)));
        }

        System.out.println("-- log");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) System.out.println(item.msg);
        printRows("after the animation");
        System.out.println("frames: " + dir.getAbsolutePath());
    }

    void addRow(String label, int flags, boolean dismissible, int height) {
        Notification n = new Notification();
        n.flags = flags;
        StatusBarNotification sbn = new StatusBarNotification("com.example", "com.example",
                rows.size(), null, 0, 0, n, Process.myUserHandle(), null, 0L);
        View row = new ExpandableNotificationRow(activity, new NotificationEntry(sbn), dismissible);
        shade.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        rows.put(label, row);
    }

    void printRows(String title) {
        System.out.println("-- rows " + title);
        for (Map.Entry<String, View> e : rows.entrySet()) {
            View row = e.getValue();
            System.out.println("  " + e.getKey() + ": "
                    + (row.getParent() == null ? "removed" : "in the shade, "
                    + (row.getVisibility() == View.VISIBLE ? "visible" : "hidden")));
        }
    }

    void saveFrame(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
