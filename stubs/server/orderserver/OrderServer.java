/*
 * Stand-in for the app's order server, which can't be had here. It answers the app's form POSTs
 * to /so/<name>.php over http (port 80) and https (port 443) for the seven hosts the app names,
 * keeps one company's data in memory, loaded at start from a data file (stubs/orders.data), and
 * serves the report files it writes by GET at /so/reports/<file>.csv.
 *
 * Usage: java orderserver.OrderServer <data file> <PKCS12 key store> <store password>
 */
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OrderServer {

    /**
     * Rows by kind, each row its fields in the order of the data file:
     * user: user_name, password, socode, con_file_name
     * tso: so_id, so_name, socode, socode of the SO above
     * fm: fmcode, fm_name, so_code
     * beat: beat_id, beat_name, fmcode, so_code
     * retail: retail_id, shop_name, contact_no, address, category, beat_id, fmcode, status, so_code
     * item: item_id, short_name, status
     * distributor: distributor_id, party_name, party_code, fmcode, socode, party_city, so_code
     * scheme: scheme_id, scheme_code, scheme_name
     * target: scheme_id, fmcode, target
     * order: od, soc, bid, rid, items, quantities, remark, closed
     * np: od, soc, bid, rid
     * joint: od, soc, bid, fmcode, t_call, p_call, closed
     * dist_order: od, soc, dist_id, items, quantities, stocks, remark, visit_status, closed
     * ho, other, dist_visit, backcheck: od, soc and the visit's own fields
     */
    final Map<String, List<String[]>> data = new LinkedHashMap<>();
    final Path reports;
    int report_count = 0;

    OrderServer(Path data_file) throws IOException {
        for (String line : Files.readAllLines(data_file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|\\|", -1);
            rows(f[0]).add(Arrays.copyOfRange(f, 1, f.length));
        }
        reports = Files.createTempDirectory("so-reports");
    }

    List<String[]> rows(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    String[] first(String kind, Predicate<String[]> test) {
        return rows(kind).stream().filter(test).findFirst().orElse(null);
    }

    /** The row of this kind whose leading fields equal the given values. */
    String[] key(String kind, String... values) {
        return first(kind, r -> Arrays.equals(Arrays.copyOf(r, values.length), values));
    }

    void put(String kind, String[] row, int key_length) {
        rows(kind).remove(key(kind, Arrays.copyOf(row, key_length)));
        rows(kind).add(row);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The SO or TSO with this code and the TSOs under it. */
    Set<String> so_codes(String soc) {
        Set<String> codes = new HashSet<>();
        if (user_of(soc) != null || first("tso", t -> t[2].equals(soc)) != null) codes.add(soc);
        for (String[] t : rows("tso")) if (t[3].equals(soc)) codes.add(t[2]);
        return codes;
    }

    String[] user_of(String soc) {
        return first("user", u -> u[2].equals(soc));
    }

    String company() {
        return rows("user").get(0)[3];
    }

    static String flag(String name) {
        if (name.startsWith("app_load_") || name.startsWith("app_get_order") || name.equals("app_get_distributor_order_details")
                || name.equals("app_get_distributor_orders_by_date")) return "load";
        if (name.contains("_check") || name.equals("app_get_distributor_order_visit_status")) return "check";
        if (name.startsWith("app_download_")) return "download";
        return "save";
    }

    synchronized String answer(String name, Map<String, String> p, String host) throws IOException {
        if (!name.equals("app_login_check") && !company().equals(p.get("con_file_name"))) return "prob";
        if (!"yes".equals(p.get(flag(name)))) return "prob";
        String soc = p.containsKey("soc") ? p.get("soc") : p.get("id");
        if (p.containsKey("pass")) {
            String[] user = user_of(soc);
            if (user == null) return "prob";
            if (!user[1].equals(p.get("pass"))) return "unauthorised";
        }
        switch (name) {
            case "app_login_check": {
                String[] u = first("user", r -> r[0].equals(p.get("user_name_val")) && r[1].equals(p.get("password_val")));
                return u == null ? "wrong" : u[0] + "####" + u[2] + "####" + u[3];
            }
            case "app_version_check":
                return Integer.parseInt(p.get("version")) >= 7 ? "yes" : "nana";
            case "app_load_fm":
                return list("fm", 2, soc);
            case "app_load_beat":
                return list("beat", 3, soc);
            case "app_load_retailer":
                return list("retail", 8, soc);
            case "app_load_distributor":
                return list("distributor", 6, soc);
            case "app_load_retail_items":
                return String.join("#", rows("item").stream().map(r -> String.join("*", r)).collect(Collectors.toList()));
            case "app_load_tso": {
                List<String> l = rows("tso").stream().filter(t -> t[3].equals(soc))
                        .map(t -> t[0] + "||" + t[1] + "||" + t[2]).collect(Collectors.toList());
                return l.isEmpty() ? "0" : String.join("####", l);
            }
            case "app_load_scheme": {
                List<String> l = rows("scheme").stream().map(r -> String.join("||", r)).collect(Collectors.toList());
                return l.isEmpty() ? "0" : String.join("####", l);
            }
            case "app_new_retail_order_upload": {
                if (key("np", p.get("od"), soc, p.get("bid"), p.get("rid")) != null) return "non_productive";
                String[] o = key("order", p.get("od"), soc, p.get("bid"), p.get("rid"));
                if (o != null) return o[7].equals("yes") ? "closed" : "exist";
                return store_order(p, soc);
            }
            case "app_replace_retail_order":
            case "app_replace_retail_order_joint": {
                String[] o = key("order", p.get("od"), soc, p.get("bid"), p.get("rid"));
                if (o != null && o[7].equals("yes")) return "closed";
                return store_order(p, soc);
            }
            case "app_get_order_details": {
                String[] o = key("order", p.get("od"), soc, p.get("bid"), p.get("rid"));
                return o == null ? "prob" : o[4] + "#" + o[5] + "#" + o[6];
            }
            case "app_check_joint_order":
                return key("order", p.get("od"), soc, p.get("bid"), p.get("rid")) == null ? "no" : "yes";
            case "app_new_retail_np_order_upload": {
                if (key("order", p.get("od"), soc, p.get("bid"), p.get("rid")) != null) return "productive";
                if (key("np", p.get("od"), soc, p.get("bid"), p.get("rid")) != null) return "non_productive";
                rows("np").add(new String[]{p.get("od"), soc, p.get("bid"), p.get("rid")});
                return "ok";
            }
            case "app_new_retail_upload": {
                String[] beat = key("beat", p.get("bid"));
                if (beat == null || !beat[2].equals(p.get("fc"))) return "prob";
                int id = 0;
                for (String[] r : rows("retail")) id = Math.max(id, Integer.parseInt(r[0]));
                String new_id = String.valueOf(id + 1);
                rows("retail").add(new String[]{new_id, p.get("r_name"), p.get("r_contact"), p.get("r_address"), p.get("cat_val"),
                        beat[0], beat[2], "ACTIVE", beat[3]});
                return new_id;
            }
            case "app_new_joint_order_upload": {
                String[] j = key("joint", p.get("od"), soc, p.get("bid"), p.get("fmcode"));
                if (j != null) return j[6].equals("yes") ? "closed" : "exist";
                return store_joint(p, soc);
            }
            case "app_new_joint_order_replace": {
                String[] j = key("joint", p.get("od"), soc, p.get("bid"), p.get("fmcode"));
                if (j != null && j[6].equals("yes")) return "closed";
                return store_joint(p, soc);
            }
            case "app_ho_visit_upload":
                return visit("ho", 2, p.get("od"), soc);
            case "app_other_visit_upload":
                return visit("other", 2, p.get("od"), soc, p.get("rem"));
            case "app_distributor_visit_upload":
                return visit("dist_visit", 3, p.get("od"), soc, p.get("dist_id"));
            case "app_backchecking_upload":
                return visit("backcheck", 4, p.get("od"), soc, p.get("fmcode"), p.get("beat_id"), p.get("f_check"));
            case "app_check_distributor_order":
                return key("dist_order", p.get("od"), soc, p.get("did")) == null ? "new" : "edit";
            case "app_new_distributor_order_upload": {
                String[] o = key("dist_order", p.get("od"), soc, p.get("dist_id"));
                if (o != null) return o[8].equals("yes") ? "closed" : "exist";
                return store_dist_order(p, soc, p.get("visit_status"));
            }
            case "app_replace_distributor_order": {
                String[] o = key("dist_order", p.get("od"), soc, p.get("dist_id"));
                if (o != null && o[8].equals("yes")) return "closed";
                // the visit status is the one given when the order was first placed
                return store_dist_order(p, soc, o == null ? p.get("visit_status") : o[7]);
            }
            case "app_get_distributor_order_details": {
                String[] o = key("dist_order", p.get("od"), soc, p.get("dist_id"));
                return o == null ? "prob" : o[3] + "#" + o[4] + "#" + o[5] + "#" + o[6];
            }
            case "app_get_distributor_orders_by_date": {
                String od = iso(p.get("od"));
                List<String> l = new ArrayList<>();
                for (String[] o : rows("dist_order")) {
                    String[] d = key("distributor", o[2]);
                    if (o[0].equals(od) && o[1].equals(soc) && d != null) l.add(d[1] + " || " + d[5] + " || " + d[3] + " || " + d[0]);
                }
                return String.join("##", l);
            }
            case "app_get_distributor_order_visit_status": {
                String od = iso(p.get("od"));
                String[] o = first("dist_order", r -> r[0].equals(od) && r[2].equals(p.get("idp")));
                return o == null ? "prob" : o[7];
            }
            default:
                return Reports.write(this, name, p, host);
        }
    }

    /** Rows of the kind whose so_code field belongs to the SO or his TSOs. */
    String list(String kind, int so_field, String soc) {
        Set<String> codes = so_codes(soc);
        return String.join("####", rows(kind).stream().filter(r -> codes.contains(r[so_field]))
                .map(r -> String.join("||", r)).collect(Collectors.toList()));
    }

    String store_order(Map<String, String> p, String soc) {
        put("order", new String[]{p.get("od"), soc, p.get("bid"), p.get("rid"), p.get("itm_list"), p.get("qty_list"), p.get("remark"), "no"}, 4);
        return "ok";
    }

    String store_joint(Map<String, String> p, String soc) {
        put("joint", new String[]{p.get("od"), soc, p.get("bid"), p.get("fmcode"), p.get("t_call"), p.get("p_call"), "no"}, 4);
        return "ok";
    }

    String store_dist_order(Map<String, String> p, String soc, String visit_status) {
        put("dist_order", new String[]{p.get("od"), soc, p.get("dist_id"), p.get("itm_list"), p.get("qty_list"), p.get("stock_list"),
                p.get("remark"), visit_status, "no"}, 3);
        return "ok";
    }

    /** A visit is stored once per value of its first key_length fields. */
    String visit(String kind, int key_length, String... row) {
        if (key(kind, Arrays.copyOf(row, key_length)) != null) return "exist";
        rows(kind).add(row);
        return "ok";
    }

    /** dd/MM/yyyy -> yyyy-MM-dd */
    static String iso(String date) {
        String[] d = date.split("/");
        return d[2] + "-" + d[1] + "-" + d[0];
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/so/reports/")) {
            Path file = reports.resolve(Paths.get(path).getFileName().toString());
            if (Files.exists(file)) {
                reply = Files.readAllBytes(file);
            } else {
                status = 404;
                reply = new byte[0];
            }
            System.out.println("GET " + path + " -> " + status);
        } else if (exchange.getRequestMethod().equals("POST") && path.matches("/so/\\w+\\.php")) {
            String name = path.substring(4, path.length() - 4);
            Map<String, String> p = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            try {
                answer = answer(name, p, exchange.getRequestHeaders().getFirst("Host"));
            } catch (RuntimeException e) {
                answer = "prob";
            }
            System.out.println((exchange instanceof HttpsExchange ? "https " : "http ") + path + " " + p + " -> " + answer);
            reply = answer.getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            reply = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws Exception {
        OrderServer server = new OrderServer(Paths.get(args[0]));
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // one thread for both servers, so requests never overlap
        ExecutorService one_thread = Executors.newSingleThreadExecutor();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/so/", server::handle);
            s.setExecutor(one_thread);
            s.start();
        }
        System.out.println("READY");
    }
}
