// Stand-in for the PHP backend that ToiletServiceImpl calls: serves toilets.json (beside this file)
// from memory on 127.0.0.1 and keeps what the app sends for as long as it runs.
package de.weldazo.handicapx.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Each request is base + script + ".php?" + query; a body makes it a POST. Unknown scripts and
 * unknown toilet ids answer 404, unreadable requests 400.
 */
public class BackendServer {

    /** How many toilets pins_near_by_filter_options returns, nearest first. */
    static final int NEAR_BY_LIMIT = 10;

    static class Country {
        long id;
        String code;
        String name;
        String imageName;
    }

    /** One toilet; the field names are those of the app's SendableToilet JSON. */
    static class Rec {
        String id;
        String name;
        String description;
        int isPublic;
        String latitude;
        String longitude;
        String city;
        String country;
        String countryCode;
        String postcode;
        String street;
        String addressLines;
        boolean redactionCheck;
        String open_mo, open_di, open_mi, open_do, open_fr, open_sa, open_so;
        int isEuroKeyRequired;
        int emergencyCallAvailable;
        int automaticDoor;
        int electricWheelChair;
        boolean toBeDeleted;
        String dateCreated;
        String dateEdited;
        // averages of all ratings so far, and their number
        float accessibility, clean, equipment, findability;
        long count;

        float avg() {
            return (accessibility + clean + equipment + findability) / 4;
        }
    }

    static class Comment {
        String id;
        String comment;
        String language;
        String date;
    }

    static class Rating {
        String id;
        float equipment, findability, accessibility, clean;
    }

