/*
 * Runs a chat screen that pairs the user with a stranger over a Socket.IO connection.
 * reConnectChat opens the socket and emits connect_stranger to ask the server for a partner. The
 * listeners registered in onCreate then show status in a banner and store the connection_id the
 * server assigns. They also append incoming messages to chatModelsArray, which chatDataAdapter
 * renders. Every outgoing emit, whether a message or a typing signal, carries that connection_id.
 * A delayed Runnable on the shared handler turns edits in the input field into typing signals, and
 * refresh, back, the menu and destroy each disconnect the socket.
 */
package com.quavinix;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavinix.adapter.ChatDataAdapter;
import com.quavinix.model.ChatModel;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.engineio.client.transports.WebSocket;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Created with the activity on the UI thread, so the typing checker posted here runs on the
     * main looper and can be cancelled from the text watcher.
     */
    Handler handler = new Handler();
    /**
     * Milliseconds between the last non-empty edit and the typing check; the check itself allows
     * 500 ms of slack from this.
     */
    long delay = 1000; // 1seconds after user stops typing
    long last_text_edit = 0;
    TextView status_msg;
    String userId;
    Button send_msg;
    /**
     * Pairing id taken from the stranger_connected payload; sent with every outgoing emit and
     * reset to 0 on refresh.
     */
    int connection_id;
    boolean connected = false;
    ImageButton refreshConnection,chatRoomUser;
    ChatDataAdapter chatDataAdapter;
    EditText messageField;
    TextView istyping;
    String socketToken;
    ProgressBar loadingMessages;
    /**
     * Shared by reference with chatDataAdapter; socket handlers append to it and refresh clears
     * it, each followed by notifyDataSetChanged so the adapter sees the change.
     */
    ArrayList<ChatModel> chatModelsArray;
    RecyclerView chatMessages;
    LinearLayoutManager linearLayoutManager;
    private Socket mSocket;
    WebSocket webSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        send_msg = findViewById(R.id.send_msg);
        messageField = findViewById(R.id.messageField);
        istyping = findViewById(R.id.istyping);
        status_msg = findViewById(R.id.status_msg);
        loadingMessages = findViewById(R.id.loadingMessages);
        chatMessages = findViewById(R.id.messages_view);
        refreshConnection = findViewById(R.id.refreshConnection);
        linearLayoutManager = new LinearLayoutManager(this);
        chatMessages.setLayoutManager(linearLayoutManager);
        chatModelsArray = new ArrayList<>();
        chatDataAdapter = new ChatDataAdapter(this,chatModelsArray,this);
        chatMessages.setAdapter(chatDataAdapter);
        chatMessages.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The list's bottom edge moved up, for example when the soft keyboard shrinks the
                // view. After 100 ms, once the resize has settled, scroll to the newest message.
                // The item-count check avoids scrolling to position -1 on an empty list.
                if (bottom < oldBottom) {
                    chatMessages.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (chatMessages.getAdapter().getItemCount() > 0) {
                                chatMessages.smoothScrollToPosition(
                                        chatMessages.getAdapter().getItemCount() - 1);
                            }

                        }
                    }, 100);
                }
            }
        });
        // mSocket must exist before the listeners below are attached to it, so this call has to
        // come first.
        reConnectChat();

        mSocket.on("connecting_stranger", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                // Socket.IO callbacks arrive off the UI thread, so each handler switches to it
                // before touching views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        // This event's payload is a plain string, unlike the JSON payloads of the
                        // other events; any other type here would throw ClassCastException.
                        String msg = (String) args[0];
                        status_msg.setText(msg);
                        status_msg.setVisibility(View.VISIBLE);
                        status_msg.setBackgroundColor(getResources().getColor(R.color.green));
                    }
                });
            }
        });
        mSocket.on("stranger_connected", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Log.e("stranger_connected",args[0].toString());
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            status_msg.setText(data.getString("msg"));
                            // Stored for all later emits of messages and typing signals, until
                            // refresh resets it.
                            connection_id = data.getInt("connection_id");
                            status_msg.setVisibility(View.VISIBLE);
                            status_msg.setBackgroundColor(getResources().getColor(R.color.green));

                            Handler mainHandler = new Handler();

                            // The green pairing banner hides itself 3000 ms after pairing.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    status_msg.setVisibility(View.GONE);
                                }
                            }, 3000);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        mSocket.on("no_stranger", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Log.e("no_stranger",args[0].toString());
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            status_msg.setText(data.getString("msg"));
                            connected = true;
                            status_msg.setVisibility(View.VISIBLE);
                            status_msg.setBackgroundColor(getResources().getColor(R.color.green));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        mSocket.on("stranger_message", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Log.e("stranger_message",args[0].toString());
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            status_msg.setVisibility(View.GONE);
                            ChatModel item = new ChatModel();
                            // direction becomes the adapter's view type: 0 inflates
                            // my_chat_message, 1 inflates other_chat_messages, and any other value
                            // falls back to my_chat_message.
                            item.setDirection(data.getInt("direction"));
                            item.setId(0);
                            item.setMessage(data.getString("msg"));
                            chatModelsArray.add(item);
                            chatDataAdapter.notifyDataSetChanged();
                            // At least one item was just added, so the last position is never
                            // negative here.
                            chatMessages.getLayoutManager().scrollToPosition(chatDataAdapter.getItemCount()-1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        mSocket.on("stranger_disconnected", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Log.e("stranger_disconnected",args[0].toString());
                        // With the socket closed, the user has to tap refresh to get a new
                        // partner; the local notice below uses direction 1, so it shows in the
                        // other-side layout.
                        mSocket.close();
                        ChatModel item = new ChatModel();
                        item.setDirection(1);
                        item.setId(0);
                        item.setMessage("Refresh to connect to new stranger");
                        chatModelsArray.add(item);
                        chatDataAdapter.notifyDataSetChanged();
                        chatMessages.getLayoutManager().scrollToPosition(chatDataAdapter.getItemCount()-1);
                    }
                });
            }
        });
        mSocket.on("is_typing", new Emitter.Listener() {
            @Override
            public void call(final Object... args){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Log.e("is_typing",args[0].toString());
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            if(data.getBoolean("typing")){
                                istyping.setText("typing..");
                            }else{
                                istyping.setText("");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Only the DONE action sends; returning true marks it consumed, so the keyboard's default
        // DONE handling is skipped.
        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
        final Runnable input_finish_checker = new Runnable() {
            public void run() {
                // Runs once the 1000 ms delay has passed and checks that more than 500 ms have
                // gone by since the last edit. Example: an edit at 10000 ms is checked at about
                // 11000 ms, and 11000 > 10500, so stranger_typing_start is emitted.
                if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                    Log.e("time",String.valueOf(connection_id));
                    JSONObject sendData = new JSONObject();
                    try {
                        sendData.put("connection_id", connection_id);
                        mSocket.emit("stranger_typing_start",sendData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Android calls onTextChanged before afterTextChanged for each edit. Every keystroke
        // therefore first cancels the pending checker and emits stranger_typing_stop, and
        // afterTextChanged then re-arms the checker.
        messageField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                //avoid triggering event when text is empty
                if (editable.length() > 0) {
                    last_text_edit = System.currentTimeMillis();
                    // When sendMessage clears the field the length is 0, so no checker is re-armed
                    // after a send.
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(input_finish_checker);
                JSONObject sendData = new JSONObject();
                try {
                    sendData.put("connection_id", connection_id);
                    mSocket.emit("stranger_typing_stop",sendData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        refreshConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drop the old socket, the pairing id and the shown messages before opening a
                // fresh socket and requesting a new stranger.
                mSocket.disconnect();
                connection_id=0;
                chatModelsArray.clear();
                chatDataAdapter.notifyDataSetChanged();
                reConnectChat();
            }
        });
        send_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }
    /**
     * Builds a new socket from the chat.url system property, or the built-in URL when it is unset,
     * connects it, and emits connect_stranger to request pairing. Each call replaces mSocket.
     */
    public void reConnectChat() {
        try {
            mSocket = IO.socket(System.getProperty("chat.url", "https://chat.example"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mSocket.connect();
        mSocket.emit("connect_stranger", "");
    }
    /**
     * Sends the field's text as JSON tagged with connection_id and content_type 1. Blank or
     * whitespace-only text is not emitted and leaves the field as it is. The message is not added
     * to chatModelsArray here.
     */
    public void sendMessage(){
        if(mSocket!=null) {
            JSONObject sendData = new JSONObject();
            try {
                sendData.put("msg", messageField.getText().toString());
                sendData.put("connection_id", connection_id);
                sendData.put("content_type", 1);
                Log.e("msg",sendData.toString());
                if(messageField.getText().toString().trim().length()>0) {
                    mSocket.emit("send_message_stranger", sendData);
                    // Clearing the field fires the text watcher, which emits stranger_typing_stop
                    // and, because the text is empty, does not re-arm the checker.
                    messageField.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item disconnects the socket and closes the screen.
        mSocket.disconnect();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects whenever the activity is destroyed, including after the finish() calls in
        // the menu and back handlers.
        mSocket.disconnect();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mSocket.disconnect();
        finish();
    }
}
