/*
 * Stand-in for the app's server, which cannot be had: a small working HTTP server on the loopback
 * address that answers the endpoints the app calls (accounts, catalogue, codes, EPUB download,
 * synchronization) and serves the category and cover images. Its state lives in memory, seeded
 * from the files in stubs/server/data (system property standin.data); every answer is computed
 * from that state and the request.
 */
package ca.dalviro.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String DENIED = "Authorization has been denied for this request.";
    private static final String[] MARKING_FULL = {"id", "AccountId", "bookID", "CharIndexStart", "CharIndexEnd",
            "type", "textLength", "syncGuid", "groupId", "chapter", "chapterId", "selectionOuterHtml",
            "selectionInnerHtml", "Timestamp", "SyncIsRemoved", "selectionParentOuterHtml", "content", "color", "note",
            "section", "subsection1", "subsection2", "ignoreParentChildRelationship"};
    private static final String[] HISTORY_SYNC = {"AccountId", "bookID", "chapter", "chapterId", "actionType",
            "Timestamp", "syncIsRemoved", "syncGuid"};
    private static final String[] HISTORY_FULL = {"id", "AccountId", "bookID", "actionType", "syncGuid", "groupId",
            "chapter", "chapterId", "Timestamp", "SyncIsRemoved"};

    static final class Book {
        int id, productId, categoryId;
        String title, author, publisher, description, version, bookVersion, parent, date, bookIdentifier, cover, epub;
        boolean featured, locked, isNew;
    }

    static final class Category {
        int id;
        String name, nameFr, image, image2, color;
    }

    static final class Owned {
        int productId;
        String datePurchased;
        Integer accountCodeId;
    }

    static final class AccountCode {
        int id, productId, bookId;
        String date, startDate, endDate;
    }

    static final class Code {
        String code;
        int productId, days;
        transient Account usedBy;
    }

    /**
     * A marking or reading history as stored: its fields under lower-case keys, read from whatever
     * key case the client sends; answered in the key sets below (the app's SyncMarking and SyncEPub
     * read the sync answer, DownloadAlreadyDownloadedBookController the full one).
     */
    static final class Rec {
        int id;
        long changed;
        Map<String, JsonElement> f;
    }

    static final class Account {
        int userId, accountId, accountApplicationId;
        String email, password, firstName, lastName;
        List<Owned> books = new ArrayList<>();
        List<JsonObject> markings = new ArrayList<>(), histories = new ArrayList<>();
        transient Map<String, Rec> markingRecs = new LinkedHashMap<>(), historyRecs = new LinkedHashMap<>();
        transient List<AccountCode> codes = new ArrayList<>();
        transient Map<Integer, Integer> downloads = new HashMap<>();
        transient JsonElement syncAccount = JsonNull.INSTANCE;

        Owned owned(int productId) {
            for (Owned o : books) if (o.productId == productId) return o;
            return null;
        }
    }

    static final class Epub {
        byte[] zip;
        String opfDir, spine, manifest, navFile, tocHtml;
    }

    private final File data;
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final List<Category> categories;
    private final List<Account> accounts;
    private final List<Code> codes;
    private final Map<String, Epub> epubs = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private int nextId = 1000;

    private StandInServer(int port) throws IOException {
        data = new File(System.getProperty("standin.data", "stubs/server/data"));
        for (Book b : this.<List<Book>>load("books.json", new TypeToken<List<Book>>() { }.getType())) {
            books.put(b.productId, b);
            if (!epubs.containsKey(b.epub)) epubs.put(b.epub, buildEpub(new File(data, b.epub)));
        }
        categories = load("categories.json", new TypeToken<List<Category>>() { }.getType());
        accounts = load("accounts.json", new TypeToken<List<Account>>() { }.getType());
        codes = load("codes.json", new TypeToken<List<Code>>() { }.getType());
        for (Account a : accounts) {
            for (JsonObject m : a.markings) upsert(a.markingRecs, m, time(m.get("Timestamp").getAsString()));
            for (JsonObject h : a.histories) upsert(a.historyRecs, h, time(h.get("Timestamp").getAsString()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiBase() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.apiBase());
    }

    // ---------------------------------------------------------------- data

    private <T> T load(String name, Type type) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(data, name).toPath()), StandardCharsets.UTF_8)) {
            return GSON.fromJson(JsonParser.parseReader(r), type); // the lenient parser skips the header comment
        }
    }

    /** Zips an EPUB source folder (mimetype first, stored) and reads the fields the app keeps about it. */
    private static Epub buildEpub(File dir) throws IOException {
        Epub e = new Epub();
        String opfPath = attr(read(new File(dir, "META-INF/container.xml")), "full-path");
        String opf = read(new File(dir, opfPath));
        e.opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
        e.spine = element(opf, "spine");
        e.manifest = element(opf, "manifest");
        Matcher nav = Pattern.compile("<item\\b[^>]*properties=\"[^\"]*\\bnav\\b[^>]*>").matcher(e.manifest);
        e.navFile = nav.find() ? attr(nav.group(), "href") : "";
        e.tocHtml = e.navFile.isEmpty() ? "" : element(read(new File(dir, e.opfDir + e.navFile)), "nav");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir.toPath())) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            for (Path p : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
            }
        }
        e.zip = bytes.toByteArray();
        return e;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The text of the first element with this name, its tags included. */
    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name);
        int end = xml.indexOf("</" + name + ">", start);
        return start < 0 || end < 0 ? "" : xml.substring(start, end + name.length() + 3);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String date(long millis) {
        return format().format(millis);
    }

    /**
     * Millis of a UTC "yyyy-MM-dd'T'HH:mm:ss" (or "yyyy-MM-dd HH:mm:ss") prefix, plus the milliseconds the app's
     * ".SS" writes after it (a count: ".95" is before ".123"); 0 when absent.
     */
    private static long time(String s) {
        try {
            return s == null || s.length() < 19 ? 0 : format().parse(s.substring(0, 19).replace(' ', 'T')).getTime()
                    + (s.matches(".{19}\\.\\d{1,3}") ? Integer.parseInt(s.substring(20)) : 0);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static long time(JsonElement e) {
        return e == null || e.isJsonNull() ? 0 : time(e.getAsString());
    }

    private static String canon(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Stores a received marking or history under its syncGuid, unless the stored copy has a later Timestamp; returns
     * the syncGuid when the received copy is the one now held, else null.
     */
    private String upsert(Map<String, Rec> recs, JsonObject o, long changed) {
        Map<String, JsonElement> f = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) f.put(canon(e.getKey()), e.getValue());
        JsonElement guid = f.get("syncguid");
        if (guid == null || guid.isJsonNull()) return null;
        Rec r = recs.get(guid.getAsString());
        if (r == null) {
            r = new Rec();
            r.id = ++nextId;
            recs.put(guid.getAsString(), r);
        } else if (time(r.f.get("timestamp")) > time(f.get("timestamp"))) {
            return null;
        }
        r.f = f;
        r.changed = changed;
        return guid.getAsString();
    }

    private static JsonObject emit(Rec r, String[] names) {
        JsonObject o = new JsonObject();
        for (String n : names) {
            JsonElement v = r.f.get(canon(n));
            if (n.equals("id")) o.addProperty(n, r.id);
            else o.add(n, v == null ? JsonNull.INSTANCE : v);
        }
        return o;
    }

    private static boolean ofBook(Rec r, Book b) {
        JsonElement v = r.f.get("bookid");
        return v != null && !v.isJsonNull() && v.getAsInt() == b.id;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                body = b.toString("UTF-8");
            }
            JsonObject json = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null;
            if (json == null) q.putAll(params(body));
            if (path.startsWith("/images/")) {
                File f = new File(new File(data, "images"), path.substring(8));
                if (!path.substring(8).matches("[a-z0-9._-]+") || !f.isFile()) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String lang = ex.getRequestHeaders().getFirst("Accept-Language");
            boolean fr = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("fr");
            synchronized (this) {
                Account user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                if (path.equals("/api/epub/download")) {
                    Book b = books.get(toInt(q.get("id")));
                    if (b == null) reply(ex, 404, fail("Book not found."));
                    else if (user == null) reply(ex, 401, fail(DENIED));
                    else if (b.locked && user.owned(b.productId) == null) reply(ex, 403, fail("This book is not in your account."));
                    else send(ex, 200, "application/epub+zip", epubs.get(b.epub).zip);
                    return;
                }
                JsonObject answer = route(path, q, json, user, fr);
                if (answer == null) reply(ex, 404, fail("Not found."));
                else if (answer.has("Errors") && answer.getAsJsonObject("Errors").get("MessagesString").getAsString().equals(DENIED)) reply(ex, 401, answer);
                else reply(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, fail(String.valueOf(e)));
        }
    }

    private JsonObject route(String path, Map<String, String> q, JsonObject json, Account user, boolean fr) {
        switch (path) {
            case "/api/account/login": return login(q);
            case "/api/account/register": return register(q);
            case "/api/account/forgotpassword":
                // ResetPasswordDialog compares the message with its email_not_exist (values-fr in French).
                return findAccount(q.get("email")) == null ? fail(fr ? "Cette adresse courriel n'existe pas." : "Email does not exist.") : ok(true);
            case "/api/epub/books": return catalogue(q, user, fr);
            case "/api/epub/booksapps": return booksApps(q, user, fr);
            default: break;
        }
        if (!path.equals("/api/account/changepassword") && !path.equals("/api/epub/addtomybooks")
                && !path.equals("/api/codes/coderedeemapp16") && !path.startsWith("/api/synchronization/")) return null;
        if (user == null) return fail(DENIED);
        switch (path) {
            case "/api/account/changepassword":
                if (!user.password.equals(q.get("oldpassword"))) return fail("Incorrect password.");
                if (empty(q.get("newpassword")) || !q.get("newpassword").equals(q.get("confirmpassword"))) return fail("The passwords do not match.");
                user.password = q.get("newpassword");
                return ok(true);
            case "/api/epub/addtomybooks": return addToMyBooks(q, user);
            case "/api/codes/coderedeemapp16": return redeem(q, user);
            case "/api/synchronization/downloadinitialcontent": {
                JsonArray list = new JsonArray();
                for (Owned o : user.books) list.add(bookJson(books.get(o.productId), user, fr));
                JsonObject result = new JsonObject();
                result.add("Books", list);
                return ok(result);
            }
            case "/api/synchronization/synchronize": return synchronize(json, user);
            case "/api/synchronization/confirmdownloadsuccess": {
                Book b = books.get(toInt(q.get("productid")));
                if (b == null || (b.locked && user.owned(b.productId) == null)) {
                    JsonObject answer = fail("This book is not in your account.");
                    answer.addProperty("IsSuccess", false);
                    return answer;
                }
                Integer count = user.downloads.get(b.productId);
                count = Math.max(0, (count == null ? 0 : count) + ("true".equalsIgnoreCase(q.get("isdownload")) ? 1 : -1));
                user.downloads.put(b.productId, count);
                JsonObject answer = ok(count);
                answer.addProperty("IsSuccess", true);
                return answer;
            }
            case "/api/synchronization/downloadbookcontentanduserdata": {
                Book b = books.get(toInt(q.get("productid")));
                if (b == null || user.owned(b.productId) == null) return fail("This book is not in your account.");
                JsonArray histories = new JsonArray(), markings = new JsonArray();
                for (Rec r : user.historyRecs.values()) if (ofBook(r, b)) histories.add(emit(r, HISTORY_FULL));
                for (Rec r : user.markingRecs.values()) if (ofBook(r, b)) markings.add(emit(r, MARKING_FULL));
                JsonObject result = new JsonObject();
                result.add("EPubHistoryActivities", histories);
                result.add("Markings", markings);
                result.add("Book", bookJson(b, user, fr));
                return ok(result);
            }
            default: return null;
        }
    }

    private JsonObject login(Map<String, String> q) {
        Account a = findAccount(q.get("username"));
        if (a == null || !a.password.equals(q.get("password"))) return fail("Invalid email or password.");
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", token);
        r.addProperty("UserId", a.userId);
        r.addProperty("AccountId", a.accountId);
        r.addProperty("AccountApplicationId", a.accountApplicationId);
        r.addProperty("FirstName", a.firstName);
        r.addProperty("LastName", a.lastName);
        r.addProperty("Email", a.email);
        return ok(r);
    }

    private JsonObject register(Map<String, String> q) {
        String email = q.get("email");
        if (empty(email) || empty(q.get("password"))) return fail("Email and password are required.");
        if (findAccount(email) != null) return fail("Email is already taken.");
        if (!q.get("password").equals(q.get("confirmpassword"))) return fail("The passwords do not match.");
        Account a = new Account();
        for (Account other : accounts) a.userId = Math.max(a.userId, other.userId + 1);
        a.accountId = a.userId + 10;
        a.accountApplicationId = a.userId + 20;
        a.email = email.trim();
        a.password = q.get("password");
        a.firstName = q.get("first");
        a.lastName = q.get("last");
        accounts.add(a);
        JsonObject r = new JsonObject();
        r.addProperty("UserId", a.userId);
        return ok(r);
    }

    private JsonObject catalogue(Map<String, String> q, Account user, boolean fr) {
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", books.size());
        JsonArray cats = new JsonArray();
        for (Category c : categories) cats.add(categoryJson(c, fr));
        o.add("categories", cats);
        o.add("books", page(new ArrayList<>(books.values()), q, user, fr));
        return o;
    }

    private JsonObject booksApps(Map<String, String> q, Account user, boolean fr) {
        String search = q.get("search") == null ? null : q.get("search").trim().toLowerCase(Locale.ROOT);
        List<Book> list = new ArrayList<>();
        for (Book b : books.values()) {
            if (q.containsKey("categoryid") && b.categoryId != toInt(q.get("categoryid"))) continue;
            if (search != null && !(b.title + "\n" + b.author + "\n" + b.publisher + "\n" + b.description)
                    .toLowerCase(Locale.ROOT).contains(search)) continue;
            list.add(b);
        }
        Comparator<Book> order = "date".equalsIgnoreCase(q.get("sortby"))
                ? Comparator.comparing((Book b) -> b.date) : Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT));
        list.sort("descending".equalsIgnoreCase(q.get("sortorder")) ? order.reversed() : order);
        JsonObject r = new JsonObject();
        r.addProperty("totalCount", list.size());
        r.add("books", page(list, q, user, fr));
        return ok(r);
    }

    /** The books of page pageIndex (from 1) of size pageSize; all of them without a pageSize. */
    private JsonArray page(List<Book> list, Map<String, String> q, Account user, boolean fr) {
        int size = q.containsKey("pagesize") ? toInt(q.get("pagesize")) : list.size();
        int from = q.containsKey("pageindex") ? (toInt(q.get("pageindex")) - 1) * size : 0;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(list.size(), from + size); i++) out.add(bookJson(list.get(i), user, fr));
        return out;
    }

    private JsonObject addToMyBooks(Map<String, String> q, Account user) {
        Book b = books.get(toInt(q.get("productid")));
        if (b == null) return fail("Book not found.");
        if (b.locked && user.owned(b.productId) == null) return fail("This book needs a code.");
        if (user.owned(b.productId) == null) {
            Owned o = new Owned();
            o.productId = b.productId;
            o.datePurchased = date(System.currentTimeMillis());
            user.books.add(o);
        }
        return ok(true);
    }

    private JsonObject redeem(Map<String, String> q, Account user) {
        String text = q.get("code") == null ? "" : q.get("code").trim();
        Code code = null;
        for (Code c : codes) if (c.code.equalsIgnoreCase(text)) code = c;
        if (code == null) return fail("The code is not valid.");
        if (code.usedBy != null) return fail("The code has already been used.");
        Book b = books.get(code.productId);
        if (code.productId != toInt(q.get("productid"))) return fail("The code is not valid for this book.");
        long now = System.currentTimeMillis();
        AccountCode ac = null;
        for (AccountCode c : user.codes) if (q.get("accountcodeid") != null && c.id == toInt(q.get("accountcodeid")) && c.productId == b.productId) ac = c;
        long start = now;
        if (ac == null) {
            ac = new AccountCode();
            ac.id = ++nextId;
            ac.productId = b.productId;
            ac.bookId = b.id;
            user.codes.add(ac);
        } else {
            start = Math.max(now, time(ac.endDate)); // a renewal starts when the current access ends
        }
        ac.date = date(now);
        ac.startDate = date(start);
        ac.endDate = date(start + code.days * 86400000L);
        code.usedBy = user;
        Owned o = user.owned(b.productId);
        if (o == null) {
            o = new Owned();
            o.productId = b.productId;
            o.datePurchased = ac.date;
            user.books.add(o);
        }
        o.accountCodeId = ac.id;
        JsonArray list = new JsonArray();
        for (AccountCode c : user.codes) {
            JsonObject j = new JsonObject();
            j.addProperty("Id", c.id);
            j.addProperty("AccountId", user.accountId);
            j.addProperty("ProductId", c.productId);
            j.addProperty("BookId", c.bookId);
            j.addProperty("Date", c.date);
            j.addProperty("StartDate", c.startDate);
            j.addProperty("EndDate", c.endDate);
            Integer n = user.downloads.get(c.productId);
            j.addProperty("NumberOfDownloads", n == null ? 0 : n);
            list.add(j);
        }
        JsonObject r = new JsonObject();
        r.add("AccountCodes", list);
        r.addProperty("StartDate", ac.startDate);
        r.addProperty("EndDate", ac.endDate);
        return ok(r);
    }

    private JsonObject synchronize(JsonObject body, Account user) {
        if (body == null) return fail("The request is empty.");
        long now = System.currentTimeMillis();
        long since = body.has("LastSyncTimestamp") && !body.get("LastSyncTimestamp").isJsonNull()
                ? time(body.get("LastSyncTimestamp").getAsString()) : 0;
        Set<String> received = new HashSet<>();
        if (body.has("Markings") && body.get("Markings").isJsonArray())
            for (JsonElement m : body.getAsJsonArray("Markings")) received.add(upsert(user.markingRecs, m.getAsJsonObject(), now));
        if (body.has("EPubHistoryActivities") && body.get("EPubHistoryActivities").isJsonArray())
            for (JsonElement h : body.getAsJsonArray("EPubHistoryActivities")) received.add(upsert(user.historyRecs, h.getAsJsonObject(), now));
        if (body.has("Account") && body.get("Account").isJsonObject()) user.syncAccount = body.get("Account");
        // Everything of the account changed since the client's last sync (other devices included),
        // except the copies this request itself just sent and the server now holds.
        JsonArray markings = new JsonArray(), histories = new JsonArray();
        for (Map.Entry<String, Rec> e : user.markingRecs.entrySet())
            if (e.getValue().changed >= since && !received.contains(e.getKey())) markings.add(emit(e.getValue(), MARKING_FULL));
        for (Map.Entry<String, Rec> e : user.historyRecs.entrySet())
            if (e.getValue().changed >= since && !received.contains(e.getKey())) histories.add(emit(e.getValue(), HISTORY_SYNC));
        JsonObject r = new JsonObject();
        r.add("Markings", markings);
        r.add("EPubHistoryActivities", histories);
        r.add("Account", user.syncAccount);
        r.addProperty("CurrentSyncTimestamp", date(now));
        return ok(r);
    }

    private JsonObject bookJson(Book b, Account user, boolean fr) {
        Epub e = epubs.get(b.epub);
        Owned owned = user == null ? null : user.owned(b.productId);
        JsonObject o = new JsonObject();
        o.addProperty("booksBookID", b.id);
        o.addProperty("ProductId", b.productId);
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("author", b.author);
        o.addProperty("publisher", b.publisher);
        o.addProperty("version", b.version);
        o.addProperty("bookVersion", b.bookVersion);
        o.addProperty("parent", b.parent);
        o.addProperty("date", b.date);
        o.addProperty("bookIdentifier", b.bookIdentifier);
        o.addProperty("cover", imageUrl(b.cover));
        o.addProperty("locked", b.locked);
        o.addProperty("new", b.isNew);
        o.addProperty("featured", b.featured);
        o.addProperty("fileSize", e.zip.length);
        JsonArray cats = new JsonArray();
        for (Category c : categories) if (c.id == b.categoryId) cats.add(categoryJson(c, fr));
        o.add("categories", cats);
        o.addProperty("contentOpfPath", e.opfDir);
        o.addProperty("spineContent", e.spine);
        o.addProperty("manifestElementContent", e.manifest);
        o.addProperty("tableOfContentHTML", e.tocHtml);
        o.addProperty("tableOfContentEpub30File", e.navFile);
        o.addProperty("isInMyBooks", owned != null);
        o.addProperty("datePurchased", owned == null ? null : owned.datePurchased);
        String last = null;
        if (owned != null) {
            for (Rec r : user.historyRecs.values()) {
                JsonElement t = r.f.get("timestamp");
                if (ofBook(r, b) && t != null && !t.isJsonNull() && t.getAsString().length() >= 19
                        && (last == null || t.getAsString().substring(0, 19).compareTo(last) > 0)) last = t.getAsString().substring(0, 19);
            }
        }
        o.addProperty("lastHistoryActivityDate", last);
        AccountCode ac = null;
        if (owned != null && owned.accountCodeId != null) for (AccountCode c : user.codes) if (c.id == owned.accountCodeId) ac = c;
        o.addProperty("account_code_id", ac == null ? null : ac.id);
        o.addProperty("account_code_start_date", ac == null ? null : ac.startDate);
        o.addProperty("account_code_end_date", ac == null ? null : ac.endDate);
        return o;
    }

    private JsonObject categoryJson(Category c, boolean fr) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", fr ? c.nameFr : c.name);
        o.addProperty("image", imageUrl(c.image));
        o.addProperty("image2", imageUrl(c.image2));
        o.addProperty("color", c.color);
        return o;
    }

    private String imageUrl(String file) {
        return "http://127.0.0.1:" + port() + "/images/" + file;
    }

    private Account findAccount(String email) {
        for (Account a : accounts) if (email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static JsonObject envelope(int errors, String message, JsonElement result) {
        JsonObject e = new JsonObject();
        e.addProperty("ErrorsNumber", errors);
        e.addProperty("MessagesString", message);
        JsonObject o = new JsonObject();
        o.add("Errors", e);
        o.add("Result", result == null ? JsonNull.INSTANCE : result);
        return o;
    }

    private static JsonObject ok(Object result) {
        return envelope(0, "", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
    }

    private static JsonObject fail(String message) {
        return envelope(1, message, null);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Query or form parameters, names in lower case. */
    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").toLowerCase(Locale.ROOT);
            out.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
