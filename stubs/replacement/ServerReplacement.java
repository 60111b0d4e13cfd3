// Stand-in replacement for the app's server (the "wa-erp" backend) and for the weather service
// (weather_mini), served on 127.0.0.1. All state is kept per instance.
package replacement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerReplacement {

    private static final String MOBILE = "/wa-erp/mobile";
    private static final String UPLOAD = "/wa-erp/upload/";
    /** A 1x1 PNG: the default avatar and the picture of seed items that name "default.png". */
    private static final String DEFAULT_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    /** One option of the place, skill or news tree. */
    private static final class Option {
        String id, parentid, code, name;
    }

    private static final class User {
        String id, tel, pwd, name, idcard, usertype, place, skill, company, img;
    }

    private static final class Entry {
        String id, list, title, content, publish, place, skill, userId;
        final List<String> imgs = new ArrayList<>();
        final List<JSONObject> comments = new ArrayList<>();
        final Set<String> praisedBy = new LinkedHashSet<>();
    }

    private static final class Part {
        String name, filename;
        byte[] bytes;
    }

    private static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        String base;

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    private static final class Bin {
        final byte[] bytes;
        final String type;

        Bin(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Random random = new SecureRandom();
    private boolean log;

    private final Map<String, List<Option>> trees = new HashMap<>(); // "place", "skill", "business"
    private final Map<String, Map<String, String>> names = new HashMap<>(); // tree -> code -> name
    private final Map<String, List<Entry>> lists = new LinkedHashMap<>(); // "knowledge", "inform/news", ...
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>(); // phone -> code
    private final Map<String, Bin> files = new HashMap<>(); // path -> bytes
    private JSONObject weather;
    private String latestVersion, latestDescribe, latestApk;
    private int nextEntryId = 1, nextUserId = 1001, nextOptionId = 1, codesSent;

    private ServerReplacement(int port) throws IOException {
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-replacement");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a replacement on 127.0.0.1; port 0 picks a free port. */
    public static ServerReplacement start(int port) {
        try {
            return new ServerReplacement(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server replacement on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** How many SMS codes have been sent. */
    public synchronized int codesSent() {
        return codesSent;
    }

    /** Changes the latest version that /system/update compares against (e.g. to test both answers). */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8051;
        ServerReplacement s = start(port);
        s.log = true;
        System.out.println("Server replacement (wa-erp and weather) listening on " + s.baseUrl());
        System.out.println("  server setting:  " + s.baseUrl() + "    weather setting: " + s.baseUrl());
    }

    // ------------------------------------------------------------------ data file

    private void loadData() throws IOException {
        JSONObject d;
        try (InputStream in = ServerReplacement.class.getResourceAsStream("/replacement/server-data.json")) {
            if (in == null) throw new IOException("/replacement/server-data.json is not on the class path");
            d = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        addOptions("place", d.getJSONArray("places"), "0");
        addOptions("skill", d.getJSONArray("skills"), "0");
        addOptions("business", d.getJSONArray("newsTypes"), "0");
        JSONObject ls = d.getJSONObject("lists");
        for (String list : ls.keySet()) {
            List<Entry> entries = new ArrayList<>();
            lists.put(list, entries);
            for (Object o : ls.getJSONArray(list)) {
                JSONObject j = (JSONObject) o;
                Entry e = new Entry();
                e.id = String.valueOf(nextEntryId++);
                e.list = list;
                e.title = j.getString("title");
                e.content = j.getString("content");
                e.publish = j.getString("publish");
                e.place = j.getString("place");
                e.skill = j.getString("skill");
                e.userId = "";
                JSONArray img = j.getJSONArray("img");
                for (int i = 0; img != null && i < img.size(); i++) e.imgs.add(UPLOAD + img.getString(i));
                entries.add(e);
            }
        }
        JSONObject v = d.getJSONObject("version");
        latestVersion = v.getString("version");
        latestDescribe = v.getString("describe");
        latestApk = UPLOAD + "apk/" + v.getString("apk");
        // An empty zip archive stands for the apk file.
        byte[] emptyZip = new byte[22];
        emptyZip[0] = 'P'; emptyZip[1] = 'K'; emptyZip[2] = 5; emptyZip[3] = 6;
        files.put(latestApk, new Bin(emptyZip, "application/vnd.android.package-archive"));
        files.put(UPLOAD + "default.png", new Bin(Base64.getDecoder().decode(DEFAULT_PNG), "image/png"));
        weather = d.getJSONObject("weather");
    }

    private void addOptions(String tree, JSONArray items, String parentId) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject j = items.getJSONObject(i);
            Option o = new Option();
            o.id = String.valueOf(nextOptionId++);
            o.parentid = parentId;
            o.code = j.getString("code");
            o.name = j.getString("name");
            trees.computeIfAbsent(tree, k -> new ArrayList<>()).add(o);
            names.computeIfAbsent(tree, k -> new HashMap<>()).put(o.code, o.name);
            addOptions(tree, j.getJSONArray("children"), o.id);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json;charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Req r = readRequest(ex);
            Object reply;
            synchronized (this) {
                reply = route(path, r);
            }
            if (log) System.out.println(ex.getRequestMethod() + " " + path + " " + r.params.keySet());
            if (reply == null) {
                status = 404;
                reply = fail("接口不存在: " + path);
            }
            if (reply instanceof Bin) {
                out = ((Bin) reply).bytes;
                type = ((Bin) reply).type;
            } else {
                out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = JSON.toJSONString(fail("服务器错误: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Req readRequest(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = host == null || host.isEmpty() ? baseUrl() : "http://" + host;
        parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = ct == null ? "" : ct.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, headerParam(ct, "boundary"), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), charset(ct), r);
        }
        return r;
    }

    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Charset charset(String contentType) {
        String cs = contentType == null ? null : headerParam(contentType, "charset");
        try {
            return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** application/x-www-form-urlencoded (and query strings). */
    private static void parseForm(String s, Charset cs, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end--;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            if (sep < 0 || sep > end) {
                sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sepLen = 2;
            }
            if (sep >= 0 && sep <= end) {
                String headers = new String(body, start, sep - start, StandardCharsets.UTF_8);
                Part p = new Part();
                String partType = null;
                for (String line : headers.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String hn = line.substring(0, colon).trim(), hv = line.substring(colon + 1).trim();
                    if (hn.equalsIgnoreCase("Content-Disposition")) {
                        p.name = headerParam(hv, "name");
                        p.filename = headerParam(hv, "filename");
                    } else if (hn.equalsIgnoreCase("Content-Type")) {
                        partType = hv;
                    }
                }
                p.bytes = Arrays.copyOfRange(body, Math.min(sep + sepLen, end), end);
                if (p.name != null) {
                    if (p.filename == null) r.params.put(p.name, new String(p.bytes, charset(partType)));
                    else r.files.put(p.name, p);
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ routing

    private Object route(String path, Req r) {
        if (path.endsWith("/weather_mini")) return weather(r.p("city"));
        if (path.startsWith(UPLOAD)) return files.get(path);
        if (path.equals("/wa-erp/apk/downloadLatests")) {
            JSONArray a = new JSONArray();
            a.add(versionInfo(r));
            return ok(a);
        }
        if (!path.startsWith(MOBILE + "/")) return null;
        String p = path.substring(MOBILE.length());
        switch (p) {
            case "/data/options/place": return options("place", r);
            case "/data/options/skill": return options("skill", r);
            case "/data/options/business": return options("business", r);
            case "/message/sendMessage": return sendMessage(r);
            case "/user/register": return register(r);
            case "/user/login": return login(r);
            case "/user/reset": return reset(r);
            case "/user/edit": return edit(r);
            case "/system/update": return update(r);
            case "/business/special/search": return specialSearch(r);
            case "/business/special/detail": return specialDetail(r);
            case "/business/experience/content": return comment(r);
            case "/business/collect/delet": return delete(r);
            default: break;
        }
        int slash = p.lastIndexOf('/');
        if (!p.startsWith("/business/") || slash <= 10) return null;
        List<Entry> list = lists.get(p.substring(10, slash));
        if (list == null) return null;
        switch (p.substring(slash + 1)) {
            case "search": return search(list, r);
            case "detail": return detail(list, r);
            case "publish": return publish(list, p.substring(10, slash), r);
            case "praise": return praise(list, r);
            default: return null;
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", "success");
        o.put("data", data);
        return o;
    }

    private static JSONObject fail(String message) {
        JSONObject o = new JSONObject(true);
        o.put("code", "failure");
        o.put("result", message);
        return o;
    }

    private static String abs(Req r, String path) {
        return path == null || path.isEmpty() ? "" : r.base + path;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    // ------------------------------------------------------------------ options, version, weather

    private JSONObject options(String tree, Req r) {
        String parent = r.p("parentid").isEmpty() ? "0" : r.p("parentid");
        JSONArray a = new JSONArray();
        for (Option o : trees.getOrDefault(tree, new ArrayList<>())) {
            if (!o.parentid.equals(parent)) continue;
            JSONObject j = new JSONObject(true);
            j.put("id", o.id);
            j.put("parentid", o.parentid);
            j.put("code", o.code);
            j.put("name", o.name);
            a.add(j);
        }
        return ok(a);
    }

    private String name(String tree, String code) {
        String n = code == null ? null : names.get(tree).get(code);
        return n == null ? "" : n;
    }

    private JSONObject versionInfo(Req r) {
        JSONObject v = new JSONObject(true);
        v.put("version", latestVersion);
        v.put("describe", latestDescribe);
        v.put("url", abs(r, latestApk));
        return v;
    }

    private JSONObject update(Req r) {
        String sent = r.p("version");
        if (sent.isEmpty()) return fail("版本号不能为空");
        if (compareVersions(sent, latestVersion) >= 0) return fail("当前已是最新版本");
        return ok(versionInfo(r));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^[^0-9]+", "").split("[^0-9]+"), y = b.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    private static String shortCity(String n) {
        return n.length() > 1 && "市县区省".indexOf(n.charAt(n.length() - 1)) >= 0 ? n.substring(0, n.length() - 1) : n;
    }

    /** The weather_mini reply: data.city, data.wendu, data.forecast[i].{date,high,low,type,fengli,fengxiang}. */
    private JSONObject weather(String city) {
        String key = null;
        for (String k : weather.keySet()) {
            if (k.equals(city) || shortCity(k).equals(shortCity(city))) key = k;
        }
        JSONObject o = new JSONObject(true);
        if (city.isEmpty() || key == null) {
            o.put("desc", "invilad-citykey");
            o.put("status", 1002);
            return o;
        }
        JSONObject w = weather.getJSONObject(key);
        JSONArray forecast = new JSONArray();
        JSONArray days = w.getJSONArray("forecast");
        String[] week = {"一", "二", "三", "四", "五", "六", "日"};
        for (int i = 0; i < days.size(); i++) {
            JSONArray day = days.getJSONArray(i);
            // Each forecast day is dated today plus i, while its weather comes unchanged from the
            // data file. The same forecast therefore repeats whatever the day, unlike the live
            // weather_mini service.
            LocalDate date = LocalDate.now().plusDays(i);
            JSONObject f = new JSONObject(true);
            f.put("date", date.getDayOfMonth() + "日星期" + week[date.getDayOfWeek().getValue() - 1]);
            f.put("high", "高温 " + day.getString(1) + "℃");
            // The wind force, the wind direction (and, below, ganmao) are fixed text in every
            // reply, whereas the live service varies them with the forecast.
            f.put("fengli", "<![CDATA[<3级]]>");
            f.put("low", "低温 " + day.getString(2) + "℃");
            f.put("fengxiang", "无持续风向");
            f.put("type", day.getString(0));
            forecast.add(f);
        }
        JSONObject data = new JSONObject(true);
        data.put("city", key.endsWith("市") ? shortCity(key) : key);
        data.put("forecast", forecast);
        data.put("ganmao", "天气转凉，请适当增加衣服。");
        data.put("wendu", w.getString("wendu"));
        o.put("data", data);
        o.put("status", 1000);
        o.put("desc", "OK");
        return o;
    }

    // ------------------------------------------------------------------ users

    private JSONObject userView(User u, Req r) {
        JSONObject j = new JSONObject(true);
        j.put("id", u.id);
        j.put("tel", u.tel);
        j.put("nickName", u.name);
        j.put("name", u.name);
        j.put("usertype", u.usertype);
        j.put("place", u.place);
        j.put("placeName", name("place", u.place));
        j.put("skill", u.skill);
        j.put("skillName", name("skill", u.skill));
        j.put("company", u.company);
        j.put("img", abs(r, u.img));
        return j;
    }

    private User userByTel(String tel) {
        for (User u : users.values()) if (u.tel.equals(tel)) return u;
        return null;
    }

    private JSONObject sendMessage(Req r) {
        String phone = r.p("phone");
        if (!PHONE.matcher(phone).matches()) return fail("手机号码格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        codesSent++;
        JSONObject j = new JSONObject(true);
        j.put("phone", phone);
        j.put("validateCode", code);
        return ok(j);
    }

    private String checkCode(String tel, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(tel))) return "验证码错误";
        return null;
    }

    private JSONObject register(Req r) {
        String tel = r.p("tel"), type = r.p("usertype");
        if (!PHONE.matcher(tel).matches()) return fail("手机号码格式不正确");
        if (userByTel(tel) != null) return fail("该手机号已注册");
        String bad = checkCode(tel, r.p("validate"));
        if (bad != null) return fail(bad);
        if (r.p("pwd").isEmpty()) return fail("密码不能为空");
        if (r.p("name").isEmpty()) return fail("姓名不能为空");
        if (!type.equals("1") && !type.equals("2")) return fail("用户类型不正确");
        if (name("place", r.p("place")).isEmpty()) return fail("请选择正确的地区");
        if (name("skill", r.p("skill")).isEmpty()) return fail("请选择正确的技能");
        if (type.equals("2") && r.p("company").isEmpty()) return fail("单位不能为空");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.tel = tel;
        u.pwd = r.p("pwd").toLowerCase();
        u.name = r.p("name");
        u.idcard = r.p("idcard");
        u.usertype = type;
        u.place = r.p("place");
        u.skill = r.p("skill");
        u.company = r.p("company");
        u.img = UPLOAD + "default.png";
        users.put(u.id, u);
        smsCodes.remove(tel);
        return ok(userView(u, r));
    }

    private JSONObject login(Req r) {
        User u = userByTel(r.p("tel"));
        if (r.p("tel").isEmpty() || r.p("password").isEmpty()) return fail("手机号和密码不能为空");
        if (u == null || !u.pwd.equalsIgnoreCase(r.p("password"))) return fail("手机号或密码错误");
        return ok(userView(u, r));
    }

    private JSONObject reset(Req r) {
        String tel = r.p("tel");
        User u = userByTel(tel);
        if (u == null) return fail("该手机号未注册");
        String bad = checkCode(tel, r.p("telcode"));
        if (bad != null) return fail(bad);
        if (r.p("pwd").isEmpty()) return fail("密码不能为空");
        u.pwd = r.p("pwd").toLowerCase();
        smsCodes.remove(tel);
        return ok(userView(u, r));
    }

    private JSONObject edit(Req r) {
        User u = users.get(r.p("id"));
        if (u == null) return fail("用户不存在");
        boolean changed = false;
        if (r.params.containsKey("nickName")) {
            if (r.p("nickName").isEmpty()) return fail("昵称不能为空");
            u.name = r.p("nickName");
            changed = true;
        }
        if (r.params.containsKey("company")) {
            u.company = r.p("company");
            changed = true;
        }
        if (r.params.containsKey("place")) {
            if (name("place", r.p("place")).isEmpty()) return fail("请选择正确的地区");
            u.place = r.p("place");
            changed = true;
        }
        if (r.params.containsKey("skill")) {
            if (name("skill", r.p("skill")).isEmpty()) return fail("请选择正确的技能");
            u.skill = r.p("skill");
            changed = true;
        }
        Part file = r.files.get("file");
        if (file != null) {
            if (file.bytes.length == 0) return fail("上传的头像为空");
            u.img = keepFile(file, "avatar/");
            changed = true;
        }
        if (!changed) return fail("没有要修改的内容");
        return ok(userView(u, r));
    }

    private String keepFile(Part p, String folder) {
        String fn = p.filename == null ? "" : p.filename;
        String ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpg";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".jpg";
        String type = ext.equals(".png") ? "image/png" : ext.equals(".gif") ? "image/gif"
                : ext.equals(".jpg") || ext.equals(".jpeg") ? "image/jpeg" : "application/octet-stream";
        String path = UPLOAD + folder + UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(path, new Bin(p.bytes, type));
        return path;
    }

    // ------------------------------------------------------------------ experts

    private JSONObject specialSearch(Req r) {
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if ("2".equals(u.usertype) && u.place.startsWith(r.p("place")) && u.skill.startsWith(r.p("skill"))) found.add(u);
        }
        JSONArray a = new JSONArray();
        for (User u : page(found, r)) a.add(userView(u, r));
        return ok(a);
    }

    private JSONObject specialDetail(Req r) {
        User u = users.get(r.p("userId"));
        if (u == null || !"2".equals(u.usertype)) return fail("专家不存在");
        return ok(userView(u, r));
    }

    // ------------------------------------------------------------------ list entries

    private JSONObject entryView(Entry e, Req r) {
        JSONObject j = new JSONObject(true);
        j.put("id", e.id);
        j.put("title", e.title);
        j.put("content", e.content);
        j.put("publish", e.publish);
        j.put("place", e.place);
        j.put("placeName", name("place", e.place));
        j.put("skill", e.skill);
        j.put("skillName", name(e.list.equals("inform/news") ? "business" : "skill", e.skill));
        j.put("userId", e.userId);
        User u = users.get(e.userId);
        j.put("userName", u == null ? "" : u.name);
        j.put("up", String.valueOf(e.praisedBy.size()));
        JSONArray img = new JSONArray();
        for (String path : e.imgs) {
            JSONObject i = new JSONObject(true);
            i.put("imgs", abs(r, path));
            img.add(i);
        }
        j.put("img", img);
        return j;
    }

    private <T> List<T> page(List<T> all, Req r) {
        int start = 1, size = 10;
        try {
            if (!r.p("startIndex").isEmpty()) start = Math.max(1, Integer.parseInt(r.p("startIndex")));
            if (!r.p("pageSize").isEmpty()) size = Math.max(1, Integer.parseInt(r.p("pageSize")));
        } catch (NumberFormatException ignored) {
            // keep the defaults
        }
        int from = Math.min(all.size(), start - 1);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** Turns "2015-03-12", "2015-3-12", "2015年3月12日", "2015/03/12 10:00" or "20150312" into "20150312". */
    private static String dayKey(String s) {
        Matcher m = Pattern.compile("(\\d{4})\\D*?(\\d{1,2})\\D*?(\\d{1,2})").matcher(s);
        if (!m.find()) return null;
        return m.group(1) + String.format("%02d%02d", Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    private Object search(List<Entry> list, Req r) {
        String from = null, to = null;
        if (!r.p("startDate").isEmpty() && (from = dayKey(r.p("startDate"))) == null) return fail("开始日期格式不正确");
        if (!r.p("endDate").isEmpty() && (to = dayKey(r.p("endDate"))) == null) return fail("结束日期格式不正确");
        if (from != null && to != null && from.compareTo(to) > 0) return fail("开始日期不能晚于结束日期");
        String userId = r.p("userId"), place = r.p("place"), skill = r.p("skill");
        List<Entry> found = new ArrayList<>();
        for (Entry e : list) {
            String day = dayKey(e.publish);
            if (!userId.isEmpty() && !userId.equals(e.userId)) continue;
            if (!e.place.startsWith(place) || !e.skill.startsWith(skill)) continue;
            if (from != null && (day == null || day.compareTo(from) < 0)) continue;
            if (to != null && (day == null || day.compareTo(to) > 0)) continue;
            found.add(e);
        }
        found.sort(Comparator.comparing((Entry e) -> dayKey(e.publish), Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(e -> -Integer.parseInt(e.id)));
        JSONArray a = new JSONArray();
        for (Entry e : page(found, r)) a.add(entryView(e, r));
        return ok(a);
    }

    private Entry find(List<Entry> list, String id) {
        for (Entry e : list) if (e.id.equals(id)) return e;
        return null;
    }

    private Entry findAnywhere(String id) {
        for (List<Entry> list : lists.values()) {
            Entry e = find(list, id);
            if (e != null) return e;
        }
        return null;
    }

    /** An entry with its praise count ("up") and its comments (username, content, publish, userimg). */
    private Object detail(List<Entry> list, Req r) {
        Entry e = find(list, r.p("id"));
        if (e == null) return fail("该信息不存在或已被删除");
        JSONObject j = entryView(e, r);
        JSONArray comments = new JSONArray();
        for (JSONObject c : e.comments) {
            JSONObject v = new JSONObject(true);
            User u = users.get(c.getString("userId"));
            v.put("username", u == null ? "" : u.name);
            v.put("content", c.getString("content"));
            v.put("publish", c.getString("publish"));
            v.put("userimg", u == null ? "" : abs(r, u.img));
            comments.add(v);
        }
        j.put("comment", comments);
        return ok(j);
    }

    private Object publish(List<Entry> list, String listName, Req r) {
        if (r.p("title").isEmpty()) return fail("标题不能为空");
        if (r.p("content").isEmpty()) return fail("内容不能为空");
        if (!users.containsKey(r.p("userId"))) return fail("用户不存在，请重新登录");
        if (!r.p("place").isEmpty() && name("place", r.p("place")).isEmpty()) return fail("请选择正确的地区");
        String skillTree = listName.equals("inform/news") ? "business" : "skill";
        if (!r.p("skill").isEmpty() && name(skillTree, r.p("skill")).isEmpty()) return fail("请选择正确的技能");
        Entry e = new Entry();
        e.id = String.valueOf(nextEntryId++);
        e.list = listName;
        e.title = r.p("title");
        e.content = r.p("content");
        e.publish = today();
        e.place = r.p("place");
        e.skill = r.p("skill");
        e.userId = r.p("userId");
        for (Part p : r.files.values()) {
            // The app sends an empty "fileq" placeholder when no photo was chosen.
            if (p.bytes.length > 0 && !"fileq".equals(p.name)) e.imgs.add(keepFile(p, "photo/"));
        }
        list.add(e);
        return ok(entryView(e, r));
    }

    private Object praise(List<Entry> list, Req r) {
        Entry e = find(list, r.p("targetId"));
        if (e == null) return fail("该信息不存在或已被删除");
        if (!users.containsKey(r.p("userId"))) return fail("用户不存在，请重新登录");
        if (!e.praisedBy.add(r.p("userId"))) return fail("您已经赞过了");
        JSONObject j = new JSONObject(true);
        j.put("id", e.id);
        j.put("up", String.valueOf(e.praisedBy.size()));
        return ok(j);
    }

    private Object comment(Req r) {
        Entry e = findAnywhere(r.p("targetId"));
        if (e == null) return fail("该信息不存在或已被删除");
        if (!users.containsKey(r.p("userId"))) return fail("用户不存在，请重新登录");
        if (r.p("content").isEmpty()) return fail("评论内容不能为空");
        JSONObject c = new JSONObject(true);
        c.put("userId", r.p("userId"));
        c.put("content", r.p("content"));
        c.put("publish", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        e.comments.add(c);
        User u = users.get(r.p("userId"));
        JSONObject v = new JSONObject(true);
        v.put("username", u.name);
        v.put("content", c.getString("content"));
        v.put("publish", c.getString("publish"));
        v.put("userimg", abs(r, u.img));
        return ok(v);
    }

    private Object delete(Req r) {
        List<Entry> list = lists.get("collect");
        Entry e = find(list, r.p("id"));
        if (e == null) return fail("该信息不存在或已被删除");
        list.remove(e);
        JSONObject j = new JSONObject(true);
        j.put("id", e.id);
        return ok(j);
    }
}
