/*
 * Stand-in for DeviantArt's API (OAuth 2 sign-in, user, token check and Sta.sh upload), part of
 * the stand-in server.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;

class DeviantArt implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-deviantart-client-id";
    static final String CLIENT_SECRET = "placeholder-deviantart-client-secret";
    private final StandInServer server;

    DeviantArt(StandInServer server) {
        this.server = server;
    }

    private void submit(StandInServer.Call call) throws Exception {
        Map<String, String> fields = call.textParts();
        if (!CLIENT_SECRET.equals(fields.get("oauth_consumer_key"))
                || server.grant("deviantart", "token", fields.get("oauth_token")) == null
                || !StandInServer.Call.handSigned(fields, "POST", call.url, CLIENT_SECRET, "")) {
            call.json(401, "{\"status\":\"error\",\"error\":\"invalid_token\",\"error_description\":\"Expired oAuth2 user token.\"}");
            return;
        }
        StandInServer.Part file = call.part("file");
        StandInServer.save(new File(server.file("deviantart", ""), file.fileName), file.body);
        call.json(200, "{\"status\":\"success\",\"stashid\":" + server.kept("deviantart") + "}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        // The token is read only from the access_token query parameter here, while DeviantArt also
        // takes it in a Bearer Authorization header.
        boolean valid = server.grant("deviantart", "token", call.query.get("access_token")) != null;
        if (!call.host.equals("www.deviantart.com")) {
            return false;
        } else if (call.path.equals("/oauth2/token")) {
            server.oauth2Token(call, "deviantart", CLIENT_ID, CLIENT_SECRET);
        } else if (call.is("GET", "www.deviantart.com", "/api/v1/oauth2/placebo")) {
            call.json(valid ? 200 : 401, valid ? "{\"status\":\"success\"}"
                    : "{\"status\":\"error\",\"error\":\"invalid_token\",\"error_description\":\"Expired oAuth2 user token.\"}");
        } else if (call.is("GET", "www.deviantart.com", "/api/v1/oauth2/user/whoami")) {
            call.json(valid ? 200 : 401, valid ? "{\"username\":\"" + StandInServer.USER_LOGIN + "\",\"usericon\":\"\"}"
                    : "{\"status\":\"error\",\"error\":\"invalid_token\"}");
        } else if (call.is("POST", "www.deviantart.com", "/api/v1/oauth2/stash/submit")) {
            submit(call);
        } else {
            return false;
        }
        return true;
    }
}
