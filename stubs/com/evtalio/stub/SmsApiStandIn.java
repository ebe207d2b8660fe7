/*
 * STAND-IN for the SMS service's HTTP API server, which can't be had here. It is not that server:
 * it keeps accounts, credits, codes and delivered messages of one user in memory, and "delivers"
 * an SMS by printing it as one line and keeping it for tests to read.
 *
 * Run alone: java stubs/com/evtalio/stub/SmsApiStandIn.java PORT USER PASSWORD CREDITS
 */
package com.evtalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmsApiStandIn {

    static final String DEFAULT_OTP_MESSAGE = "Your code is %CODE%";
    static final String DEFAULT_OTP_SENDER = "OTP";
    static final String DEFAULT_SMS_SENDER = "SMS";

    private final HttpServer server;
    private final String user;
    private final String password;
    private int credits;
    private final SecureRandom random = new SecureRandom();
    /** pending codes by env and number */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    /** delivered messages: to, from, text */
    private final List<String[]> delivered = new ArrayList<>();

    public SmsApiStandIn(int port, String user, String password, int credits) throws IOException {
        this.user = user;
        this.password = password;
        this.credits = credits;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SmsApiStandIn standIn = new SmsApiStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
        standIn.start();
        System.out.println("SMS API stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The text of the last message delivered to the number, or null */
    public synchronized String lastMessageTo(String number) {
        for (int i = delivered.size() - 1; i >= 0; i--) {
            if (delivered.get(i)[0].equals(number)) {
                return delivered.get(i)[2];
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (!authorized(exchange, params)) {
                answer(exchange, 401, "text/plain", "unauthorized");
                return;
            }
            String env = params.getOrDefault("env", "");
            String number = params.get("phone_number");
            synchronized (this) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/sms/send":
                        answer(exchange, 200, "text/xml", sendSms(params.get("xml")));
                        break;
                    case "/balance":
                        answer(exchange, 200, "text/xml", "<response><messages>" + credits + "</messages></response>");
                        break;
                    case "/otp/sendCode":
                        answer(exchange, 200, "text/plain", sendCode(env, number, params, true));
                        break;
                    case "/otp/resendCode":
                        answer(exchange, 200, "text/plain", sendCode(env, number, params, false));
                        break;
                    case "/otp/validateCode":
                        answer(exchange, 200, "text/plain", validateCode(env, number, params.get("code")));
                        break;
                    case "/otp/checkCode":
                        answer(exchange, 200, "text/plain", verified.contains(env + "|" + number) ? "1" : "0");
                        break;
                    default:
                        answer(exchange, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private boolean authorized(HttpExchange exchange, Map<String, String> params) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        }
        return user.equals(params.get("username")) && password.equals(params.get("password"));
    }

    private String sendSms(String xml) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return smsAnswer(1, "malformed SMS XML");
        }
        Element sms = doc.getDocumentElement();
        List<String> recipients = new ArrayList<>();
        NodeList msisdns = sms.getElementsByTagName("msisdn");
        for (int i = 0; i < msisdns.getLength(); i++) {
            recipients.add(msisdns.item(i).getTextContent().trim());
        }
        String message = text(sms, "message");
        if (recipients.isEmpty()) {
            return smsAnswer(2, "no recipient");
        }
        if (message == null || message.isEmpty()) {
            return smsAnswer(3, "empty message");
        }
        if ("1".equals(text(sms, "test"))) {
            return smsAnswer(0, "test SMS accepted, not delivered");
        }
        if (credits < recipients.size()) {
            return smsAnswer(4, "not enough credits");
        }
        credits -= recipients.size();
        String from = text(sms, "tpoa");
        for (String to : recipients) {
            deliver(to, from == null ? DEFAULT_SMS_SENDER : from, message);
        }
        return smsAnswer(0, "SMS sent to " + recipients.size() + " recipient(s)");
    }

    private String sendCode(String env, String number, Map<String, String> params, boolean fresh) {
        if (number == null || number.isEmpty()) {
            return "0";
        }
        String key = env + "|" + number;
        if (fresh) {
            codes.put(key, String.format("%06d", random.nextInt(1000000)));
        } else if (!codes.containsKey(key)) {
            return "0";
        }
        String message = params.getOrDefault("message", DEFAULT_OTP_MESSAGE);
        deliver(number, params.getOrDefault("sender", DEFAULT_OTP_SENDER), message.replace("%CODE%", codes.get(key)));
        return "1";
    }

    private String validateCode(String env, String number, String code) {
        String key = env + "|" + number;
        if (code != null && code.equals(codes.get(key))) {
            codes.remove(key);
            verified.add(key);
            return "1";
        }
        return "0";
    }

    private void deliver(String to, String from, String text) {
        delivered.add(new String[]{to, from, text});
        System.out.println("SMS to " + to + " from " + from + ": " + text);
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String smsAnswer(int code, String message) {
        return "<response><code>" + code + "</code><message>" + message + "</message></response>";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
