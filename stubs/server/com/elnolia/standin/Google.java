/*
 * Stand-in for Google's sign-in (OAuth 2), user info, Drive API version 2 (folder listing and
 * upload) and Picasa Web Albums (album listing, photo upload and tags), part of the stand-in
 * server. Drive folder ids are the folder paths with ':' for '/', and "root" is the root; Picasa
 * albums are the folders it keeps, named by their ids.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Google implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-google-client-id";
    static final String CLIENT_SECRET = "placeholder-google-client-secret";
    private static final int PAGE = 100;
    private final StandInServer server;
    private final Map<String, File> photos = new ConcurrentHashMap<String, File>();

    Google(StandInServer server) {
        this.server = server;
    }

    static String path(String id) {
        return "root".equals(id) ? "" : id.replace(':', '/');
    }

    private void listFolders(StandInServer.Call call) throws Exception {
        // Only the "'id' in parents" clause of q is used, so other conditions such as a mimeType
        // filter or trashed = false are ignored, while Drive applies the whole query and lists
        // files as well as folders.
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(call.query.get("q"));
        if (!parent.find()) {
            call.json(400, "{\"error\":{\"code\":400,\"message\":\"Invalid query\"}}");
            return;
        }
        String path = path(parent.group(1));
        List<File> folders = StandInServer.folders(server.file("drive", path));
        // The page size is fixed at PAGE and maxResults is ignored, unlike Drive, where maxResults
        // sets it.
        int start = call.query.containsKey("pageToken") ? Integer.parseInt(call.query.get("pageToken")) : 0;
        StringBuilder items = new StringBuilder();
        for (int i = start; i < Math.min(folders.size(), start + PAGE); i++) {
            String child = (path.isEmpty() ? "" : path + "/") + folders.get(i).getName();
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(StandInServer.quote(child.replace('/', ':')))
                    .append(",\"title\":").append(StandInServer.quote(folders.get(i).getName()))
                    .append(",\"mimeType\":\"application/vnd.google-apps.folder\"}");
        }
        String next = start + PAGE < folders.size() ? ",\"nextPageToken\":\"" + (start + PAGE) + "\"" : "";
        call.json(200, "{\"kind\":\"drive#fileList\",\"items\":[" + items + "]" + next + "}");
    }

    private void upload(StandInServer.Call call) throws Exception {
        String json = call.part("json").text();
        Matcher title = Pattern.compile("\"title\":\"([^\"]*)\"").matcher(json);
        Matcher parent = Pattern.compile("\"parents\":\\[\\{\"id\":\"([^\"]*)\"").matcher(json);
        String path = parent.find() ? path(parent.group(1)) : "";
        // A missing title gives 400 here, whereas Drive names such a file Untitled.
        if (!title.find()) {
            call.json(400, "{\"error\":{\"code\":400,\"message\":\"A title is required\"}}");
            return;
        }
        File file = new File(server.file("drive", path), title.group(1));
        StandInServer.save(file, call.part("image").body);
        call.json(200, "{\"kind\":\"drive#file\",\"id\":" + StandInServer.quote((path + "/" + title.group(1)).replace('/', ':'))
                + ",\"title\":" + StandInServer.quote(title.group(1)) + "}");
    }

    private static String text(String xml, String element) throws Exception {
        return StandInServer.xmlText(xml, element);
    }

    private void albums(StandInServer.Call call) throws Exception {
        StringBuilder entries = new StringBuilder();
        for (File album : StandInServer.folders(server.file("picasa", ""))) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"gphoto$id\":{\"$t\":")
                    .append(StandInServer.quote(album.getName())).append("},\"title\":{\"$t\":")
                    .append(StandInServer.quote(album.getName())).append("}}");
        }
        // Picasa feeds are answered in JSON whatever alt asks for, while Picasa Web Albums gives
        // Atom unless alt=json is given.
        call.json(200, "{\"feed\":{\"entry\":[" + entries + "]}}");
    }

    private void uploadPhoto(StandInServer.Call call, String album) throws Exception {
        List<StandInServer.Part> parts = call.parts();
        String entry = parts.get(0).text();
        String title = text(entry, "title");
        File file = new File(server.file("picasa", album), title == null ? "photo-" + (photos.size() + 1) : StandInServer.decode(title));
        StandInServer.save(file, parts.get(1).body);
        StandInServer.record(file, "summary", text(entry, "summary"));
        if (text(entry, "georss:point") != null) {
            StandInServer.record(file, "point", text(entry, "georss:point"));
        }
        String id = String.valueOf(photos.size() + 1);
        photos.put(id, file);
        call.json(201, "{\"entry\":{\"gphoto$id\":{\"$t\":\"" + id + "\"},\"gphoto$albumid\":{\"$t\":"
                + StandInServer.quote(album) + "}}}");
    }

    /** Picasa's calls; the tag call carries its token as "OAuth <token>" */
    private boolean picasa(StandInServer.Call call) throws Exception {
        String authorization = call.header("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^(Bearer|OAuth) ", "");
        Matcher photo = Pattern.compile("/data/feed/api/user/default/albumid/([^/]+)/photoid/([^/]+)").matcher(call.path);
        Matcher album = Pattern.compile("/data/feed/api/user/default/albumid/([^/]+)").matcher(call.path);
        if (server.grant("google", "token", token) == null) {
            call.text(403, "Token invalid - Invalid AuthSub token.");
        } else if (call.is("GET", "picasaweb.google.com", "/data/feed/api/user/default")) {
            albums(call);
        } else if (call.method.equals("POST") && photo.matches() && photos.containsKey(photo.group(2))) {
            StandInServer.record(photos.get(photo.group(2)), "tag", text(new String(call.body, "UTF-8"), "title"));
            call.reply(201, "application/atom+xml", "<entry/>");
        } else if (call.method.equals("POST") && album.matches()) {
            uploadPhoto(call, StandInServer.decode(album.group(1)));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("POST", "accounts.google.com", "/o/oauth2/token")) {
            server.oauth2Token(call, "google", CLIENT_ID, CLIENT_SECRET);
        } else if (call.host.equals("picasaweb.google.com")) {
            return picasa(call);
        } else if (!call.host.equals("www.googleapis.com")) {
            return false;
        } else if (!server.bearerValid(call, "google")) {
            call.json(401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        } else if (call.is("GET", "www.googleapis.com", "/oauth2/v1/userinfo")) {
            call.json(200, "{\"id\":\"" + StandInServer.USER_ID + "\",\"name\":" + StandInServer.quote(StandInServer.USER_NAME) + "}");
        } else if (call.is("GET", "www.googleapis.com", "/drive/v2/files")) {
            listFolders(call);
        } else if (call.is("POST", "www.googleapis.com", "/upload/drive/v2/files")) {
            upload(call);
        } else {
            return false;
        }
        return true;
    }
}
