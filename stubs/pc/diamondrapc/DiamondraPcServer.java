/*
 * Stand-in for the organ program on the PC that DiamondraClient drives (that program can't be had
 * here). Plain Java, no dependencies: newline-delimited JSON over TCP. It checks the secret, answers
 * heartbeats, keeps the organ's state (drawbars, percussion, vibrato, Leslie, effects, volumes,
 * presets), applies the app's changes to it and sends back the changed state_* message.
 *
 * Run: java stubs/pc/diamondrapc/DiamondraPcServer.java [port] [secret] [host]
 * (port 9000, secret "diamondra" and host 127.0.0.1 by default; it prints the QR payload to scan).
 */
package diamondrapc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiamondraPcServer implements AutoCloseable {
    private final ServerSocket server;
    private final String secret;

    private final int[][] drawbars = new int[3][9];
    private boolean percOn, vibUpper, vibLower, leslieEnable = true, leslieBrake, reverbEnable = true, odEnable;
    private int percVolume, percDecay, percHarmonic, vibratoType, leslieSpeed = 1, bank = 1, presetUpper = 1, presetLower = 1;
    private double reverbMix = 0.1, odAmount, master = 1.0, expression = 1.0, swell = 1.0;

    public DiamondraPcServer(int port, String secret) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.secret = secret;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Accepts clients until closed, each on its own thread. */
    public void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> talk(socket), "pc-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void talk(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            boolean authed = false;
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> msg = parse(line);
                String type = String.valueOf(msg.get("type"));
                if (!authed) {
                    if (!type.equals("connect") || !secret.equals(msg.get("secret"))) {
                        out.println("{\"type\":\"error\",\"message\":\"Invalid secret\"}");
                        return;
                    }
                    authed = true;
                    out.println("{\"type\":\"connected\",\"version\":\"stand-in 1.0\"}");
                    continue;
                }
                synchronized (this) {
                    switch (type) {
                        case "heartbeat" -> out.println("{\"type\":\"heartbeat_ack\"}");
                        case "request_state" -> {
                            for (int m = 0; m < 3; m++) out.println(drawbarState(m));
                            out.println(percussionState());
                            out.println(vibratoState());
                            out.println(leslieState());
                            out.println(effectsState());
                            out.println(volumesState());
                            out.println(presetState());
                        }
                        case "drawbar" -> {
                            int m = num(msg, "manual"), i = num(msg, "index");
                            if (m >= 0 && m < 3 && i >= 0 && i < 9) {
                                drawbars[m][i] = Math.max(0, Math.min(8, num(msg, "value")));
                                out.println(drawbarState(m));
                            }
                        }
                        case "percussion" -> {
                            int v = num(msg, "value");
                            switch (String.valueOf(msg.get("param"))) {
                                case "on" -> percOn = v != 0;
                                case "volume" -> percVolume = v;
                                case "decay" -> percDecay = v;
                                case "harmonic" -> percHarmonic = v;
                                default -> { }
                            }
                            out.println(percussionState());
                        }
                        case "vibrato" -> {
                            int v = num(msg, "value");
                            switch (String.valueOf(msg.get("param"))) {
                                case "upper" -> vibUpper = v != 0;
                                case "lower" -> vibLower = v != 0;
                                case "type" -> vibratoType = v;
                                default -> { }
                            }
                            out.println(vibratoState());
                        }
                        case "leslie" -> {
                            int v = num(msg, "value");
                            switch (String.valueOf(msg.get("param"))) {
                                case "speed" -> leslieSpeed = Math.max(0, Math.min(2, v));
                                case "enable" -> leslieEnable = v != 0;
                                case "brake" -> leslieBrake = v != 0;
                                default -> { }
                            }
                            out.println(leslieState());
                        }
                        case "volume" -> {
                            double v = dbl(msg, "value");
                            switch (String.valueOf(msg.get("param"))) {
                                case "master" -> master = v;
                                case "expression" -> expression = v;
                                case "swell" -> swell = v;
                                default -> { }
                            }
                            out.println(volumesState());
                        }
                        case "effect" -> {
                            double v = dbl(msg, "value");
                            String key = msg.get("effect") + "." + msg.get("param");
                            switch (key) {
                                case "reverb.mix" -> reverbMix = v;
                                case "reverb.enable" -> reverbEnable = v != 0;
                                case "overdrive.amount" -> odAmount = v;
                                case "overdrive.enable" -> odEnable = v != 0;
                                default -> { }
                            }
                            out.println(effectsState());
                        }
                        case "preset" -> {
                            int index = num(msg, "index");
                            if ("bank".equals(msg.get("action"))) bank = index;
                            else if (num(msg, "manual") == 1) presetLower = index;
                            else presetUpper = index;
                            out.println(presetState());
                        }
                        default -> out.println("{\"type\":\"error\",\"message\":\"Unknown message " + type.replace("\"", "") + "\"}");
                    }
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private String drawbarState(int manual) {
        StringBuilder values = new StringBuilder();
        for (int v : drawbars[manual]) values.append(values.length() == 0 ? "" : ",").append(v);
        return "{\"type\":\"state_drawbars\",\"manual\":" + manual + ",\"values\":[" + values + "]}";
    }

    private String percussionState() {
        return "{\"type\":\"state_percussion\",\"on\":" + percOn + ",\"volume\":" + percVolume
            + ",\"decay\":" + percDecay + ",\"harmonic\":" + percHarmonic + "}";
    }

    private String vibratoState() {
        return "{\"type\":\"state_vibrato\",\"upper\":" + vibUpper + ",\"lower\":" + vibLower + ",\"vibratoType\":" + vibratoType + "}";
    }

    private String leslieState() {
        return "{\"type\":\"state_leslie\",\"enable\":" + leslieEnable + ",\"speed\":" + leslieSpeed + ",\"brake\":" + leslieBrake + "}";
    }

    private String effectsState() {
        return "{\"type\":\"state_effects\",\"reverbEnable\":" + reverbEnable + ",\"reverbMix\":" + reverbMix
            + ",\"odEnable\":" + odEnable + ",\"odAmount\":" + odAmount + "}";
    }

    private String volumesState() {
        return "{\"type\":\"state_volumes\",\"master\":" + master + ",\"expression\":" + expression + ",\"swell\":" + swell + "}";
    }

    private String presetState() {
        return "{\"type\":\"state_preset\",\"bank\":" + bank + ",\"upper\":" + presetUpper + ",\"lower\":" + presetLower + "}";
    }

    private static int num(Map<String, Object> msg, String key) {
        return (int) dbl(msg, key);
    }

    private static double dbl(Map<String, Object> msg, String key) {
        Object v = msg.get(key);
        if (v instanceof Boolean b) return b ? 1 : 0;
        return v instanceof Double d ? d : 0;
    }

    /** Parses one flat JSON object (string, number, boolean and null values), as the app sends them. */
    static Map<String, Object> parse(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        int[] at = {json.indexOf('{') + 1};
        while (true) {
            skipSpace(json, at);
            if (at[0] >= json.length() || json.charAt(at[0]) != '"') return map;
            String key = string(json, at);
            skipSpace(json, at);
            at[0]++; // ':'
            skipSpace(json, at);
            char c = json.charAt(at[0]);
            Object value;
            if (c == '"') {
                value = string(json, at);
            } else {
                int end = at[0];
                while (end < json.length() && ",} \t".indexOf(json.charAt(end)) < 0) end++;
                String word = json.substring(at[0], end);
                at[0] = end;
                value = switch (word) {
                    case "true" -> Boolean.TRUE;
                    case "false" -> Boolean.FALSE;
                    case "null" -> null;
                    default -> Double.valueOf(word);
                };
            }
            map.put(key, value);
            skipSpace(json, at);
            if (at[0] < json.length() && json.charAt(at[0]) == ',') at[0]++;
        }
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static String string(String s, int[] at) {
        StringBuilder out = new StringBuilder();
        for (int i = at[0] + 1; ; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                at[0] = i + 1;
                return out.toString();
            }
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                }
                c = switch (c) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    case 'r' -> '\r';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    default -> c;
                };
            }
            out.append(c);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String secret = args.length > 1 ? args[1] : "diamondra";
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        DiamondraPcServer server = new DiamondraPcServer(port, secret);
        System.out.println("DiamondRa PC stand-in listening on port " + server.port());
        System.out.println("QR payload: {\"host\":\"" + host + "\",\"port\":" + server.port() + ",\"secret\":\"" + secret + "\"}");
        server.serve();
    }
}
