/*
 * Stand-in for Box's API version 2.0 (OAuth 2 sign-in, user, folder listing and upload), part of
 * the stand-in server. Folder ids are the folder paths with ':' for '/', and "0" is the root.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.List;

class Box implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-box-client-id";
    static final String CLIENT_SECRET = "placeholder-box-client-secret";
    private final StandInServer server;

    Box(StandInServer server) {
        this.server = server;
    }

    /** The folder path of a folder id */
    static String path(String id) {
        return "0".equals(id) ? "" : id.replace(':', '/');
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("POST", "app.box.com", "/api/oauth2/token")) {
            server.oauth2Token(call, "box", CLIENT_ID, CLIENT_SECRET);
        } else if (!call.host.endsWith("box.com")) {
            return false;
        } else if (!server.bearerValid(call, "box")) {
            call.json(401, "{\"type\":\"error\",\"status\":401,\"error\":\"invalid_token\",\"error_description\":\"The access token is not valid\"}");
        } else if (call.is("GET", "api.box.com", "/2.0/users/me")) {
            call.json(200, "{\"type\":\"user\",\"id\":\"" + StandInServer.USER_ID + "\",\"name\":" + StandInServer.quote(StandInServer.USER_NAME) + "}");
        } else if (call.method.equals("GET") && call.path.matches("/2.0/folders/[^/]+/items")) {
            String id = StandInServer.decode(call.path.split("/")[3]);
            List<File> folders = StandInServer.folders(server.file("box", path(id)));
            int offset = Integer.parseInt(call.query.containsKey("offset") ? call.query.get("offset") : "0");
            // No upper bound is put on limit here, unlike Box, which caps it at 1000.
            int limit = Integer.parseInt(call.query.containsKey("limit") ? call.query.get("limit") : "100");
            StringBuilder entries = new StringBuilder();
            for (int i = offset; i < Math.min(folders.size(), offset + limit); i++) {
                String child = (path(id).isEmpty() ? "" : path(id) + "/") + folders.get(i).getName();
                entries.append(entries.length() == 0 ? "" : ",").append("{\"type\":\"folder\",\"id\":")
                        .append(StandInServer.quote(child.replace('/', ':'))).append(",\"name\":")
                        .append(StandInServer.quote(folders.get(i).getName())).append('}');
            }
            call.json(200, "{\"total_count\":" + folders.size() + ",\"offset\":" + offset + ",\"entries\":[" + entries + "]}");
        } else if (call.is("POST", "upload.box.com", "/api/2.0/files/content")) {
            StandInServer.Part file = call.part("file");
            String name = call.part("filename").text();
            File folder = server.file("box", path(call.part("parent_id").text()));
            if (!folder.isDirectory() && !"0".equals(call.part("parent_id").text())) {
                call.json(404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\"}");
            } else {
                StandInServer.save(new File(folder, name), file.body);
                call.json(201, "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"name\":" + StandInServer.quote(name)
                        + ",\"size\":" + file.body.length + "}]}");
            }
        } else {
            return false;
        }
        return true;
    }
}
