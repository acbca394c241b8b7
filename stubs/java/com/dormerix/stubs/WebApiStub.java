// Stand-in for the DormeRix web API (src/main/openapi/dormerix-api.yaml), which can't be had here.
// It serves the calls the timing desk makes on in-memory data loaded from stubs/web-api-data.json.
// Sign-in is a plain stand-in: a device code listed in the data file gets a token.
package com.dormerix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WebApiStub {
    public static final Path DATA_FILE = Path.of("stubs", "web-api-data.json");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Set<String> deviceCodes = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> device code
    private final Map<String, Map<Long, JsonObject>> store = new HashMap<>(); // kind -> id -> object
    private final Map<Long, List<JsonObject>> updates = new HashMap<>(); // event id -> change log
    private final Map<Long, String> updateDeviceCodes = new HashMap<>(); // change id -> the device code that made it
    private String requestDeviceCode; // of the request being served
    private final Set<Long> consumedTimingEvents = new HashSet<>();
    private long nextId = 1000;
    private HttpServer server;

    public WebApiStub() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA_FILE)).getAsJsonObject();
        data.getAsJsonArray("device_codes").forEach(code -> deviceCodes.add(code.getAsString()));
        for (String kind : List.of("events", "segments", "competitors", "vehicles", "entries", "run_results", "penalties", "devices")) {
            Map<Long, JsonObject> objects = new LinkedHashMap<>();
            for (JsonElement e : data.getAsJsonArray(kind)) {
                objects.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
            }
            store.put(kind, objects);
        }
        for (String kind : List.of("classes", "timing_events", "diagnostic_payloads")) {
            store.put(kind, new LinkedHashMap<>());
        }
        for (JsonObject event : store.get("events").values()) {
            for (JsonElement c : event.getAsJsonObject("type").getAsJsonArray("classes")) {
                JsonObject compClass = c.getAsJsonObject();
                JsonObject stored = new JsonObject();
                stored.add("id", compClass.get("id"));
                stored.add("name", compClass.get("name"));
                stored.add("name_short", compClass.get("name_short"));
                store.get("classes").put(compClass.get("id").getAsLong(), stored);
            }
        }
    }

    public WebApiStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new WebApiStub().start(port);
        System.out.println("Web API stand-in on http://127.0.0.1:" + port);
    }

    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement result;
        try {
            synchronized (this) {
                result = route(exchange);
            }
            if (result == null) {
                status = 204;
            }
        } catch (RuntimeException e) {
            status = e instanceof ApiError apiError ? apiError.status : 400; // else a body or parameter it can't read
            JsonObject error = new JsonObject();
            error.addProperty("detail", String.valueOf(e.getMessage()));
            result = error;
        }
        byte[] body = result == null ? new byte[0] : gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = null;
        if (method.equals("POST") || method.equals("PATCH")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
        String route = method + " " + String.join("/", p).replaceAll("/\\d+", "/{id}");
        String deviceCode = exchange.getRequestHeaders().getFirst("Device-Code");
        requestDeviceCode = deviceCode;

        switch (route) {
            case "GET status":
                return object("status", "OK");
            case "GET releases":
                return releasesAfter(query.get("version"));
            case "POST devices/token":
                if (!deviceCodes.contains(deviceCode)) {
                    throw new ApiError(401, "Unknown device code.");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, deviceCode);
                return object("token", token);
            case "GET devices/mine":
                if (!deviceCodes.contains(deviceCode)) {
                    throw new ApiError(401, "Unknown device code.");
                }
                JsonObject devices = new JsonObject();
                devices.add("devices", array(store.get("devices").values()));
                return devices;
            case "POST timing-events":
                // The phone app's side: a start or finish trigger of a phone device.
                return recordTimingEvent(body);
            default:
                break;
        }

        String token = exchange.getRequestHeaders().getFirst("Device-Token");
        if (deviceCode == null || !deviceCode.equals(tokens.get(token))) {
            throw new ApiError(401, "Unknown device code and token.");
        }
        long id = p.length > 1 && p[1].matches("\\d+") ? Long.parseLong(p[1]) : -1;
        long subId = p.length > 3 && p[3].matches("\\d+") ? Long.parseLong(p[3]) : -1;
        switch (route) {
            case "POST diagnostic-payloads":
                return object("id", create("diagnostic_payloads", body, null));
            case "POST scca/membership-status":
                return object("status", sccaStatus(body));
            case "GET events/mine":
                return array(store.get("events").values());
            case "GET events/{id}":
                return get("events", id);
            case "GET events/{id}/updates":
                return updatesAfter(id, query.get("after_id"));
            case "GET events/{id}/entries":
                return byEvent("entries", id);
            case "GET events/{id}/run-results":
                return byEvent("run_results", id);
            case "GET events/{id}/penalties":
                return byEvent("penalties", id);
            case "GET events/{id}/segments":
                return byEvent("segments", id);
            case "POST entries":
                return createLogged("entries", "entry", body, "status", "registered");
            case "PATCH entries/{id}":
                return updateLogged("entries", "entry", id, body);
            case "DELETE entries/{id}":
                return deleteLogged("entries", "entry", id);
            case "POST run-results":
                return createLogged("run_results", "run_result", body);
            case "PATCH run-results/{id}":
                // The desk sends a run result or a penalty whole: a field it cleared is left out.
                return updateLogged("run_results", "run_result", id, body,
                        "entry_id", "comp_class_id", "when", "run_number", "duration_ms", "note", "state", "queue_order");
            case "DELETE run-results/{id}":
                return deleteLogged("run_results", "run_result", id);
            case "POST penalties":
                return createLogged("penalties", "penalty", body);
            case "PATCH penalties/{id}":
                return updateLogged("penalties", "penalty", id, body, "event_id", "entry_id", "run_result_id", "duration_ms", "note", "type");
            case "DELETE penalties/{id}":
                return deleteLogged("penalties", "penalty", id);
            case "POST events/{id}/classes":
                return createClass(id, body);
            case "PATCH events/{id}/classes/{id}":
                return updateClass(id, subId, body);
            case "DELETE events/{id}/classes/{id}":
                return deleteClass(id, subId);
            case "GET competitors/mine":
                return competitors(query);
            case "GET competitors/{id}":
                return competitor(get("competitors", id), query);
            case "GET competitors/{id}/vehicles":
                return vehiclesOf(get("competitors", id).get("id").getAsLong());
            case "GET vehicles/mine":
                return vehiclesOf(null);
            case "GET vehicles/{id}":
                return get("vehicles", id);
            case "POST vehicles":
                return createVehicle(body, query.get("event_id"));
            case "GET timing-events/unconsumed":
                return unconsumedTimingEvents(query.get("after_id"));
            case "PATCH timing-events/{id}":
                return updateTimingEvent(id, body);
            default:
                throw new ApiError(404, "No such call: " + route);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number n) {
            o.addProperty(key, n);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    private static JsonArray array(Iterable<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(o -> array.add(o.deepCopy()));
        return array;
    }

    private JsonObject get(String kind, long id) {
        JsonObject o = store.get(kind).get(id);
        if (o == null) {
            throw new ApiError(404, "Not found.");
        }
        return o;
    }

    private JsonArray byEvent(String kind, long eventId) {
        get("events", eventId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : store.get(kind).values()) {
            if (o.has("event_id") && o.get("event_id").getAsLong() == eventId) {
                found.add(o);
            }
        }
        return array(found);
    }

    // Assigns the next id and stores the object; returns the id.
    private long create(String kind, JsonObject body, String[] defaults) {
        long id = nextId++;
        JsonObject stored = body.deepCopy();
        stored.addProperty("id", id);
        for (int i = 0; defaults != null && i < defaults.length; i += 2) {
            if (!stored.has(defaults[i])) {
                stored.addProperty(defaults[i], defaults[i + 1]);
            }
        }
        store.get(kind).put(id, stored);
        return id;
    }

    private JsonObject createLogged(String kind, String type, JsonObject body, String... defaults) {
        long eventId = body.get("event_id").getAsLong();
        get("events", eventId);
        long id = create(kind, body, defaults);
        log(eventId, type + "_created", id, type + "_create", body);
        return get(kind, id).deepCopy();
    }

    // Changes the fields sent; of a record sent whole, the fields named in wholeRecord that are left out are cleared.
    private JsonObject updateLogged(String kind, String type, long id, JsonObject body, String... wholeRecord) {
        JsonObject stored = get(kind, id);
        long eventId = stored.get("event_id").getAsLong();
        for (String field : wholeRecord) {
            stored.remove(field);
        }
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getKey().equals("id")) {
                stored.add(field.getKey(), field.getValue());
            }
        }
        log(eventId, type + "_updated", id, type + "_update", body);
        return stored.deepCopy();
    }

    private JsonObject deleteLogged(String kind, String type, long id) {
        JsonObject removed = get(kind, id);
        store.get(kind).remove(id);
        log(removed.get("event_id").getAsLong(), type + "_deleted", id, null, null);
        return null;
    }

    private void log(long eventId, String type, long objectId, String dataField, JsonObject data) {
        List<JsonObject> eventUpdates = updates.computeIfAbsent(eventId, k -> new ArrayList<>());
        JsonObject update = new JsonObject();
        update.addProperty("id", nextId);
        updateDeviceCodes.put(nextId++, requestDeviceCode);
        update.addProperty("object_id", objectId);
        update.addProperty("type", type);
        JsonObject updateData = new JsonObject();
        if (dataField != null) {
            JsonObject sent = data.deepCopy();
            sent.remove("id");
            updateData.add(dataField, sent);
        }
        update.add("data", updateData);
        eventUpdates.add(update);
    }

    // The changes after afterId, less those of the device code that asks: a desk has its own already.
    private JsonArray updatesAfter(long eventId, String afterId) {
        get("events", eventId);
        long after = afterId == null ? Long.MIN_VALUE : Long.parseLong(afterId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : updates.getOrDefault(eventId, List.of())) {
            long id = u.get("id").getAsLong();
            if (id > after && !requestDeviceCode.equals(updateDeviceCodes.get(id))) {
                found.add(u);
            }
        }
        return array(found);
    }

    private JsonArray eventClasses(long eventId) {
        return get("events", eventId).getAsJsonObject("type").getAsJsonArray("classes");
    }

    private JsonObject createClass(long eventId, JsonObject body) {
        JsonArray classes = eventClasses(eventId);
        long id = create("classes", body, null);
        JsonObject compClass = get("classes", id).deepCopy();
        compClass.addProperty("is_custom", true);
        classes.add(compClass);
        log(eventId, "comp_class_created", id, "comp_class_create", body);
        return get("classes", id).deepCopy();
    }

    private JsonObject updateClass(long eventId, long classId, JsonObject body) {
        JsonArray classes = eventClasses(eventId);
        JsonObject stored = get("classes", classId);
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            stored.add(field.getKey(), field.getValue());
            for (JsonElement c : classes) {
                if (c.getAsJsonObject().get("id").getAsLong() == classId) {
                    c.getAsJsonObject().add(field.getKey(), field.getValue());
                }
            }
        }
        log(eventId, "comp_class_updated", classId, "comp_class_update", body);
        return stored.deepCopy();
    }

    private JsonObject deleteClass(long eventId, long classId) {
        JsonArray classes = eventClasses(eventId);
        get("classes", classId);
        store.get("classes").remove(classId);
        for (int i = classes.size() - 1; i >= 0; i--) {
            if (classes.get(i).getAsJsonObject().get("id").getAsLong() == classId) {
                classes.remove(i);
            }
        }
        log(eventId, "comp_class_deleted", classId, null, null);
        return null;
    }

    private JsonObject competitor(JsonObject stored, Map<String, String> query) {
        JsonObject competitor = stored.deepCopy();
        if (!"true".equals(query.get("include_last_entry_info"))) {
            competitor.remove("last_entry_info");
        }
        if ("true".equals(query.get("include_vehicles"))) {
            competitor.add("vehicles", vehiclesOf(stored.get("id").getAsLong()));
        }
        return competitor;
    }

    private JsonArray competitors(Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JsonArray competitors = new JsonArray();
        for (JsonObject stored : store.get("competitors").values()) {
            if (competitors.size() < limit) {
                competitors.add(competitor(stored, query));
            }
        }
        return competitors;
    }

    // A competitor's vehicles, or with null the club's own (those of no competitor).
    private JsonArray vehiclesOf(Long competitorId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : store.get("vehicles").values()) {
            Long owner = v.has("competitor_id") ? v.get("competitor_id").getAsLong() : null;
            if (competitorId == null ? owner == null : competitorId.equals(owner)) {
                found.add(v);
            }
        }
        return array(found);
    }

    private JsonObject createVehicle(JsonObject body, String eventId) {
        long id = create("vehicles", body, null);
        if (eventId != null) {
            log(Long.parseLong(eventId), "vehicle_created", id, "vehicle_create", body);
        }
        return get("vehicles", id).deepCopy();
    }

    private JsonArray releasesAfter(String version) {
        List<JsonObject> newer = new ArrayList<>();
        for (JsonElement r : data.getAsJsonArray("releases")) {
            if (compareVersions(r.getAsJsonObject().get("version").getAsString(), version) > 0) {
                newer.add(r.getAsJsonObject());
            }
        }
        newer.sort((a, b) -> compareVersions(b.get("version").getAsString(), a.get("version").getAsString()));
        return array(newer);
    }

    // Dotted versions compared number by number; a version that isn't numbers ("dev...") is older than any.
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : -1;
    }

    private String sccaStatus(JsonObject body) {
        String id = body.has("membership_id") ? body.get("membership_id").getAsString() : "";
        String lastName = body.has("last_name") ? body.get("last_name").getAsString() : "";
        for (JsonElement m : data.getAsJsonArray("scca_members")) {
            JsonObject member = m.getAsJsonObject();
            if (member.get("membership_id").getAsString().equals(id.trim())) {
                return member.get("last_name").getAsString().equalsIgnoreCase(lastName.trim()) ? "VALID" : "INVALID";
            }
        }
        return "INVALID";
    }

    private JsonObject recordTimingEvent(JsonObject body) {
        long deviceId = body.get("device_id").getAsLong();
        get("devices", deviceId);
        JsonObject event = new JsonObject();
        event.addProperty("device_id", deviceId);
        event.add("event_id", body.get("event_id"));
        event.addProperty("when", body.has("when") ? body.get("when").getAsString() : Instant.now().toString());
        long id = create("timing_events", event, null);
        return get("timing_events", id).deepCopy();
    }

    private JsonArray unconsumedTimingEvents(String afterId) {
        long after = afterId == null ? Long.MIN_VALUE : Long.parseLong(afterId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : store.get("timing_events").values()) {
            long id = e.get("id").getAsLong();
            if (id > after && !consumedTimingEvents.contains(id)) {
                found.add(e);
            }
        }
        return array(found);
    }

    private JsonObject updateTimingEvent(long id, JsonObject body) {
        JsonObject event = get("timing_events", id);
        if (body.has("is_consumed") && body.get("is_consumed").getAsBoolean()) {
            consumedTimingEvents.add(id);
        } else {
            consumedTimingEvents.remove(id);
        }
        return event.deepCopy();
    }
}
