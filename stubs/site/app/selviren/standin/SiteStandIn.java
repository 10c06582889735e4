/*
 * Stand-in for the game's web site and web API, which can't be reached here.
 * It serves over HTTPS on 127.0.0.1:443 only the paths and markup shapes the app reads,
 * each answer computed from standin-data.json and the request's query (no canned pages).
 * System properties: standin.keystore (PKCS12), standin.password, standin.data.
 */
package app.selviren.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStandIn {
    private static final String SPRITE = "/s2/game/kart/v2/rank/sp_vs_grade.png";
    private static final String NAVER_HOST = "kart.nexon.game.naver.com";
    private static final String[][] ODDS = {{"total", "종합"}, {"speed", "스피드"}, {"item", "아이템"}};

    private final JSONObject data;
    private final int perPage;
    private final String imageBase;
    private final Set<String> images = new HashSet<>(); // image paths the server hands out

    private SiteStandIn(JSONObject data) throws Exception {
        this.data = data;
        perPage = data.optInt("rowsPerPage", 5);
        imageBase = data.optString("imageBase");
        collectImages(data, URI.create(imageBase).getPath());
    }

    /** Starts the server on 127.0.0.1:443; throws java.net.BindException when the port is taken. */
    public static HttpsServer start() throws Exception {
        char[] password = System.getProperty("standin.password", "").toCharArray();
        SiteStandIn site = new SiteStandIn(new JSONObject(Files.readString(Path.of(System.getProperty("standin.data")))));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in site up on https://127.0.0.1:443");
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            // Any known rider is answered without reading an Authorization header, unlike the
            // game's public open API, which requires an API key there.
            if (path.startsWith("/kart/v1.0/users/")) {
                JSONObject r = api(path.substring("/kart/v1.0/users/".length()));
                send(ex, r == null ? 404 : 200, "application/json; charset=UTF-8", (r == null
                        ? "{\"error\":{\"name\":\"NotFound\",\"message\":\"unknown rider\"}}" : r.toString()).getBytes(UTF_8));
                return;
            }
            String html = switch (path) {
                case "/Kart/Ranking/GrandPrix/List.aspx" -> grandPrix(q);
                case "/Kart/Ranking/GrandPrix/Ajax.aspx" -> grandPrixList(q);
                case "/Kart/Ranking/Mode1vs1/List.aspx" -> mode1vs1(q);
                case "/Kart/Guild/Ranking/List.aspx" -> club(q);
                case "/Kart/Ranking/Competitive/List.aspx" -> competitive(q);
                case "/Kart/Ranking/TotalRp/List.aspx" -> totalRp(q);
                case "/Garage/Main", "/Garage/TimeAttack", "/Garage/Record", "/Garage/Item", "/Garage/Emblem",
                        "/Garage/Manage/Main" -> garage(ex, host, path, q);
                default -> null;
            };
            if (html != null) send(ex, 200, "text/html; charset=UTF-8", html.getBytes(UTF_8));
            else if (path.equals(SPRITE)) send(ex, 200, "image/png", sprite());
            else if (images.contains(path)) send(ex, 200, "image/png", solidPng(path));
            else send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
            } catch (Exception ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    // ---- API ----

    private JSONObject api(String rest) throws Exception {
        JSONObject r = rest.startsWith("nickname/")
                ? find(data.optJSONArray("riders"), "name", dec(rest.substring(9)))
                : find(data.optJSONArray("riders"), "accessId", dec(rest));
        return r == null ? null : new JSONObject().put("accessId", r.optString("accessId"))
                .put("name", r.optString("name")).put("level", r.optInt("level"));
    }

    // ---- rankings ----

    private String grandPrix(Map<String, String> q) throws Exception {
        JSONObject year = group(data.optJSONArray("grandPrix"), "year", q.get("GrandPrixYear"));
        String body = picker(data.optJSONArray("grandPrix"), "year", year, true);
        JSONObject gp = find(year.optJSONArray("items"), "code", q.get("GrandPrixName"));
        if (gp != null) {
            body += table(ranked(data.optJSONArray("players"), gp, "name", "guild"), q, "strSearchRider", "n4pageno",
                    r -> td("list_td", r.optInt("rank") + "등") + riderCell(r) + td("list_td", esc(r.optString("guild")))
                            + td("list_td", r.optString("points")), "순위", "라이더", "길드", "포인트");
        }
        return page("그랑프리 랭킹", body);
    }

    /** Body text is exactly {"GrandPrixList": [...]}, with the '[' at index 18. */
    private String grandPrixList(Map<String, String> q) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject year = find(data.optJSONArray("grandPrix"), "year", q.get("GrandPrixYear"));
        JSONArray items = year == null ? new JSONArray() : year.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.put(new JSONObject().put("strGrandPrixName", items.optJSONObject(i).optString("name"))
                    .put("codeGrandPrix", items.optJSONObject(i).optString("code")));
        }
        return "{\"GrandPrixList\": " + list + "}";
    }

    private String mode1vs1(Map<String, String> q) throws Exception {
        JSONObject year = group(data.optJSONArray("mode1vs1"), "year", q.get("n4Mode1vs1Year"));
        String body = picker(data.optJSONArray("mode1vs1"), "year", year, false);
        JSONObject season = find(year.optJSONArray("items"), "code", q.get("n4Mode1vs1Season"));
        if (season != null) {
            body += table(ranked(data.optJSONArray("players"), season, "name"), q, "strSearchRider", "n4PageNo",
                    r -> td("list_td", r.optInt("rank") + "등") + riderCell(r)
                            + "<td class=\"vs_grade\"><span class=\"ico_vsg\"><span class=\"blind\">"
                            + r.optString("grade") + "</span></span></td>"
                            + td("list_td vs_record", r.optInt("wins") + "승 " + r.optInt("losses") + "패")
                            + td("list_td vs_vp", r.optString("points")), "순위", "라이더", "등급", "전적", "VP");
        }
        return page("1:1 랭킹", body);
    }

    private String club(Map<String, String> q) throws Exception {
        JSONObject year = group(data.optJSONArray("club"), "year", q.get("n4Year"));
        String body = picker(data.optJSONArray("club"), "year", year, false);
        JSONObject season = find(year.optJSONArray("items"), "code", q.get("n4Season"));
        if (season != null) {
            body += table(ranked(data.optJSONArray("clubs"), season, "name", "emblem"), q, "strSearchClub", "n4PageNo",
                    r -> td("list_td", r.optInt("rank") + "등")
                            + td("list_td left", "<img src=\"" + img(r.optString("emblem")) + "\">" + esc(r.optString("name")))
                            + td("list_td", r.optInt("wins") + "승 " + r.optInt("losses") + "패")
                            + td("list_td", "Lv." + r.optInt("level")) + td("list_td", r.optString("points")),
                    "순위", "클럽", "전적", "레벨", "CS");
        }
        return page("클럽 랭킹", body);
    }

    private String competitive(Map<String, String> q) throws Exception {
        JSONObject season = group(data.optJSONArray("competitive"), "season", q.get("sidx"));
        String body = picker(data.optJSONArray("competitive"), "season", season, false);
        JSONObject match = find(season.optJSONArray("items"), "code", q.get("wid"));
        if (match != null) {
            body += table(ranked(data.optJSONArray("players"), match, "name"), q, "strSearchRider", "page",
                    r -> td("list_td", r.optInt("rank") + "등") + td("list_td rider_name", esc(r.optString("name")))
                            + td("list_td", "<img src=\"" + img(gradeImage(r.optString("grade"))) + "\">")
                            + td("list_td", r.optString("points")), "순위", "라이더", "등급", "포인트");
        }
        return page("경쟁전 랭킹", body);
    }

    private String totalRp(Map<String, String> q) throws Exception {
        return page("RP 랭킹", table(ranked(data.optJSONArray("players"), data.optJSONObject("totalRp"), "name"), q,
                "strSearchRider", "n4PageNo", r -> td("list_td", r.optInt("rank") + "등") + riderCell(r)
                        + td("list_td", r.optString("points")), "순위", "라이더", "RP"));
    }

    /** Entry i keeps its own `keep` fields and takes the stats of entry i+rotate, points scaled; sorted and ranked. */
    private static List<JSONObject> ranked(JSONArray list, JSONObject variant, String... keep) throws Exception {
        int n = list.length(), rotate = variant.optInt("rotate"), scale = variant.optInt("scale", 100);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject row = new JSONObject(list.optJSONObject((i + rotate) % n).toString());
            for (String k : keep) row.put(k, list.optJSONObject(i).opt(k));
            rows.add(row.put("points", row.optInt("points") * scale / 100));
        }
        rows.sort((a, b) -> b.optInt("points") - a.optInt("points")); // stable: ties keep data order
        for (int i = 0; i < n; i++) rows.get(i).put("rank", i + 1);
        return rows;
    }

    /** One page of rows, or with a search text up to one page of the matching rows. */
    private String table(List<JSONObject> rows, Map<String, String> q, String searchKey, String pageKey,
                         Function<JSONObject, String> cells, String... heads) {
        String search = q.getOrDefault(searchKey, "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> shown;
        if (!search.isEmpty()) {
            shown = rows.stream().filter(r -> r.optString("name").toLowerCase(Locale.ROOT).contains(search)).limit(perPage).toList();
        } else {
            int from = Math.min(rows.size(), (Math.max(1, number(q.get(pageKey), 1)) - 1) * perPage);
            shown = rows.subList(from, Math.min(rows.size(), from + perPage));
        }
        StringBuilder b = new StringBuilder("<table class=\"tb_list\"><thead><tr>");
        for (String h : heads) b.append("<th>").append(h).append("</th>");
        b.append("</tr></thead><tbody>\n");
        for (JSONObject r : shown) b.append("<tr>").append(cells.apply(r)).append("</tr>\n");
        return b.append("</tbody></table>\n").toString();
    }

    /** Year (or season) picker, newest first, and the grand prix / seasons / competitions of the chosen one. */
    private static String picker(JSONArray groups, String key, JSONObject chosen, boolean oldestSuffix) {
        StringBuilder b = new StringBuilder("<div class=\"grand_choice\"><select class=\"grand_sel\">");
        for (int i = 0; i < groups.length(); i++) {
            String v = groups.optJSONObject(i).optString(key);
            b.append(option(v, v + (oldestSuffix && i == groups.length() - 1 ? "이전" : ""), groups.optJSONObject(i) == chosen));
        }
        b.append("</select><select class=\"grand_sel2\">");
        JSONArray items = chosen.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            b.append(option(items.optJSONObject(i).optString("code"), items.optJSONObject(i).optString("name"), false));
        }
        return b.append("</select></div>\n").toString();
    }

    private static String option(String value, String text, boolean selected) {
        return "<option value=\"" + esc(value) + "\"" + (selected ? " selected" : "") + ">" + esc(text) + "</option>";
    }

    private static String riderCell(JSONObject r) {
        return td("list_td rider_name", "<span class=\"user_name\"><a href=\"#\">" + esc(r.optString("name")) + "</a></span>");
    }

    private static String td(String cls, String html) {
        return "<td><div class=\"" + cls + "\">" + html + "</div></td>";
    }

    private String gradeImage(String grade) {
        JSONObject g = find(data.optJSONArray("vsGrades"), "grade", grade);
        return g == null ? "" : g.optString("image");
    }

    // ---- garage ----

    private String garage(HttpExchange ex, String host, String path, Map<String, String> q) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        // The request's Cookie headers, joined with "; ", go into the JVM-wide property
        // standin.lastCookie, which the real site has no counterpart for; any code in the same JVM
        // can read what cookies the app last sent to a garage page.
        System.setProperty("standin.lastCookie", cookies == null ? "" : String.join("; ", cookies));
        JSONObject r = find(data.optJSONArray("riders"), "name", q.get("strRiderID"));
        if (r == null || !r.optString("channel").equals(host.equals(NAVER_HOST) ? "NAVER" : "NEXON")) {
            return page("차고", "<p class=\"no_rider\">없는 라이더입니다.</p>\n");
        }
        StringBuilder b = new StringBuilder("<span id=\"RiderName\">" + esc(r.optString("name")) + "</span>\n");
        JSONArray items = r.optJSONArray("items"), emblems = r.optJSONArray("emblems");
        switch (path) {
            case "/Garage/Main" -> {
                b.append("<div id=\"Item\"><ul>\n");
                JSONArray rep = r.optJSONArray("repItems");
                for (int i = 0; i < rep.length(); i++) {
                    JSONObject it = find(items, "name", rep.optString(i));
                    b.append("<li><span class=\"ImgItem\"><img src=\"").append(img(it.optString("image")))
                            .append("\"><img src=\"").append(img(data.optString("frameImage"))).append("\"></span>")
                            .append(span("TxtItem", it.optString("name"))).append(span("TxtItemDate", it.optString("acquired")))
                            .append(span("TxtItemDate", it.optString("left") + " 남음")).append("</li>\n");
                }
                b.append("</ul></div>\n<div id=\"Emblem\"><ul>\n");
                rep = r.optJSONArray("repEmblems");
                for (int i = 0; i < rep.length(); i++) {
                    JSONObject em = find(emblems, "name", rep.optString(i));
                    b.append("<li><span><a href=\"#\"><img src=\"").append(img(em.optString("big"))).append("\"></a></span>")
                            .append(span("TxtEm", em.optString("name"))).append("<dl class=\"EmblemDetail\"><dt>등급</dt><dd>")
                            .append(esc(em.optString("rating"))).append("</dd></dl></li>\n");
                }
                b.append("</ul></div>\n");
            }
            case "/Garage/TimeAttack" -> {
                JSONObject all = r.optJSONObject("timeAttack");
                JSONArray rows = all.optJSONArray(q.getOrDefault("n4SpeedType", "0"));
                b.append("<table class=\"tb_list\"><thead><tr><th>트랙</th><th>순위</th><th>카트</th><th>기록</th>")
                        .append("<th>격차</th></tr></thead><tbody>\n");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject t = rows.optJSONObject(i);
                    b.append("<tr>");
                    for (String k : new String[] {"track", "rank", "kart", "record", "gap"}) {
                        b.append("<td>").append(esc(t.optString(k))).append("</td>");
                    }
                    b.append("</tr>\n");
                }
                b.append("</tbody></table>\n");
            }
            case "/Garage/Record" -> {
                b.append("<div class=\"record_odds\">\n");
                for (String[] kind : ODDS) {
                    JSONObject o = r.optJSONObject("odds").optJSONObject(kind[0]);
                    b.append("<dl><dt>").append(kind[1]).append("</dt><dd class=\"odds\">승률:").append(o.optInt("win"))
                            .append("% 완주율:").append(o.optInt("finish")).append("% 리타이어율:").append(o.optInt("retire"))
                            .append("%</dd><dd class=\"rp\">").append(String.format("%,d", o.optInt("rp"))).append(" RP</dd></dl>\n");
                }
                b.append("</div>\n<table class=\"tb_gp\"><tbody>\n");
                JSONArray gps = r.optJSONArray("grandPrix");
                for (int i = 0; i < gps.length(); i++) {
                    JSONObject g = gps.optJSONObject(i);
                    b.append("<tr><td>").append(esc(g.optString("name"))).append("</td><td>").append(g.optInt("points"))
                            .append("</td><td>").append(esc(g.optString("ranking"))).append("</td></tr>\n");
                }
                b.append("</tbody></table>\n");
            }
            case "/Garage/Item" -> {
                b.append("<ul class=\"item_count\">");
                JSONArray categories = data.optJSONArray("itemCategories");
                for (int c = 0; c < categories.length(); c++) {
                    int count = 0;
                    for (int i = 0; i < items.length(); i++) {
                        if (items.optJSONObject(i).optString("category").equals(categories.optString(c))) count++;
                    }
                    b.append("<li>").append(count).append("</li>");
                }
                b.append("</ul>\n<ul class=\"item_list\">\n");
                for (int c = 0; c < categories.length(); c++) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (!it.optString("category").equals(categories.optString(c))) continue;
                        b.append("<li><img src=\"").append(img(it.optString("image"))).append("\">")
                                .append(span("name", it.optString("name")))
                                .append(span("count", it.optString("left"))).append(span("detail", it.optString("detail")))
                                .append(span("effect", it.optString("effect"))).append("</li>\n");
                    }
                }
                b.append("</ul>\n");
            }
            case "/Garage/Emblem" -> {
                int category = number(q.get("n4Category"), 0);
                List<JSONObject> shown = new ArrayList<>();
                for (int i = 0; i < emblems.length(); i++) {
                    if (category == 0 || emblems.optJSONObject(i).optInt("category") == category) shown.add(emblems.optJSONObject(i));
                }
                b.append("<span class=\"emblem_count\">").append(shown.size()).append("</span>\n<ul class=\"emblem_list\">\n");
                for (JSONObject em : shown) {
                    b.append("<li><img class=\"small\" src=\"").append(img(em.optString("small"))).append("\"><img class=\"big\" src=\"")
                            .append(img(em.optString("big"))).append("\">");
                    for (String k : new String[] {"name", "rating", "detail", "condition", "etc"}) b.append(span(k, em.optString(k)));
                    b.append("</li>\n");
                }
                b.append("</ul>\n");
            }
            default -> b.append("<p>차고 관리</p>\n"); // Manage/Main, shown only in a WebView
        }
        return page("차고", b.toString());
    }

    private static String span(String cls, String text) {
        return "<span class=\"" + cls + "\">" + esc(text) + "</span>";
    }

    // ---- images ----

    /** Every ".png" string in the data is an image path under imageBase. */
    private void collectImages(Object node, String basePath) {
        if (node instanceof JSONObject o) {
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) collectImages(o.opt(keys.next()), basePath);
        } else if (node instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) collectImages(a.opt(i), basePath);
        } else if (node instanceof String s && s.endsWith(".png")) {
            images.add(basePath + s);
        }
    }

    private String img(String relative) {
        return imageBase + relative;
    }

    /** 24x24, one colour derived from the path. */
    private static byte[] solidPng(String path) throws Exception {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
        for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) image.setRGB(x, y, rgb);
        return png(image);
    }

    /** 1 vs 1 grade sprite: 20x215, a 20x20 tile per grade at its y, transparent elsewhere. */
    private byte[] sprite() throws Exception {
        BufferedImage image = new BufferedImage(20, 215, BufferedImage.TYPE_INT_ARGB);
        JSONArray grades = data.optJSONArray("vsGrades");
        for (int i = 0; i < grades.length(); i++) {
            int top = grades.optJSONObject(i).optInt("y");
            int rgb = 0xff000000 | Integer.parseInt(grades.optJSONObject(i).optString("color").substring(1), 16);
            for (int y = top; y < top + 20; y++) for (int x = 0; x < 20; x++) image.setRGB(x, y, rgb);
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + body + "</body></html>\n";
    }

    /** Query parameters, names matched case-insensitively, values decoded as UTF-8 ('+' is a space). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) q.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    /** The first object in the list whose `key` equals `value`, ignoring case; null if none. */
    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; value != null && list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equalsIgnoreCase(value.trim())) return list.optJSONObject(i);
        }
        return null;
    }

    /** The group (year or season) named `value`, or the newest (first) one. */
    private static JSONObject group(JSONArray groups, String key, String value) {
        JSONObject g = find(groups, key, value);
        return g != null ? g : groups.optJSONObject(0);
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
