/*
 * Sign-in and the settings screen trade a stored SugarSync refresh token for an access token here,
 * as does the uploader when its token is refused. The method POSTs an XML tokenAuthRequest holding
 * the app's access key, its private key and the refresh token to the token URL resource. The
 * access token comes back in the Location header of a 2xx reply. Any other status, or a reply
 * without Location, becomes an IOException whose message is the status and reason phrase.
 */
package com.elnolia.uploader.services.sugarsync;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;

public class SugarsyncAuthClient {

    /**
     * The HTTP exchange runs synchronously on the calling thread and opens a new DefaultHttpClient
     * on each call.
     */
    public static String exchangeRefreshToken(Context context, String refreshToken) throws IOException {
        StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest>");
        xmlBuilder.append("<accessKeyId>").append(context.getString(R.string.sugarsync_accesskey)).append("</accessKeyId>");
        xmlBuilder.append("<privateAccessKey>").append(context.getString(R.string.sugarsync_privatekey)).append("</privateAccessKey>");
        xmlBuilder.append("<refreshToken>").append(refreshToken).append("</refreshToken>");
        xmlBuilder.append("</tokenAuthRequest>");
        HttpPost request =
                OAuthUtil.createRequest(context.getString(R.string.sugarsync_token_url));
        request.setHeader("Content-Type", "application/xml; charset=UTF-8");
        request.setEntity(new StringEntity(xmlBuilder.toString()));
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // Any 2xx is accepted only together with a Location header, so a 200 with no Location
        // still fails. A 401 reply gives a message starting "401-" followed by the server's reason
        // phrase.
        if (status < 200 || status > 299 || !response.containsHeader("Location")) {
            throw new IOException(status + "-" + response.getStatusLine().getReasonPhrase());
        }
        return response.getFirstHeader("Location").getValue();
    }
}
