package com.elnolia.uploader.services.sugarsync;

import android.content.Context;

import b.a.b.b.a.d;
import b.a.b.e.g;
import b.a.b.f.b.h;
import b.a.b.q;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;

/**
 * Exchanges a stored refresh token for an access token by posting a tokenAuthRequest XML body.
 */
public class SugarsyncAuthClient {

    /**
     * Returns what the response holds under "Location". Throws IOException when the status is
     * outside 200–299, and its message starts with the status, e.g. "403-…". It also throws when
     * the Location check fails. Callers treat a null return as an authorization failure.
     */
    public static String exchangeRefreshToken(Context context, String refreshToken) throws IOException {
        StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest>");
        xmlBuilder.append("<accessKeyId>").append(context.getString(R.string.sugarsync_accesskey)).append("</accessKeyId>");
        xmlBuilder.append("<privateAccessKey>").append(context.getString(R.string.sugarsync_privatekey)).append("</privateAccessKey>");
        xmlBuilder.append("<refreshToken>").append(refreshToken).append("</refreshToken>");
        xmlBuilder.append("</tokenAuthRequest>");
        d request =
                OAuthUtil.createRequest(context.getString(R.string.sugarsync_token_url));
        request.b("Content-Type", "application/xml; charset=UTF-8");
        request.a(new g(xmlBuilder.toString()));
        h client = new h();
        q response = client.a(request);
        int status = response.a().b();
        if (status < 200 || status > 299 || !response.a("Location")) {
            throw new IOException(status + "-" + response.a().c());
        }
        return response.c("Location").d();
    }
}
