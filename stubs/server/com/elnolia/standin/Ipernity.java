/*
 * Stand-in for Ipernity's API (OAuth 1 sign-in, token check and the file upload signed with the
 * API secret), part of the stand-in server.
 */
package com.elnolia.standin;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers only the OAuth request and access steps, auth.checkToken and an HTTPS upload.file, and
 * returns false for any other call, while the real Ipernity API has many more methods. An upload
 * that passes the key, signature and token checks is saved as a local file with its other fields
 * recorded beside it. It is answered at once with status ok and a ticket from server.kept.
 */
class Ipernity implements StandInServer.Service {
    static final String KEY = "placeholder-ipernity-key";
    static final String SECRET = "placeholder-ipernity-secret";
    private final StandInServer server;

    Ipernity(StandInServer server) {
        this.server = server;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private void upload(StandInServer.Call call) throws Exception {
        Map<String, String> fields = new TreeMap<String, String>(call.textParts());
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!entry.getKey().equals("api_sig")) {
                signed.append(entry.getKey()).append(entry.getValue());
            }
        }
        if (!KEY.equals(fields.get("api_key")) || !md5(signed + "upload.file" + SECRET).equals(fields.get("api_sig"))) {
            call.json(200, "{\"api\":{\"status\":\"error\",\"code\":\"2\",\"message\":\"Invalid api signature\"}}");
        } else if (server.grant("ipernity", "token", fields.get("auth_token")) == null) {
            call.json(200, "{\"api\":{\"status\":\"error\",\"code\":\"5\",\"message\":\"Invalid token\"}}");
        } else {
            StandInServer.Part file = call.part("file");
            File kept = server.file("ipernity", file.fileName);
            StandInServer.save(kept, file.body);
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (!entry.getKey().equals("api_sig") && !entry.getKey().equals("auth_token") && !entry.getKey().equals("api_key")) {
                    StandInServer.record(kept, entry.getKey(), entry.getValue());
                }
            }
            call.json(200, "{\"api\":{\"status\":\"ok\"},\"ticket\":\"" + server.kept("ipernity") + "\"}");
        }
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("GET", "www.ipernity.com", "/apps/oauth/request")) {
            if (call.signedToken(KEY, SECRET, server, "ipernity", "token") == null) {
                call.text(401, "oauth_problem=signature_invalid");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("ipernity", "request", secret) + "&oauth_token_secret=" + secret);
            }
        } else if (call.is("GET", "www.ipernity.com", "/apps/oauth/access")) {
            String request = call.signedToken(KEY, SECRET, server, "ipernity", "request");
            if (request == null || !server.grants.get(request).authorized) {
                call.text(401, "oauth_problem=token_rejected");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("ipernity", "token", secret) + "&oauth_token_secret=" + secret);
            }
        } else if (call.is("GET", "api.ipernity.com", "/api/auth.checkToken")) {
            String token = call.signedToken(KEY, SECRET, server, "ipernity", "token");
            call.json(200, token == null || token.isEmpty() ? "{\"api\":{\"status\":\"error\",\"code\":\"5\",\"message\":\"Invalid token\"}}"
                    : "{\"api\":{\"status\":\"ok\"},\"auth\":{\"user\":{\"user_id\":\"" + StandInServer.USER_ID + "\",\"username\":\""
                    + StandInServer.USER_LOGIN + "\",\"realname\":" + StandInServer.quote(StandInServer.USER_NAME) + "}}}");
        } else if (call.is("POST", "api.ipernity.com", "/api/upload.file/json") && call.url.startsWith("https:")) {
            upload(call);
        } else {
            return false;
        }
        return true;
    }
}
