/*
 * The order server stand-in's reports: each builds a CSV file from the stored orders,
 * non-productive calls, shops, FMs and targets for the filters sent, and answers its URL.
 */
package orderserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class Reports {

    final OrderServer s;
    final List<String> lines = new ArrayList<>();

    Reports(OrderServer s) {
        this.s = s;
    }

    static String write(OrderServer s, String name, Map<String, String> p, String host) throws IOException {
        Reports r = new Reports(s);
        if (!r.build(name, p)) return "prob";
        String file = name + "_" + (++s.report_count) + ".csv";
        Files.write(s.reports.resolve(file), r.lines, StandardCharsets.UTF_8);
        return "http://" + host + "/so/reports/" + file;
    }

    void row(Object... values) {
        List<String> cells = new ArrayList<>();
        for (Object v : values) {
            String cell = String.valueOf(v);
            cells.add(cell.contains(",") || cell.contains("\"") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
        }
        lines.add(String.join(",", cells));
    }

    /** False for an unknown report, SO, FM, beat or scheme. */
    boolean build(String name, Map<String, String> p) {
        String soc = p.get("soc");
        boolean known_so = !s.so_codes(String.valueOf(soc)).isEmpty();
        String[] fm = s.key("fm", String.valueOf(p.get("fmc")));
        String[] beat = s.key("beat", String.valueOf(p.get("bid")));
        String fd = p.get("fd"), td = p.get("td");
        switch (name) {
            case "app_download_daily_order_so": {
                if (!known_so || fm == null) return false;
                daily(p.get("od"), o -> fm[0].equals(beat_of(o)[2]));
                return true;
            }
            case "app_download_daily_order_so_own": {
                if (!known_so) return false;
                daily(p.get("od"), o -> soc.equals(o[1]) || soc.equals(beat_of(o)[3]));
                return true;
            }
            case "app_download_monthly_beat_analysis": {
                if (!known_so || fm == null) return false;
                row("Beat", "Shops", "Productive Calls", "Non Productive Calls", "Total Quantity");
                for (String[] b : s.rows("beat")) {
                    if (!b[2].equals(fm[0])) continue;
                    long shops = s.rows("retail").stream().filter(r -> r[5].equals(b[0])).count();
                    int[] calls = calls(fd, td, o -> o[2].equals(b[0]));
                    row(b[1], shops, calls[0], calls[1], calls[2]);
                }
                return true;
            }
            case "app_download_FMwise_report": {
                if (!known_so) return false;
                row("FM", "Productive Calls", "Non Productive Calls", "Total Quantity");
                for (String[] f : s.rows("fm")) {
                    if (!f[2].equals(soc)) continue;
                    int[] calls = calls(fd, td, o -> f[0].equals(beat_of(o)[2]));
                    row(f[1], calls[0], calls[1], calls[2]);
                }
                return true;
            }
            case "app_download_focal_market_report": {
                if (!known_so || fm == null) return false;
                row("Item", "Quantity");
                for (String[] item : s.rows("item")) {
                    int total = 0;
                    for (String[] o : s.rows("order")) {
                        if (fm[0].equals(beat_of(o)[2]) && between(o[0], fd, td)) total += quantity(o, item[1]);
                    }
                    row(item[1], total);
                }
                return true;
            }
            case "app_download_shop_contribution_report": {
                if (beat == null) return false;
                List<String[]> shops = shops(beat[0]);
                int[] totals = new int[shops.size()];
                int beat_total = 0;
                for (int i = 0; i < shops.size(); i++) {
                    for (String[] o : orders_of(shops.get(i))) {
                        String[] date = o[0].split("-");
                        if (date[0].equals(p.get("year_val")) && date[1].compareTo(fd) >= 0 && date[1].compareTo(td) <= 0) {
                            totals[i] += quantity(o, null);
                        }
                    }
                    beat_total += totals[i];
                }
                row("Shop", "Quantity", "Share %");
                for (int i = 0; i < shops.size(); i++) {
                    row(shops.get(i)[1], totals[i], beat_total == 0 ? "0.0" : percent(totals[i] * 100.0 / beat_total));
                }
                return true;
            }
            case "app_download_beat_analysis_report_2": {
                if (!known_so || beat == null) return false;
                row("Shop", "Orders", "Last Order Date");
                for (String[] shop : shops(beat[0])) {
                    String last = "";
                    List<String[]> orders = orders_of(shop);
                    for (String[] o : orders) if (o[0].compareTo(last) > 0) last = o[0];
                    row(shop[1], orders.size(), last);
                }
                return true;
            }
            case "app_download_target_vs_achievement_report": {
                if (!known_so || s.key("scheme", String.valueOf(p.get("scheme_id"))) == null) return false;
                row("FM", "Target", "Quantity", "Achievement %");
                for (String[] t : s.rows("target")) {
                    String[] f = s.key("fm", t[1]);
                    if (!t[0].equals(p.get("scheme_id")) || f == null || !f[2].equals(soc)) continue;
                    int total = 0;
                    for (String[] o : s.rows("order")) if (f[0].equals(beat_of(o)[2])) total += quantity(o, null);
                    int target = Integer.parseInt(t[2]);
                    row(f[1], target, total, target == 0 ? "0.0" : percent(total * 100.0 / target));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** One row per item ordered on the date, and one per non-productive call (NP). */
    void daily(String od, Predicate<String[]> in) {
        row("Beat", "Shop", "Item", "Quantity");
        for (String[] o : s.rows("order")) {
            if (!o[0].equals(od) || !in.test(o)) continue;
            String[] items = o[4].split("\\*"), quantities = o[5].split("\\*");
            for (int i = 0; i < items.length; i++) {
                if (!quantities[i].equals("0")) row(beat_of(o)[1], shop_name(o[3]), items[i], quantities[i]);
            }
        }
        for (String[] np : s.rows("np")) {
            if (np[0].equals(od) && in.test(np)) row(beat_of(np)[1], shop_name(np[3]), "NP", "");
        }
    }

    /** Productive calls, non-productive calls and total quantity from fd to td. */
    int[] calls(String fd, String td, Predicate<String[]> in) {
        int[] c = new int[3];
        for (String[] o : s.rows("order")) {
            if (between(o[0], fd, td) && in.test(o)) {
                c[0]++;
                c[2] += quantity(o, null);
            }
        }
        for (String[] np : s.rows("np")) if (between(np[0], fd, td) && in.test(np)) c[1]++;
        return c;
    }

    static boolean between(String date, String fd, String td) {
        return date.compareTo(fd) >= 0 && date.compareTo(td) <= 0;
    }

    /** The beat of an order or call row (od, soc, bid, rid, ...); an empty one when unknown. */
    String[] beat_of(String[] order) {
        String[] b = s.key("beat", order[2]);
        return b == null ? new String[4] : b;
    }

    String shop_name(String retail_id) {
        String[] r = s.key("retail", retail_id);
        return r == null ? retail_id : r[1];
    }

    List<String[]> shops(String beat_id) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : s.rows("retail")) if (r[5].equals(beat_id)) l.add(r);
        return l;
    }

    List<String[]> orders_of(String[] shop) {
        List<String[]> l = new ArrayList<>();
        for (String[] o : s.rows("order")) if (o[2].equals(shop[5]) && o[3].equals(shop[0])) l.add(o);
        return l;
    }

    static String percent(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** The quantity of one item in an order, or of all its items when item is null. */
    static int quantity(String[] order, String item) {
        String[] items = order[4].split("\\*"), quantities = order[5].split("\\*");
        int total = 0;
        for (int i = 0; i < items.length && i < quantities.length; i++) {
            if (item == null || items[i].equals(item)) total += Integer.parseInt(quantities[i].trim());
        }
        return total;
    }
}
