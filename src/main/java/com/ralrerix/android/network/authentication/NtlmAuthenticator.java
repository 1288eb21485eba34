package com.ralrerix.android.network.authentication;

import com.ralrerix.android.utils.logging.MstrLog;

import java.util.List;

import okhttp3.Response;

public class NtlmAuthenticator extends AbstractAuthenticator {
    private final String domain;
    private final String username;
    private final String password;
    final NtlmEngine engine = new NtlmEngine();

    /**
     * Built once when the authenticator is constructed and reused for every handshake it starts.
     */
    private final String negotiateToken;

    public NtlmAuthenticator(String username, String password, String domain) {
        this.domain = domain;
        this.username = username;
        this.password = password;

        String negotiate = null;
        try {
            negotiate = engine.createNegotiateMessage(null, null);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }

        negotiateToken = negotiate;
    }

    @Override
    public String createCredential(List<String> challenges) {
        // Do not respond when the response contains no authentication challenges
        if(challenges.isEmpty()) {
            return null;
        }

        // A bare "NTLM" challenge opens the handshake with the negotiate message; any other
        // challenge list is taken as the server's challenge for the second round.
        if (challenges.contains("NTLM")) {
            return "NTLM " + negotiateToken;
        }

        String response = null;
        try {
            // the challenge header value starts with "NTLM "
            response = engine.createAuthenticateMessage(this.username, this.password, this.domain, "android-device",  challenges.get(0).substring(5));
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }

        if (response == null) {
            return null;
        }

        return "NTLM " + response;
    }

    @Override
    public boolean needsAuthorization(Response response) {
        // Unlike the base check, this also allows a retry when the request already carries
        // Authorization, which the second NTLM round needs. A retry is stopped by a "Negotiate"
        // challenge, or by a bare "NTLM" challenge answering an authenticate message already sent.
        String sent = response.request().header(response.code() == 407 ? "Proxy-Authorization" : "Authorization");
        if (sent != null && sent.startsWith("NTLM ") && !sent.equals("NTLM " + negotiateToken)
                && getChallenges(response).contains("NTLM")) {
            return false;
        }
        return super.needsAuthorization(response) || !getChallenges(response).contains("Negotiate");
    }
}
