// Stand-in for the toll-road cabinet site that the app logs into (its server can't be reached
// here). Run from the project root: java stubs/Cabinet.java  (HTTPS on 127.0.0.1:443 with
// stubs/cabinet.p12, accounts from stubs/accounts.txt). Each captcha key and answer is printed.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Serves a fake login flow from in-memory maps filled at startup. A failed password marks that
 * login as needing a captcha, so its next POST gets a fresh key and a five-digit answer instead of
 * a login check. Each key is removed on its first use, right or wrong. A correct login clears the
 * mark and sets a random session cookie. That cookie unlocks the transponder list and the JSON
 * balance table, which is only answered when the posted body names "toll-balance-refresher". Any
 * other request gets the bare login form.
 */
public class Cabinet {
    record Account(String password, String balance, String contract, String status, String[] transponders) {}

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Account> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> captchas = new ConcurrentHashMap<>();
    static final Set<String> captchaNeeded = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static final String LOGIN_FORM = "<form method=\"post\" action=\"/onyma/\"><input name=\"login\"><input name=\"password\" type=\"password\">";

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/accounts.txt"))) {
            String[] f = line.split(";");
            if (!line.startsWith("#")) accounts.put(f[0], new Account(f[1], f[2], f[3], f[4], f[5].split(",")));
        }
        char[] pass = "cabinet".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/cabinet.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/onyma/", Cabinet::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("cabinet stand-in listening on " + server.getAddress());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String cookie = Optional.ofNullable(ex.getRequestHeaders().getFirst("Cookie")).orElse("");
        Account session = sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
        boolean post = ex.getRequestMethod().equals("POST");
        String captcha = path.startsWith("/onyma/captcha/") ? captchas.get(path.substring(15).replace("/", "")) : null;
        if (captcha != null) {
            BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
            var g = image.createGraphics();
            g.fillRect(0, 0, 120, 40);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(captcha, 20, 25);
            ByteArrayOutputStream bmp = new ByteArrayOutputStream();
            ImageIO.write(image, "bmp", bmp);
            send(ex, "image/bmp", bmp.toByteArray());
        } else if (path.equals("/onyma/") && post) {
            login(ex, form);
        } else if (path.equals("/onyma/payments/whsd/") && session != null) {
            StringBuilder page = new StringBuilder("<html><body><form><select id=\"id_transponder\" name=\"transponder\">");
            for (String t : session.transponders()) page.append("<option value=\"").append(t).append("\">").append(t).append("</option>");
            send(ex, "text/html", page.append("</select></form></body></html>"));
        } else if (path.equals("/onyma/system/literpc/") && post && session != null && form.getOrDefault("body", "").contains("\"toll-balance-refresher\"")) {
            String table = "<table>\\n<tr><td>Баланс</td>\\n<td>" + session.balance() + "</td></tr>\\n<tr><td>Договор</td>\\n<td>"
                    + session.contract() + "</td></tr>\\n<tr><td>Статус</td>\\n<td>" + session.status() + "</td></tr>\\n</table>";
            send(ex, "application/json", "{\"result\":[{\"id\":0,\"result\":{\"date\":\"" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS)
                    + "\",\"result\":\"" + table + "\"}}]}");
        } else {
            send(ex, "text/html", "<html><body>" + LOGIN_FORM + "</form></body></html>");
        }
    }

    static void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String login = form.getOrDefault("login", "");
        Account account = accounts.get(login);
        String answer = captchas.remove(form.getOrDefault("captcha_0", ""));
        if (captchaNeeded.contains(login) && (answer == null || !answer.equals(form.get("captcha_1")))) {
            String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            String newAnswer = String.valueOf(10000 + random.nextInt(90000));
            captchas.put(key, newAnswer);
            System.out.println("captcha " + key + " " + newAnswer);
            send(ex, "text/html", "<html><body>" + LOGIN_FORM + "<input type=\"hidden\" name=\"captcha_0\" value=\"" + key + "\"><img src=\"/onyma/captcha/" + key + "/\"><input name=\"captcha_1\"></form></body></html>");
        } else if (account == null || !account.password().equals(form.get("password"))) {
            captchaNeeded.add(login);
            send(ex, "text/html", "<html><body><p>Неверное имя или пароль для пользователя " + login + "</p>" + LOGIN_FORM + "</form></body></html>");
        } else {
            captchaNeeded.remove(login);
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(id, account);
            ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
            send(ex, "text/html", "<html><body><p>" + login + "</p><a href=\"/onyma/payments/whsd/\">Оплата</a></body></html>");
        }
    }

    static void send(HttpExchange ex, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] b ? b : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
