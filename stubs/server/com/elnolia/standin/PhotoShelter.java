/*
 * Stand-in for PhotoShelter's API version 3 (token login with e-mail and password, user, session
 * check, galleries and upload), part of the stand-in server. Galleries are the folders it keeps,
 * listed a page of two at a time.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.List;

/**
 * Answers only the authenticate, idle, user, gallery and image/upload paths, for one fixed e-mail
 * and password. Galleries are listed two to a page. With five folders, the first page holds 0 and
 * 1 and links to page2. Page2 holds 2 and 3 and links to page4. Page4 holds only 4 and has no next
 * link.
 */
class PhotoShelter implements StandInServer.Service {
    static final String KEY = "placeholder-photoshelter-key";
    private static final String API = "/psapi/v3/mem/";
    private static final int PAGE = 2;
    private final StandInServer server;

    PhotoShelter(StandInServer server) {
        this.server = server;
    }

    private static final String DENIED = "{\"status\":\"error\",\"error\":{\"message\":\"Invalid authentication token\"}}";

    private void galleries(StandInServer.Call call) throws Exception {
        List<File> galleries = StandInServer.folders(server.file("photoshelter", ""));
        String page = call.path.substring((API + "gallery").length());
        int start = page.isEmpty() ? 0 : Integer.parseInt(page.substring("/page".length()));
        StringBuilder items = new StringBuilder();
        for (int i = start; i < Math.min(galleries.size(), start + PAGE); i++) {
            items.append(items.length() == 0 ? "" : ",").append("{\"gallery_id\":").append(StandInServer.quote(galleries.get(i).getName()))
                    .append(",\"name\":").append(StandInServer.quote(galleries.get(i).getName())).append('}');
        }
        String next = start + PAGE < galleries.size() ? ",\"next\":\"https://www.photoshelter.com" + API + "gallery/page" + (start + PAGE) + "\"" : "";
        call.json(200, "{\"status\":\"ok\",\"data\":{\"Gallery\":[" + items + "],\"Paging\":{\"page\":" + (start / PAGE + 1) + next + "}}}");
    }

    private void upload(StandInServer.Call call) throws Exception {
        StandInServer.Part file = call.part("file");
        File kept = new File(server.file("photoshelter", call.part("gallery_id").text()), file.fileName);
        StandInServer.save(kept, file.body);
        StandInServer.record(kept, "f_searchable", call.part("f_searchable").text());
        call.json(200, "{\"status\":\"ok\",\"data\":{\"image_id\":\"" + server.kept("photoshelter") + "\"}}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (!call.host.equals("www.photoshelter.com") || !call.path.startsWith(API)) {
            return false;
        }
        boolean upload = call.path.equals(API + "image/upload");
        String key = upload ? call.part("api_key").text() : call.query.get("api_key");
        String token = upload ? call.part("auth_token").text() : call.query.get("auth_token");
        boolean valid = server.grant("photoshelter", "token", token) != null;
        if (!KEY.equals(key)) {
            call.json(200, "{\"status\":\"error\",\"error\":{\"message\":\"Invalid API key\"}}");
        } else if (call.path.equals(API + "authenticate")) {
            boolean known = StandInServer.USER_EMAIL.equals(call.query.get("email")) && StandInServer.PASSWORD.equals(call.query.get("password"));
            call.json(200, known ? "{\"status\":\"ok\",\"data\":{\"token\":\"" + server.issue("photoshelter", "token", null) + "\"}}"
                    : "{\"status\":\"error\",\"error\":{\"message\":\"Invalid e-mail or password\"}}");
        } else if (!valid) {
            call.json(200, DENIED);
        } else if (call.path.equals(API + "idle")) {
            call.json(200, "{\"status\":\"ok\"}");
        } else if (call.path.equals(API + "user/%7Buser_id%7D")) {
            call.json(200, "{\"status\":\"ok\",\"data\":{\"User\":{\"user_id\":\"" + StandInServer.USER_ID + "\",\"email\":\""
                    + StandInServer.USER_EMAIL + "\"}}}");
        } else if (call.path.startsWith(API + "gallery")) {
            galleries(call);
        } else if (upload) {
            upload(call);
        } else {
            return false;
        }
        return true;
    }
}
