/*
 * Stand-in for the company server's database (part of the backend stand-in, see Backend.java):
 * a folder of JSON files, one per table (<Table>.json, an array of objects), read at each request
 * and written back on uploads; files live under files/.
 */
package com.brirelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class Data {
    private final Path dir;

    Data(Path dir) {
        this.dir = dir;
    }

    List<JSONObject> rows(String table) throws IOException, JSONException {
        List<JSONObject> rows = new ArrayList<>();
        Path file = dir.resolve(table + ".json");
        if (Files.exists(file)) {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++)
                rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    List<String> tables() throws IOException {
        List<String> tables = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files)
                tables.add(file.getFileName().toString().replace(".json", ""));
        }
        return tables;
    }

    List<JSONObject> rows(String table, Predicate<JSONObject> filter) throws IOException, JSONException {
        List<JSONObject> rows = rows(table);
        rows.removeIf(filter.negate());
        return rows;
    }

    void save(String table, List<JSONObject> rows) throws IOException, JSONException {
        // One row a line
        StringBuilder json = new StringBuilder("[\n");
        for (JSONObject row : rows)
            json.append(json.length() > 2 ? ",\n" : "").append(row);
        Files.write(dir.resolve(table + ".json"), json.append("\n]\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject find(String table, String key, long id) throws IOException, JSONException {
        return find(rows(table), key, id);
    }

    static JSONObject find(List<JSONObject> rows, String key, long id) {
        for (JSONObject row : rows)
            if (num(row, key) == id)
                return row;
        return null;
    }

    static long num(JSONObject row, String key) {
        return row.optLong(key, 0);
    }

    static boolean in(JSONObject row, String key, Set<Long> ids) {
        return row.has(key) && !row.isNull(key) && ids.contains(num(row, key));
    }

    static Set<Long> ids(List<JSONObject> rows, String key) {
        Set<Long> ids = new java.util.HashSet<>();
        for (JSONObject row : rows)
            ids.add(num(row, key));
        return ids;
    }

    static long next(List<JSONObject> rows, String key) {
        long max = 0;
        for (JSONObject row : rows)
            max = Math.max(max, num(row, key));
        return max + 1;
    }

    /**
     * Stores an uploaded row: an id above 0 updates (or adds) that row, any other gets a new id.
     * Local dates (yyyy-MM-dd HH:mm:ss) are kept in the server's form (yyyy-MM-dd'T'HH:mm:ss), and
     * a table that versions its rows gives the row the next RecordVersion. The Base64 members named
     * in files are stored as files.
     */
    JSONObject upsert(String table, String key, JSONObject body, String... files) throws IOException, JSONException {
        List<JSONObject> rows = rows(table);
        long id = num(body, key);
        JSONObject row = id > 0 ? find(rows, key, id) : null;
        if (row == null) {
            if (id <= 0)
                id = next(rows, key);
            row = new JSONObject();
            rows.add(row);
        }
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Object value = body.get(name);
            if (value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))
                value = ((String) value).replace(' ', 'T');
            row.put(name, value);
        }
        row.put(key, id);
        for (JSONObject other : rows) {
            if (other != row && other.has("RecordVersion")) {
                row.put("RecordVersion", next(rows, "RecordVersion"));
                break;
            }
        }
        for (String name : files)
            storeFile(row, name, String.format("%s%d-%s.jpg", table, id, name));
        save(table, rows);
        return row;
    }

    Path file(String name) {
        return dir.resolve("files").resolve(name);
    }

    /**
     * Moves a Base64 member of the row into files/name; the row keeps the name under key + "File".
     */
    void storeFile(JSONObject row, String key, String name) throws IOException, JSONException {
        if (!row.has(key))
            return;
        Files.createDirectories(dir.resolve("files"));
        Files.write(file(name), Base64.getDecoder().decode(row.optString(key)));
        row.remove(key);
        row.put(key + "File", name);
    }
}
