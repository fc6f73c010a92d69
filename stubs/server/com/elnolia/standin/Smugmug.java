/*
 * Stand-in for SmugMug's API version 1.3.0 (OAuth 1 tokens, albums and upload), part of the
 * stand-in server. Albums are the folders it keeps.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;

class Smugmug implements StandInServer.Service {
    static final String KEY = "placeholder-smugmug-key";
    static final String SECRET = "placeholder-smugmug-secret";
    private static final String INVALID = "{\"stat\":\"fail\",\"code\":98,\"message\":\"Invalid user\"}";
    private final StandInServer server;

    Smugmug(StandInServer server) {
        this.server = server;
    }

    private static String token(String id, String secret) {
        return "\"Token\":{\"id\":\"" + id + "\",\"Secret\":\"" + secret + "\"}";
    }

    private void api(StandInServer.Call call) throws Exception {
        String method = call.query.get("method");
        if ("smugmug.auth.getRequestToken".equals(method) && call.signedToken(KEY, SECRET, server, "smugmug", "token") != null) {
            String secret = StandInServer.random();
            call.json(200, "{\"stat\":\"ok\",\"Auth\":{" + token(server.issue("smugmug", "request", secret), secret) + "}}");
        } else if ("smugmug.auth.getAccessToken".equals(method)) {
            String request = call.signedToken(KEY, SECRET, server, "smugmug", "request");
            if (request == null || !server.grants.get(request).authorized) {
                call.json(200, INVALID);
                return;
            }
            server.grants.remove(request);
            String secret = StandInServer.random();
            call.json(200, "{\"stat\":\"ok\",\"Auth\":{" + token(server.issue("smugmug", "token", secret), secret) + ",\"User\":{\"id\":"
                    + StandInServer.USER_ID + ",\"NickName\":\"" + StandInServer.USER_LOGIN + "\",\"Name\":"
                    + StandInServer.quote(StandInServer.USER_NAME) + "}}}");
        } else if ("smugmug.albums.get".equals(method) && server.signedWithToken(call, KEY, SECRET, "smugmug")) {
            StringBuilder albums = new StringBuilder();
            for (File album : StandInServer.folders(server.file("smugmug", ""))) {
                albums.append(albums.length() == 0 ? "" : ",").append("{\"id\":").append(StandInServer.quote(album.getName()))
                        .append(",\"Title\":").append(StandInServer.quote(album.getName())).append('}');
            }
            call.json(200, "{\"stat\":\"ok\",\"Albums\":[" + albums + "]}");
        } else {
            call.json(200, INVALID);
        }
    }

    private void upload(StandInServer.Call call) throws Exception {
        Map<String, String> oauth = call.oauth();
        StandInServer.Grant grant = server.grant("smugmug", "token", oauth.get("oauth_token"));
        if (grant == null || !KEY.equals(oauth.get("oauth_consumer_key"))
                || !StandInServer.Call.handSigned(oauth, "POST", call.url, SECRET, grant.secret)) {
            call.json(200, INVALID);
            return;
        }
        File file = new File(server.file("smugmug", call.header("X-Smug-AlbumID")), call.header("X-Smug-FileName"));
        StandInServer.save(file, call.part("file").body);
        StandInServer.record(file, "caption", call.header("X-Smug-Caption"));
        call.json(200, "{\"stat\":\"ok\",\"method\":\"smugmug.images.upload\",\"Image\":{\"id\":" + server.kept("smugmug") + "}}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("GET", "api.smugmug.com", "/services/api/json/1.3.0/")) {
            api(call);
        } else if (call.is("POST", "upload.smugmug.com", "/")) {
            upload(call);
        } else {
            return false;
        }
        return true;
    }
}
