// Stands in for the Instagram API at https://api.instagram.com/v1 that jInstagram calls for the instagram readers:
// users (one of them "self" for the token), follows, tags, locations and media held in memory, answered as
// {"meta":{"code":200},"data":...,"pagination":{"next_url":...}} pages of two; a bad token gets an error meta.
package com.mirotro.datapipeline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * handle checks the access_token, splits the path after /v1/ into segments and picks the matching
 * route. Each route filters the fixed users, places and media built in the constructor and wraps
 * the result through ok, page or error, and the HTTP status is read back from the reply's meta
 * code. Media lists are reversed before paging. page treats the cursor parameter as a plain index
 * into the list, so for a three-item list the first next_url ends in cursor=2. Created times are
 * fixed, one hour apart by position in the media list.
 */
public final class InstagramStub implements HttpHandler {

    public static final String TOKEN = "stub-token";
    private static final String BASE = "https://api.instagram.com/v1";
    private static final int PAGE_SIZE = 2;

    private static final class User {
        final String id, username, fullName;
        final List<String> follows;

        User(String id, String username, String fullName, String... follows) {
            this.id = id;
            this.username = username;
            this.fullName = fullName;
            this.follows = Arrays.asList(follows);
        }
    }

    private static final class Place {
        final String id, name;
        final double latitude, longitude;

