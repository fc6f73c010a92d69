/*
 * Stand-in for Imgur's API version 3 (OAuth 2 token refresh, albums and image upload), part of the
 * stand-in server. Albums are the folders it keeps, named by their ids.
 */
package com.elnolia.standin;

import java.io.File;

class Imgur implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-imgur-client-id";
    static final String CLIENT_SECRET = "placeholder-imgur-client-secret";
    private final StandInServer server;

    Imgur(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("POST", "api.imgur.com", "/oauth2/token")) {
            server.oauth2Token(call, "imgur", CLIENT_ID, CLIENT_SECRET);
        } else if (!call.host.equals("api.imgur.com")) {
            return false;
        } else if (!server.bearerValid(call, "imgur")) {
            // A bearer token is required for every call here, including image upload, which Imgur
            // also accepts anonymously with a Client-ID Authorization header.
            call.json(403, "{\"data\":{\"error\":\"The access token provided is invalid.\"},\"success\":false,\"status\":403}");
        } else if (call.is("GET", "api.imgur.com", "/3/account/" + StandInServer.USER_LOGIN + "/albums")) {
            StringBuilder albums = new StringBuilder();
            for (File album : StandInServer.folders(server.file("imgur", ""))) {
                albums.append(albums.length() == 0 ? "" : ",").append("{\"id\":").append(StandInServer.quote(album.getName()))
                        .append(",\"title\":").append(StandInServer.quote(album.getName())).append('}');
            }
            call.json(200, "{\"data\":[" + albums + "],\"success\":true,\"status\":200}");
        } else if (call.is("POST", "api.imgur.com", "/3/image")) {
            StandInServer.Part image = call.part("image");
            StandInServer.Part album = call.part("album");
            File file = new File(server.file("imgur", album == null ? "" : album.text()), image.fileName);
            StandInServer.save(file, image.body);
            StandInServer.Part description = call.part("description");
            if (description != null) {
                StandInServer.record(file, "description", description.text());
            }
            call.json(200, "{\"data\":{\"id\":" + StandInServer.quote(image.fileName) + "},\"success\":true,\"status\":200}");
        } else {
            return false;
        }
        return true;
    }
}
