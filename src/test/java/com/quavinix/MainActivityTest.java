/*
 * Drives MainActivity under Robolectric against a ChatServer started on a free local port before
 * each test and stopped after it. pointAt sets the chat.url property that an activity reads when
 * opened or refreshed, and pair() opens two so the first waits and the second becomes its
 * stranger. Socket events come in on other threads, so await polls while sleeping and idling the
 * main looper. Rows are read from the list's first child.
 */
package com.quavinix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavinix.stubs.ChatServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Each job of MainActivity against the chat server stand-in; a second (or third) activity is the stranger. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text of the stranger's row expected after the partner leaves, refreshes or goes back.
     */
    static final String NOTICE = "Refresh to connect to new stranger";
    ChatServer server;
    int port;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port; the socket closes at the end of the try so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ChatServer(port);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The socket.io client keeps one socket per host and port, so each activity names the server by another host;
    // a refresh reads the setting again.
    void pointAt(String host) {
        System.setProperty("chat.url", "http://" + host + ":" + port);
    }

    ActivityController<MainActivity> open(String host) {
        pointAt(host);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    void refresh(MainActivity activity, String host) {
        pointAt(host);
        activity.findViewById(R.id.refreshConnection).performClick();
    }

    /**
     * The first must show the waiting banner before the second opens, so the server holds it and
     * chat[0] is always the one that waited; both ids above 0 mean paired, as the server numbers
     * pairings from 1.
     */
    MainActivity[] pair() throws InterruptedException {
        MainActivity a = open("localhost").get();
        await(() -> banner(a).getText().toString().startsWith("Waiting"));
        MainActivity b = open("127.0.0.1").get();
        await(() -> a.connection_id > 0 && b.connection_id > 0);
        return new MainActivity[] {a, b};
    }

    static void await(BooleanSupplier shown) throws InterruptedException {
        // Up to 500 rounds of 20 ms sleep and 20 ms looper time, about 10 s: the sleep lets socket
        // threads deliver, the idle runs what they posted.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(shown.getAsBoolean());
    }

    static TextView banner(MainActivity activity) {
        return activity.findViewById(R.id.status_msg);
    }

    static ViewGroup rows(MainActivity activity) {
        // Child 0 of the list is the layout holding one view per row in adapter order, so a child
        // index is a row position.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.messages_view)).getChildAt(0);
    }

    static String row(MainActivity activity, int position) {
        View row = rows(activity).getChildAt(position);
        // Gives the row's tag then its text, such as my_chat_message: hi for an own row and
        // other_chat_messages: hi for the stranger's.
        return row.getTag() + ": " + ((TextView) row.findViewById(R.id.message_body)).getText();
    }

    static void send(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageField)).setText(text);
        activity.findViewById(R.id.send_msg).performClick();
    }

    static boolean lastRowShown(MainActivity activity) {
        View list = activity.findViewById(R.id.messages_view);
        View last = rows(activity).getChildAt(rows(activity).getChildCount() - 1);
        // True when the last row lies wholly in the scrolled window, as a row from 850 to 900 with
        // scrollY 500 and height 400; used only once rows exist.
        return list.getScrollY() <= last.getTop() && last.getBottom() <= list.getScrollY() + list.getHeight();
    }

    @Test
    public void opensScreenAndAsksForStranger() throws Exception {
        MainActivity activity = open("localhost").get();
        for (int id : new int[] {R.id.istyping, R.id.messageField, R.id.send_msg, R.id.refreshConnection, R.id.loadingMessages}) {
            assertNotNull(activity.findViewById(id));
        }
        RecyclerView list = activity.findViewById(R.id.messages_view);
        assertNotNull(list.getLayoutManager());
        assertNotNull(list.getAdapter());
        await(() -> banner(activity).getText().toString().equals("Waiting for a stranger.."));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.green),
                ((android.graphics.drawable.ColorDrawable) banner(activity).getBackground()).getColor());
    }

    @Test
    public void bannerShowsStrangerConnectedThenHides() throws Exception {
        MainActivity[] chat = pair();
        assertEquals(chat[0].connection_id, chat[1].connection_id);
        assertEquals("You are chatting with a stranger", banner(chat[1]).getText().toString());
        assertEquals(View.VISIBLE, banner(chat[1]).getVisibility());
        // Only looper time passes here: the banner must hide within 3 s of it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, banner(chat[1]).getVisibility());
    }

    @Test
    public void sendsWithSendOrDoneButNotBlank() throws Exception {
        MainActivity[] chat = pair();
        EditText field = chat[0].findViewById(R.id.messageField);
        // Whitespace-only text is not sent and stays in the field.
        send(chat[0], "  ");
        assertEquals("  ", field.getText().toString());
        send(chat[0], "hi");
        assertEquals("", field.getText().toString());
        field.setText("yo");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", field.getText().toString());
        // Only two rows reach the stranger, which shows the blank text was never sent.
        await(() -> rows(chat[1]).getChildCount() == 2);
        assertEquals("other_chat_messages: hi", row(chat[1], 0));
        assertEquals("other_chat_messages: yo", row(chat[1], 1));
    }

    @Test
    public void showsOwnAndStrangerRowsAndScrollsToLast() throws Exception {
        MainActivity[] chat = pair();
        for (int i = 0; i < 30; i++) {
            send(chat[0], "message " + i);
        }
        await(() -> rows(chat[1]).getChildCount() == 30 && rows(chat[0]).getChildCount() == 30);
        // Each message shows on both sides, as an own row for the sender and a stranger's row for
        // the other.
        assertEquals("my_chat_message: message 29", row(chat[0], 29));
        assertEquals("other_chat_messages: message 29", row(chat[1], 29));
        await(() -> lastRowShown(chat[1]));
        // The keyboard shrinks the list: the last row is scrolled back into view.
        chat[1].findViewById(R.id.messages_view).scrollTo(0, 0);
        // Padding of 100 stands for the keyboard; the list, scrolled to the top first, must be
        // brought back by the activity itself.
        chat[1].findViewById(android.R.id.content).setPadding(0, 0, 0, 100);
        await(() -> lastRowShown(chat[1]));
    }

    @Test
    public void showsStrangerTyping() throws Exception {
        MainActivity[] chat = pair();
        TextView typing = chat[1].findViewById(R.id.istyping);
        ((EditText) chat[0].findViewById(R.id.messageField)).setText("h");
        // One edit on the sender's field shows typing.. on the stranger's side; the next edit
        // clears it.
        await(() -> typing.getText().toString().equals("typing.."));
        ((EditText) chat[0].findViewById(R.id.messageField)).setText("hi");
        await(() -> typing.getText().toString().isEmpty());
    }

    @Test
    public void strangerLeavingShowsNotice() throws Exception {
        ActivityController<MainActivity> first = open("localhost");
        await(() -> banner(first.get()).getText().toString().startsWith("Waiting"));
        MainActivity second = open("127.0.0.1").get();
        await(() -> second.connection_id > 0);
        // Destroying the first activity ends its connection, which the second shows as one notice
        // row.
        first.pause().stop().destroy();
        await(() -> rows(second).getChildCount() == 1);
        assertEquals("other_chat_messages: " + NOTICE, row(second, 0));
    }

    @Test
    public void refreshEmptiesListAndPairsWithNewStranger() throws Exception {
        MainActivity[] chat = pair();
        send(chat[0], "hi");
        await(() -> rows(chat[0]).getChildCount() == 1);
        refresh(chat[0], "localhost");
        // Checked without waiting: the refresh resets the id and empties the list at once.
        assertEquals(0, chat[0].connection_id);
        assertEquals(0, rows(chat[0]).getChildCount());
        await(() -> rows(chat[1]).getChildCount() == 2);
        assertEquals("other_chat_messages: " + NOTICE, row(chat[1], 1));
        await(() -> banner(chat[0]).getText().toString().startsWith("Waiting"));
        refresh(chat[1], "127.0.0.1");
        // Id 2 is the second pairing the server has made; chat[0] waits while chat[1], refreshing,
        // asks again and joins it.
        await(() -> chat[0].connection_id == 2 && chat[1].connection_id == 2);
    }

    @Test
    public void backOrOptionsItemLeaves() throws Exception {
        MainActivity[] chat = pair();
        chat[0].onBackPressed();
        assertTrue(chat[0].isFinishing());
        await(() -> rows(chat[1]).getChildCount() == 1);
        refresh(chat[1], "127.0.0.1");
        // Another spelling of the host gives the third activity a socket of its own.
        MainActivity third = open("LOCALHOST").get();
        await(() -> third.connection_id == 2);
        third.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(third.isFinishing());
        // chat[1]'s refresh emptied its list, so the new notice is row 0 again.
        await(() -> rows(chat[1]).getChildCount() == 1 && row(chat[1], 0).endsWith(NOTICE));
    }
}
