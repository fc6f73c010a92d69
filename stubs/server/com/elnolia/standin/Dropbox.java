/*
 * Stand-in for Dropbox's API version 1 (OAuth 1 sign-in, account, folder listing and upload),
 * part of the stand-in server.
 */
package com.elnolia.standin;

import java.io.File;
import java.net.URI;

class Dropbox implements StandInServer.Service {
    static final String KEY = "placeholder-dropbox-key";
    static final String SECRET = "placeholder-dropbox-secret";
    private final StandInServer server;

    Dropbox(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("POST", "api.dropbox.com", "/1/oauth/request_token")) {
            if (call.signedToken(KEY, SECRET, server, "dropbox", "token") == null) {
                call.json(401, "{\"error\":\"Invalid signature\"}");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_token_secret=" + secret + "&oauth_token=" + server.issue("dropbox", "request", secret));
            }
        } else if (call.is("POST", "api.dropbox.com", "/1/oauth/access_token")) {
            String request = call.signedToken(KEY, SECRET, server, "dropbox", "request");
            if (request == null || !server.grants.get(request).authorized) {
                call.json(401, "{\"error\":\"The request token is not authorized\"}");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "oauth_token_secret=" + secret + "&oauth_token=" + server.issue("dropbox", "token", secret)
                        + "&uid=" + StandInServer.USER_ID);
            }
        } else if (!call.host.endsWith("dropbox.com")) {
            return false;
        } else if (!server.signedWithToken(call, KEY, SECRET, "dropbox")) {
            call.json(401, "{\"error\":\"Invalid or expired token\"}");
        } else if (call.is("GET", "api.dropbox.com", "/1/account/info")) {
            call.json(200, "{\"uid\":" + StandInServer.USER_ID + ",\"display_name\":" + StandInServer.quote(StandInServer.USER_NAME) + "}");
        } else if (call.method.equals("GET") && call.path.startsWith("/1/metadata/dropbox")) {
            String path = new URI(call.path).getPath().substring("/1/metadata/dropbox".length());
            StringBuilder contents = new StringBuilder();
            // Only entries from StandInServer.folders are listed, all with is_dir true and without
            // size or rev, whereas Dropbox also lists files and gives those fields.
            for (File folder : StandInServer.folders(server.file("dropbox", path))) {
                String child = (path.endsWith("/") ? path : path + "/") + folder.getName();
                contents.append(contents.length() == 0 ? "" : ",")
                        .append("{\"path\":").append(StandInServer.quote(child)).append(",\"is_dir\":true}");
            }
            call.json(200, "{\"path\":" + StandInServer.quote(path) + ",\"is_dir\":true,\"contents\":[" + contents + "]}");
        } else if (call.method.equals("PUT") && call.path.startsWith("/1/files_put/dropbox/")) {
            String path = new URI(call.path).getPath().substring("/1/files_put/dropbox".length());
            // Query parameters such as overwrite and parent_rev are ignored here, while Dropbox's
            // files_put honours them and replies with the file's full metadata.
            StandInServer.save(server.file("dropbox", path), call.body);
            call.json(200, "{\"bytes\":" + call.body.length + ",\"path\":" + StandInServer.quote(path) + "}");
        } else {
            return false;
        }
        return true;
    }
}
