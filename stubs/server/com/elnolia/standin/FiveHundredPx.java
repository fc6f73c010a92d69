/*
 * Stand-in for 500px's API (OAuth 1.0a sign-in, user, photo creation and the upload of its
 * file), part of the stand-in server. Photos are kept under their names with what was given for
 * them.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class FiveHundredPx implements StandInServer.Service {
    static final String KEY = "placeholder-500px-key";
    static final String SECRET = "placeholder-500px-secret";
    private final StandInServer server;
    private final Map<String, File> photos = new ConcurrentHashMap<String, File>();

    FiveHundredPx(StandInServer server) {
        this.server = server;
    }

    private void createPhoto(StandInServer.Call call) throws Exception {
        File file = server.file("500px", call.query.get("name"));
        file.getParentFile().mkdirs();
        for (String key : new String[]{"name", "description", "category", "privacy", "tags", "latitude", "longitude"}) {
            if (call.query.containsKey(key)) {
                StandInServer.record(file, key, call.query.get(key));
            }
        }
        String id = String.valueOf(photos.size() + 1);
        photos.put(id, file);
        call.json(200, "{\"upload_key\":\"key" + id + "\",\"photo\":{\"id\":" + id + "}}");
    }

    private void upload(StandInServer.Call call) throws Exception {
        Map<String, String> fields = call.textParts();
        File file = photos.get(fields.get("photo_id"));
        if (file == null || !("key" + fields.get("photo_id")).equals(fields.get("upload_key")) || !KEY.equals(fields.get("consumer_key"))
                || server.grant("500px", "token", fields.get("access_key")) == null) {
            call.json(200, "{\"error\":\"Invalid upload key.\",\"status\":401}");
        } else {
            StandInServer.save(file, call.part("file").body);
            call.json(200, "{\"error\":\"None.\",\"status\":200}");
        }
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("GET", "api.500px.com", "/v1/oauth/request_token")) {
            if (call.signedToken(KEY, SECRET, server, "500px", "token") == null) {
                call.text(401, "Invalid OAuth Request");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("500px", "request", secret) + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
            }
        } else if (call.is("GET", "api.500px.com", "/v1/oauth/access_token")) {
            String request = call.signedToken(KEY, SECRET, server, "500px", "request");
            StandInServer.Grant grant = request == null ? null : server.grants.get(request);
            if (grant == null || !grant.authorized || !grant.verifier.equals(call.oauth().get("oauth_verifier"))) {
                call.text(401, "Invalid OAuth Verifier");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("500px", "token", secret) + "&oauth_token_secret=" + secret);
            }
        } else if (call.is("POST", "upload.500px.com", "/v1/upload")) {
            upload(call);
        } else if (!call.host.equals("api.500px.com")) {
            return false;
        } else if (!server.signedWithToken(call, KEY, SECRET, "500px")) {
            call.json(401, "{\"error\":\"Invalid OAuth Request\",\"status\":401}");
        } else if (call.is("GET", "api.500px.com", "/v1/users")) {
            // Only id and username are given, while 500px's user call returns the full user
            // profile.
            call.json(200, "{\"user\":{\"id\":" + StandInServer.USER_ID + ",\"username\":\"" + StandInServer.USER_LOGIN + "\"}}");
        } else if (call.is("POST", "api.500px.com", "/v1/photos")) {
            createPhoto(call);
        } else {
            return false;
        }
        return true;
    }
}
