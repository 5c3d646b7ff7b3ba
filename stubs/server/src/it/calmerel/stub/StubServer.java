/*
 * Stand-in for the app's backend (the real server cannot be reached), used by the tests and by the
 * start command. It serves every call of ApiProvider.kt on 127.0.0.1 and does the real work on data
 * held in memory, loaded from a seed file (stubs/server/seed.json): credentials and bearer tokens,
 * per-user answers, searches, state changes, buono numbers, stored reports, uploads and time sheets.
 * Errors carry the err_title / err_detail / err_status_code fields the app reads.
 */
package it.calmerel.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject db;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private record Reply(int status, String type, byte[] body) {}

    /** An error answer: status, err_title and (as message) err_detail. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String title;

        Fail(int status, String title, String detail) { super(detail); this.status = status; this.title = title; }
    }

    private StubServer(JsonObject seed) {
        db = seed;
        for (String k : List.of("sessioni", "rapportini", "buoni", "utenti", "impianti", "clienti", "domini", "tariffe"))
            if (!db.has(k)) db.add(k, new JsonObject());
        for (String k : List.of("chiusure", "magazzini", "articoli", "contratti"))
            if (!db.has(k)) db.add(k, new JsonArray());
        if (!db.has("contatoreBuoni")) db.addProperty("contatoreBuoni", 0);
        for (String name : users().keySet()) {
            JsonObject u = users().getAsJsonObject(name);
            for (String k : List.of("aziendeColl", "commesse", "chiamate", "manutenzioni", "timbrature"))
                if (!u.has(k)) u.add(k, new JsonArray());
            for (JsonElement e : u.getAsJsonArray("chiamate")) fill(e.getAsJsonObject());
            for (JsonElement e : u.getAsJsonArray("manutenzioni")) fill(e.getAsJsonObject());
        }
    }

    /** Binds 127.0.0.1:port (0 = a free port) and serves the data loaded from the seed file. */
    public static StubServer start(int port, Path seed) throws IOException {
        StubServer s = new StubServer(JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** A copy of the whole in-memory data as it is now (users with calls, jobs, time sheets, push tokens; rapportini; buoni name -> size). */
    public synchronized JsonObject state() { return db.deepCopy(); }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8080;
        Path seed = Path.of(a.length > 1 ? a[1] : "stubs/server/seed.json");
        StubServer s = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("StubServer in ascolto su " + s.url() + " (seed " + seed + ")");
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            Reply r;
            try {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestBody().readAllBytes());
            } catch (Fail f) {
                r = error(f.status, f.title, f.getMessage());
            } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException e) {
                r = error(400, "Richiesta non valida", "JSON non valido: " + e.getMessage());
            } catch (RuntimeException e) {
                r = error(500, "Errore interno", String.valueOf(e));
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body == null ? -1 : r.body.length);
            if (r.body != null) ex.getResponseBody().write(r.body);
        } catch (IOException e) { // the client went away
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement e) { return json(200, e); }

    private static Reply error(int status, String title, String detail) {
        return json(status, obj("err_title", title, "err_detail", detail, "err_status_code", String.valueOf(status)));
    }

    private static JsonObject body(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) throw new Fail(400, "Richiesta non valida", "Corpo JSON mancante");
        JsonElement e = JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new Fail(400, "Richiesta non valida", "Atteso un oggetto JSON");
        return e.getAsJsonObject();
    }

    // ---- routing

    private synchronized Reply route(String method, String path, Map<String, String> q, String auth, String type, byte[] raw) {
        String p = path.replaceAll("^/+", "");
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && p.startsWith("logo/") && p.endsWith(".jpg")) return logo(p.substring(5, p.length() - 4));
        if (get && p.startsWith("buoni/"))
            return new Reply(200, "image/jpeg", need(files.get(p.substring(6)), "Buono non trovato", p.substring(6)));
        if (!p.startsWith("api/")) throw new Fail(404, "Risorsa non trovata", method + " /" + p);
        if (post && p.equals("api/login")) return login(body(raw));
        // The push token is registered with the session in its body (the app may send it before
        // the session is in use); every other call carries it in the Authorization header.
        String user = authenticate(post && p.equals("api/token") ? "Bearer " + str(body(raw), "tok") : auth);
        JsonObject u = users().getAsJsonObject(user);
        String[] s = p.split("/");
        if (post) switch (p) {
            case "api/token": return token(u, body(raw));
            case "api/chiamate/accetta": return chiamataMove(u, body(raw), "ACCETTATA", "accettata", "DA_ACCETTARE");
            case "api/chiamate/rifiuta": return chiamataMove(u, body(raw), "RIFIUTATA", "rifiutata", "DA_ACCETTARE");
            case "api/chiamate/rilascia": return chiamataMove(u, body(raw), "DA_ACCETTARE", "rilasciata", "ACCETTATA");
            case "api/chiamate/chiudi": return chiamataChiudi(user, u, body(raw));
            case "api/chiamate/inserisci": return inserisci(u, body(raw));
            case "api/manutenzioni/accetta": return manutenzioneMove(u, body(raw), "ACCETTATA", "accettata", "DA_ACCETTARE");
            case "api/manutenzioni/rilascia": return manutenzioneMove(u, body(raw), "DA_ACCETTARE", "rilasciata", "ACCETTATA");
            case "api/manutenzioni/chiudi": return manutenzioneChiudi(user, u, body(raw));
            case "api/buono": return buono(u, q.get("name"), type, raw);
            case "api/timbrature": return timbratura(u, body(raw));
            default: break;
        }
        if (get) {
            switch (p) {
                case "api/chiamate": case "api/manutenzioni": {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : u.getAsJsonArray(s[1]))
                        out.add(s[1].equals("chiamate") ? obj("chiamate_Out", outItem(u, e.getAsJsonObject())) : outItem(u, e.getAsJsonObject()));
                    return ok(out);
                }
                case "api/chiusure": return ok(db.get("chiusure"));
                case "api/magazzini": return ok(db.get("magazzini"));
                case "api/commesse": return ok(u.get("commesse"));
                case "api/impianti": return impianti(q.get("codice"), q.get("indirizzo"));
                case "api/saldi": return saldi(q);
                case "api/ricerca": return ricerca(q);
                default: break;
            }
            if (s.length == 3 && s[1].equals("domini"))
                return ok(need(db.getAsJsonObject("domini").get(s[2].toLowerCase(Locale.ROOT)), "Dominio non trovato", "Dominio sconosciuto: " + s[2]));
            if (s.length == 3 && s[1].equals("clienti"))
                return ok(need(db.getAsJsonObject("clienti").get(s[2]), "Cliente non trovato", "Nessun cliente con codice " + s[2]));
            if (s.length == 4 && s[1].equals("impianti")) {
                JsonObject imp = db.getAsJsonObject("impianti").getAsJsonObject(s[2]);
                switch (s[3]) {
                    case "storico": return ok(history(imp, "storico", null));
                    case "interventi":
                        return ok(history(imp, "interventi", "true".equalsIgnoreCase(q.get("soloMiei")) ? str(u, "tccodice") : null));
                    case "composizione": return ok(imp != null && imp.has("componenti") ? imp.get("componenti") : new JsonArray());
                    default: break;
                }
            }
        }
        throw new Fail(404, "Risorsa non trovata", method + " /" + p);
    }

    // ---- login and token

    private JsonObject users() { return db.getAsJsonObject("utenti"); }

    private Reply login(JsonObject b) {
        String name = str(b, "username"), pw = str(b, "password");
        JsonObject u = name == null || name.isBlank() ? null : users().getAsJsonObject(name.trim().toLowerCase(Locale.ROOT));
        if (u == null || pw == null || pw.isEmpty() || !pw.equals(str(u, "password")))
            throw new Fail(401, "Credenziali non valide", "Nome utente o password errati");
        byte[] t = new byte[24];
        RANDOM.nextBytes(t);
        String tok = HexFormat.of().formatHex(t);
        db.getAsJsonObject("sessioni").addProperty(tok, name.trim().toLowerCase(Locale.ROOT));
        JsonArray az = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("aziendeColl")) az.add(azienda(u, str(e.getAsJsonObject(), "pirifazi")));
        return ok(obj("tok", tok, "tccodice", str(u, "tccodice"), "tcdescri", str(u, "tcdescri"), "config", u.get("config"),
                "aziendeColl", az, "tenant", str(db, "tenant")));
    }

    private String authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7))
            throw new Fail(401, "Non autorizzato", "Token di accesso mancante");
        String user = str(db.getAsJsonObject("sessioni"), header.substring(7).trim());
        if (user == null || !users().has(user)) throw new Fail(401, "Non autorizzato", "Token di accesso non valido o scaduto");
        return user;
    }

    private Reply token(JsonObject u, JsonObject b) {
        String t = str(b, "token");
        if (blank(t)) throw new Fail(400, "Token mancante", "Il campo token è obbligatorio");
        u.addProperty("pushToken", t);
        return new Reply(200, null, null);
    }

    // ---- calls and maintenance jobs

    private JsonObject azienda(JsonObject u, String code) {
        JsonObject out = new JsonObject();
        for (JsonElement e : u.getAsJsonArray("aziendeColl"))
            if (code != null && code.equals(str(e.getAsJsonObject(), "pirifazi"))) out = e.getAsJsonObject().deepCopy();
        out.addProperty("pirifazi", code);
        out.addProperty("pilogurl", url() + "logo/" + code + ".jpg");
        return out;
    }

    private JsonObject outItem(JsonObject u, JsonObject item) {
        JsonObject o = item.deepCopy();
        String az = str(item, "perContoDi");
        if (az != null) o.add("perContoDi", azienda(u, az));
        return o;
    }

    /** Completes a call or job with what its plant and customer say. */
    private void fill(JsonObject it) {
        JsonObject imp = db.getAsJsonObject("impianti").getAsJsonObject(str(it, "codimp"));
        if (imp == null) return;
        String rif = str(imp, "riferimento");
        putIfAbsent(it, "codcli", str(imp, "codcli"));
        putIfAbsent(it, "indirizzo", str(imp, "indirizzo"));
        putIfAbsent(it, "riferimentoImpianto", rif);
        putIfAbsent(it, "impiantoList", str(it, "codimp") + (rif == null ? "" : " - " + rif));
        JsonObject cli = db.getAsJsonObject("clienti").getAsJsonObject(str(it, "codcli"));
        putIfAbsent(it, "cliente", str(cli, "Ragione sociale"));
        putIfAbsent(it, "telefono", str(cli, "Telefono"));
    }

    private JsonObject chiamata(JsonObject u, JsonElement idx) {
        if (idx == null || idx.isJsonNull()) throw new Fail(400, "Richiesta non valida", "Il campo idx è obbligatorio");
        int n = idx.getAsInt();
        for (JsonElement e : u.getAsJsonArray("chiamate"))
            if (e.getAsJsonObject().get("idx").getAsInt() == n) return e.getAsJsonObject();
        throw new Fail(404, "Chiamata non trovata", "Nessuna chiamata con idx " + n);
    }

    private JsonObject manutenzione(JsonObject u, String mpserial, int rownum) {
        for (JsonElement e : u.getAsJsonArray("manutenzioni"))
            if (String.valueOf(str(e.getAsJsonObject(), "mpserial")).trim().equals(mpserial.trim())
                    && e.getAsJsonObject().get("mprownum").getAsInt() == rownum) return e.getAsJsonObject();
        throw new Fail(404, "Manutenzione non trovata", "Nessuna manutenzione " + mpserial.trim() + "/" + rownum);
    }

    private static void move(JsonObject it, String to, String what, String name, String... from) {
        String st = str(it, "stato");
        if (!Arrays.asList(from).contains(st))
            throw new Fail(409, "Operazione non consentita", name + " è nello stato " + st + " e non può essere " + what
                    + " (serve " + String.join(" o ", from) + ")");
        it.addProperty("stato", to);
    }

    private Reply chiamataMove(JsonObject u, JsonObject b, String to, String what, String from) {
        JsonObject c = chiamata(u, b.get("idx"));
        move(c, to, what, "La chiamata " + str(c, "chserial"), from);
        if (!blank(str(b, "noteAccettazione"))) c.addProperty("noteAccettazione", str(b, "noteAccettazione"));
        return ok(outItem(u, c));
    }

    private Reply manutenzioneMove(JsonObject u, JsonObject b, String to, String what, String from) {
        if (blank(str(b, "mpserial")) || b.get("mprownum") == null || b.get("mprownum").isJsonNull())
            throw new Fail(400, "Richiesta non valida", "mpserial e mprownum sono obbligatori");
        JsonObject m = manutenzione(u, str(b, "mpserial"), b.get("mprownum").getAsInt());
        move(m, to, what, "La manutenzione " + str(m, "mpserial") + "/" + m.get("mprownum"), from);
        return ok(outItem(u, m));
    }

    private Reply chiamataChiudi(String user, JsonObject u, JsonObject in) {
        String ser = str(in, "seriale");
        JsonObject c = need(find(u.getAsJsonArray("chiamate"), "chserial", ser == null ? null : ser.trim()), "Chiamata non trovata",
                "Nessuna chiamata con seriale " + ser);
        close(user, u, in, c, "chiamata", "La chiamata " + ser, str(c, "tipologia"));
        return ok(outItem(u, c));
    }

    private Reply manutenzioneChiudi(String user, JsonObject u, JsonObject in) {
        String ser = str(in, "seriale");
        int i = ser == null ? -1 : ser.lastIndexOf('/');
        if (i <= 0 || !ser.substring(i + 1).trim().matches("\\d+"))
            throw new Fail(400, "Richiesta non valida", "Il seriale deve essere <mpserial>/<mprownum>: " + ser);
        JsonObject m = manutenzione(u, ser.substring(0, i), Integer.parseInt(ser.substring(i + 1).trim()));
        close(user, u, in, m, "manutenzione", "La manutenzione " + ser, str(m, "tipoManutenzione"));
        return ok(outItem(u, m));
    }

    /** Stores the report, closes the item, numbers the buono, updates stock and the plant. */
    private void close(String user, JsonObject u, JsonObject in, JsonObject item, String tipo, String name, String descr) {
        if (blank(str(in, "codiceChiusura1")))
            throw new Fail(400, "Codice di chiusura mancante", "Il rapportino deve avere almeno il primo codice di chiusura");
        for (int i = 1; i <= 10; i++) {
            String code = str(in, "codiceChiusura" + i);
            if (!blank(code) && find(db.getAsJsonArray("chiusure"), "cccodice", code.trim()) == null)
                throw new Fail(400, "Codice di chiusura sconosciuto", "codiceChiusura" + i + ": " + code);
        }
        move(item, "CHIUSO", "chiusa", name, "DA_ACCETTARE", "ACCETTATA");
        int n = db.get("contatoreBuoni").getAsInt() + 1;
        db.addProperty("contatoreBuoni", n);
        String buono = String.format("B%d/%04d", Year.now().getValue(), n);
        item.addProperty("serialeBuono", buono);
        String now = LocalDateTime.now().format(ISO);
        db.getAsJsonObject("rapportini").add(buono, obj("serialeBuono", buono, "tipo", tipo, "seriale", str(in, "seriale"),
                "utente", user, "tccodice", str(u, "tccodice"), "ricevuto", now, "input", in));

        JsonObject imp = db.getAsJsonObject("impianti").getAsJsonObject(str(item, "codimp"));
        JsonArray comp = imp == null ? null : imp.has("componenti") ? imp.getAsJsonArray("componenti") : new JsonArray();
        if (imp != null) imp.add("componenti", comp);
        for (JsonElement e : list(in, "compoAdd")) {
            JsonObject s = e.getAsJsonObject();
            double qty = str(s, "slqtaper") == null ? 1.0 : s.get("slqtaper").getAsDouble();
            JsonObject art = find(db.getAsJsonArray("articoli"), "arcodart", str(s, "arcodart"));
            String mag = str(s, "codmag");
            if (art != null && mag != null) {
                JsonObject saldi = art.getAsJsonObject("saldi");
                saldi.addProperty(mag, (saldi.has(mag) ? saldi.get(mag).getAsDouble() : 0) - qty);
            }
            if (comp != null) {
                int row = 0;
                for (JsonElement c : comp) row = Math.max(row, c.getAsJsonObject().get("cprownum").getAsInt());
                comp.add(obj("cprownum", row + 1, "cocodart", str(s, "arcodart"), "codesart", str(s, "ardesart"),
                        "comatric", str(s, "matricola"), "coqtaart", qty));
            }
        }
        for (JsonElement e : list(in, "compoDel")) {
            JsonElement row = e.getAsJsonObject().get("cprownum");
            if (comp != null && row != null && !row.isJsonNull())
                for (int i = comp.size() - 1; i >= 0; i--)
                    if (comp.get(i).getAsJsonObject().get("cprownum").getAsInt() == row.getAsInt()) comp.remove(i);
        }
        if (imp != null) {
            JsonObject dett = obj("Tecnico", str(u, "tcdescri"), "Buono", buono, "Esito", label("esito", str(in, "esitoIntervento")),
                    "Note", blank(str(in, "noteIntervento")) ? null : str(in, "noteIntervento"));
            if (!imp.has("interventi")) imp.add("interventi", new JsonArray());
            imp.getAsJsonArray("interventi").add(obj("dataRapportino", blank(str(in, "dataRapportino")) ? now : str(in, "dataRapportino"),
                    "descrizione", blank(str(in, "descrizioneIntervento")) ? descr : str(in, "descrizioneIntervento"),
                    "tecnico", str(u, "tccodice"), "dettaglio", dett));
        }
    }

    private Reply inserisci(JsonObject u, JsonObject b) {
        String codimp = str(b, "codice_impianto"), comm = str(b, "codiceCommessa");
        need(blank(codimp) ? null : db.getAsJsonObject("impianti").get(codimp.trim()), "Impianto non trovato", "Nessun impianto con codice " + codimp);
        codimp = codimp.trim();
        JsonObject con = null;
        if (!blank(comm)) {
            con = need(find(db.getAsJsonArray("contratti"), "codiceCommessa", comm.trim()), "Commessa non trovata", "Nessuna commessa con codice " + comm);
            if (!con.getAsJsonArray("impianti").contains(new JsonPrimitive(codimp)))
                throw new Fail(400, "Impianto non in commessa", "L'impianto " + codimp + " non appartiene alla commessa " + comm);
        }
        int idx = 0;
        for (String name : users().keySet())
            for (JsonElement e : users().getAsJsonObject(name).getAsJsonArray("chiamate"))
                idx = Math.max(idx, e.getAsJsonObject().get("idx").getAsInt());
        idx++;
        JsonObject tar = db.getAsJsonObject("tariffe");
        JsonArray az = u.getAsJsonArray("aziendeColl");
        JsonObject c = obj("idx", idx, "chserial", String.format("C%04d", idx), "stato", "ACCETTATA", "tipologia", "Chiamata inserita",
                "dataOra", LocalDateTime.now().format(ISO),
                "note", con == null ? null : "Commessa " + str(con, "codiceCommessa") + " - " + str(con, "descrizioneCommessa"),
                "codimp", codimp, "codcli", con == null ? null : str(con, "codcli"),
                "dirittoChiamata", tar.get("dirittoChiamata"), "speseViaggio", tar.get("speseViaggio"),
                "perContoDi", az.isEmpty() ? null : str(az.get(0).getAsJsonObject(), "pirifazi"),
                "altri", con == null ? null : obj("Commessa", str(con, "codiceCommessa")));
        fill(c);
        u.getAsJsonArray("chiamate").add(c);
        return ok(outItem(u, c));
    }

    // ---- buoni, time sheet

    private Reply buono(JsonObject u, String name, String type, byte[] raw) {
        if (blank(name) || !name.toLowerCase(Locale.ROOT).endsWith(".jpg"))
            throw new Fail(400, "Nome del buono non valido", "Atteso name=<serialeBuono>.jpg: " + name);
        String num = name.substring(0, name.length() - 4);
        boolean known = false;
        for (String k : List.of("chiamate", "manutenzioni"))
            for (JsonElement e : u.getAsJsonArray(k))
                known |= "CHIUSO".equals(str(e.getAsJsonObject(), "stato")) && num.equals(str(e.getAsJsonObject(), "serialeBuono"));
        if (!known) throw new Fail(400, "Buono sconosciuto", "Nessun rapportino chiuso ha il buono " + num);
        byte[] jpg = part(raw, type, "files");
        if (jpg == null || jpg.length == 0) throw new Fail(400, "File mancante", "Manca la parte multipart 'files'");
        if (jpg.length < 3 || (jpg[0] & 0xFF) != 0xFF || (jpg[1] & 0xFF) != 0xD8)
            throw new Fail(400, "File non valido", "Il buono deve essere un'immagine JPEG");
        files.put(name, jpg);
        db.getAsJsonObject("buoni").addProperty(name, jpg.length);
        return new Reply(200, null, null);
    }

    /** The content of the multipart/form-data part with that name, or null. */
    private static byte[] part(byte[] body, String type, String name) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/") || !m.find())
            throw new Fail(400, "Richiesta non valida", "Atteso multipart/form-data con boundary");
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern disp = Pattern.compile("(?im)^content-disposition:.*;\\s*name=\"?" + Pattern.quote(name) + "\"?(;|\\s*$)");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0) break;
            int end = indexOf(body, next, hdrEnd + 4);
            if (end < 0) break;
            if (disp.matcher(new String(body, start, hdrEnd - start, StandardCharsets.UTF_8)).find())
                return Arrays.copyOfRange(body, hdrEnd + 4, end);
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply timbratura(JsonObject u, JsonObject t) {
        for (String k : List.of("oraIni", "oraFin"))
            if (t.get(k) == null || t.get(k).isJsonNull()) throw new Fail(400, "Orario mancante", "Il campo " + k + " è obbligatorio");
        int ini = t.get("oraIni").getAsInt() * 60 + intOr(t, "minIni"), fin = t.get("oraFin").getAsInt() * 60 + intOr(t, "minFin");
        if (ini < 0 || fin >= 24 * 60 || intOr(t, "minIni") > 59 || intOr(t, "minFin") > 59)
            throw new Fail(400, "Orario non valido", "Ore 0-23, minuti 0-59");
        if (fin <= ini) throw new Fail(400, "Orario non valido", "L'ora di fine deve seguire l'ora di inizio");
        String comm = str(t, "commessa");
        if (blank(comm) || find(u.getAsJsonArray("commesse"), "cncodcan", comm.trim()) == null)
            throw new Fail(400, "Commessa non valida", "Commessa sconosciuta: " + comm);
        JsonObject e = t.deepCopy();
        e.addProperty("ricevuto", LocalDateTime.now().format(ISO));
        u.getAsJsonArray("timbrature").add(e);
        return new Reply(200, null, null);
    }

    // ---- searches

    private Reply impianti(String codice, String indirizzo) {
        JsonArray out = new JsonArray();
        JsonObject all = db.getAsJsonObject("impianti");
        for (String cod : all.keySet()) {
            JsonObject imp = all.getAsJsonObject(cod);
            if (has(cod, codice) && has(str(imp, "indirizzo"), indirizzo))
                out.add(obj("codimp", cod, "indirizzo", str(imp, "indirizzo"), "cliente", cliente(str(imp, "codcli"))));
        }
        return ok(out);
    }

    private JsonArray history(JsonObject imp, String key, String tecnico) {
        List<JsonObject> l = new ArrayList<>();
        if (imp != null && imp.has(key))
            for (JsonElement e : imp.getAsJsonArray(key))
                if (tecnico == null || tecnico.equals(str(e.getAsJsonObject(), "tecnico"))) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.remove("tecnico");
                    l.add(o);
                }
        return GSON.toJsonTree(l).getAsJsonArray();
    }

    private Reply saldi(Map<String, String> q) {
        String mag = q.get("codmag");
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("articoli")) {
            JsonObject a = e.getAsJsonObject();
            if (!has(str(a, "arcodart"), q.get("codlst")) || !has(str(a, "ardesart"), q.get("descrizione"))
                    || !has(str(a, "matricola"), q.get("codmat"))) continue;
            JsonObject saldi = a.getAsJsonObject("saldi");
            for (String m : saldi.keySet()) {
                if (!blank(mag) && !m.equalsIgnoreCase(mag.trim())) continue;
                double qty = saldi.get(m).getAsDouble();
                if (qty <= 0) continue;
                out.add(obj("arcodart", str(a, "arcodart"), "ardesart", str(a, "ardesart"), "desc_sup", str(a, "desc_sup"), "codmag", m,
                        "lotto", str(a, "lotto"), "matricola", str(a, "matricola"), "liprezzo", a.get("liprezzo"), "slqtaper", qty));
            }
        }
        return ok(out);
    }

    private Reply ricerca(Map<String, String> q) {
        String t = String.valueOf(q.get("tipo")).trim();
        if (!t.equals("1") && !t.equals("2")) throw new Fail(400, "Ricerca non valida", "tipo deve essere 1 o 2: " + t);
        int tipo = Integer.parseInt(t);
        String cli = q.get("cliente"), comm = q.get("commessa");
        JsonArray out = new JsonArray();
        JsonObject all = db.getAsJsonObject("impianti");
        for (String cod : all.keySet()) {
            JsonObject imp = all.getAsJsonObject(cod);
            if (!has(cod, q.get("impianto")) || !has(str(imp, "indirizzo"), q.get("indirizzo"))) continue;
            JsonObject con = null;
            if (tipo == 1)
                for (JsonElement e : db.getAsJsonArray("contratti"))
                    if (e.getAsJsonObject().getAsJsonArray("impianti").contains(new JsonPrimitive(cod))) con = e.getAsJsonObject();
            if (!blank(comm) && (con == null || !(has(str(con, "codiceCommessa"), comm) || has(str(con, "descrizioneCommessa"), comm)))) continue;
            String cliente = cliente(con != null ? str(con, "codcli") : str(imp, "codcli"));
            if (!has(cliente, cli)) continue;
            out.add(obj("codiceImpianto", cod, "indirizzo", str(imp, "indirizzo"), "codiceCommessa", con == null ? null : str(con, "codiceCommessa"),
                    "descrizioneCommessa", con == null ? null : str(con, "descrizioneCommessa"), "cliente", cliente));
        }
        return ok(out);
    }

    // ---- logo

    private Reply logo(String code) {
        boolean known = false;
        for (String name : users().keySet())
            known |= find(users().getAsJsonObject(name).getAsJsonArray("aziendeColl"), "pirifazi", code) != null;
        if (!known) throw new Fail(404, "Logo non trovato", code);
        return new Reply(200, "image/jpeg", logos.computeIfAbsent(code, c -> {
            BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 60; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, 0x1F4E79 ^ (c.hashCode() & 0x3F3F3F));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(img, "jpg", o); } catch (IOException e) { throw new RuntimeException(e); }
            return o.toByteArray();
        }));
    }

    // ---- small helpers

    private String cliente(String codcli) {
        JsonObject c = codcli == null ? null : db.getAsJsonObject("clienti").getAsJsonObject(codcli);
        return c == null ? null : str(c, "Ragione sociale");
    }

    private String label(String dominio, String chiave) {
        JsonArray d = db.getAsJsonObject("domini").getAsJsonArray(dominio);
        JsonObject e = d == null || blank(chiave) ? null : find(d, "chiave", chiave);
        return e != null ? str(e, "valore") : chiave;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement j) o.add(k, j);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    /** The value, or a 404 answer when it is missing. */
    private static <T> T need(T value, String title, String detail) {
        if (value == null) throw new Fail(404, title, detail);
        return value;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a)
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private static JsonArray list(JsonObject o, String key) { return o.get(key) instanceof JsonArray a ? a : new JsonArray(); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null || key == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOr(JsonObject o, String key) { return str(o, key) == null ? 0 : o.get(key).getAsInt(); }

    private static void putIfAbsent(JsonObject o, String key, String value) {
        if (value != null && (!o.has(key) || o.get(key).isJsonNull())) o.addProperty(key, value);
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    /** Case-insensitive "contains"; a blank needle matches anything. */
    private static boolean has(String hay, String needle) {
        return blank(needle) || hay != null && hay.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }
}
