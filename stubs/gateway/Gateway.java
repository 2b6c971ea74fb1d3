/*
 * Stand-in for the web gateway at http://mobilecity.cz/oskarek/main.php,
 * http://smsapp.example/oskarek/main.php and http://sms-gateway.example/main.php, which commands
 * operators' SMS gateways and mail servers and cannot be had. It is a small HTTP server on
 * 127.0.0.1 that the program reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), and it does the work from what the program sends:
 * - a send is recorded as one line on standard output, "WEB <type> <recipients>: <text>" or, for
 *   an e-mail, "MAIL <recipients> (<subject>): <text>", with line breaks in the text written as \n;
 * - types 3, 6, 8 and 24 first ask for a code drawn in a picture, kept with a session cookie;
 * - a mailbox is the folder <mail folder>/<user>, one text file a message: subject line, then body.
 *
 * Start: java gateway.Gateway <port> <mail folder>
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Gateway implements HttpHandler {

    /** Digits 0 to 9, 3 pixels wide and 5 high, row after row. */
    public static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};

    /** Each type that needs a login, with its login and password keys. */
    private static final Object[][] LOGINS = {
        {1, "usr", "psw"}, {2, "usr", "psw"}, {5, "vus", "vpw"}, {7, "ous", "opw"},
        {28, "usr", "psw"}, {30, "usr", "psw"}, {31, "usr", "psw"}};

    /** Each type with its bit in sgi, the services that the signature sgt is added to. */
    private static final int[][] SIGNED = {
        {5, 0x20}, {6, 0x40}, {2, 4}, {3, 8}, {7, 0x80}, {8, 0x100}, {24, 0x1000000},
        {1, 2}, {28, 0x10000000}, {30, 0x40000000}, {31, 0x80000000}, {9, 0x200}};

    private final HttpServer server;
    private final File mail;
    private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
    private final Random random = new Random();

    public Gateway(int port, File mail) throws IOException {
        this.mail = mail;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Gateway gateway = new Gateway(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Gateway on 127.0.0.1:" + gateway.port() + ", mailboxes in " + gateway.mail);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(parse(new String(read(exchange.getRequestBody()), "UTF-8")), exchange);
        } catch (RuntimeException e) {
            reply = text(1, 0, "Chybný požadavek: " + e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] answer(Map<String, String> request, HttpExchange exchange) {
        if (request.containsKey("cod")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Map<String, String> waiting = sessions.remove(cookie);
            if (waiting == null)
                return text(1, 0, "Relace vypršela, odešlete zprávu znovu.");
            if (!waiting.get("cod").equals(request.get("cod")))
                return text(1, 0, "Kód nebyl opsán správně.");
            return send(waiting);
        }
        int type = request.containsKey("typ") ? Integer.parseInt(request.get("typ")) : 0;
        if (type == 10)
            return mailbox(request);
        if (type == 11)
            return message(request);
        if (value(request, "dst").length() == 0)
            return text(1, 0, "Chybí příjemce.");
        for (int i = 0; i < LOGINS.length; i++)
            if (LOGINS[i][0].equals(type) && (value(request, (String) LOGINS[i][1]).length() == 0
                    || value(request, (String) LOGINS[i][2]).length() == 0))
                return text(1, 0, "Chybí přihlašovací údaje.");
        if (type == 3 || type == 6 || type == 8 || type == 24) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            String cookie = "session=" + Long.toHexString(random.nextLong());
            request.put("cod", code);
            sessions.put(cookie, request);
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
            return picture(code, "Opište kód:");
        }
        return send(request);
    }

    private byte[] send(Map<String, String> request) {
        int type = request.containsKey("typ") ? Integer.parseInt(request.get("typ")) : 0;
        String dst = request.get("dst");
        String text = value(request, "msg");
        boolean mail = request.containsKey("sub");
        int sgi = request.containsKey("sgi") ? Integer.parseInt(request.get("sgi")) : 0;
        for (int i = 0; i < SIGNED.length; i++)
            if (SIGNED[i][0] == (mail ? 9 : type) && (sgi & SIGNED[i][1]) != 0)
                text += " " + request.get("sgt");
        text = text.replace("\n", "\\n");
        if (mail) {
            System.out.println("MAIL " + dst + " (" + request.get("sub") + "): " + text);
            return text(0, 0, "E-mail pro " + dst + " byl odeslán.");
        }
        String time = type == 1 && request.containsKey("cfm") ? " @" + request.get("cfm") : "";
        System.out.println("WEB " + type + " " + dst + time + ": " + text);
        return text(0, operator(dst), "Zpráva pro " + dst + " byla odeslána.");
    }

    /** 1 T-Mobile, 2 O2, 3 Vodafone or 0, from the Czech prefix of the first number. */
    private static int operator(String recipients) {
        String number = recipients.split(",")[0].trim();
        if (number.startsWith("+420"))
            number = number.substring(4);
        else if (number.startsWith("00420"))
            number = number.substring(5);
        if (number.matches("60[345].*|73.*"))
            return 1;
        if (number.matches("60[1267].*|72.*"))
            return 2;
        if (number.matches("608.*|77.*"))
            return 3;
        return 0;
    }

    private byte[] mailbox(Map<String, String> request) {
        String user = value(request, "usr");
        File[] messages = messages(user);
        if (messages == null)
            return text(1, 0, "Schránka " + user + " neexistuje.");
        int pos = request.containsKey("pos") ? Integer.parseInt(request.get("pos")) : 0;
        StringBuilder list = new StringBuilder("Schránka " + user + ": " + messages.length + "\n");
        for (int i = pos; i < messages.length && i < pos + 10; i++)
            list.append(i + 1).append('\t').append(read(messages[i]).split("\n")[0].replace('\t', ' ')).append('\n');
        if (messages.length > pos + 10)
            list.append(-(pos + 10)).append("\tDalší zprávy\n");
        return text(10, 0, list.toString());
    }

    private byte[] message(Map<String, String> request) {
        File[] messages = messages(value(request, "usr"));
        int id = Integer.parseInt(value(request, "id"));
        if (messages == null || id < 1 || id > messages.length)
            return text(1, 0, "Zpráva neexistuje.");
        return text(11, 0, read(messages[id - 1]));
    }

    /** The user's message files in name order, or null when the user has no mailbox. */
    private File[] messages(String user) {
        File[] files = new File(mail, user).listFiles();
        if (user.length() == 0 || files == null)
            return null;
        Arrays.sort(files);
        return files;
    }

    /**
     * key=value pairs joined by '&', values escaped as %3D, %26 and %25. A msg that no src
     * follows was appended raw (the archive as CSV) and runs to the end.
     */
    private static Map<String, String> parse(String body) {
        Map<String, String> request = new HashMap<String, String>();
        for (int start = 0; start < body.length();) {
            int end = body.indexOf('&', start);
            int eq = body.indexOf('=', start);
            if (end < 0)
                end = body.length();
            if (eq < 0 || eq > end)
                eq = end;
            String key = body.substring(start, eq);
            if (key.equals("msg") && body.indexOf("&src=", eq) < 0) {
                request.put(key, body.substring(eq + 1));
                break;
            }
            request.put(key, eq < end ? unescape(body.substring(eq + 1, end)) : "");
            start = end + 1;
        }
        return request;
    }

    private static String unescape(String value) {
        return value.replace("%3D", "=").replace("%26", "&").replace("%25", "%");
    }

    private static String value(Map<String, String> request, String key) {
        return request.containsKey(key) ? request.get(key) : "";
    }

    /** Byte 0 = 1, the kind, the status, an unused byte, then the text in modified UTF-8. */
    private static byte[] text(int kind, int status, String text) {
        return join(new byte[] {1, (byte) kind, (byte) status, 0}, utf(text), 2);
    }

    /** Byte 0 = 0, byte 1 = 0, width in bytes, height, the bitmap row by row, then the label. */
    private static byte[] picture(String code, String label) {
        int width = (code.length() * 4 + 1 + 7) / 8;
        int height = 7;
        byte[] bits = new byte[4 + width * height];
        bits[2] = (byte) width;
        bits[3] = (byte) height;
        for (int i = 0; i < code.length(); i++) {
            String digit = DIGITS[code.charAt(i) - '0'];
            for (int p = 0; p < 15; p++)
                if (digit.charAt(p) == '1') {
                    int x = 1 + i * 4 + p % 3;
                    bits[4 + (1 + p / 3) * width + x / 8] |= 0x80 >> (x % 8);
                }
        }
        return join(bits, utf(label), 2);
    }

    private static byte[] utf(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(text);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] join(byte[] head, byte[] tail, int skip) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length - skip);
        System.arraycopy(tail, skip, all, head.length, tail.length - skip);
        return all;
    }

    private static String read(File file) {
        try {
            return new String(read(new java.io.FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
