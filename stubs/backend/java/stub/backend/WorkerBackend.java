/*
 * Stand-in for the app's backend, used by the tests and the start command.
 * Written from the app's own callers (WorkerApi and its beans); state lives in memory, seeded from
 * stubs/backend/data.json. Every reply is HTTP 200 {"code","message","ok","result"}.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerBackend {
    /** Seed file, relative to the working directory (the project root). */
    private static final String DATA = "stubs/backend/data.json";

    /** The 36 WorkerApi routes, as "METHOD path". */
    private static final Set<String> ROUTES = new HashSet<String>(Arrays.asList(
            "POST worker/login", "POST worker/captchaLoginStep1", "POST worker/captchaLoginStep2",
            "GET worker/password/getForgetPwdCaptcha", "POST worker/password/reSetPassword",
            "POST worker/checkVersion", "POST worker/workerInfo/modifyPersonImgUrl",
            "POST worker/material/list", "POST worker/audit/getApproverList",
            "POST worker/material/applybuy", "POST worker/material/applyuse", "POST worker/material/applyreback",
            "POST worker/material/auditList", "POST worker/material/myApplyAuditList",
            "GET worker/material/auditDetail", "POST worker/material/audit",
            "POST worker/trace/orgList", "POST worker/trace/productTraceTypeList", "GET worker/trace/artList",
            "POST worker/trace/queryQrCodeInfo", "GET worker/trace/queryQrCodeInfoForBindProduceBatch",
            "GET worker/traceFarm/queryQrCodeInfoForBindProduceLine",
            "POST worker/trace/queryProduceBatchQrCodeInfo", "POST worker/traceFarm/queryProduceLineQrCodeInfo",
            "POST worker/setSystem/querySetQrCodeInfo", "POST worker/setSystem/queryProductQrCodeInfo",
            "POST worker/trace/bindProduceBatchForProduct", "POST worker/traceFarm/bindProduceLineForProduct",
            "POST worker/setSystem/setBindOrUnBindProduct", "POST worker/setSystem/setBindOrUnBindSet",
            "POST worker/setSystem/unbindProduct", "POST worker/traceFarm/bindProduceLineForFarm",
            "POST worker/trace/bindProduceBatchForArt", "POST worker/trace/bindProductTrace",
            "POST worker/gateWay/getProductTraceInfo"));
    /** Routes that need no session token. */
    private static final Set<String> PUBLIC = new HashSet<String>(Arrays.asList(
            "worker/login", "worker/captchaLoginStep1", "worker/captchaLoginStep2",
            "worker/password/getForgetPwdCaptcha", "worker/password/reSetPassword", "worker/checkVersion"));

    /** A refusal: answered as {"code":1,"ok":false,"message":...}. */
    private static final class Refused extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        Refused(String message) { super(message); }
    }

    private static final class Application {
        long id; int type; int status = 1; long createDate; long editDate; String checkTime = "";
        int applicantId; int approverId; int checkerId; JsonArray items;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    // ---- state (guarded by this) ----
    private final JsonObject data;
    private String latestVersion;
    private boolean latestForce;
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();   // "login:phone" / "reset:phone"
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, JsonObject> byCode = new HashMap<String, JsonObject>(); // goods, sets, batches, lines
    private final Map<Integer, JsonObject> byId = new HashMap<Integer, JsonObject>();
    private final Map<String, JsonArray> records = new HashMap<String, JsonArray>(); // "art:"/"farm:"/"trace:" + code
    private final List<Application> applications = new ArrayList<Application>();
    private long nextApplicationId = 1;
    private int nextFile = 1;

    private WorkerBackend(int port, String dataPath) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonObject latest = data.getAsJsonObject("latestVersion");
        latestVersion = latest.get("version").getAsString();
        latestForce = latest.get("force").getAsBoolean();
        for (String kind : new String[]{"goods", "sets", "batches", "lines"}) {
            for (JsonElement e : data.getAsJsonArray(kind)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("kind", kind);
                if (byCode.put(o.get("qrCode").getAsString(), o) != null || byId.put(o.get("id").getAsInt(), o) != null) {
                    throw new IllegalStateException("duplicate qrCode or id in " + dataPath + ": " + o);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "worker-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from stubs/backend/data.json. */
    public static WorkerBackend start(int port) {
        try {
            return new WorkerBackend(port, DATA);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Every issued token becomes invalid; the next call that needs a session answers code -99. */
    public synchronized void expireTokens() { tokens.clear(); }

    /** Raises (or lowers) the latest version; download URL and description stay those of the data file. */
    public synchronized void setLatestVersion(String version, boolean force) {
        latestVersion = version;
        latestForce = force;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("files/")) {
                byte[] bytes;
                synchronized (this) { bytes = files.get(path.substring(6)); }
                if (bytes == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                send(ex, 200, "image/png", bytes);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (!ROUTES.contains(method + " " + path)) { send(ex, 404, "text/plain", new byte[0]); return; }
            JsonObject reply = new JsonObject();
            synchronized (this) {
                Integer uid = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
                if (uid == null && !PUBLIC.contains(path)) {
                    reply.addProperty("code", -99);
                    reply.addProperty("message", "登录已过期");
                    reply.addProperty("ok", false);
                } else {
                    try {
                        JsonElement result = dispatch(path, ex.getRequestHeaders(), body,
                                query(ex.getRequestURI().getRawQuery()), uid == null ? null : user(uid));
                        reply.addProperty("code", 0);
                        reply.addProperty("message", "成功");
                        reply.addProperty("ok", true);
                        reply.add("result", result);
                    } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException r) {
                        // a body whose fields have the wrong JSON type (object where a string is due, ...)
                        reply.addProperty("code", 1);
                        reply.addProperty("message", r instanceof Refused ? r.getMessage() : "请求格式错误");
                        reply.addProperty("ok", false);
                    }
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | AssertionError e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonElement dispatch(String path, Headers headers, byte[] body, Map<String, String> query, JsonObject me) {
        switch (path) {
            // ---- session, version, profile
            case "worker/login": {
                JsonObject b = json(body);
                String account = str(b, "username"), password = str(b, "password");
                if (account.isEmpty() || password.isEmpty()) throw new Refused("账号或密码不能为空");
                JsonObject u = userBy("account", account);
                if (u == null) u = userBy("phone", account);
                if (u == null || !str(u, "password").equals(password)) throw new Refused("账号或密码错误");
                return loginResult(u, headers);
            }
            case "worker/captchaLoginStep1":
                return sendCode("login:", str(json(body), "phone"));
            case "worker/password/getForgetPwdCaptcha":
                return sendCode("reset:", nz(query.get("phone")));
            case "worker/captchaLoginStep2": {
                JsonObject b = json(body);
                JsonObject u = takeCode("login:", str(b, "phone"), str(b, "captcha"));
                return loginResult(u, headers);
            }
            case "worker/password/reSetPassword": {
                JsonObject b = json(body);
                String password = str(b, "password");
                if (password.isEmpty()) throw new Refused("新密码不能为空");
                JsonObject u = takeCode("reset:", str(b, "phone"), str(b, "captcha"));
                u.addProperty("password", password);
                return text("密码重置成功");
            }
            case "worker/checkVersion": {
                JsonObject v = new JsonObject();
                boolean due = addVersion(v, headers);
                v.addProperty("upgradeFlag", due ? 1 : 0);
                return v;
            }
            case "worker/workerInfo/modifyPersonImgUrl": {
                byte[] png = multipartFile(headers.getFirst("Content-Type"), body, "file");
                if (png == null || png.length == 0) throw new Refused("未收到头像图片");
                String name = "avatar-" + me.get("id").getAsInt() + "-" + (nextFile++) + ".png";
                files.put(name, png);
                String host = headers.getFirst("Host");
                String url = (host == null ? url() : "http://" + host + "/") + "files/" + name;
                me.addProperty("personImgUrl", url);
                return text(url);
            }

            // ---- materials and applications
            case "worker/material/list": {
                JsonObject o = new JsonObject();
                o.add("list", data.getAsJsonArray("materials").deepCopy());
                return o;
            }
            case "worker/audit/getApproverList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (u.get("approver").getAsBoolean()) list.add(pick(u, "id", "name", "personImgUrl"));
                }
                return list;
            }
            case "worker/material/applybuy":
                return apply(1, json(body), me);
            case "worker/material/applyuse":
                return apply(2, json(body), me);
            case "worker/material/applyreback":
                return apply(3, json(body), me);
            case "worker/material/auditList":
            case "worker/material/myApplyAuditList": {
                JsonObject b = json(body);
                int auditType = path.endsWith("myApplyAuditList") ? 3 : intOf(b, "auditType");
                if (auditType < 1 || auditType > 3) throw new Refused("审批类型错误");
                return page(auditType, me.get("id").getAsInt(), str(b, "name"), intOf(b, "page"), intOf(b, "pageSize"));
            }
            case "worker/material/auditDetail": {
                Application a = application(parseLong(query.get("auditId")));
                JsonObject o = new JsonObject();
                o.addProperty("sum", 1);
                JsonArray list = new JsonArray();
                list.add(toJson(a));
                o.add("list", list);
                return o;
            }
            case "worker/material/audit": {
                JsonObject b = json(body);
                Application a = application(longOf(b, "id"));
                int status = intOf(b, "checkStatus");
                if (status != 2 && status != 3) throw new Refused("审批状态错误");
                if (intOf(b, "checkType") != a.type) throw new Refused("审批类型与申请单不符");
                if (a.approverId != me.get("id").getAsInt()) throw new Refused("您不是该申请单的审批人");
                if (a.status != 1) throw new Refused("该申请单已审批");
                a.status = status;
                a.checkerId = a.approverId;
                a.editDate = System.currentTimeMillis();
                a.checkTime = date(a.editDate);
                return text(status == 2 ? "已同意" : "已驳回");
            }

            // ---- trace choices
            case "worker/trace/orgList": {
                JsonObject o = new JsonObject();
                o.add("list", data.getAsJsonArray("organizations").deepCopy());
                return o;
            }
            case "worker/trace/productTraceTypeList":
                return data.getAsJsonArray("traceTypes").deepCopy();
            case "worker/trace/artList": {
                JsonObject batch = code(nz(query.get("qrCode")), "batches", "请扫描正确的生产批次二维码");
                JsonObject o = new JsonObject();
                o.addProperty("produceBatchId", batch.get("id").getAsLong());
                o.addProperty("produceBatchCode", str(batch, "produceBatchCode"));
                o.addProperty("productName", str(product(batch), "name"));
                JsonArray list = new JsonArray();
                for (JsonElement id : batch.getAsJsonArray("artIds")) {
                    JsonObject step = pick(artStep(id.getAsInt()), "id", "name", "type");
                    step.addProperty("qrCode", str(batch, "qrCode"));
                    list.add(step);
                }
                o.add("list", list);
                return o;
            }

            // ---- QR queries
            case "worker/trace/queryQrCodeInfo":
                return qrCode(str(json(body), "qrCode"));
            case "worker/trace/queryQrCodeInfoForBindProduceBatch":
            case "worker/traceFarm/queryQrCodeInfoForBindProduceLine":
                return qrCode(nz(query.get("qrCode")));
            case "worker/trace/queryProduceBatchQrCodeInfo":
                return pick(code(str(json(body), "qrCode"), "batches", "请扫描正确的生产批次二维码"),
                        "id", "name", "produceBatchCode");
            case "worker/traceFarm/queryProduceLineQrCodeInfo":
                return pick(code(str(json(body), "qrCode"), "lines", "请扫描正确的生产线二维码"), "id", "produceLineCode");
            case "worker/setSystem/querySetQrCodeInfo": {
                JsonObject set = code(str(json(body), "qrCode"), "sets", "请扫描集合二维码");
                JsonObject o = pick(set, "id", "name", "setLevel");
                o.addProperty("bindSetFlag", inSet(set) ? 1 : 0);
                return o;
            }
            case "worker/setSystem/queryProductQrCodeInfo": {
                JsonObject goods = code(str(json(body), "qrCode"), "goods", "请扫描商品二维码");
                JsonObject o = pick(goods, "id");
                o.addProperty("name", str(product(goods), "name"));
                o.addProperty("bindSetFlag", inSet(goods) ? 1 : 0);
                return o;
            }

            // ---- binding goods to batch / line, sets
            case "worker/trace/bindProduceBatchForProduct":
            case "worker/traceFarm/bindProduceLineForProduct": {
                boolean batch = path.startsWith("worker/trace/");
                JsonObject b = json(body);
                JsonObject target = batch ? code(str(b, "qrCode"), "batches", "请扫描正确的生产批次二维码")
                        : code(str(b, "qrCode"), "lines", "请扫描正确的生产线二维码");
                List<JsonObject> goods = new ArrayList<JsonObject>();
                for (JsonElement e : list(b)) {
                    goods.add(code(str(e.getAsJsonObject(), "qrCode"), "goods", "商品二维码不存在或不是商品码"));
                }
                for (JsonObject g : goods) {
                    g.addProperty(batch ? "batch" : "line", str(target, "qrCode"));
                    if (batch) g.addProperty("productId", intOf(target, "productId")); // a batch is of one product
                }
                return text("绑定成功");
            }
            case "worker/setSystem/setBindOrUnBindProduct":
            case "worker/setSystem/setBindOrUnBindSet": {
                boolean sets = path.endsWith("Set");
                JsonObject b = json(body);
                JsonObject container = code(str(b, "qrCode"), "sets", "请扫描集合二维码");
                int level = container.get("setLevel").getAsInt();
                if (sets != level > 2) throw new Refused(sets ? "该集合只能装入商品" : "该集合只能装入下一级集合");
                int type = intOf(b, "type");
                if (type != 0 && type != 1) throw new Refused("操作类型错误");
                String containerCode = str(container, "qrCode");
                List<JsonObject> children = new ArrayList<JsonObject>();
                for (JsonElement e : list(b)) {
                    JsonObject child = byId.get(intOf(e.getAsJsonObject(), "id"));
                    if (child == null || !str(child, "kind").equals(sets ? "sets" : "goods")) {
                        throw new Refused(sets ? "集合不存在" : "商品不存在");
                    }
                    if (sets && child.get("setLevel").getAsInt() != level - 1) throw new Refused("请勿跨级别绑定");
                    String parent = str(child, "set");
                    if (type == 1 && !parent.isEmpty() && !parent.equals(containerCode)) {
                        throw new Refused(label(child) + "已绑定其他集合");
                    }
                    if (type == 0 && !parent.equals(containerCode)) throw new Refused(label(child) + "不在该集合中");
                    children.add(child);
                }
                for (JsonObject child : children) child.addProperty("set", type == 1 ? containerCode : "");
                return text(type == 1 ? "装箱成功" : "拆箱成功");
            }
            case "worker/setSystem/unbindProduct": {
                // goods or a set: both are flagged bindSetFlag 1 inside a set, and the app unbinds both here
                String qr = str(json(body), "qrCode");
                JsonObject node = byCode.get(qr);
                if (node == null || !str(node, "kind").equals("sets")) node = code(qr, "goods", "请扫描商品或集合二维码");
                if (!inSet(node)) throw new Refused(label(node) + "未绑定集合");
                node.addProperty("set", "");
                return text("解绑成功");
            }

            // ---- records
            case "worker/traceFarm/bindProduceLineForFarm": {
                JsonObject b = json(body);
                JsonObject line = code(str(b, "qrCode"), "lines", "请扫描正确的生产线二维码");
                JsonObject op = null;
                for (JsonElement e : me.getAsJsonArray("traceFarmList")) {
                    if (e.getAsJsonObject().get("id").getAsLong() == longOf(b, "id")) op = e.getAsJsonObject();
                }
                if (op == null) throw new Refused("无此农事操作");
                JsonObject r = record(me, str(b, "address"));
                r.addProperty("traceFarmName", str(op, "name"));
                records("farm:" + str(line, "qrCode")).add(r);
                return text("操作成功");
            }
            case "worker/trace/bindProduceBatchForArt": {
                JsonObject b = json(body);
                JsonObject batch = code(str(b, "qrCode"), "batches", "请扫描正确的生产批次二维码");
                JsonObject step = null;
                for (JsonElement id : batch.getAsJsonArray("artIds")) {
                    if (id.getAsLong() == longOf(b, "id")) step = artStep(id.getAsInt());
                }
                if (step == null) throw new Refused("该批次没有此生产工艺");
                JsonObject r = record(me, str(b, "address"));
                r.addProperty("traceArtName", str(step, "name"));
                records("art:" + str(batch, "qrCode")).add(r);
                return text("操作成功");
            }
            case "worker/trace/bindProductTrace": {
                JsonObject b = json(body);
                JsonObject op = null, org = null;
                for (JsonElement e : data.getAsJsonArray("traceTypes")) {
                    if (e.getAsJsonObject().get("type").getAsInt() == intOf(b, "type")) op = e.getAsJsonObject();
                }
                if (op == null) throw new Refused("追溯操作不存在");
                for (JsonElement e : data.getAsJsonArray("organizations")) {
                    if (str(e.getAsJsonObject(), "id").equals(str(b, "toOrgId"))) org = e.getAsJsonObject();
                }
                if (org == null) throw new Refused("机构不存在");
                List<JsonObject> goods = new ArrayList<JsonObject>();
                for (JsonElement e : list(b)) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject node = byId.get(intOf(item, "id"));
                    int qrType = intOf(item, "qrType");
                    if (node == null || !str(node, "kind").equals(qrType == 1 ? "goods" : qrType == 2 ? "sets" : "")) {
                        throw new Refused("商品或集合不存在");
                    }
                    collectGoods(node, goods);
                }
                for (JsonObject g : goods) {
                    JsonArray trail = records("trace:" + str(g, "qrCode"));
                    JsonObject r = record(me, str(b, "address"));
                    r.addProperty("type", str(op, "name"));
                    r.addProperty("createDate", System.currentTimeMillis());
                    r.addProperty("toOrgName", str(org, "orgName"));
                    r.addProperty("fromOrgName", trail.size() == 0 ? str(me, "orgName")
                            : str(trail.get(trail.size() - 1).getAsJsonObject(), "toOrgName"));
                    trail.add(r);
                }
                return text(str(op, "name") + "成功");
            }
            case "worker/gateWay/getProductTraceInfo": {
                JsonObject goods = code(str(json(body), "qrCode"), "goods", "请扫描商品二维码");
                JsonObject product = product(goods);
                JsonObject batch = byCode.get(str(goods, "batch"));
                JsonObject o = new JsonObject();
                o.addProperty("productName", str(product, "name"));
                o.addProperty("qrCode", str(goods, "qrCode"));
                o.addProperty("produceBatchCode", batch == null ? "" : str(batch, "produceBatchCode"));
                o.add("mainImgUrlList", product.getAsJsonArray("mainImgUrlList").deepCopy());
                o.add("detailImgList", product.getAsJsonArray("detailImgList").deepCopy());
                o.add("paramList", product.getAsJsonArray("paramList").deepCopy());
                o.add("artList", records("art:" + str(goods, "batch")).deepCopy());
                o.add("farmList", records("farm:" + str(goods, "line")).deepCopy());
                o.add("traceList", records("trace:" + str(goods, "qrCode")).deepCopy());
                return o;
            }
            default:
                throw new AssertionError("route without handler: " + path);
        }
    }

    // ------------------------------------------------------------------ session helpers

    private JsonObject loginResult(JsonObject u, Headers headers) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("id").getAsInt());
        JsonObject o = pick(u, "name", "orgName", "enterpriseName", "personImgUrl", "productCodeLimitNum",
                "setCodeLimitNum", "btnAuthList", "traceFarmList");
        o.addProperty("token", token);
        JsonArray arts = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("artSteps")) arts.add(pick(e.getAsJsonObject(), "id", "name"));
        o.add("traceArtList", arts);
        addVersion(o, headers);
        return o;
    }

    /** Adds downloadUrl/updateDescription/force; returns whether the caller's `version` header is older. */
    private boolean addVersion(JsonObject o, Headers headers) {
        boolean due = compareVersions(headers.getFirst("version"), latestVersion) < 0;
        JsonObject latest = data.getAsJsonObject("latestVersion");
        o.addProperty("downloadUrl", due ? str(latest, "downloadUrl") : "");
        o.addProperty("updateDescription", due ? str(latest, "updateDescription") : "");
        o.addProperty("force", due && latestForce);
        return due;
    }

    static int compareVersions(String a, String b) {
        String[] x = nz(a).trim().split("\\."), y = nz(b).trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(leadingNumber(x, i), leadingNumber(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long leadingNumber(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private JsonElement sendCode(String purpose, String phone) {
        if (phone.isEmpty()) throw new Refused("手机号不能为空");
        if (userBy("phone", phone) == null) throw new Refused("该手机号未注册");
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(purpose + phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return text("验证码已发送");
    }

    /** Checks and uses up the code last sent to this phone for this purpose; returns the phone's user. */
    private JsonObject takeCode(String purpose, String phone, String captcha) {
        if (phone.isEmpty()) throw new Refused("手机号不能为空");
        if (captcha.isEmpty()) throw new Refused("验证码不能为空");
        if (!captcha.equals(smsCodes.get(purpose + phone))) throw new Refused("验证码错误");
        smsCodes.remove(purpose + phone);
        return userBy("phone", phone);
    }

    private JsonObject userBy(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject user(int id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    // ------------------------------------------------------------------ application helpers

    private JsonElement apply(int type, JsonObject b, JsonObject me) {
        JsonArray items = new JsonArray();
        for (JsonElement e : list(b)) {
            JsonObject in = e.getAsJsonObject();
            JsonObject material = null;
            for (JsonElement m : data.getAsJsonArray("materials")) {
                if (str(m.getAsJsonObject(), "materialId").equals(str(in, "materialId"))) material = m.getAsJsonObject();
            }
            if (material == null) throw new Refused("原材料不存在");
            double num = doubleOf(in, "num");
            if (num <= 0 || num != Math.rint(num)) throw new Refused("数量必须是正整数");
            JsonObject item = new JsonObject();
            item.addProperty("id", items.size() + 1);
            item.addProperty("materialId", Integer.parseInt(str(material, "materialId")));
            item.addProperty("materialName", str(material, "materialName"));
            item.addProperty("num", (int) num);
            item.addProperty("supplierName", str(in, "supplierName"));
            if (type == 1) {
                if (str(in, "price").isEmpty()) throw new Refused("单价不能为空");
                double price = doubleOf(in, "price");
                if (price < 0) throw new Refused("单价不能为负数");
                item.addProperty("price", price);
                item.addProperty("totalPrice", Math.round(price * num * 100) / 100.0);
            }
            items.add(item);
        }
        JsonObject approver = user(intOf(b, "approverId"));
        if (approver == null || !approver.get("approver").getAsBoolean()) throw new Refused("审批人不存在");
        Application a = new Application();
        a.id = nextApplicationId++;
        a.type = type;
        a.createDate = System.currentTimeMillis();
        a.applicantId = me.get("id").getAsInt();
        a.approverId = approver.get("id").getAsInt();
        a.items = items;
        applications.add(a);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        return o;
    }

    private Application application(long id) {
        for (Application a : applications) if (a.id == id) return a;
        throw new Refused("申请单不存在");
    }

    private JsonObject page(int auditType, int me, String keyword, int page, int pageSize) {
        List<Application> matching = new ArrayList<Application>();
        for (int i = applications.size() - 1; i >= 0; i--) { // newest first
            Application a = applications.get(i);
            boolean mine = auditType == 1 ? a.status == 1 && a.approverId == me
                    : auditType == 2 ? a.status != 1 && a.checkerId == me
                    : a.applicantId == me;
            if (mine && (keyword.isEmpty() || matches(a, keyword))) matching.add(a);
        }
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 20;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(matching.size(), page * pageSize); i++) {
            list.add(toJson(matching.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("curPage", page);
        o.addProperty("sum", matching.size());
        o.addProperty("totalPage", Math.max(1, (matching.size() + pageSize - 1) / pageSize));
        o.add("list", list);
        return o;
    }

    private boolean matches(Application a, String keyword) {
        if (str(user(a.applicantId), "name").contains(keyword)) return true;
        for (JsonElement e : a.items) if (str(e.getAsJsonObject(), "materialName").contains(keyword)) return true;
        return false;
    }

    private JsonObject toJson(Application a) {
        JsonObject applicant = user(a.applicantId);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("type", a.type);
        o.addProperty("checkStatus", a.status);
        o.addProperty("createDate", a.createDate);
        o.addProperty("editDate", a.editDate);
        o.addProperty("checkTime", a.checkTime);
        o.addProperty("checker", str(user(a.approverId), "name"));
        o.addProperty("editor", a.checkerId == 0 ? "" : str(user(a.checkerId), "name"));
        o.addProperty("creator", str(applicant, "name"));
        o.addProperty("applyerName", str(applicant, "name"));
        o.addProperty("applyerOrgName", str(applicant, "orgName"));
        o.addProperty("personImgUrl", str(applicant, "personImgUrl"));
        o.add(a.type == 1 ? "buyList" : "useList", a.items.deepCopy());
        return o;
    }

    // ------------------------------------------------------------------ QR helpers

    /** The code's object if it is of that kind (goods, sets, batches, lines), else refused. */
    private JsonObject code(String qrCode, String kind, String wrongKind) {
        if (qrCode.isEmpty()) throw new Refused("二维码不能为空");
        JsonObject o = byCode.get(qrCode);
        if (o == null) throw new Refused("二维码不存在");
        if (!str(o, "kind").equals(kind)) throw new Refused(wrongKind);
        return o;
    }

    /** QrCode {id, qrType 1 goods / 2 set, bindSetFlag} for goods or sets. */
    private JsonObject qrCode(String qrCode) {
        if (qrCode.isEmpty()) throw new Refused("二维码不能为空");
        JsonObject node = byCode.get(qrCode);
        if (node == null) throw new Refused("二维码不存在");
        String kind = str(node, "kind");
        if (!kind.equals("goods") && !kind.equals("sets")) throw new Refused("请扫描商品或集合二维码");
        JsonObject o = pick(node, "id");
        o.addProperty("qrType", kind.equals("goods") ? 1 : 2);
        o.addProperty("bindSetFlag", inSet(node) ? 1 : 0);
        return o;
    }

    private static boolean inSet(JsonObject node) { return !str(node, "set").isEmpty(); }

    private void collectGoods(JsonObject node, List<JsonObject> out) {
        if (str(node, "kind").equals("goods")) {
            if (!out.contains(node)) out.add(node);
            return;
        }
        for (JsonObject child : byCode.values()) {
            if (str(child, "set").equals(str(node, "qrCode"))) collectGoods(child, out);
        }
    }

    private String label(JsonObject node) {
        return (str(node, "kind").equals("goods") ? "商品" : "集合") + str(node, "qrCode");
    }

    private JsonObject product(JsonObject withProductId) {
        for (JsonElement e : data.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsInt() == intOf(withProductId, "productId")) return e.getAsJsonObject();
        }
        throw new AssertionError("no product for " + withProductId);
    }

    private JsonObject artStep(int id) {
        for (JsonElement e : data.getAsJsonArray("artSteps")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no art step " + id);
    }

    private JsonArray records(String key) {
        JsonArray a = records.get(key);
        if (a == null) records.put(key, a = new JsonArray());
        return a;
    }

    private static JsonObject record(JsonObject me, String address) {
        long now = System.currentTimeMillis();
        JsonObject r = new JsonObject();
        r.addProperty("operateDate", date(now));
        r.addProperty("createAddress", address);
        r.addProperty("operator", str(me, "name"));
        r.addProperty("operatorOrg", str(me, "orgName"));
        return r;
    }

    // ------------------------------------------------------------------ small JSON / HTTP helpers

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("请求格式错误");
        }
    }

    private static JsonArray list(JsonObject b) {
        JsonElement e = b.get("list");
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) throw new Refused("列表不能为空");
        return e.getAsJsonArray();
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double doubleOf(JsonObject o, String key) {
        try {
            return str(o, key).isEmpty() ? 0 : Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            throw new Refused("数字格式错误：" + key);
        }
    }

    private static int intOf(JsonObject o, String key) { return (int) longOf(o, key); }

    private static long longOf(JsonObject o, String key) { return (long) doubleOf(o, key); }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(nz(s));
        } catch (NumberFormatException e) {
            throw new Refused("参数错误");
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static JsonElement text(String s) { return new com.google.gson.JsonPrimitive(s); }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** Bytes of the multipart/form-data part with that name, or null. */
    private static byte[] multipartFile(String contentType, byte[] body, String name) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length;
            int headEnd = indexOf(body, blank, headStart);
            if (headEnd < 0) return null;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) return null;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, headEnd + 4, end);
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }
}
