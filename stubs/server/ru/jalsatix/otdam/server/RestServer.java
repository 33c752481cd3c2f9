// Stand-in for the app's REST server: it keeps everything in memory and serves the tests and the
// start command. It answers the paths of the app's RestClient, SecureRestClient and
// FileRestClient under getUrl(), with JSON made by Gson from the app's model classes.
package ru.jalsatix.otdam.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.jalsatix.otdam.model.*;

/**
 * Start it with {@link #start()}, point the app's clients at {@link #getUrl()}, seed it with the
 * add methods and look at what the app did with the get methods. Secure calls check the body's
 * device by id and pass code and otherwise answer 403 with the header the app's ErrorInterceptor
 * turns into an error. All state is guarded by this object's lock.
 */
public class RestServer {

    private static final String ROOT = "/rest";
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String TEXT = "text/plain;charset=UTF-8";
    private static final String ERROR_HEADER = "X-Application-Error-Code";
    private static final String DEVICE_NOT_FOUND = "device_not_found";
    private static final int MAX_TAGS = 10;

    private static final Type AUTH_REQUEST = new TypeToken<RequestDTO<AuthDTO>>() { }.getType();
    private static final Type PLACE_REQUEST = new TypeToken<RequestDTO<PlaceDTO>>() { }.getType();
    private static final Type MESSAGE_REQUEST = new TypeToken<RequestDTO<MessageDTO>>() { }.getType();
    private static final Type NOTIFY_REQUEST = new TypeToken<RequestDTO<NotifyMessageDTO>>() { }.getType();
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("(?i);\\s*name=\"?file\"?(;|\\s|$)");

