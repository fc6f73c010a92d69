/*
 * Stand-in for Zenfolio's JSON-RPC API version 1.8 (challenge and proof login, profile, groups,
 * photo sets and upload), part of the stand-in server. The photo sets are the folders it keeps,
 * named by their ids, in the user's root group.
 */
package com.elnolia.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Zenfolio implements StandInServer.Service {
    private static final byte[] SALT = "stand-in salt".getBytes(StandardCharsets.UTF_8);
    private final StandInServer server;
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<String, byte[]>();

    Zenfolio(StandInServer server) {
        this.server = server;
    }

    private static String bytes(byte[] values) {
        StringBuilder out = new StringBuilder("[");
        for (byte value : values) {
            out.append(out.length() == 1 ? "" : ",").append(value & 255);
        }
        return out.append(']').toString();
    }

    private static byte[] parse(String array) {
        String[] values = array.isEmpty() ? new String[0] : array.split(",");
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) Integer.parseInt(values[i].trim());
        }
        return out;
    }

    private static String answer(String result) {
        // Every reply carries id 1 whatever id the request sent, whereas JSON-RPC, which
        // Zenfolio's API uses, has each reply echo the id of its request.
        return "{\"result\":" + result + ",\"error\":null,\"id\":1}";
    }

    private static String error(String message) {
        return "{\"result\":null,\"error\":{\"code\":\"E_INVALIDCREDENTIALS\",\"message\":" + StandInServer.quote(message) + "},\"id\":1}";
    }

    private String authenticate(String body) throws Exception {
        Matcher arrays = Pattern.compile("\\[([0-9,]*)\\]").matcher(body.substring(body.indexOf("\"params\"")));
        byte[] challenge = arrays.find() ? parse(arrays.group(1)) : new byte[0];
        byte[] proof = arrays.find() ? parse(arrays.group(1)) : new byte[0];
        byte[] expected = challenges.get(StandInServer.USER_EMAIL);
        if (expected == null || !Arrays.equals(expected, challenge)) {
            return error("Unknown challenge");
        }
        challenges.remove(StandInServer.USER_EMAIL);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(SALT);
        byte[] hash = sha.digest(StandInServer.PASSWORD.getBytes(StandardCharsets.UTF_8));
        sha.update(challenge);
        return Arrays.equals(sha.digest(hash), proof) ? answer(StandInServer.quote(server.issue("zenfolio", "token", null)))
                : error("Invalid credentials");
    }

    private String rpc(String method, String body, boolean valid) throws Exception {
        if (method.equals("GetChallenge")) {
            if (!body.contains(StandInServer.quote(StandInServer.USER_EMAIL))) {
                return error("Unknown user");
            }
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            challenges.put(StandInServer.USER_EMAIL, challenge);
            return answer("{\"PasswordSalt\":" + bytes(SALT) + ",\"Challenge\":" + bytes(challenge) + "}");
        } else if (method.equals("Authenticate")) {
            return authenticate(body);
        } else if (!valid) {
            return error("The token is not valid");
        } else if (method.equals("LoadPrivateProfile")) {
            return answer("{\"LoginName\":\"" + StandInServer.USER_LOGIN + "\",\"DisplayName\":" + StandInServer.quote(StandInServer.USER_NAME) + "}");
        } else if (method.equals("LoadGroupHierarchy")) {
            return answer("{\"$type\":\"Group\",\"Id\":1,\"Title\":\"Root\"}");
        } else if (method.equals("LoadGroup")) {
            StringBuilder elements = new StringBuilder();
            List<File> sets = StandInServer.folders(server.file("zenfolio", ""));
            for (File set : sets) {
                elements.append(elements.length() == 0 ? "" : ",").append("{\"$type\":\"PhotoSet\",\"Id\":")
                        .append(StandInServer.quote(set.getName())).append(",\"Title\":").append(StandInServer.quote(set.getName()))
                        .append(",\"UploadUrl\":\"https://up.zenfolio.com/upload/").append(set.getName()).append("\"}");
            }
            return answer("{\"$type\":\"Group\",\"Id\":1,\"Elements\":[" + elements + "]}");
        } else if (method.equals("LoadPhotoSet")) {
            Matcher id = Pattern.compile("\"params\":\\[\"([^\"]*)\"").matcher(body);
            if (!id.find() || !server.file("zenfolio", id.group(1)).isDirectory()) {
                return error("No such photo set");
            }
            String url = "https://up.zenfolio.com/upload/" + id.group(1);
            return answer("{\"Id\":" + StandInServer.quote(id.group(1)) + ",\"UploadUrl\":\"" + url + "\",\"VideoUploadUrl\":\""
                    + url + "\",\"RawUploadUrl\":\"" + url + "\"}");
        }
        return error("Unknown method " + method);
    }

    @Override
    public boolean handle(StandInServer.Call call) throws Exception {
        boolean valid = server.grant("zenfolio", "token", call.header("X-Zenfolio-Token")) != null;
        if (call.is("POST", "api.zenfolio.com", "/api/1.8/zfapi.asmx")) {
            String body = new String(call.body, StandardCharsets.UTF_8);
            Matcher method = Pattern.compile("\"method\":\"([^\"]*)\"").matcher(body);
            call.json(200, rpc(method.find() ? method.group(1) : "", body, valid));
        } else if (call.method.equals("POST") && call.host.equals("up.zenfolio.com") && call.path.startsWith("/upload/")) {
            if (!valid) {
                call.text(401, "The token is not valid");
                return true;
            }
            StandInServer.Part file = call.part("file");
            StandInServer.save(new File(server.file("zenfolio", call.path.substring("/upload/".length())), file.fileName), file.body);
            call.text(200, String.valueOf(server.kept("zenfolio")));
        } else {
            return false;
        }
        return true;
    }
}
