/*
 * Stand-in for Flickr (OAuth 1.0a sign-in, upload API and the REST calls that follow an upload),
 * part of the stand-in server. Photos are kept in its folder under their titles, and the REST calls
 * are recorded with them.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Flickr implements StandInServer.Service {
    static final String KEY = "placeholder-flickr-key";
    static final String SECRET = "placeholder-flickr-secret";
    private final StandInServer server;
    private final Map<String, File> photos = new ConcurrentHashMap<String, File>();

    Flickr(StandInServer server) {
        this.server = server;
    }

    private static String rsp(String stat, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"" + stat + "\">" + content + "</rsp>";
    }

    private void upload(StandInServer.Call call) throws Exception {
        StandInServer.Part photo = call.part("photo");
        String title = call.query.containsKey("title") ? call.query.get("title") : photo.fileName;
        File file = server.file("flickr", title);
        StandInServer.save(file, photo.body);
        for (String key : new String[]{"title", "description", "tags", "content_type"}) {
            if (call.query.containsKey(key)) {
                StandInServer.record(file, key, call.query.get(key));
            }
        }
        String id = String.valueOf(photos.size() + 1);
        photos.put(id, file);
        call.reply(200, "text/xml", rsp("ok", "<photoid>" + id + "</photoid>"));
    }

    private void rest(StandInServer.Call call) throws Exception {
        File file = photos.get(call.query.get("photo_id"));
        if (file == null) {
            call.reply(200, "text/xml", rsp("fail", "<err code=\"1\" msg=\"Photo not found\" />"));
            return;
        }
        // Any REST method is accepted for a known photo_id: the method parameter is not checked
        // and is recorded like the other arguments, whereas Flickr runs the named method and
        // rejects unknown ones.
        for (Map.Entry<String, String> entry : call.query.entrySet()) {
            if (!entry.getKey().startsWith("oauth_") && !entry.getKey().equals("photo_id")) {
                StandInServer.record(file, entry.getKey(), entry.getValue());
            }
        }
        call.reply(200, "text/xml", rsp("ok", ""));
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("GET", "www.flickr.com", "/services/oauth/request_token")) {
            if (call.signedToken(KEY, SECRET, server, "flickr", "token") == null || !call.query.containsKey("oauth_callback")) {
                call.text(401, "oauth_problem=signature_invalid");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_callback_confirmed=true&oauth_token=" + server.issue("flickr", "request", secret)
                        + "&oauth_token_secret=" + secret);
            }
        } else if (call.is("GET", "www.flickr.com", "/services/oauth/access_token")) {
            String request = call.signedToken(KEY, SECRET, server, "flickr", "request");
            StandInServer.Grant grant = request == null ? null : server.grants.get(request);
            if (grant == null || !grant.authorized || !grant.verifier.equals(call.query.get("oauth_verifier"))) {
                call.text(401, "oauth_problem=token_rejected");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "fullname=" + StandInServer.percentEncode(StandInServer.USER_NAME) + "&oauth_token="
                        + server.issue("flickr", "token", secret) + "&oauth_token_secret=" + secret
                        + "&user_nsid=" + StandInServer.USER_ID + "%40N01&username=" + StandInServer.percentEncode(StandInServer.USER_NAME));
            }
        } else if (!call.host.endsWith("flickr.com")) {
            return false;
        } else if (!server.signedWithToken(call, KEY, SECRET, "flickr")) {
            call.reply(200, "text/xml", rsp("fail", "<err code=\"98\" msg=\"Invalid auth token\" />"));
        } else if (call.is("POST", "up.flickr.com", "/services/upload/")) {
            upload(call);
        } else if (call.is("POST", "api.flickr.com", "/services/rest/")) {
            rest(call);
        } else {
            return false;
        }
        return true;
    }
}
