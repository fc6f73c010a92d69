/*
 * Stand-in for Photobucket's API (OAuth 1 login, album listing and upload on the user's own
 * host), part of the stand-in server. Albums are the folders it keeps.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

class Photobucket implements StandInServer.Service {
    static final String KEY = "placeholder-photobucket-key";
    static final String SECRET = "placeholder-photobucket-secret";
    static final String HOST = "api123.photobucket.com";
    private final StandInServer server;

    Photobucket(StandInServer server) {
        this.server = server;
    }

    /** Checks the app's own signature over the fields and the album URL on api.photobucket.com */
    private boolean signed(StandInServer.Call call, Map<String, String> fields) {
        StandInServer.Grant grant = server.grant("photobucket", "token", fields.get("oauth_token"));
        return grant != null && KEY.equals(fields.get("oauth_consumer_key"))
                && StandInServer.Call.handSigned(fields, call.method, "http://api.photobucket.com" + call.path, SECRET, grant.secret);
    }

    private void albums(StandInServer.Call call, String path) throws Exception {
        StringBuilder albums = new StringBuilder();
        for (File album : StandInServer.folders(server.file("photobucket", path))) {
            albums.append(albums.length() == 0 ? "" : ",").append("{\"_attribs\":{\"id\":")
                    .append(StandInServer.quote(path + "/" + album.getName())).append(",\"name\":")
                    .append(StandInServer.quote(album.getName())).append("}}");
        }
        call.json(200, "{\"status\":\"OK\",\"content\":{\"album\":{\"album\":[" + albums + "]}},\"format\":\"json\"}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        String album = "/album/" + StandInServer.USER_LOGIN;
        if (call.is("POST", "api.photobucket.com", "/login/request")) {
            if (call.signedToken(KEY, SECRET, server, "photobucket", "token") == null) {
                call.json(401, "{\"status\":\"Exception\",\"message\":\"Authentication failed\"}");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("photobucket", "request", secret) + "&oauth_token_secret=" + secret
                        + "&next_step=" + StandInServer.percentEncode("https://api.photobucket.com/apilogin/login"));
            }
        } else if (call.is("POST", "api.photobucket.com", "/login/access")) {
            String request = call.signedToken(KEY, SECRET, server, "photobucket", "request");
            if (request == null || !server.grants.get(request).authorized) {
                call.json(401, "{\"status\":\"Exception\",\"message\":\"Authentication failed\"}");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "username=" + StandInServer.USER_LOGIN + "&oauth_token=" + server.issue("photobucket", "token", secret)
                        + "&oauth_token_secret=" + secret + "&subdomain=" + HOST + "&homeurl="
                        + StandInServer.percentEncode("http://" + HOST + "/user/" + StandInServer.USER_LOGIN));
            }
        } else if (!call.host.equals(HOST) || !call.path.startsWith(album)) {
            return false;
        } else if (call.method.equals("GET")) {
            Map<String, String> fields = new LinkedHashMap<String, String>(call.query);
            fields.putAll(call.oauth());
            if (!signed(call, fields)) {
                call.json(401, "{\"status\":\"Exception\",\"message\":\"Authentication failed\"}");
            } else {
                albums(call, StandInServer.decode(call.path.substring(album.length())));
            }
        } else if (call.method.equals("POST") && call.path.endsWith("/upload")) {
            Map<String, String> fields = call.textParts();
            if (!signed(call, fields)) {
                call.json(401, "{\"status\":\"Exception\",\"message\":\"Authentication failed\"}");
            } else {
                String path = StandInServer.decode(call.path.substring(album.length(), call.path.length() - "/upload".length()));
                File file = new File(server.file("photobucket", path), fields.get("filename"));
                StandInServer.save(file, call.part("uploadfile").body);
                StandInServer.record(file, "scramble", fields.get("scramble"));
                call.json(201, "{\"status\":\"OK\",\"content\":{\"name\":" + StandInServer.quote(file.getName()) + "},\"format\":\"json\"}");
            }
        } else {
            return false;
        }
        return true;
    }
}
