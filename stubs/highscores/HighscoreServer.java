// Stand-in for the game's highscore server (highscores.example): a small HTTP server on 127.0.0.1
// and the port given to it, in memory. The game reaches it unchanged through the JVM's proxy
// settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// user.asp?imei&nick&appid&mcc&mnc registers a nick that no other imei holds, else offers a free
// variant; hs.asp?imei&nick&appid&hs keeps each nick's best (unmasked) score and answers "00", the
// sender's rank and the top 1 to 4 in hex. Nicks travel as hex, 4 digits a UTF-16 char.
package highscores;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HighscoreServer {
    private static final int[] MASK = {0xb9, 0x02, 0x51, 0x39};
    private final Map<String, String> holders = new HashMap<>();
    private final BestScores scores = new BestScores();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Highscore server stand-in on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HighscoreServer server = new HighscoreServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/hs/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
            String nick = fromHex(query.get("nick"));
            String reply = exchange.getRequestURI().getPath().endsWith("/user.asp")
                    ? server.register(query.get("imei"), nick) : server.submit(nick, query.get("hs"));
            byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    private synchronized String register(String imei, String nick) {
        String free = nick;
        for (int i = 1; holders.containsKey(free) && !holders.get(free).equals(imei); i++) {
            String suffix = String.valueOf(i);
            free = nick.substring(0, Math.min(nick.length(), 12 - suffix.length())) + suffix;
        }
        if (!free.equals(nick)) {
            return "alternative nick:" + toHex(free, free.length());
        }
        holders.put(nick, imei);
        return "registration successful";
    }

    private String submit(String nick, String masked) {
        int score = 0;
        for (int i = 3; i >= 0; i--) {
            score = score << 8 | (Integer.parseInt(masked.substring(i * 2, i * 2 + 2), 16) ^ MASK[i]);
        }
        StringBuilder reply = new StringBuilder(String.format("00%08x", scores.submit(nick, score)));
        for (Map.Entry<String, Integer> entry : scores.top()) {
            reply.append(toHex(entry.getKey(), 12)).append(String.format("%08x", entry.getValue()));
        }
        return reply.toString();
    }

    private static String toHex(String text, int length) {
        StringBuilder hex = new StringBuilder();
        for (char c : String.format("%-" + length + "s", text).substring(0, length).toCharArray()) {
            hex.append(String.format("%04x", (int) c));
        }
        return hex.toString();
    }

    private static String fromHex(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        }
        return text.toString();
    }
}
