/*
 * Holds the catalog model and its I/O. Item is filled from server JSON or from a length-prefixed
 * binary stream, and save() writes it back to JSON. Network reads go through fetch(), which
 * accepts only https to a fixed host list, applies timeouts and caps the body at 5,000,000 bytes;
 * get() and parse() build on it. search() ranks items in memory, and seasons() expands an episode
 * string into sorted maps.
 */
package dev.jalledor.cinematv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    static String base = "https://catalog.example";

    static class Item {
        int tmdb;
        String title = "", original = "", id = "", year = "", genres = "", rating = "", poster = "", back = "",
                desc = "", full = "", episodes = "", type = "series", trailer = "";
        int count;
        Item() {}

        Item(JSONObject object) {
            title = str(object, "name");
            original = str(object, "original");
            tmdb = object.optInt("tmdb");
            id = str(object, "id");
            year = str(object, "year");
            rating = str(object, "imdbRating");
            poster = str(object, "poster");
            back = str(object, "background");
            desc = str(object, "description");
            type = str(object, "type");
            full = str(object, "full");
            trailer = str(object, "trailer");
            // full is kept only when it is exactly 11 letters, digits, underscores or hyphens;
            // anything else clears it.
            if (!full.matches("[A-Za-z0-9_-]{11}")) full = "";
            JSONArray array = object.optJSONArray("genres");
            StringJoiner tags = new StringJoiner("   •   ");
            if (array != null) {
                for (int at = 0; at < Math.min(array.length(), 3); at++) tags.add(array.optString(at));
            }
            genres = tags.toString();
            // At most three genres are joined. With none, the tags key is used instead, which is
            // where save() writes the joined string, so a saved item reloads its genres.
            if (genres.isEmpty()) genres = str(object, "tags");
        }

        /**
         * Uses tmdb when it is positive, else id; for example, type series with tmdb 42 gives
         * series.42.
         */
        String token() { return type + "." + (tmdb > 0 ? tmdb : id); }

        String art(String kind) {
            // Only ids of the form tt followed by digits yield a URL; any other id gives an empty
            // string.
            return id.matches("tt[0-9]+") ? "https://images.metahub.space/" + kind + "/" + id + "/img" : "";
        }

        String image() {
            // A poster starting with / is treated as a path on a fixed image host. An empty poster
            // falls back to art(), and anything else is used as is.
            if (poster.startsWith("/")) return "https://image.tmdb.org/t/p/w342" + poster;
            return poster.isEmpty() ? art("poster/small") : poster;
        }

        String wide() { return back.isEmpty() ? art("background/medium") : back; }

        String facts() {
            StringJoiner line = new StringJoiner("    •    ");
            // Adds only the non-empty parts; for example, rating 7.5, year 2010 and 3 episodes
            // give ★ 7.5 • 2010 • 3 episodes, with wide spacing around each dot.
            if (!rating.isEmpty()) line.add("★ " + rating);
            if (!year.isEmpty()) line.add(year);
            if (!genres.isEmpty()) line.add(genres);
            if (count > 0) line.add(count + " episodes");
            return line.toString();
        }

        JSONObject save() {
            JSONObject object = new JSONObject();
            try {
                // original, count and episodes are not written, and a failing put leaves a partly
                // filled object.
                object.put("name", title).put("tmdb", tmdb).put("id", id).put("year", year)
                        .put("imdbRating", rating).put("poster", poster).put("background", back)
                        .put("description", desc).put("type", type).put("full", full).put("trailer", trailer)
                        .put("tags", genres);
            } catch (Exception ignored) {
            }
            return object;
        }

        boolean series() { return type.equals("series") && full.isEmpty(); }
        String text() { return (title + " " + original).toLowerCase(Locale.ROOT); }
    }

    /**
     * Missing keys and JSON null both become an empty string, never the text null.
     */
    static String str(JSONObject object, String key) { return object.isNull(key) ? "" : object.optString(key, ""); }

    static String read(DataInputStream input) throws IOException {
        int bytes = input.readInt();
        // The length is checked before allocating, so a bad prefix fails here; a stream that ends
        // early fails in readFully.
        if (bytes < 0 || bytes > 1_000_000) throw new IOException();
        if (bytes == 0) return "";
        byte[] text = new byte[bytes];
        input.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    static List<Item> load(InputStream stream) throws IOException {
        List<Item> rows = new ArrayList<>();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(stream))) {
            // Each record holds, in order: an int tmdb; strings title, original, id, year, genres,
            // rating and poster; an int count; and a string episodes. Each string goes through
            // read().
            int count = input.readInt();
            for (int at = 0; at < count; at++) {
                Item item = new Item();
                item.tmdb = input.readInt();
                item.title = read(input);
                item.original = read(input);
                item.id = read(input);
                item.year = read(input);
                item.genres = read(input);
                item.rating = read(input);
                item.poster = read(input);
                item.count = input.readInt();
                item.episodes = read(input);
                rows.add(item);
            }
        }
        return rows;
    }

    static byte[] bytes(InputStream stream, int limit) throws IOException {
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                // Throws as soon as a chunk would push the total past limit, so the result never
                // exceeds it; the stream is closed on every exit.
                if (output.size() + read > limit) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static byte[] fetch(String source) throws IOException {
        URL url = new URL(source);
        List<String> servers = Arrays.asList("catalog.example", "images.metahub.space", "image.tmdb.org",
                "i.ytimg.com", "hugh.cdn.rumble.cloud");
        // Checked before any connection is opened: a non-https URL or an unlisted host throws.
        if (!url.getProtocol().equals("https") || !servers.contains(url.getHost())) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5500);
        connection.setReadTimeout(9500);
        try {
            return bytes(connection.getInputStream(), 5_000_000);
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(new String(fetch(base + path), StandardCharsets.UTF_8));
    }

    static List<Item> parse(JSONArray array) {
        List<Item> rows = new ArrayList<>();
        if (array == null) return rows;
        for (int at = 0; at < array.length(); at++) {
            JSONObject object = array.optJSONObject(at);
            if (object != null) rows.add(new Item(object));
        }
        return rows;
    }

    // Format: "season:episode,episode;season:episode,..."
    static TreeMap<Integer, TreeMap<Integer, String>> seasons(String raw) {
        // Episodes map to empty strings, and both levels sort numerically; for example, 2:3;1:1,2
        // gives season 1 with episodes 1 and 2, then season 2 with 3. A block without a colon or
        // with a non-number throws, and a repeated season replaces the earlier one.
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        if (raw.isEmpty()) return rows;
        for (String block : raw.split(";")) {
            String[] parts = block.split(":");
            TreeMap<Integer, String> values = new TreeMap<>();
            for (String value : parts[1].split(",")) values.put(Integer.valueOf(value), "");
            rows.put(Integer.valueOf(parts[0]), values);
        }
        return rows;
    }

    static List<Item> search(String term, List<Item> source) {
        // Results come in three tiers, each kept in source order: exact title or original, then
        // title prefix, then substring of title plus original. An empty query puts every item in
        // the first two tiers.
        String query = term.toLowerCase(Locale.ROOT).trim();
        List<Item> exact = new ArrayList<>();
        List<Item> starts = new ArrayList<>();
        List<Item> matches = new ArrayList<>();
        for (Item item : source) {
            String name = item.title.toLowerCase(Locale.ROOT);
            if (name.equals(query) || item.original.equalsIgnoreCase(query)) exact.add(item);
            else if (name.startsWith(query)) starts.add(item);
            else if (item.text().contains(query)) matches.add(item);
        }
        exact.addAll(starts);
        exact.addAll(matches);
        return exact;
    }
}