        Place(String id, String name, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final class Media {
        final String id, userId, caption, placeId;
        final List<String> tags, likes;
        final String[][] comments; // {user id, text}

        Media(String id, String userId, String caption, String placeId, List<String> tags, List<String> likes, String[]... comments) {
            this.id = id;
            this.userId = userId;
            this.caption = caption;
            this.placeId = placeId;
            this.tags = tags;
            this.likes = likes;
            this.comments = comments;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private final List<Media> media = new ArrayList<Media>(); // oldest first
    private final String selfId = "101";
    private final ObjectMapper json = new ObjectMapper();

    private InstagramStub() {
        add(new User("106", "alice_fan", "Fan of Alice", "101"));
        add(new User("101", "alice", "Alice Adams", "102", "103", "104"));
        add(new User("102", "bob", "Bob Brown", "101"));
        add(new User("103", "carol", "Carol Clark", "101"));
        add(new User("104", "dave", "Dave Dunn", "101"));
        add(new User("105", "erin", "Erin Evans", "101", "102"));
        add(new Place("201", "Alexanderplatz", 52.5219, 13.4132));
        add(new Place("202", "Museum Island", 52.5169, 13.4019));
        add(new Place("0", "Unlisted place", 52.5201, 13.4051));
        add(new Place("203", "Tempelhof Field", 52.4731, 13.4039));
        media.add(new Media("m1", "101", "Tower at night", "201", Arrays.asList("berlin", "tv"), Arrays.asList("102", "103"),
                new String[] {"102", "nice"}, new String[] {"103", "so tall"}));
        media.add(new Media("m2", "101", "Old museum", "202", Arrays.asList("berlin"), Arrays.asList("102")));
        media.add(new Media("m3", "101", "Columns", "202", Arrays.asList("berlin", "museum"), Collections.<String>emptyList(),
                new String[] {"104", "where is this?"}));
        media.add(new Media("m4", "102", "Wall art", "201", Arrays.asList("berlin", "berlinwall"), Arrays.asList("101")));
        media.add(new Media("m5", "103", "Busts", "202", Arrays.asList("museum"), Arrays.asList("101", "102")));
        media.add(new Media("m6", "101", "Runway", "203", Arrays.asList("berlin", "tempelhof"), Collections.<String>emptyList()));
        media.add(new Media("m7", "102", "Square", "201", Arrays.asList("berlin"), Arrays.asList("105")));
        media.add(new Media("m8", "105", "Spot", "0", Arrays.asList("unlisted"), Collections.<String>emptyList()));
        media.add(new Media("m9", "105", null, null, Arrays.asList("unlisted"), Collections.<String>emptyList()));
    }

    private void add(User user) {
        users.put(user.id, user);
    }

    private void add(Place place) {
        places.put(place.id, place);
    }

    public static void start() throws Exception {
        HttpsStub.serve("/v1/", new InstagramStub());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = HttpsStub.decode(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring("/v1/".length()).split("/");
        Object reply;
        if (!TOKEN.equals(query.get("access_token"))) {
            reply = error(400, "OAuthAccessTokenException", "The access_token provided is invalid.");
        } else if (parts.length == 2 && parts[0].equals("users") && parts[1].equals("search")) {
            List<Object> found = new ArrayList<Object>();
            for (User user : users.values()) {
                if (user.username.contains(query.get("q"))) {
                    found.add(userJson(user));
                }
            }
            reply = ok(found, null);
        } else if (parts.length == 2 && parts[0].equals("users") && user(parts[1]) != null) {
            reply = ok(userJson(user(parts[1])), null);
        } else if (parts.length == 4 && parts[0].equals("users") && user(parts[1]) != null && parts[3].equals("recent")) {
            List<Media> found = new ArrayList<Media>();
            for (Media m : media) {
                if (m.userId.equals(user(parts[1]).id)) {
                    found.add(m);
                }
            }
            reply = mediaPage(found, path, query);
        } else if (parts.length == 3 && parts[0].equals("users") && user(parts[1]) != null
                && (parts[2].equals("follows") || parts[2].equals("followed-by"))) {
            User of = user(parts[1]);
            List<Object> found = new ArrayList<Object>();
            for (User user : users.values()) {
                if (parts[2].equals("follows") ? of.follows.contains(user.id) : user.follows.contains(of.id)) {
                    found.add(userJson(user));
                }
            }
            reply = page(found, path, query);
        } else if (parts.length == 2 && parts[0].equals("tags") && parts[1].equals("search")) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (Media m : media) {
                for (String tag : m.tags) {
                    if (tag.startsWith(query.get("q"))) {
                        counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                    }
                }
            }
            List<Object> found = new ArrayList<Object>();
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                found.add(map("name", count.getKey(), "media_count", count.getValue()));
            }
            reply = ok(found, null);
        } else if (parts.length == 4 && parts[0].equals("tags") && parts[3].equals("recent")) {
            List<Media> found = new ArrayList<Media>();
            for (Media m : media) {
                if (m.tags.contains(parts[1])) {
                    found.add(m);
                }
            }
            reply = mediaPage(found, path, query);
        } else if (parts.length == 2 && parts[0].equals("locations") && parts[1].equals("search")) {
            double latitude = Double.parseDouble(query.get("lat"));
            double longitude = Double.parseDouble(query.get("lng"));
            List<Object> found = new ArrayList<Object>();
            for (Place place : places.values()) {
                if (metres(latitude, longitude, place.latitude, place.longitude) <= Double.parseDouble(query.get("distance"))) {
                    found.add(placeJson(place));
                }
            }
            reply = ok(found, null);
        } else if (parts.length == 4 && parts[0].equals("locations") && places.containsKey(parts[1]) && parts[3].equals("recent")) {
            List<Media> found = new ArrayList<Media>();
            for (Media m : media) {
                if (parts[1].equals(m.placeId)) {
                    found.add(m);
                }
            }
            reply = mediaPage(found, path, query);
        } else {
            reply = error(404, "APINotFoundError", "invalid resource " + path);
        }
        Map<?, ?> meta = (Map<?, ?>) ((Map<?, ?>) reply).get("meta");
        HttpsStub.reply(exchange, (Integer) meta.get("code"), "application/json", json.writeValueAsString(reply));
    }

    /** A user by id, or the token's own user for "self"; null if none. */
    private User user(String id) {
        return users.get("self".equals(id) ? selfId : id);
    }

    private static Map<String, Object> ok(Object data, Map<String, Object> pagination) {
        Map<String, Object> reply = map("meta", map("code", 200), "data", data);
        if (pagination != null) {
            reply.put("pagination", pagination);
        }
        return reply;
    }

    private static Map<String, Object> error(int code, String type, String message) {
        return map("meta", map("code", code, "error_type", type, "error_message", message));
    }

    /** Newest first, as the API lists recent media. */
    private Map<String, Object> mediaPage(List<Media> found, String path, Map<String, String> query) throws IOException {
        List<Object> items = new ArrayList<Object>();
        for (int i = found.size() - 1; i >= 0; i--) {
            items.add(mediaJson(found.get(i)));
        }
        return page(items, path, query);
    }

    /** The page starting at the "cursor" parameter; next_url repeats the query (less the token) with the next cursor. */
    private static Map<String, Object> page(List<Object> items, String path, Map<String, String> query) throws IOException {
        int from = query.containsKey("cursor") ? Integer.parseInt(query.get("cursor")) : 0;
        int to = Math.min(items.size(), from + PAGE_SIZE);
        Map<String, Object> pagination = map();
        if (to < items.size()) {
            StringBuilder next = new StringBuilder(BASE).append(path.substring("/v1".length())).append('?');
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                if (!parameter.getKey().equals("access_token") && !parameter.getKey().equals("cursor")) {
                    next.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(parameter.getValue(), "UTF-8")).append('&');
                }
            }
            pagination.put("next_url", next.append("cursor=").append(to).toString());
        }
        return ok(items.subList(from, to), pagination);
    }

