/*
 * Stand-in for Amazon Cloud Drive (Login with Amazon tokens, account endpoint, folder nodes and
 * upload), part of the stand-in server. Node ids are the folder paths with ':' for '/', and
 * "rootfolder" is the root folder.
 */
package com.elnolia.standin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Amazon implements StandInServer.Service {
    static final String CLIENT_ID = "placeholder-amazoncd-client-id";
    static final String CLIENT_SECRET = "placeholder-amazoncd-client-secret";
    private final StandInServer server;

    Amazon(StandInServer server) {
        this.server = server;
    }

    private static String id(String path) {
        return path.isEmpty() ? "rootfolder" : path.replace('/', ':');
    }

    /** Every folder below the path, with its parent's id; returns their count */
    private int nodes(File folder, String path, StringBuilder out) {
        int count = 0;
        for (File child : StandInServer.folders(folder)) {
            String childPath = (path.isEmpty() ? "" : path + "/") + child.getName();
            out.append(",{\"id\":").append(StandInServer.quote(id(childPath))).append(",\"name\":")
                    .append(StandInServer.quote(child.getName())).append(",\"kind\":\"FOLDER\",\"parents\":[")
                    .append(StandInServer.quote(id(path))).append("]}");
            count += 1 + nodes(child, childPath, out);
        }
        return count;
    }

    private void upload(StandInServer.Call call) throws Exception {
        String metadata = call.part("metadata").text();
        Matcher name = Pattern.compile("\"name\":\"([^\"]*)\"").matcher(metadata);
        Matcher parent = Pattern.compile("\"parents\":\\[\"([^\"]*)\"").matcher(metadata);
        String folder = parent.find() && !parent.group(1).equals("rootfolder") ? parent.group(1).replace(':', '/') : "";
        if (!name.find()) {
            call.json(400, "{\"message\":\"A name is required\"}");
            return;
        }
        StandInServer.save(new File(server.file("amazoncd", folder), name.group(1)), call.part("content").body);
        call.json(201, "{\"id\":" + StandInServer.quote(id(folder) + ":" + name.group(1)) + ",\"name\":"
                + StandInServer.quote(name.group(1)) + ",\"kind\":\"FILE\"}");
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        if (call.is("POST", "api.amazon.com", "/auth/o2/token")) {
            server.oauth2Token(call, "amazoncd", CLIENT_ID, CLIENT_SECRET);
        } else if (!call.host.equals("drive.amazonaws.com")) {
            return false;
        } else if (!server.bearerValid(call, "amazoncd")) {
            call.json(401, "{\"message\":\"Token has expired\"}");
        } else if (call.is("GET", "drive.amazonaws.com", "/drive/v1/account/endpoint")) {
            call.json(200, "{\"customerExists\":true,\"contentUrl\":\"https://drive.amazonaws.com/cdproxy/\","
                    + "\"metadataUrl\":\"https://drive.amazonaws.com/drive/v1/\"}");
        } else if (call.is("GET", "drive.amazonaws.com", "/drive/v1/nodes")) {
            // The root and every folder below it come back in a single answer with no nextToken,
            // whereas Amazon Cloud Drive's node listing returns a nextToken when results span more
            // than one page.
            StringBuilder nodes = new StringBuilder("{\"id\":\"rootfolder\",\"name\":\"\",\"kind\":\"FOLDER\",\"parents\":[]}");
            int count = 1 + nodes(server.file("amazoncd", ""), "", nodes);
            call.json(200, "{\"count\":" + count + ",\"data\":[" + nodes + "]}");
        } else if (call.is("POST", "drive.amazonaws.com", "/cdproxy/nodes")) {
            upload(call);
        } else {
            return false;
        }
        return true;
    }
}
