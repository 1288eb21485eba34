package com.ralrerix.android.network.authentication;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * NTLM handshake messages for NtlmAuthenticator, built with jcifs. Messages are Base64 encoded,
 * without the "NTLM " prefix of the header value.
 */
public class NtlmEngine {

    /**
     * The type 1 (negotiate) message. Null domain or workstation are left out.
     */
    public String createNegotiateMessage(String domain, String workstation) {
        Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    /**
     * The type 3 (authenticate) message answering the server's type 2 challenge.
     *
     * @param challenge the Base64 type 2 message from the server's WWW-Authenticate header
     */
    public String createAuthenticateMessage(String user, String password, String domain, String workstation,
                                            String challenge) throws IOException {
        Type2Message type2 = new Type2Message(Base64.decode(challenge.trim()));
        // No domain is sent as an empty one; the NTLMv2 hash needs a non-null domain.
        Type3Message type3 = new Type3Message(type2, password, domain == null ? "" : domain, user, workstation,
                Type3Message.getDefaultFlags(type2));
        return Base64.encode(type3.toByteArray());
    }
}
