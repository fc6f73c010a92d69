/*
 * Stand-in for Microsoft's Live sign-in (OAuth 2) and the OneDrive (SkyDrive) Live API version 5
 * (user, folder listing, upload and file properties), part of the stand-in server. Folder ids are
 * the folder paths with ':' for '/', and "me/skydrive" is the root.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves only the Live token exchange, /v5.0/me, folder listings, uploads and property writes. A
 * listing holds only the folders on disk, never the files, unlike the real API. Upload ids are
 * "file.N", counted in this instance's map. The first PUT gets file.1, and only those ids accept a
 * property write.
 */
class Live implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-skydrive-client-id";
    static final String CLIENT_SECRET = "placeholder-skydrive-client-secret";
    private final StandInServer server;
    private final Map<String, File> files = new ConcurrentHashMap<String, File>();

    Live(StandInServer server) {
        this.server = server;
    }

    private static String path(String id) {
        return "me/skydrive".equals(id) ? "" : id.replace(':', '/');
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        Matcher list = Pattern.compile("/v5.0/(.+)/files").matcher(call.path);
        Matcher put = Pattern.compile("/v5.0/(.+)/files/([^/]+)").matcher(call.path);
        Matcher properties = Pattern.compile("/v5.0/(file\\.[0-9]+)").matcher(call.path);
        if (call.is("GET", "login.live.com", "/oauth20_token.srf")) {
            server.oauth2Token(call, "live", CLIENT_ID, CLIENT_SECRET);
        } else if (!call.host.equals("apis.live.net")) {
            return false;
        } else if (server.grant("live", "token", call.query.get("access_token")) == null) {
            call.json(401, "{\"error\":{\"code\":\"request_token_invalid\",\"message\":\"The access token isn't valid.\"}}");
        } else if (call.is("GET", "apis.live.net", "/v5.0/me")) {
            call.json(200, "{\"id\":\"" + StandInServer.USER_ID + "\",\"name\":" + StandInServer.quote(StandInServer.USER_NAME) + "}");
        } else if (call.method.equals("GET") && list.matches()) {
            String path = path(list.group(1));
            StringBuilder data = new StringBuilder();
            for (File folder : StandInServer.folders(server.file("skydrive", path))) {
                String child = (path.isEmpty() ? "" : path + "/") + folder.getName();
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(StandInServer.quote(child.replace('/', ':')))
                        .append(",\"name\":").append(StandInServer.quote(folder.getName())).append(",\"type\":\"folder\"}");
            }
            call.json(200, "{\"data\":[" + data + "]}");
        } else if (call.method.equals("PUT") && put.matches()) {
            File file = new File(server.file("skydrive", path(put.group(1))), StandInServer.decode(put.group(2)));
            StandInServer.save(file, call.body);
            String id = "file." + (files.size() + 1);
            files.put(id, file);
            call.json(201, "{\"id\":\"" + id + "\",\"name\":" + StandInServer.quote(file.getName()) + "}");
        } else if (call.method.equals("PUT") && properties.matches() && files.containsKey(properties.group(1))) {
            StandInServer.record(files.get(properties.group(1)), "properties", new String(call.body, "UTF-8"));
            call.json(200, "{\"id\":\"" + properties.group(1) + "\"}");
        } else {
            return false;
        }
        return true;
    }
}
