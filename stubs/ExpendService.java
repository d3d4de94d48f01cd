// Stand-in for the Expend service (http://www.expend-service.example/service/ExpendService.php),
// which cannot be had here: a small working replacement that speaks the protocol as the Expend MIDlet
// sends and parses it. Accounts come from stubs/accounts.txt; types and records live in memory.
// Run from the project's folder: java stubs/ExpendService.java [port, default 8080] [latest version, default 1.0]
// and point the MIDlet's JVM at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ExpendService {
    record Account(int id, String password, boolean activated) {}
    static final class Type { int id; int userId; String name; }
    record Record(int id, int userId, Type type, BigDecimal amount, String note, LocalDate date) {}

    static final Map<String, Account> accounts = new HashMap<>();
    static final List<Type> types = new ArrayList<>();
    static final List<Record> records = new ArrayList<>();
    static int lastId;
    static String latestVersion;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        latestVersion = args.length > 1 ? args[1] : "1.0";
        for (String line : Files.readAllLines(Path.of("stubs", "accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                accounts.put(fields[0], new Account(accounts.size() + 1, fields[1], fields[2].equals("yes")));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/ExpendService.php", ExpendService::handle);
        server.start();
        System.out.println("Expend service stand-in on port " + port + ", latest version " + latestVersion);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String cmd = query.getOrDefault("cmd", "");
        String answer;
        try {
            answer = answer(cmd, query);
        } catch (RuntimeException e) {
            answer = reply("0", "");
        }
        byte[] xml = ("<expend cmd=\"" + escape(cmd) + "\" " + answer + "</expend>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    /** The ret attribute and the body of the answer to one command. */
    static String answer(String cmd, Map<String, String> query) {
        switch (cmd) {
            case "login": {
                Account account = accounts.get(query.get("name"));
                String ret = account == null ? "-1" : !md5(account.password).equals(query.get("pwd")) ? "-2" : !account.activated ? "-3" : "1";
                if (!ret.equals("1")) {
                    return reply(ret, "");
                }
                StringBuilder list = new StringBuilder();
                for (Type type : types) {
                    if (type.userId == account.id) {
                        list.append("<type id=\"").append(type.id).append("\">").append(escape(type.name)).append("</type>");
                    }
                }
                return reply("1", "<userId>" + account.id + "</userId><types>" + list + "</types>");
            }
            case "version":
                return reply("1", query.get("v").equals(latestVersion) ? "0" : escape(latestVersion));
            case "addType": {
                Type type = new Type();
                type.id = ++lastId;
                type.userId = Integer.parseInt(query.get("userId"));
                type.name = decode(query, "name");
                types.add(type);
                return reply("1", "<typeId>" + type.id + "</typeId>");
            }
            case "editType":
                type(query).name = decode(query, "name");
                return reply("1", "");
            case "deleteType": {
                Type type = type(query);
                if (records.stream().anyMatch(r -> r.type == type)) {
                    return reply("-1", "");
                }
                types.remove(type);
                return reply("1", "<typeId>" + type.id + "</typeId>");
            }
            case "addExpend":
                records.add(new Record(++lastId, Integer.parseInt(query.get("userId")), type(query), new BigDecimal(query.get("amount")),
                        decode(query, "note"), LocalDate.now()));
                return reply("1", "");
            case "listExpends": {
                int userId = Integer.parseInt(query.get("userId"));
                StringBuilder list = new StringBuilder();
                for (int i = records.size() - 1; i >= 0; i--) {
                    Record r = records.get(i);
                    if (r.userId == userId) {
                        list.append("<record><id>").append(r.id).append("</id><type>").append(escape(r.type.name))
                                .append("</type><date>").append(r.date).append("</date><amount>").append(r.amount.toPlainString())
                                .append("</amount></record>");
                    }
                }
                return reply("1", "<records>" + list + "</records>");
            }
            case "countExpends": {
                int userId = Integer.parseInt(query.get("userId"));
                int year = Integer.parseInt(query.get("year"));
                String month = query.get("month");
                List<Record> found = new ArrayList<>();
                for (Record r : records) {
                    if (r.userId == userId && r.date.getYear() == year
                            && (month.isEmpty() || r.date.getMonthValue() == Integer.parseInt(month))) {
                        found.add(r);
                    }
                }
                BigDecimal total = found.stream().map(Record::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
                // per month of the year asked, or per day of the month asked
                Function<Record, String> period = r -> r.date.toString().substring(0, month.isEmpty() ? 7 : 10);
                return reply("1", "<number>" + found.size() + "</number><total>" + total.toPlainString() + "</total>"
                        + sums(found, r -> r.type.name) + sums(found, period));
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    static String reply(String ret, String body) {
        return "ret=\"" + ret + "\">" + body;
    }

    /** One item per key, in the order first met: 0 the name, 1 the sum of its amounts. */
    static String sums(List<Record> found, Function<Record, String> key) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (Record r : found) {
            sums.merge(key.apply(r), r.amount, BigDecimal::add);
        }
        StringBuilder items = new StringBuilder("<items>");
        sums.forEach((name, sum) -> items.append("<item><name>").append(escape(name)).append("</name><amount>")
                .append(sum.toPlainString()).append("</amount></item>"));
        return items.append("</items>").toString();
    }

    static Type type(Map<String, String> query) {
        int id = Integer.parseInt(query.get("typeId"));
        return types.stream().filter(t -> t.id == id).findFirst().orElseThrow();
    }

    static String decode(Map<String, String> query, String name) {
        return new String(Base64.getDecoder().decode(query.get(name)), Charset.forName(query.get("encoding")));
    }

    static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
