// Stand-in for the device that hosts the app: MainActivity under Robolectric, with the console as its screen and
// keyboard. A typed line goes into the message field and is sent; /refresh taps refresh; /back presses Back and ends.
package com.quavinix.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavinix.MainActivity;
import com.quavinix.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore.runClasses(ConsoleHost.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    /** What a user sees: the banner, the typing line and each row with the layout that shows it. */
    private static String screen(MainActivity activity) {
        TextView banner = activity.findViewById(R.id.status_msg);
        StringBuilder screen = new StringBuilder("banner (" + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + "): " + banner.getText() + "\ntyping: " + ((TextView) activity.findViewById(R.id.istyping)).getText());
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.messages_view)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            screen.append("\n[").append(row.getTag()).append("] ").append(((TextView) row.findViewById(R.id.message_body)).getText());
        }
        return screen.toString();
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread keyboard = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line);
                }
            } catch (Exception ignored) {
            }
            typed.add("/back");
        });
        keyboard.setDaemon(true);
        keyboard.start();
        String shown = "";
        long last = System.nanoTime();
        long sendAt = Long.MAX_VALUE;
        while (true) {
            String line = typed.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            if ("/back".equals(line)) {
                activity.onBackPressed();
                controller.pause().stop().destroy();
                return;
            } else if ("/refresh".equals(line)) {
                activity.findViewById(R.id.refreshConnection).performClick();
            } else if (line != null) {
                // The line stays in the field for a moment, as typed text does, and the stranger sees it typed.
                ((EditText) activity.findViewById(R.id.messageField)).setText(line);
                sendAt = now + TimeUnit.MILLISECONDS.toNanos(1500);
            } else if (now >= sendAt) {
                activity.findViewById(R.id.send_msg).performClick();
                sendAt = Long.MAX_VALUE;
            }
            // The main looper runs posted work only when idled here, its clock moved by the wall
            // time since the last pass; on a device it runs on its own.
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("-----\n" + shown);
            }
        }
    }
}
