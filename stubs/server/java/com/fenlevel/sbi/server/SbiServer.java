// Stand-in for the SBI server, written for tests and the README's start: answers the app's REST calls from JSON data kept in memory.
package com.fenlevel.sbi.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the calls of API.Service from a JsonObject (see stubs/server/data/example.json). Posted
 * vistorias, revistorias, rondas, sync failures and logins are kept for the tests; every request
 * is logged as "METHOD /path".
 */
public class SbiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final int PAGE_SIZE = 10;

    private final JsonObject data;
    private final File filesDir;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public SbiServer(JsonObject data, File filesDir) {
        this.data = data != null ? data : new JsonObject();
        this.filesDir = filesDir;
    }

    public static JsonObject load(File file) {
        try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            JsonObject data = GSON.fromJson(in, JsonObject.class);
            return data != null ? data : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public SbiServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "sbi-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        if (pool != null)
            pool.shutdownNow();
    }

    /** The live data; synchronize on it while reading or writing. */
    public JsonObject data() {
        return data;
    }

    /** What was posted as "vistoria", "revistoria", "ronda", "syncFail" or "login", in order. */
    public List<JsonObject> received(String kind) {
        synchronized (received) {
            List<JsonObject> list = received.get(kind);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Every request so far, as "GET /upload/logo.png". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SbiServer <data.json> [port=8080] [files dir=<data dir>/files]");
            System.exit(2);
        }
        File dataFile = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        File files = args.length > 2 ? new File(args[2]) : new File(dataFile.getParentFile(), "files");
        SbiServer sbi = new SbiServer(load(dataFile), files).start(port);
        System.out.println(sbi.url());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A refused request: becomes {"message": ...} with the given status. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(method + " " + path);
        }
        Reply reply;
        try {
            reply = route(method, path, ex);
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Erro interno: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean empty = reply.body.length == 0 || method.equals("HEAD");
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, HttpExchange ex) throws IOException {
        List<String> p = new ArrayList<>();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                p.add(part);
        String name = p.isEmpty() ? "" : p.get(0);
        int n = p.size();

        if (method.equals("GET")) {
            switch (name) {
                case "statuses": case "tipos": case "categoriaLojas": case "categories": case "grupos":
                    if (n == 1)
                        return json(200, all(name));
                    break;
                case "users": case "locais": case "pisos": case "setores": case "lojas":
                case "shoppingItens": case "shoppingOcorrencias": case "recomendacoes":
                    if (n == 2)
                        return json(200, byShopping(name, number(p.get(1), "Shopping inválido.")));
                    break;
                case "revistorias":
                    if (n == 3)
                        return json(200, revistorias(number(p.get(1), "Shopping inválido."), number(p.get(2), "Página inválida.")));
                    break;
                case "version":
                    if (n == 1)
                        return text(String.valueOf(version()));
                    break;
                case "apk":
                    if (n == 1) {
                        String host = ex.getRequestHeaders().getFirst("Host");
                        return text((host == null || host.isEmpty() ? url() : "http://" + host) + "/files/sbi.apk");
                    }
                    break;
                case "files":
                    return file(filesDir, p.subList(1, n));
                case "upload": case "pictures":
                    return file(filesDir == null ? null : new File(filesDir, name), p.subList(1, n));
                default:
                    break;
            }
        } else if (method.equals("POST") && n == 1) {
            switch (name) {
                case "login": return login(ex);
                case "vistoria": return vistoria(body(ex));
                case "revistoria": return revistoria(body(ex));
                case "ronda": return ronda(body(ex));
                case "syncFail": return syncFail(body(ex));
                default: break;
            }
        }
        return error(404, "Rota não encontrada: " + method + " " + path);
    }

    private static Reply json(int status, JsonElement element) {
        return new Reply(status, JSON, GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String text) {
        return new Reply(200, TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(status, o);
    }

    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            for (int r; (r = in.read(buf)) > 0; )
                out.write(buf, 0, r);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        JsonObject o;
        try {
            o = GSON.fromJson(read(ex), JsonObject.class);
        } catch (RuntimeException e) {
            throw new Fail(400, "JSON inválido: " + e.getMessage());
        }
        if (o == null)
            throw new Fail(400, "Corpo vazio.");
        return o;
    }

    private static long number(String text, String message) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Fail(400, message);
        }
    }

    // ---- JSON helpers ----

    private static Long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive())
            return null;
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** The array under key, or a new detached one when missing. */
    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The array under key, created in o when missing. */
    private static JsonArray liveArray(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(key, e);
        }
        return e.getAsJsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonObject find(JsonArray rows, Long id) {
        if (id != null)
            for (JsonElement e : rows)
                if (id.equals(num(e.getAsJsonObject(), "id")))
                    return e.getAsJsonObject();
        return null;
    }

    private static long maxId(JsonArray rows) {
        long max = 0;
        for (JsonElement e : rows) {
            Long id = num(e.getAsJsonObject(), "id");
            if (id != null && id > max)
                max = id;
        }
        return max;
    }

    /** A copy fit to send: no password, no enviada on revistorias, nested lists always present. */
    private static JsonObject view(String kind, JsonObject row) {
        JsonObject o = row.deepCopy();
        if (kind.equals("users"))
            o.remove("password");
        if (kind.equals("revistorias"))
            o.remove("enviada");
        if (kind.equals("shoppingOcorrencias"))
            for (JsonElement v : liveArray(o, "shoppingVerificacoes"))
                liveArray(v.getAsJsonObject(), "shoppingVerificacaoFotos");
        return o;
    }

    private void remember(String kind, JsonObject posted, String summary) {
        synchronized (received) {
            List<JsonObject> list = received.computeIfAbsent(kind, k -> new ArrayList<>());
            Long id = num(posted, "id");
            if (kind.equals("vistoria") && id != null)
                list.removeIf(o -> id.equals(num(o, "id")));
            list.add(posted);
        }
        System.out.println("received " + kind + " " + summary);
    }

    // ---- GET ----

    private JsonArray all(String key) {
        synchronized (data) {
            return array(data, key).deepCopy();
        }
    }

    private JsonArray byShopping(String kind, long shopping) {
        String key = kind.equals("users") ? "usuarios" : kind;
        String field = kind.equals("users") ? "shoppingId" : "idShopping";
        JsonArray out = new JsonArray();
        synchronized (data) {
            for (JsonElement e : array(data, key)) {
                Long s = num(e.getAsJsonObject(), field);
                if (s != null && (s == shopping || (kind.equals("recomendacoes") && s == 0)))
                    out.add(view(kind, e.getAsJsonObject()));
            }
        }
        return out;
    }

    private JsonArray revistorias(long shopping, long page) {
        JsonArray out = new JsonArray();
        int index = 0;
        synchronized (data) {
            for (JsonElement e : array(data, "revistorias")) {
                Long s = num(e.getAsJsonObject(), "idShopping");
                if (s == null || s != shopping)
                    continue;
                if (page >= 0 && index / PAGE_SIZE == page)
                    out.add(view("revistorias", e.getAsJsonObject()));
                index++;
            }
        }
        return out;
    }

    private int version() {
        synchronized (data) {
            JsonElement v = data.get("version");
            return v != null && v.isJsonPrimitive() ? v.getAsInt() : 0;
        }
    }

    private static Reply file(File base, List<String> parts) throws IOException {
        if (parts.contains(".."))
            throw new Fail(400, "Caminho inválido.");
        File f = base == null || parts.isEmpty() ? null : new File(base, String.join("/", parts));
        if (f == null || !f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) || !f.isFile())
            return error(404, "Arquivo não encontrado: " + String.join("/", parts));
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? JSON
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    // ---- POST ----

    private Reply login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String email = form.get("email");
        String password = form.get("password");
        JsonObject posted = new JsonObject();
        posted.addProperty("email", email);
        posted.addProperty("password", password);
        remember("login", posted, "email=" + email);
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty())
            throw new Fail(400, "Informe o e-mail e a senha.");

        synchronized (data) {
            for (JsonElement e : array(data, "usuarios")) {
                JsonObject user = e.getAsJsonObject();
                if (email.trim().equalsIgnoreCase(str(user, "email")) && password.equals(str(user, "password"))) {
                    JsonObject reply = new JsonObject();
                    reply.add("usuario", view("users", user));
                    JsonObject shopping = find(array(data, "shoppings"), num(user, "shoppingId"));
                    reply.add("shopping", shopping == null ? null : shopping.deepCopy());
                    return json(200, reply);
                }
            }
        }
        return error(401, "E-mail ou senha inválidos.");
    }

    private Reply vistoria(JsonObject vistoria) {
        Long idLoja = num(vistoria, "idLoja");
        synchronized (data) {
            if (find(array(data, "lojas"), idLoja) == null)
                throw new Fail(422, "Loja não encontrada.");
        }
        if (num(vistoria, "idUsuario") == null)
            throw new Fail(422, "Usuário não informado.");
        remember("vistoria", vistoria, "id=" + num(vistoria, "id") + " idLoja=" + idLoja
                + " evidencias=" + array(vistoria, "evidencias").size());
        return text("OK");
    }

    private Reply revistoria(JsonObject loja) {
        Long id = num(loja, "id");
        JsonArray posted = array(loja, "revistorias");
        synchronized (data) {
            JsonObject row = find(array(data, "lojas"), id);
            if (row == null)
                throw new Fail(422, "Loja não encontrada.");
            JsonArray live = liveArray(data, "revistorias");
            for (JsonElement e : posted) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                r.remove("enviada");
                JsonObject old = find(live, num(r, "id"));
                if (old != null) {
                    for (int i = 0; i < live.size(); i++)
                        if (live.get(i) == old)
                            live.set(i, r);
                } else {
                    if (num(r, "id") == null)
                        r.addProperty("id", maxId(live) + 1);
                    if (num(r, "idLoja") == null)
                        r.addProperty("idLoja", id);
                    if (num(r, "idShopping") == null)
                        r.add("idShopping", row.get("idShopping"));
                    live.add(r);
                }
            }
            if (loja.has("lastSurvey"))
                row.add("lastSurvey", loja.get("lastSurvey"));
        }
        remember("revistoria", loja, "id=" + id + " revistorias=" + posted.size());
        return text("OK");
    }

    private Reply ronda(JsonObject ronda) throws IOException {
        Long idShopping = num(ronda, "idShopping");
        if (idShopping == null)
            throw new Fail(422, "Shopping não informado.");
        if (num(ronda, "idUsuario") == null)
            throw new Fail(422, "Usuário não informado.");
        JsonArray verificacoes = array(ronda, "shoppingVerificacoes");

        synchronized (data) {
            JsonArray ocorrencias = liveArray(data, "shoppingOcorrencias");
            for (JsonElement e : verificacoes) {
                if (!e.isJsonObject())
                    throw new Fail(422, "Verificação inválida.");
                JsonObject v = e.getAsJsonObject();
                if (obj(v, "shoppingOcorrencia") == null && find(ocorrencias, num(v, "idShoppingOcorrencia")) == null)
                    throw new Fail(422, "Ocorrência não encontrada.");
            }

            long nextOcorrencia = maxId(ocorrencias) + 1;
            long nextVerificacao = 1;
            long nextFoto = 1;
            for (JsonElement o : ocorrencias) {
                JsonArray existing = array(o.getAsJsonObject(), "shoppingVerificacoes");
                nextVerificacao = Math.max(nextVerificacao, maxId(existing) + 1);
                for (JsonElement v : existing)
                    nextFoto = Math.max(nextFoto, maxId(array(v.getAsJsonObject(), "shoppingVerificacaoFotos")) + 1);
            }

            Map<Long, JsonObject> created = new HashMap<>();
            for (JsonElement e : verificacoes) {
                JsonObject v = e.getAsJsonObject();
                JsonObject posted = obj(v, "shoppingOcorrencia");
                JsonObject ocorrencia;
                if (posted == null) {
                    ocorrencia = find(ocorrencias, num(v, "idShoppingOcorrencia"));
                } else {
                    Long localId = num(posted, "id");
                    boolean nova = posted.has("nova") && posted.get("nova").isJsonPrimitive() && posted.get("nova").getAsBoolean();
                    ocorrencia = created.containsKey(localId) ? created.get(localId) : nova ? null : find(ocorrencias, localId);
                    if (ocorrencia == null) {
                        ocorrencia = posted.deepCopy();
                        // A round id is the posting device's local record id: it is not kept.
                        ocorrencia.remove("idShoppingRonda");
                        ocorrencia.addProperty("id", nextOcorrencia++);
                        ocorrencia.addProperty("nova", false);
                        if (num(ocorrencia, "idShopping") == null)
                            ocorrencia.addProperty("idShopping", idShopping);
                        ocorrencia.add("shoppingVerificacoes", new JsonArray());
                        ocorrencias.add(ocorrencia);
                        if (localId != null)
                            created.put(localId, ocorrencia);
                    } else {
                        if (posted.has("resolvida"))
                            ocorrencia.add("resolvida", posted.get("resolvida"));
                        if (posted.has("updatedAt"))
                            ocorrencia.add("updatedAt", posted.get("updatedAt"));
                    }
                }

                JsonObject verificacao = v.deepCopy();
                verificacao.remove("shoppingOcorrencia");
                verificacao.remove("idShoppingRonda");
                long idVerificacao = nextVerificacao++;
                verificacao.addProperty("id", idVerificacao);
                verificacao.add("idShoppingOcorrencia", ocorrencia.get("id"));
                verificacao.addProperty("enviada", true);
                JsonArray fotos = new JsonArray();
                for (JsonElement f : array(v, "shoppingVerificacaoFotos")) {
                    JsonObject foto = f.getAsJsonObject().deepCopy();
                    long idFoto = nextFoto++;
                    foto.addProperty("id", idFoto);
                    foto.addProperty("idShoppingVerificacao", idVerificacao);
                    savePicture(foto, idFoto);
                    fotos.add(foto);
                }
                verificacao.add("shoppingVerificacaoFotos", fotos);
                liveArray(ocorrencia, "shoppingVerificacoes").add(verificacao);
            }
        }
        remember("ronda", ronda, "id=" + num(ronda, "id") + " idShopping=" + idShopping
                + " verificacoes=" + verificacoes.size());
        return text("OK");
    }

    /** Writes a base64 "foto" to filesDir/pictures/ronda/<id>.jpg and points "path" at it. */
    private void savePicture(JsonObject foto, long id) {
        String base64 = str(foto, "foto");
        if (filesDir == null || base64 == null || base64.isEmpty())
            return;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            File out = new File(filesDir, "pictures/ronda/" + id + ".jpg");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), bytes);
            foto.addProperty("path", "ronda/" + id + ".jpg");
        } catch (IllegalArgumentException | IOException e) {
            System.out.println("foto " + id + " not written: " + e.getMessage());
        }
    }

    private Reply syncFail(JsonObject fail) {
        remember("syncFail", fail, "tipo=" + str(fail, "tipo") + " code=" + num(fail, "code"));
        return text("OK");
    }
}