    private Map<String, Object> userJson(User user) {
        return map("id", user.id, "username", user.username, "full_name", user.fullName,
                "profile_picture", "https://instagram.example/pictures/" + user.id + ".jpg", "bio", "I am " + user.fullName,
                "website", "https://" + user.username + ".example");
    }

    private static Map<String, Object> placeJson(Place place) {
        return map("id", place.id, "name", place.name, "latitude", place.latitude, "longitude", place.longitude);
    }

    private Map<String, Object> mediaJson(Media m) {
        String created = String.valueOf(1500000000 + 3600 * media.indexOf(m));
        User owner = users.get(m.userId);
        Map<String, Object> from = map("id", owner.id, "username", owner.username, "full_name", owner.fullName,
                "profile_picture", "https://instagram.example/pictures/" + owner.id + ".jpg");
        List<Object> comments = new ArrayList<Object>();
        for (int i = 0; i < m.comments.length; i++) {
            User by = users.get(m.comments[i][0]);
            comments.add(map("id", m.id + "-c" + i, "created_time", created, "text", m.comments[i][1],
                    "from", map("id", by.id, "username", by.username, "full_name", by.fullName)));
        }
        List<Object> likes = new ArrayList<Object>();
        for (String id : m.likes) {
            likes.add(userJson(users.get(id)));
        }
        return map("id", m.id, "type", "image", "created_time", created, "link", "https://instagram.example/p/" + m.id,
                "filter", "Normal", "tags", m.tags, "user", userJson(owner), "location", m.placeId == null ? null : placeJson(places.get(m.placeId)),
                "caption", m.caption == null ? null : map("id", m.id + "-caption", "created_time", created, "text", m.caption, "from", from),
                "comments", map("count", comments.size(), "data", comments),
                "likes", map("count", likes.size(), "data", likes),
                "images", map("low_resolution", image(m, 320), "thumbnail", image(m, 150), "standard_resolution", image(m, 640)),
                "users_in_photo", Collections.emptyList());
    }

    private static Map<String, Object> image(Media m, int size) {
        return map("url", "https://instagram.example/pictures/" + m.id + "_" + size + ".jpg", "width", size, "height", size);
    }

    /** Great-circle distance in metres. */
    private static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }
}
