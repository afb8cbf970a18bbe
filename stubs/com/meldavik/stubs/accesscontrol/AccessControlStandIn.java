// Stand-in for the access-control system that VxPro's access-control integration talks to (job
// 28; AccessControlManagerImpl through IntegrationClient), which can't be had here. It listens on
// a loopback address for the integration protocol: JSON objects, one request after another on a
// connection, each answered with one object whose "Response" holds "Success", "Message" and the
// results. It keeps its doors and alarms in memory: ACSGetAccessPointList and ACSGetAlarmList
// answer them page by page, ACSSetAccessPointCondition sets a door's status and, after its
// RestoreStateTime in seconds, puts the earlier status back. See README.md, stubs/.
//
//   java -cp ... com.meldavik.stubs.accesscontrol.AccessControlStandIn address=127.0.0.1 port=20772 \
//       pagesize=2 "doors=door-1:Front door:0:3:cam-1/video/1;gate-1:Yard gate:2:0" "alarms=alarm-1:Fire panel:2:1"
//
// A door is id:name:type:status[:camera...] (type and status as the protocol numbers them: type
// 0 door, 1 door with reader, 2 gate; status 0 locked, 1 unlocked, 2 opened, 3 closed, ...), an
// alarm id:name:type:state (type 1 alarm, 2 fire; state 0 active, 1 inactive). The device added
// to VxPro (type access_controller) carries this address and port.

package com.meldavik.stubs.accesscontrol;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AccessControlStandIn {
    private static final ObjectMapper JSON = new ObjectMapper().configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

    private final Map<String, ObjectNode> doors = new LinkedHashMap<>();
    private final Map<String, ObjectNode> alarms = new LinkedHashMap<>();
    private final int pageSize;
    private final ScheduledExecutorService restorer = Executors.newSingleThreadScheduledExecutor();

    AccessControlStandIn(Map<String, String> settings) {
        pageSize = Integer.parseInt(settings.getOrDefault("pagesize", "2"));
        for (String door : split(settings.get("doors"))) {
            String[] f = door.split(":");
            ObjectNode node = JSON.createObjectNode().put("Id", f[0]).put("Name", f[1])
                    .put("AccessPointDeviceType", Integer.parseInt(f[2])).put("Status", Integer.parseInt(f[3]));
            ArrayNode cameras = node.putArray("AssociatedCameras");
            for (int i = 4; i < f.length; i++) {
                cameras.add(f[i]);
            }
            doors.put(f[0], node);
        }
        for (String alarm : split(settings.get("alarms"))) {
            String[] f = alarm.split(":");
            alarms.put(f[0], JSON.createObjectNode().put("Id", f[0]).put("Name", f[1])
                    .put("Type", Integer.parseInt(f[2])).put("State", Integer.parseInt(f[3])));
        }
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(";")) {
                if (!item.isBlank()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2) {
                System.err.println("Arguments are name=value: address, port, pagesize, doors, alarms");
                System.exit(2);
            }
            settings.put(kv[0], kv[1]);
        }
        AccessControlStandIn system = new AccessControlStandIn(settings);
        ServerSocket server = new ServerSocket(Integer.parseInt(settings.getOrDefault("port", "20772")), 50,
                InetAddress.getByName(settings.getOrDefault("address", "127.0.0.1")));
        System.out.println("Access-control stand-in on " + server.getLocalSocketAddress() + " with "
                + system.doors.size() + " doors and " + system.alarms.size() + " alarms");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> system.serve(socket), "connection " + socket.getRemoteSocketAddress()).start();
        }
    }

    /** Answers each request object the connection sends, until it closes. */
    private void serve(Socket socket) {
        try (socket; MappingIterator<JsonNode> requests = JSON.readerFor(JsonNode.class).readValues(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            while (requests.hasNextValue()) {
                JsonNode request = requests.nextValue();
                ObjectNode response = answer(request);
                System.out.println(request.path("Request").asText() + " page " + request.path("Command").path("Page").asInt()
                        + " -> " + response.path("Success").asBoolean() + " " + response.path("Message").asText(""));
                out.write(JSON.writeValueAsString(JSON.createObjectNode().set("Response", response)).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("Connection ended: " + e);
        }
    }

    synchronized ObjectNode answer(JsonNode request) {
        ObjectNode response = JSON.createObjectNode();
        String name = request.path("Request").asText();
        int page = Math.max(1, request.path("Command").path("Page").asInt(1));
        switch (name) {
            case "ACSGetAccessPointList":
                return page(response, "AccessPoints", doors, page);
            case "ACSGetAlarmList":
                return page(response, "Alarms", alarms, page);
            case "ACSSetAccessPointCondition":
                JsonNode wanted = request.path("Command").path("AccessPoint");
                ObjectNode door = doors.get(wanted.path("Id").asText());
                if (door == null || !wanted.has("Status")) {
                    return response.put("Success", false).put("Message", "No such access point: " + wanted.path("Id").asText());
                }
                int earlier = door.get("Status").asInt();
                door.put("Status", wanted.get("Status").asInt());
                int restoreAfter = wanted.path("RestoreStateTime").asInt(0);
                if (restoreAfter > 0) {
                    restorer.schedule(() -> restore(door, earlier), restoreAfter, TimeUnit.SECONDS);
                }
                return response.put("Success", true).put("Message", door.get("Id").asText() + " status "
                        + door.get("Status").asInt() + (restoreAfter > 0 ? ", back to " + earlier + " in " + restoreAfter + " s" : ""));
            default:
                return response.put("Success", false).put("Message", "Unknown request " + name);
        }
    }

    private synchronized void restore(ObjectNode door, int status) {
        door.put("Status", status);
        System.out.println(door.get("Id").asText() + " restored to status " + status);
    }

    private ObjectNode page(ObjectNode response, String field, Map<String, ObjectNode> items, int page) {
        List<ObjectNode> all = new ArrayList<>(items.values());
        int pages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        ArrayNode list = response.put("Success", true).put("Page", page).put("Pages", pages).putArray(field);
        all.subList(Math.min(all.size(), (page - 1) * pageSize), Math.min(all.size(), page * pageSize)).forEach(list::add);
        return response;
    }
}
