// Stand-in for the platform's android.net.sip.SipProfile and its Builder (the device's SIP stack, in no
// android-all): a SIP account, user@domain, with its password and outbound proxy.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private String password;
    private String proxy;

    private SipProfile() {
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    /** Parses "sip:user@domain" (or "user@domain") as the platform's Builder(String uri) does. */
    static SipProfile fromUri(String uri) throws ParseException {
        // A port or parameters after the domain stay inside the domain string here, while the
        // platform's URI Builder parses them apart.
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = s.indexOf('@');
        if (at <= 0 || at == s.length() - 1) {
            throw new ParseException("invalid SIP URI: " + uri, 0);
        }
        return new Builder(s.substring(0, at), s.substring(at + 1)).build();
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || serverDomain == null || userName.isEmpty() || serverDomain.isEmpty()) {
                throw new ParseException("user name and domain are required", 0);
            }
            profile.userName = userName;
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setOutboundProxy(String outboundProxy) {
            profile.proxy = outboundProxy;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