    static class Data {
        List<Country> countries;
        List<Rec> toilets;
        List<Comment> comments;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final List<String> feedbacks = new ArrayList<>();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                BackendServer.class.getResourceAsStream("toilets.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in with a fresh copy of the data file; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])).baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the app's base URL must be set to; scripts are appended to it. */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback texts received so far, decoded from Base64. */
    public synchronized List<String> feedbacks() {
        List<String> result = new ArrayList<>();
        for (String f : feedbacks) {
            result.add(new String(Base64.getMimeDecoder().decode(f), Charset.defaultCharset()));
        }
        return result;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String script = path.endsWith(".php") ? path.substring(1, path.length() - 4) : "";
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // the app writes bodies in the platform charset
        String body = new String(ex.getRequestBody().readAllBytes(), Charset.defaultCharset());
        String out = null;
        int status = 400;
        try {
            out = answer(script, q, body);
            status = out == null ? 404 : 200;
        } catch (RuntimeException e) {
            // unreadable numbers or bodies
        }
        byte[] bytes = status == 200 ? out.getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Returns the body to send, or null for 404; a bad request throws. */
    private String answer(String script, Map<String, String> q, String body) {
        switch (script) {
            case "get_number_all_toilets_100":
                return Integer.toString(data.toilets.size());
            case "list_of_countries":
                List<Map<String, Object>> countries = new ArrayList<>();
                for (Country c : data.countries) {
                    int n = ofCountry(c).size();
                    if (n > 0) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", c.id);
                        row.put("name", c.name);
                        row.put("toiletCount", Integer.toString(n));
                        row.put("imageName", c.imageName);
                        countries.add(row);
                    }
                }
                return gson.toJson(Collections.singletonMap("array", countries));
            case "list_of_cities":
                Map<String, Integer> cities = new TreeMap<>();
                for (Rec t : ofCountry(countryByName(q.get("country")))) {
                    if (t.city != null && !t.city.isEmpty()) {
                        cities.merge(t.city, 1, Integer::sum);
                    }
                }
                Map<String, List<String>> cityArrays = new LinkedHashMap<>();
                cityArrays.put("cities", new ArrayList<>(cities.keySet()));
                List<String> counts = new ArrayList<>();
                for (Integer n : cities.values()) {
                    counts.add(n.toString());
                }
                cityArrays.put("count", counts);
                return plist(cityArrays);
            case "pins_of_city":
                List<Rec> inCity = new ArrayList<>();
                for (Rec t : ofCountry(countryByName(q.get("country")))) {
                    if (t.city != null && t.city.equals(q.get("city"))) {
                        inCity.add(t);
                    }
                }
                return pins(inCity);
            case "pins_near_by_filter_options":
                final double lat = Double.parseDouble(q.get("lat"));
                final double lng = Double.parseDouble(q.get("long"));
                List<Rec> near = new ArrayList<>(data.toilets);
                near.sort(Comparator.comparingDouble(t -> distance(lat, lng, t)));
                return pins(near.subList(0, Math.min(NEAR_BY_LIMIT, near.size())));
            case "pins_near_by_rectangle_filter_options":
                double lat1 = Double.parseDouble(q.get("lat1"));
                double lat2 = Double.parseDouble(q.get("lat2"));
                double lng1 = Double.parseDouble(q.get("long1"));
                double lng2 = Double.parseDouble(q.get("long2"));
                List<Rec> inside = new ArrayList<>();
                for (Rec t : data.toilets) {
                    double la = Double.parseDouble(t.latitude);
                    double lo = Double.parseDouble(t.longitude);
                    if (la >= Math.min(lat1, lat2) && la <= Math.max(lat1, lat2)
                            && lo >= Math.min(lng1, lng2) && lo <= Math.max(lng1, lng2)) {
                        inside.add(t);
                    }
                }
                return pins(inside);
            case "toiletten_details":
                return details(toilet(q.get("id_details")));
            case "toiletten_comments_output":
                return comments(toilet(q.get("id")), Integer.parseInt(q.get("index")));
            case "toiletten_comment":
                Comment c = gson.fromJson(body, Comment.class);
                Rec commented = toilet(c.id);
                if (commented == null) {
                    return null;
                }
                c.date = now();
                data.comments.add(c);
                return comments(commented, 0);
            case "toiletten_rating":
                Rating r = gson.fromJson(body, Rating.class);
                Rec rated = toilet(r.id);
                if (rated == null) {
                    return null;
                }
                rated.accessibility = (rated.accessibility * rated.count + r.accessibility) / (rated.count + 1);
                rated.clean = (rated.clean * rated.count + r.clean) / (rated.count + 1);
                rated.equipment = (rated.equipment * rated.count + r.equipment) / (rated.count + 1);
                rated.findability = (rated.findability * rated.count + r.findability) / (rated.count + 1);
                rated.count++;
                return "";
            case "submit_feedback":
                feedbacks.add(body);
                return "";
            case "toiletten_edit":
                return edit(gson.fromJson(body, Rec.class));
            default:
                return null;
        }
    }

    private String edit(Rec in) {
        if (in == null) {
            throw new IllegalArgumentException("no toilet in the body");
        }
        Rec t = toilet(in.id);
        if ("NEW".equals(in.id)) {
            long max = 0;
            for (Rec old : data.toilets) {
                max = Math.max(max, Long.parseLong(old.id));
            }
            t = new Rec();
            t.id = Long.toString(max + 1);
            t.dateCreated = now();
            data.toilets.add(t);
        } else if (t == null) {
            return null;
        } else if (in.toBeDeleted) {
            data.toilets.remove(t);
            return "";
        } else {
            t.dateEdited = now();
        }
        // fields the app did not send (e.g. the address parts when no new address was chosen) stay
        t.name = in.name != null ? in.name : t.name;
        t.description = in.description != null ? in.description : t.description;
        t.latitude = in.latitude != null ? in.latitude : t.latitude;
        t.longitude = in.longitude != null ? in.longitude : t.longitude;
        t.city = in.city != null ? in.city : t.city;
        t.countryCode = in.countryCode != null ? in.countryCode : t.countryCode;
        t.postcode = in.postcode != null ? in.postcode : t.postcode;
        t.street = in.street != null ? in.street : t.street;
        t.addressLines = in.addressLines != null ? in.addressLines : t.addressLines;
        t.isPublic = in.isPublic;
        t.redactionCheck = in.redactionCheck;
        t.open_mo = in.open_mo;
        t.open_di = in.open_di;
        t.open_mi = in.open_mi;
        t.open_do = in.open_do;
        t.open_fr = in.open_fr;
        t.open_sa = in.open_sa;
        t.open_so = in.open_so;
        t.isEuroKeyRequired = in.isEuroKeyRequired;
        t.emergencyCallAvailable = in.emergencyCallAvailable;
        t.automaticDoor = in.automaticDoor;
        t.electricWheelChair = in.electricWheelChair;
        // a country first seen in a report joins the country list under the name it came with
        if (in.countryCode != null && countryByCode(in.countryCode) == null) {
            Country c = new Country();
            c.id = data.countries.size() + 1;
            c.code = in.countryCode;
            c.name = in.country != null ? in.country : in.countryCode;
            c.imageName = "NO_FLAG_FOUND";
            data.countries.add(c);
        }
        return "";
    }

    private Rec toilet(String id) {
        for (Rec t : data.toilets) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Country countryByName(String name) {
        for (Country c : data.countries) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    private Country countryByCode(String code) {
        for (Country c : data.countries) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    private List<Rec> ofCountry(Country c) {
        List<Rec> result = new ArrayList<>();
        for (Rec t : data.toilets) {
            if (c != null && c.code.equals(t.countryCode)) {
                result.add(t);
            }
        }
        return result;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat, double lng, Rec t) {
        double la1 = Math.toRadians(lat);
        double la2 = Math.toRadians(Double.parseDouble(t.latitude));
        double dLat = la2 - la1;
        double dLng = Math.toRadians(Double.parseDouble(t.longitude) - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String pins(List<Rec> list) {
        String[] keys = {"koord_lat", "koord_long", "name", "id", "ratings_average", "ratings_count", "public",
                "filter_features", "filter_openhours"};
        Map<String, List<String>> arrays = new LinkedHashMap<>();
        for (String key : keys) {
            arrays.put(key, new ArrayList<String>());
        }
        for (Rec t : list) {
            arrays.get("koord_lat").add(t.latitude);
            arrays.get("koord_long").add(t.longitude);
            arrays.get("name").add(t.name);
            arrays.get("id").add(t.id);
            arrays.get("ratings_average").add(Float.toString(t.avg()));
            arrays.get("ratings_count").add(Long.toString(t.count));
            arrays.get("public").add(Integer.toString(t.isPublic));
            arrays.get("filter_features").add(t.isEuroKeyRequired + "|" + t.emergencyCallAvailable + "|"
                    + t.automaticDoor + "|" + t.electricWheelChair);
            arrays.get("filter_openhours").add(String.join("|", days(t)));
        }
        return plist(arrays);
    }

    private static String[] days(Rec t) {
        String[] days = {t.open_mo, t.open_di, t.open_mi, t.open_do, t.open_fr, t.open_sa, t.open_so};
        for (int i = 0; i < days.length; i++) {
            days[i] = days[i] == null ? "???" : days[i];
        }
        return days;
    }

    /** The values in the order of Toilet.ToiletDetails. */
    private String details(Rec t) {
        if (t == null) {
            return null;
        }
        List<String> d = new ArrayList<>();
        Collections.addAll(d, t.id, t.name, Integer.toString(t.isPublic), t.addressLines, t.latitude, t.longitude);
        Collections.addAll(d, days(t));
        Collections.addAll(d, Integer.toString(t.isEuroKeyRequired), Integer.toString(t.emergencyCallAvailable),
                Integer.toString(t.automaticDoor), Integer.toString(t.electricWheelChair), t.description,
                t.dateCreated, t.redactionCheck ? "1" : "0", Float.toString(t.accessibility),
                Float.toString(t.clean), Float.toString(t.equipment), Float.toString(t.findability),
                Long.toString(t.count), Float.toString(t.avg()), t.dateEdited);
        return plist(Collections.singletonMap("details", d));
    }

    /** The toilet's comments from position index on, text in Base64. */
    private String comments(Rec t, int index) {
        if (t == null) {
            return null;
        }
        List<Comment> list = new ArrayList<>();
        for (Comment c : data.comments) {
            if (c.id.equals(t.id)) {
                Comment out = new Comment();
                out.id = c.id;
                out.comment = Base64.getEncoder().encodeToString(c.comment.getBytes(StandardCharsets.UTF_8));
                out.language = c.language;
                out.date = c.date;
                list.add(out);
            }
        }
        return gson.toJson(Collections.singletonMap("array", list.subList(Math.min(index, list.size()), list.size())));
    }

    /**
     * One tag per line, indented by tabs: the app joins lines ending in a tag, and its parser
     * expects white space between the tags. Line breaks, tabs, markup and non-ASCII characters
     * in values go as character references.
     */
    private static String plist(Map<String, List<String>> arrays) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        for (Map.Entry<String, List<String>> e : arrays.entrySet()) {
            sb.append("\t<key>").append(e.getKey()).append("</key>\n\t<array>\n");
            for (String value : e.getValue()) {
                sb.append("\t\t<string>");
                (value == null ? "" : value).codePoints().forEach(ch -> {
                    if (ch < 32 || ch > 126 || ch == '&' || ch == '<' || ch == '>') {
                        sb.append("&#").append(ch).append(';');
                    } else {
                        sb.appendCodePoint(ch);
                    }
                });
                sb.append("</string>\n");
            }
            sb.append("\t</array>\n");
        }
        return sb.append("</dict>\n</plist>\n").toString();
    }
}