    /** An answer: status, content type, body and, for refusals, the application error code. */
    private record Reply(int status, String type, byte[] body, String errorCode) {
        static Reply text(int status, String text) {
            return new Reply(status, TEXT, text.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** Thrown by secure calls whose device is unknown or has another pass code. */
    private static class DeviceNotFound extends RuntimeException { }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<Long, PersonDTO> persons = new LinkedHashMap<>();
    private final Map<String, Long> personIdsByAccount = new HashMap<>();
    private final Map<Long, DeviceDTO> devices = new LinkedHashMap<>();
    private final Map<Long, PlaceDTO> places = new LinkedHashMap<>();
    private final Map<Long, MessageDTO> messages = new LinkedHashMap<>();
    private final Set<Long> readMessageIds = new LinkedHashSet<>();
    private final Map<Long, byte[]> files = new LinkedHashMap<>();
    private final List<TileBatchDTO> tileRequests = new ArrayList<>();
    private long lastPersonId, lastDeviceId, lastPlaceId, lastMessageId, lastFileId;

    private RestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "rest-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(ROOT, this::handle);
        reset();
    }

    /** Binds 127.0.0.1 on a free port. All its threads are daemons, so it never keeps a JVM up. */
    public static RestServer start() throws IOException {
        return start(0);
    }

    /** Binds 127.0.0.1 on the given port, 0 for a free one. */
    public static RestServer start(int port) throws IOException {
        RestServer restServer = new RestServer(port);
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(restServer.server::start, "rest-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return restServer;
    }

    /** The start command: serves on the port given as the only argument (default: a free one). */
    public static void main(String[] args) throws Exception {
        RestServer restServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("REST server stand-in at " + restServer.getUrl());
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets all state; only the administrator, person 1, is left. */
    public synchronized void reset() {
        persons.clear();
        personIdsByAccount.clear();
        devices.clear();
        places.clear();
        messages.clear();
        readMessageIds.clear();
        files.clear();
        tileRequests.clear();
        lastPersonId = lastDeviceId = lastPlaceId = lastMessageId = lastFileId = 0;
        newPerson("Admin", null);
    }

    // ---- seeding and inspection for tests

    public synchronized PersonDTO addPerson(String name, String photo) {
        return copy(newPerson(name, photo));
    }

    public synchronized PlaceDTO addPlace(Long personId, PlaceDTO place) {
        return copy(storePlace(personId, place));
    }

    public synchronized MessageDTO addMessage(Long from, Long to, String text, Long placeId) {
        return copy(storeMessage(from, to, text, placeId));
    }

    /** A new device tied to the person, as after a sign-in. */
    public synchronized DeviceDTO registerDevice(Long personId) {
        DeviceDTO device = updateDevice(new DeviceDTO());
        devices.get(device.getId()).setPersonId(personId);
        device.setPersonId(personId);
        return device;
    }

    public synchronized DeviceDTO getDevice(Long id) {
        return copy(devices.get(id));
    }

    public synchronized PlaceDTO getPlace(Long id) {
        return copy(places.get(id));
    }

    public synchronized List<MessageDTO> getMessages() {
        List<MessageDTO> result = new ArrayList<>();
        messages.values().forEach(message -> result.add(copy(message)));
        return result;
    }

    public synchronized Set<Long> getReadMessageIds() {
        return new LinkedHashSet<>(readMessageIds);
    }

    /** Stores a file as an upload would; returns its id. */
    public synchronized String addFile(byte[] bytes) {
        files.put(++lastFileId, bytes.clone());
        return String.valueOf(lastFileId);
    }

    public synchronized byte[] getFile(String id) {
        byte[] bytes = files.get(parseId(id));
        return bytes == null ? null : bytes.clone();
    }

    public synchronized List<TileBatchDTO> getTileRequests() {
        List<TileBatchDTO> result = new ArrayList<>();
        tileRequests.forEach(batch -> result.add(copy(batch)));
        return result;
    }

    /** The owner's mark on a place: lower-case hex SHA-256 of the person id's decimal digits. */
    public static String authHash(Long personId) {
        if (personId == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(personId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(ROOT.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(exchange.getRequestMethod(), path,
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (DeviceNotFound e) {
                reply = new Reply(403, TEXT, DEVICE_NOT_FOUND.getBytes(StandardCharsets.UTF_8), DEVICE_NOT_FOUND);
            } catch (JsonParseException | IllegalArgumentException e) {
                reply = Reply.text(400, "bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                reply = Reply.text(500, "server error: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.errorCode() != null) {
                exchange.getResponseHeaders().set(ERROR_HEADER, reply.errorCode());
            }
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply route(String method, String path, String contentType, byte[] body) {
        if (method.equals("GET") && path.startsWith("/person/get/")) {
            return json(copy(persons.get(parseId(path.substring("/person/get/".length())))));
        }
        if (method.equals("GET") && path.startsWith("/file/get/")) {
            byte[] bytes = files.get(parseId(path.substring("/file/get/".length())));
            return bytes == null ? Reply.text(404, "no such file") : new Reply(200, "image/jpeg", bytes, null);
        }
        if (!method.equals("POST")) {
            return Reply.text(404, "not found");
        }
        switch (path) {
            case "/device/update":
                return json(updateDevice(read(body, DeviceDTO.class)));
            case "/device/auth":
                return json(authDevice(read(body, AUTH_REQUEST)));
            case "/place/put":
                return json(putPlace(read(body, PLACE_REQUEST)));
            case "/place/get":
                return json(findPlace(read(body, PLACE_REQUEST)));
            case "/place/remove":
                return json(removePlace(read(body, PLACE_REQUEST)));
            case "/tiles/ask":
                return json(askTiles(read(body, TileBatchDTO.class), false));
            case "/tiles/askLightweight":
                return json(askTiles(read(body, TileBatchDTO.class), true));
            case "/tags/ask":
                return json(askTags(read(body, TagsRequestDTO.class)));
            case "/message/put":
                return json(putMessage(read(body, MESSAGE_REQUEST)));
            case "/message/get":
                return json(findMessage(read(body, MESSAGE_REQUEST)));
            case "/message/history":
                return json(messageHistory(read(body, MESSAGE_REQUEST)));
            case "/message/read":
                return json(readMessages(read(body, NOTIFY_REQUEST)));
            case "/file/upload":
                byte[] file = filePart(contentType, body);
                if (file == null) {
                    throw new IllegalArgumentException("no \"file\" part in the multipart body");
                }
                return Reply.text(200, addFile(file));
            default:
                return Reply.text(404, "not found");
        }
    }

    private Reply json(Object value) {
        return new Reply(200, JSON, gson.toJson(value).getBytes(StandardCharsets.UTF_8), null);
    }

    private <T> T read(byte[] body, Type type) {
        T value = gson.fromJson(new String(body, StandardCharsets.UTF_8), type);
        if (value == null) {
            throw new JsonParseException("empty body");
        }
        return value;
    }

    // ---- devices and persons

    private DeviceDTO updateDevice(DeviceDTO sent) {
        DeviceDTO device;
        if (sent.getId() == null || sent.getId() == 0) {
            device = new DeviceDTO();
            device.setId(++lastDeviceId);
            device.setPassCode(UUID.randomUUID().toString());
            devices.put(device.getId(), device);
        } else {
            device = checkDevice(sent);
        }
        device.setRegId(sent.getRegId());
        if (sent.getLatitude() != null && sent.getLongitude() != null) {
            device.setLatitude(sent.getLatitude());
            device.setLongitude(sent.getLongitude());
        }
        if (sent.getTags() != null) {
            device.setTags(new ArrayList<>(sent.getTags()));
        }
        return copy(device);
    }

    private DeviceDTO authDevice(RequestDTO<AuthDTO> request) {
        DeviceDTO device = checkDevice(request.getDevice());
        AuthDTO auth = payload(request);
        if (auth.getToken() == null) {
            device.setPersonId(null);
            return copy(device);
        }
        // The stand-in cannot verify Google id tokens, so a Google token stands for the account.
        String account = auth.getAuthSystem() == AuthDTO.AuthSystem.VK && auth.getAuthId() != null
                ? "VK:" + auth.getAuthId()
                : auth.getAuthSystem() + ":" + auth.getToken();
        PersonDTO person = persons.get(personIdsByAccount.get(account));
        if (person == null) {
            person = newPerson(auth.getUserName(), auth.getUserPhoto());
            personIdsByAccount.put(account, person.getId());
        } else {
            if (auth.getUserName() != null) {
                person.setName(auth.getUserName());
            }
            if (auth.getUserPhoto() != null) {
                person.setPhoto(auth.getUserPhoto());
            }
        }
        device.setPersonId(person.getId());
        return copy(device);
    }

    /** The stored device the request names, when its pass code matches. */
    private DeviceDTO checkDevice(DeviceDTO sent) {
        DeviceDTO stored = sent == null || sent.getId() == null ? null : devices.get(sent.getId());
        if (stored == null || !stored.getPassCode().equals(sent.getPassCode())) {
            throw new DeviceNotFound();
        }
        return stored;
    }

    /** The person the request's device is tied to, or null. */
    private Long personOf(RequestDTO<?> request) {
        return checkDevice(request.getDevice()).getPersonId();
    }

    private PersonDTO newPerson(String name, String photo) {
        PersonDTO person = new PersonDTO();
        person.setId(++lastPersonId);
        person.setName(name);
        person.setPhoto(photo);
        persons.put(person.getId(), person);
        return person;
    }

    // ---- places, tiles and tags

    private boolean putPlace(RequestDTO<PlaceDTO> request) {
        Long personId = personOf(request);
        if (personId == null) {
            return false;
        }
        storePlace(personId, payload(request));
        return true;
    }

    private PlaceDTO findPlace(RequestDTO<PlaceDTO> request) {
        checkDevice(request.getDevice());
        return copy(places.get(payload(request).getId()));
    }

    private boolean removePlace(RequestDTO<PlaceDTO> request) {
        Long personId = personOf(request);
        PlaceDTO place = places.get(payload(request).getId());
        if (personId == null || place == null || !personId.equals(place.getPersonId())) {
            return false;
        }
        places.remove(place.getId());
        return true;
    }

    private PlaceDTO storePlace(Long personId, PlaceDTO sent) {
        PlaceDTO place = copy(sent);
        place.setId(++lastPlaceId);
        place.setPersonId(personId);
        place.setAuthHash(authHash(personId));
        places.put(place.getId(), place);
        return place;
    }

    private TileBatchDTO askTiles(TileBatchDTO asked, boolean lightweight) {
        tileRequests.add(copy(asked));
        double edge = 360 / Math.pow(2, asked.getZoom());
        String filter = asked.getFilter() == null ? null : asked.getFilter().trim();
        long now = System.currentTimeMillis();

        TileBatchDTO answer = new TileBatchDTO();
        answer.setZoom(asked.getZoom());
        answer.setFilter(asked.getFilter());
        for (TileDTO askedTile : asked.getTiles() == null ? Set.<TileDTO>of() : asked.getTiles()) {
            TileDTO tile = new TileDTO(askedTile.getX(), askedTile.getY());
            for (PlaceDTO place : places.values()) {
                if (place.getLatitude() == null || place.getLongitude() == null
                        || Math.floor(place.getLongitude() / edge) != tile.getX()
                        || Math.ceil(place.getLatitude() / edge) != tile.getY()
                        || (place.getExpirationTime() != null && place.getExpirationTime() <= now)
                        || (filter != null && (place.getTags() == null || !place.getTags().contains(filter)))) {
                    continue;
                }
                PlaceDTO found = copy(place);
                if (lightweight) {
                    found.setDescription(null);
                    found.setImages(null);
                }
                tile.getPlaces().add(found);
            }
            answer.getTiles().add(tile);
        }
        return answer;
    }

    private List<String> askTags(TagsRequestDTO request) {
        String typed = withoutHash(request.getTag() == null ? "" : request.getTag().trim());
        TreeSet<String> found = new TreeSet<>();
        for (PlaceDTO place : places.values()) {
            for (String tag : place.getTags() == null ? List.<String>of() : place.getTags()) {
                if (tag != null && withoutHash(tag).regionMatches(true, 0, typed, 0, typed.length())) {
                    found.add(tag);
                }
            }
        }
        List<String> result = new ArrayList<>(found);
        return result.subList(0, Math.min(MAX_TAGS, result.size()));
    }

    private static String withoutHash(String tag) {
        return tag.startsWith("#") ? tag.substring(1) : tag;
    }

    // ---- messages

    private Long putMessage(RequestDTO<MessageDTO> request) {
        Long personId = personOf(request);
        if (personId == null) {
            return null;
        }
        MessageDTO sent = payload(request);
        return storeMessage(personId, sent.getTo(), sent.getText(), sent.getPlaceId()).getId();
    }

    private MessageDTO findMessage(RequestDTO<MessageDTO> request) {
        Long personId = personOf(request);
        MessageDTO message = messages.get(payload(request).getId());
        return message != null && personId != null && isBetween(message, personId) ? copy(message) : null;
    }

    private List<MessageDTO> messageHistory(RequestDTO<MessageDTO> request) {
        Long personId = personOf(request);
        List<MessageDTO> result = new ArrayList<>();
        if (personId != null) {
            messages.values().stream()
                    .filter(message -> isBetween(message, personId))
                    .sorted(Comparator.comparing(MessageDTO::getCreateTime).thenComparing(MessageDTO::getId))
                    .forEach(message -> result.add(copy(message)));
        }
        return result;
    }

    private boolean readMessages(RequestDTO<NotifyMessageDTO> request) {
        Long personId = personOf(request);
        Set<Long> ids = payload(request).getMessagesId();
        for (Long id : ids == null ? Set.<Long>of() : ids) {
            MessageDTO message = messages.get(id);
            if (message != null && personId != null && personId.equals(message.getTo())) {
                readMessageIds.add(id);
            }
        }
        return true;
    }

    private static boolean isBetween(MessageDTO message, Long personId) {
        return personId.equals(message.getFrom()) || personId.equals(message.getTo());
    }

    private MessageDTO storeMessage(Long from, Long to, String text, Long placeId) {
        MessageDTO message = new MessageDTO();
        message.setId(++lastMessageId);
        message.setFrom(from);
        message.setTo(to);
        message.setText(text);
        message.setPlaceId(placeId);
        message.setCreateTime(System.currentTimeMillis());
        messages.put(message.getId(), message);
        return message;
    }

    // ---- helpers

    private static <T> T payload(RequestDTO<T> request) {
        if (request.getPayload() == null) {
            throw new IllegalArgumentException("no payload");
        }
        return request.getPayload();
    }

    /** A deep copy made through JSON, so callers never share stored objects. */
    @SuppressWarnings("unchecked")
    private <T> T copy(T value) {
        return value == null ? null : (T) gson.fromJson(gson.toJson(value), value.getClass());
    }

    private static Long parseId(String id) {
        try {
            return id == null ? null : Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The bytes of the part named "file" of a multipart/form-data body, or null. The boundary
     * comes from the Content-Type header or, when that has none, from the body's first line.
     */
    static byte[] filePart(String contentType, byte[] body) {
        // ISO-8859-1 maps each byte to one char; the leading CRLF makes the first delimiter look
        // like the others, so a char at index i of text is the byte at i - 2 of body.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        Matcher header = BOUNDARY.matcher(contentType == null ? "" : contentType);
        int firstLineEnd = text.indexOf("\r\n", 2);
        String boundary = header.find() ? header.group(1)
                : text.startsWith("\r\n--") && firstLineEnd > 4 ? text.substring(4, firstLineEnd) : null;
        if (boundary == null) {
            return null;
        }
        String delimiter = "\r\n--" + boundary;
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int headersStart = at + delimiter.length();
            int dataStart = text.indexOf("\r\n\r\n", headersStart);
            int next = dataStart < 0 ? -1 : text.indexOf(delimiter, dataStart + 4);
            if (next < 0) {
                return null;
            }
            if (FILE_PART.matcher(text.substring(headersStart, dataStart)).find()) {
                return Arrays.copyOfRange(body, dataStart + 4 - 2, next - 2);
            }
            at = next;
        }
        return null;
    }
}
