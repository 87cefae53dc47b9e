// Stand-in for the app's chat server, which can't be had here. netty-socketio speaks socket.io; this pairs two clients
// that ask for a stranger and passes their messages, typing and leaving between them.
package com.quavinix.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatServer {
    private final SocketIOServer server;
    private final Map<UUID, SocketIOClient> partners = new HashMap<>();
    private SocketIOClient waiting;
    private int connections;

    public ChatServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        // No websocket upgrade: this server doesn't end the pending poll, so the client's upgrade times out.
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        server.addEventListener("connect_stranger", Object.class, (client, data, ack) -> pair(client));
        server.addEventListener("send_message_stranger", Map.class, (client, data, ack) -> {
            client.sendEvent("stranger_message", Map.of("msg", data.get("msg"), "direction", 0));
            tell(client, "stranger_message", Map.of("msg", data.get("msg"), "direction", 1));
        });
        server.addEventListener("stranger_typing_start", Object.class,
                (client, data, ack) -> tell(client, "is_typing", Map.of("typing", true)));
        server.addEventListener("stranger_typing_stop", Object.class,
                (client, data, ack) -> tell(client, "is_typing", Map.of("typing", false)));
        server.addDisconnectListener(this::leave);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private synchronized void pair(SocketIOClient client) {
        client.sendEvent("connecting_stranger", "Connecting to a stranger..");
        if (waiting == null || waiting == client) {
            waiting = client;
            client.sendEvent("no_stranger", Map.of("msg", "Waiting for a stranger.."));
            return;
        }
        connections++;
        partners.put(client.getSessionId(), waiting);
        partners.put(waiting.getSessionId(), client);
        for (SocketIOClient each : List.of(client, waiting)) {
            each.sendEvent("stranger_connected", Map.of("msg", "You are chatting with a stranger", "connection_id", connections));
        }
        waiting = null;
    }

    private synchronized void tell(SocketIOClient client, String event, Object data) {
        SocketIOClient partner = partners.get(client.getSessionId());
        if (partner != null) {
            partner.sendEvent(event, data);
        }
    }

    private synchronized void leave(SocketIOClient client) {
        if (waiting == client) {
            waiting = null;
        }
        SocketIOClient partner = partners.remove(client.getSessionId());
        if (partner != null) {
            partners.remove(partner.getSessionId());
            partner.sendEvent("stranger_disconnected", "Stranger has left");
        }
    }

    public static void main(String[] args) {
        new ChatServer(Integer.parseInt(args[0])).start();
    }
}
