/*
 * Stand-in for the fare API behind StringCreator.apiURL and StringCreator.siteURL, which can't be
 * had here. A small HTTP server on 127.0.0.1 answering autocomplete/{term}, validate,
 * voortgangjson/{sid}.json and json/{sid}.json. Every answer is computed from the request and the
 * plain data file beside this one (airports, airlines, sellers and a daily timetable).
 */
package fareapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nl.quabeno.lowcost.util.StringCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FareApiStub {

    /** The app reads its two base addresses from these system properties. */
    public static final String API_PROPERTY = "lowcost.apiURL";
    public static final String SITE_PROPERTY = "lowcost.siteURL";

    private static final String DATA_FILE = "stubs/fareapi/fareapi-data.txt";
    private static final DateTimeFormatter SEGMENT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final int MIN_LAYOVER = 45;
    private static final int MAX_LAYOVER = 360;

    private static final class Airport {
        String code;
        String city;
        String name;

        String label() {
            return city + " " + name + " (" + code + ")";
        }
    }

    private static final class Seller {
        String code;
        String name;
        int polls;
        /** Null for a seller that gives a link, without a price, to trips with one of its airlines. */
        Integer markup;
        Set<String> airlines;
        String address;

        boolean sells(Set<String> codes) {
            return airlines.contains("*") || airlines.containsAll(codes);
        }
    }

    private static final class Flight {
        String number;
        String from;
        String to;
        int departure;
        int minutes;
        int fare;
    }

    private static final class Segment {
        final Flight flight;
        final LocalDateTime departure;

        Segment(Flight flight, LocalDateTime departure) {
            this.flight = flight;
            this.departure = departure;
        }

        LocalDateTime arrival() {
            return departure.plusMinutes(flight.minutes);
        }
    }

    private static final class Search {
        final List<String[]> legs = new ArrayList<>();
        final List<LocalDate> dates = new ArrayList<>();
        int passengers;
        int polls;
    }

    private final Map<String, Airport> airports = new LinkedHashMap<>();
    private final Map<String, String> airlines = new LinkedHashMap<>();
    private final List<Seller> sellers = new ArrayList<>();
    private final List<Flight> flights = new ArrayList<>();
    private final Map<String, Search> searches = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in once per JVM and points the app's base addresses at it.
     *
     * @return the stand-in's base address
     */
    public static synchronized String start() throws IOException {
        String url = System.getProperty(API_PROPERTY);
        if (url != null) {
            return url;
        }
        FareApiStub stub = new FareApiStub(Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", stub::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty(API_PROPERTY, url);
        System.setProperty(SITE_PROPERTY, url);
        return url;
    }

    private FareApiStub(List<String> lines) {
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "airport":
                    Airport airport = new Airport();
                    airport.code = f[1];
                    airport.city = f[2];
                    airport.name = f[3];
                    airports.put(airport.code, airport);
                    break;
                case "airline":
                    airlines.put(f[1], f[2]);
                    break;
                case "seller":
                    Seller seller = new Seller();
                    seller.code = f[1];
                    seller.name = f[2];
                    seller.polls = Integer.parseInt(f[3]);
                    seller.markup = f[4].equals("-") ? null : Integer.valueOf(f[4]);
                    seller.airlines = new HashSet<>(Arrays.asList(f[5].split(" ")));
                    seller.address = f[6];
                    sellers.add(seller);
                    break;
                case "flight":
                    Flight flight = new Flight();
                    flight.number = f[1];
                    flight.from = f[2];
                    flight.to = f[3];
                    flight.departure = Integer.parseInt(f[4]);
                    flight.minutes = Integer.parseInt(f[5]);
                    flight.fare = Integer.parseInt(f[6]);
                    flights.add(flight);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = null;
        int status = 200;
        try {
            if (path.startsWith("/autocomplete/")) {
                body = autocomplete(URLDecoder.decode(path.substring("/autocomplete/".length()), "UTF-8"));
            } else if (path.equals("/validate") && exchange.getRequestMethod().equals("POST")) {
                body = validate(new JSONObject(read(exchange.getRequestBody()))).toString();
            } else if (path.startsWith("/voortgangjson/") && path.endsWith(".json")) {
                body = progress(searches.get(sessionId(path)));
            } else if (path.startsWith("/json/") && path.endsWith(".json")) {
                body = results(searches.get(sessionId(path)));
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        if (body == null) {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static String sessionId(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
    }

    /** Airports with a word in their code, city or name that starts with the term, ignoring case. */
    private List<String> matching(String term) {
        List<String> labels = new ArrayList<>();
        String lower = term.trim().toLowerCase(Locale.ENGLISH);
        for (Airport airport : airports.values()) {
            String words = " " + airport.label().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9 ]", " ");
            if (!lower.isEmpty() && words.contains(" " + lower)) {
                labels.add(airport.label());
            }
        }
        return labels;
    }

    private String autocomplete(String term) throws JSONException {
        JSONArray completions = new JSONArray();
        for (String label : matching(term)) {
            completions.put(new JSONObject().put("completion", label));
        }
        return completions.toString();
    }

    /** The known airport the text names as "XXX", "Name (XXX)" or "XXX - Name", or null. */
    private Airport resolve(String text) {
        try {
            return airports.get(StringCreator.getAirportCode(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Code 2 or 3 for an unknown departure or arrival, 21 or 22 with similar airports (those that
     * match the text's first three letters) as suggestions.
     */
    private JSONObject unknownAirport(String text, int legIndex, int plainCode, int suggestionCode)
            throws JSONException {
        List<String> similar = matching(text.trim().substring(0, Math.min(3, text.trim().length())));
        if (similar.isEmpty()) {
            return new JSONObject().put("statusCode", plainCode);
        }
        return new JSONObject().put("statusCode", suggestionCode).put("legIndex", legIndex)
                .put("suggestions", new JSONArray(similar));
    }

    private JSONObject validate(JSONObject request) throws JSONException {
        Search search = new Search();
        JSONArray legs = request.getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.getJSONObject(i);
            Airport from = resolve(leg.getString("from"));
            if (from == null) {
                return unknownAirport(leg.getString("from"), i, 2, 21);
            }
            Airport to = resolve(leg.getString("to"));
            if (to == null) {
                return unknownAirport(leg.getString("to"), i, 3, 22);
            }
            if (from == to) {
                return new JSONObject().put("statusCode", 25);
            }
            search.legs.add(new String[]{from.code, to.code});
            search.dates.add(LocalDate.parse(leg.getString("date")));
        }
        int adults = request.getInt("adults");
        int infants = request.getInt("infants");
        search.passengers = adults + request.getInt("children") + infants;
        if (adults < 1 || search.passengers > 9) {
            return new JSONObject().put("statusCode", 34);
        }
        if (infants > adults) {
            return new JSONObject().put("statusCode", 35);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        searches.put(sid, search);
        return new JSONObject().put("statusCode", 0).put("sid", sid);
    }

    /** Status of a priced seller at the search's current poll: above 0, reaching 10 when done. */
    private static double status(Seller seller, Search search) {
        return Math.min(10.0, 10.0 * search.polls / seller.polls);
    }

    private String progress(Search search) throws JSONException {
        if (search == null) {
            return null;
        }
        synchronized (search) {
            search.polls++;
            JSONArray progress = new JSONArray();
            int target = 0;
            int current = 0;
            for (Seller seller : sellers) {
                if (seller.markup != null) {
                    double status = status(seller, search);
                    progress.put(new JSONObject().put("aanbieder", seller.code).put("status", status));
                    target += 10;
                    current += (int) status;
                }
            }
            return new JSONObject().put("target", target).put("current", current)
                    .put("voortgang", progress).toString();
        }
    }

    /** Direct flights and one-stop connections from one airport to another on a date. */
    private List<List<Segment>> itineraries(String from, String to, LocalDate date) {
        List<List<Segment>> found = new ArrayList<>();
        for (Flight first : flights) {
            if (!first.from.equals(from)) {
                continue;
            }
            Segment leg = new Segment(first, date.atTime(first.departure / 100, first.departure % 100));
            if (first.to.equals(to)) {
                found.add(Arrays.asList(leg));
                continue;
            }
            for (Flight second : flights) {
                if (!second.from.equals(first.to) || !second.to.equals(to)) {
                    continue;
                }
                LocalDateTime departure = leg.arrival().toLocalDate()
                        .atTime(second.departure / 100, second.departure % 100);
                if (departure.isBefore(leg.arrival().plusMinutes(MIN_LAYOVER))) {
                    departure = departure.plusDays(1);
                }
                if (!departure.isAfter(leg.arrival().plusMinutes(MAX_LAYOVER))) {
                    found.add(Arrays.asList(leg, new Segment(second, departure)));
                }
            }
        }
        return found;
    }

    private static JSONArray table(Map<String, String> entries) throws JSONException {
        JSONArray table = new JSONArray();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            table.put(new JSONObject().put(entry.getKey(), entry.getValue()));
        }
        return table;
    }

    private String results(Search search) throws JSONException {
        if (search == null) {
            return null;
        }
        List<List<List<Segment>>> trips = new ArrayList<>();
        trips.add(new ArrayList<>());
        for (int i = 0; i < search.legs.size(); i++) {
            List<List<List<Segment>>> longer = new ArrayList<>();
            for (List<List<Segment>> trip : trips) {
                for (List<Segment> itinerary : itineraries(search.legs.get(i)[0], search.legs.get(i)[1],
                        search.dates.get(i))) {
                    List<List<Segment>> next = new ArrayList<>(trip);
                    next.add(itinerary);
                    longer.add(next);
                }
            }
            trips = longer;
        }

        JSONArray offers = new JSONArray();
        for (List<List<Segment>> trip : trips) {
            JSONObject offer = offer(trip, search);
            if (offer != null) {
                offers.put(offer);
            }
        }

        Map<String, String> sellerNames = new LinkedHashMap<>();
        Map<String, String> airportNames = new LinkedHashMap<>();
        for (Seller seller : sellers) {
            sellerNames.put(seller.code, seller.name);
        }
        for (Airport airport : airports.values()) {
            airportNames.put(airport.code, airport.city + " " + airport.name);
        }
        return new JSONObject().put("airline", table(airlines)).put("aanbieder", table(sellerNames))
                .put("stad", table(airportNames)).put("results", offers).toString();
    }

    /**
     * One trip in the fields the app reads, priced by every seller that is done and sells all its
     * airlines; null when there is no such seller.
     */
    private JSONObject offer(List<List<Segment>> trip, Search search) throws JSONException {
        List<String> unique = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        Set<String> airlineCodes = new HashSet<>();
        List<String> allNumbers = new ArrayList<>();
        int fare = 0;
        for (List<Segment> leg : trip) {
            List<String> legUnique = new ArrayList<>();
            List<String> legNumbers = new ArrayList<>();
            List<String> legMinutes = new ArrayList<>();
            for (Segment segment : leg) {
                Flight flight = segment.flight;
                String airline = flight.number.substring(0, 2);
                legUnique.add(airline + SEGMENT_TIME.format(segment.departure)
                        + SEGMENT_TIME.format(segment.arrival()) + flight.from + flight.to);
                legNumbers.add(flight.number);
                legMinutes.add(String.valueOf(flight.minutes));
                airlineCodes.add(airline);
                allNumbers.add(flight.number);
                fare += flight.fare;
            }
            unique.add(String.join("-", legUnique));
            numbers.add(String.join("-", legNumbers));
            minutes.add(String.join("-", legMinutes));
        }

        List<String> prices = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        JSONArray links = new JSONArray();
        for (Seller seller : sellers) {
            String url = seller.address + "?flights=" + String.join(",", allNumbers);
            if (seller.markup == null) {
                if (!Collections.disjoint(seller.airlines, airlineCodes)) {
                    links.put(new JSONObject().put("code", seller.code).put("url", url));
                }
            } else if (seller.sells(airlineCodes) && status(seller, search) >= 10) {
                int total = Math.round(fare * (100 + seller.markup) / 100f) * search.passengers;
                prices.add(seller.code + "-" + total + "-EUR");
                urls.add(url);
            }
        }
        if (prices.isEmpty()) {
            return null;
        }
        return new JSONObject().put("uniek", String.join("+", unique)).put("aanb", String.join("+", prices))
                .put("URL", String.join(" ", urls)).put("vlnr", String.join("+", numbers))
                .put("vldrel", String.join("+", minutes)).put("a", String.valueOf(search.passengers))
                .put("links", links);
    }
}
