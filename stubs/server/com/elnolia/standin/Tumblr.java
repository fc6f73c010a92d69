/*
 * Stand-in for Tumblr's API (OAuth 1.0a sign-in, user info with the user's blogs and photo posts),
 * part of the stand-in server. The user's blogs are the primary blog and the folders it keeps.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Tumblr implements StandInServer.Service {
    static final String KEY = "placeholder-tumblr-key";
    static final String SECRET = "placeholder-tumblr-secret";
    static final String PRIMARY = StandInServer.USER_LOGIN + ".tumblr.com";
    private final StandInServer server;

    Tumblr(StandInServer server) {
        this.server = server;
    }

    private void userInfo(StandInServer.Call call) throws Exception {
        List<String> hosts = new ArrayList<String>();
        hosts.add(PRIMARY);
        for (File blog : StandInServer.folders(server.file("tumblr", ""))) {
            if (!blog.getName().equals(PRIMARY)) {
                hosts.add(blog.getName());
            }
        }
        StringBuilder blogs = new StringBuilder();
        for (String host : hosts) {
            blogs.append(blogs.length() == 0 ? "" : ",").append("{\"name\":").append(StandInServer.quote(host.substring(0, host.indexOf('.'))))
                    .append(",\"url\":\"http://").append(host).append("/\",\"primary\":").append(host.equals(PRIMARY)).append('}');
        }
        // The user object holds only the name and the blogs, and each blog only its name, url and
        // primary flag; Tumblr's real user/info response also carries fields such as likes,
        // following and default_post_format.
        call.json(200, "{\"meta\":{\"status\":200,\"msg\":\"OK\"},\"response\":{\"user\":{\"name\":\"" + StandInServer.USER_LOGIN
                + "\",\"blogs\":[" + blogs + "]}}}");
    }

    private void post(StandInServer.Call call, String blog) throws Exception {
        StandInServer.Part data = call.part("data");
        File file = new File(server.file("tumblr", blog), data.fileName);
        StandInServer.save(file, data.body);
        for (String key : new String[]{"type", "caption", "tags", "state", "tweet"}) {
            StandInServer.record(file, key, call.query.get(key));
        }
        call.json(201, "{\"meta\":{\"status\":201,\"msg\":\"Created\"},\"response\":{\"id\":" + server.kept("tumblr") + "}}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        Matcher blog = Pattern.compile("/v2/blog/([^/]+)/post").matcher(call.path);
        if (call.is("POST", "www.tumblr.com", "/oauth/request_token")) {
            if (call.signedToken(KEY, SECRET, server, "tumblr", "token") == null) {
                call.text(401, "oauth_signature does not match expected value");
            } else {
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("tumblr", "request", secret) + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
            }
        } else if (call.is("POST", "www.tumblr.com", "/oauth/access_token")) {
            String request = call.signedToken(KEY, SECRET, server, "tumblr", "request");
            StandInServer.Grant grant = request == null ? null : server.grants.get(request);
            if (grant == null || !grant.authorized || !grant.verifier.equals(call.query.get("oauth_verifier"))) {
                call.text(401, "Invalid auth/bad request");
            } else {
                server.grants.remove(request);
                String secret = StandInServer.random();
                call.text(200, "oauth_token=" + server.issue("tumblr", "token", secret) + "&oauth_token_secret=" + secret);
            }
        } else if (!call.host.equals("api.tumblr.com")) {
            return false;
        } else if (!server.signedWithToken(call, KEY, SECRET, "tumblr")) {
            call.json(401, "{\"meta\":{\"status\":401,\"msg\":\"Not Authorized\"},\"response\":[]}");
        } else if (call.is("GET", "api.tumblr.com", "/v2/user/info")) {
            userInfo(call);
        } else if (call.method.equals("POST") && blog.matches()) {
            post(call, blog.group(1));
        } else {
            return false;
        }
        return true;
    }
}
