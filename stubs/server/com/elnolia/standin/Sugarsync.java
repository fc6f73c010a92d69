/*
 * Stand-in for SugarSync's API (app authorization with the user's e-mail and password, access
 * tokens, user, folder contents and the two-step upload), part of the stand-in server. Folder
 * ids are the folder paths with ':' for '/', "root" is the root and "MobilePhotos" the folder
 * for pictures from a phone.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Sugarsync implements StandInServer.Service {
    static final String APP_ID = "placeholder-sugarsync-app-id";
    static final String ACCESS_KEY = "placeholder-sugarsync-access-key";
    static final String PRIVATE_KEY = "placeholder-sugarsync-private-key";
    private static final String API = "https://api.sugarsync.com";
    private final StandInServer server;
    private final Map<String, File> files = new ConcurrentHashMap<String, File>();

    Sugarsync(StandInServer server) {
        this.server = server;
    }

    private static String text(String xml, String element) {
        Matcher matcher = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String path(String id) {
        return "root".equals(id) ? "" : id.replace(':', '/');
    }

    private void created(StandInServer.Call call, String location) throws Exception {
        call.exchange.getResponseHeaders().set("Location", location);
        call.reply(201, "application/xml", "");
    }

    private void contents(StandInServer.Call call, String id) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collectionContents>");
        for (File folder : StandInServer.folders(server.file("sugarsync", path(id)))) {
            String child = (path(id).isEmpty() ? "" : path(id) + "/") + folder.getName();
            xml.append("<collection type=\"folder\"><displayName>").append(folder.getName())
                    .append("</displayName><ref>").append(API).append("/folder/").append(child.replace('/', ':'))
                    .append("</ref></collection>");
        }
        call.reply(200, "application/xml", xml.append("</collectionContents>").toString());
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (!call.host.equals("api.sugarsync.com")) {
            return false;
        }
        String body = new String(call.body, "UTF-8");
        Matcher folder = Pattern.compile("/folder/([^/]+)(/contents)?").matcher(call.path);
        Matcher data = Pattern.compile("/file/([^/]+)/data").matcher(call.path);
        boolean app = ACCESS_KEY.equals(text(body, "accessKeyId")) && PRIVATE_KEY.equals(text(body, "privateAccessKey"));
        if (call.is("POST", "api.sugarsync.com", "/app-authorization")) {
            if (!app || !APP_ID.equals(text(body, "application")) || !StandInServer.USER_EMAIL.equals(text(body, "username"))
                    || !StandInServer.PASSWORD.equals(text(body, "password"))) {
                call.reply(401, "text/plain", "Authorization failed");
            } else {
                created(call, API + "/app-authorization/" + server.issue("sugarsync", "refresh", null));
            }
        } else if (call.is("POST", "api.sugarsync.com", "/authorization")) {
            String refresh = text(body, "refreshToken");
            if (!app || refresh == null || server.grant("sugarsync", "refresh", refresh.substring(refresh.lastIndexOf('/') + 1)) == null) {
                call.reply(401, "text/plain", "Authorization failed");
            } else {
                created(call, API + "/authorization/" + server.issue("sugarsync", "token", null));
            }
        } else if (server.grant("sugarsync", "token", call.header("Authorization") == null ? null
                : call.header("Authorization").substring(call.header("Authorization").lastIndexOf('/') + 1)) == null) {
            call.reply(401, "text/plain", "Authorization failed");
        } else if (call.is("GET", "api.sugarsync.com", "/user")) {
            // Only the username, nickname, mobilePhotos and albums elements are returned; the real
            // SugarSync user resource also lists other elements, such as the quota and further
            // folder links.
            call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user><username>" + StandInServer.USER_EMAIL
                    + "</username><nickname>" + StandInServer.USER_NAME + "</nickname><mobilePhotos>" + API
                    + "/folder/MobilePhotos</mobilePhotos><albums>" + API + "/folder/root</albums></user>");
        } else if (call.method.equals("GET") && folder.matches() && folder.group(2) != null) {
            contents(call, folder.group(1));
        } else if (call.method.equals("POST") && folder.matches()) {
            String name = StandInServer.xmlText(body, "displayName");
            String id = String.valueOf(files.size() + 1);
            files.put(id, new File(server.file("sugarsync", path(folder.group(1))), name));
            created(call, API + "/file/" + id);
        } else if (call.method.equals("PUT") && data.matches() && files.containsKey(data.group(1))) {
            StandInServer.save(files.get(data.group(1)), call.body);
            call.reply(204, "text/plain", "");
        } else {
            return false;
        }
        return true;
    }
}
