// Stand-in for the Hub server, which can't be had: its users, passwords, tokens and user settings, held in memory.
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in (auth: password grant by e-mail or LDAP name, SAML, refresh token, and the check-in a sync starts with),
 * forgot-password, change-password, logout and the user's notification settings.
 */
class Accounts {

    static final String SAML_LOGIN_PATH = "/saml/login";
    private static final String AUTH_PATH = "/api/2.00/auth";
    private static final int TOKEN_SECONDS = 3600;
    private static final String[] NOTIFICATIONS = {"story.commented.author", "story.commented.contributor",
            "story.created.subscribed", "story.annotated.subscribed", "story.user.subscribed", "subscribed.content.only"};

    static class User {
        int id;
        int myChannelId;
        String email;
        String ldapUsername;
        String password;
        boolean forcePasswordChange;
        final List<String> usedPasswords = new ArrayList<String>();
        final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
    }

    static class Session {
        final User user;
        final String refreshToken;
        String accessToken;
        long expiresAt;

        Session(User user, String refreshToken) {
            this.user = user;
            this.refreshToken = refreshToken;
        }
    }

    private final List<User> mUsers = new ArrayList<User>();
    private final Map<String, Session> mByAccessToken = new HashMap<String, Session>();
    private final Map<String, Session> mByRefreshToken = new HashMap<String, Session>();
    private final Map<String, User> mSamlSessions = new HashMap<String, User>();
    private final SecureRandom mRandom = new SecureRandom();
    private final JsonObject mCompany;
    private final JsonObject mConfiguration;
    private final Content mContent;
    private final Sync mSync;

    Accounts(JsonObject seed, Content content, Sync sync) {
        mContent = content;
        mSync = sync;
        mCompany = seed.getAsJsonObject("company");
        mConfiguration = seed.getAsJsonObject("configuration");
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User user = new User();
            user.id = o.get("id").getAsInt();
            user.email = o.get("email").getAsString();
            user.ldapUsername = o.has("ldap_username") ? o.get("ldap_username").getAsString() : null;
            user.password = o.has("password") ? o.get("password").getAsString() : null;
            user.forcePasswordChange = o.has("force_password_change") && o.get("force_password_change").getAsBoolean();
            user.myChannelId = o.has("my_channel_id") ? o.get("my_channel_id").getAsInt() : 0;
            if (user.password != null) {
                user.usedPasswords.add(user.password);
            }
            for (String key : NOTIFICATIONS) {
                user.settings.put(key, key.equals("subscribed.content.only") ? 0 : 1);
            }
            user.settings.put("private_activity", 0);
            mUsers.add(user);
        }
    }

    /** The live session of an access token, or null when it is unknown or expired. */
    Session session(String accessToken) {
        Session session = accessToken == null ? null : mByAccessToken.get(accessToken);
        if (session != null && session.expiresAt < System.currentTimeMillis()) {
            mByAccessToken.remove(accessToken);
            return null;
        }
        return session;
    }

    HubServer.Reply auth(HubServer.Request request, String method) {
        boolean saml = "saml".equals(request.get("auth_type"));
        if (saml && method.equals("GET")) {
            HubServer.Reply reply = HubServer.Reply.html("<html><body><form method=\"post\" action=\"" + SAML_LOGIN_PATH + "\">"
                    + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
            // The web session starts with the sign-in page; signing in at the identity provider gives it a new id.
            reply.headers.put("Set-Cookie", "PHPSESSID=" + token() + "; Path=/");
            return reply;
        }
        long sinceTime = Content.millis(request.get("since_time"));
        String grantType = request.get("grant_type");
        if ("refresh_token".equals(grantType)) {
            Session session = mByRefreshToken.get(request.get("refresh_token"));
            if (session == null) {
                return HubServer.Reply.error(102, "auth", "The refresh token is not valid");
            }
            mByAccessToken.remove(session.accessToken);
            issueAccessToken(session);
            return answer(session, true, sinceTime);
        }
        if ("password".equals(grantType)) {
            User user = saml ? mSamlSessions.remove(cookie(request.cookie, "PHPSESSID")) : find(request);
            if (user == null || (!saml && (user.password == null || !user.password.equals(request.get("password"))))) {
                return HubServer.Reply.error(1, "auth", "The user name or password is wrong");
            }
            Session session = new Session(user, token());
            mByRefreshToken.put(session.refreshToken, session);
            mContent.recordAction(user.id, "logged-in", user.id, "");
            issueAccessToken(session);
            return answer(session, true, sinceTime);
        }
        Session session = session(request.get("access_token"));
        if (session == null) {
            return HubServer.Reply.error(101, "auth", "Access token is invalid or expired");
        }
        if (session.user.forcePasswordChange) {
            return HubServer.Reply.error(5, "auth", "The password must be changed");
        }
        return answer(session, false, sinceTime);
    }

    /** The identity provider's sign-in form posts here; it sends the web view back to the auth path. */
    HubServer.Reply samlLogin(HubServer.Request request, String baseUrl) {
        User user = find(request);
        if (user == null || user.password == null || !user.password.equals(request.get("password"))) {
            return HubServer.Reply.redirect(baseUrl + AUTH_PATH + "?_sem=" + encode("The e-mail address or password is wrong"));
        }
        String sessionId = token();
        mSamlSessions.put(sessionId, user);
        HubServer.Reply reply = HubServer.Reply.redirect(baseUrl + AUTH_PATH + "?saml=done");
        reply.headers.put("Set-Cookie", "PHPSESSID=" + sessionId + "; Path=/");
        return reply;
    }

    HubServer.Reply forgotPassword(HubServer.Request request) {
        User user = byEmail(request.get("email"));
        if (user == null) {
            return HubServer.Reply.error(1, "forgot-password", "No user has this e-mail address");
        }
        user.password = "Temp" + token().substring(0, 8) + "7";
        user.usedPasswords.add(user.password);
        user.forcePasswordChange = true;
        // Prints the temporary password to standard output; no mail is sent.
        System.out.println("Mail to " + user.email + ": your temporary password is " + user.password
                + "; change it after signing in.");
        return HubServer.Reply.json(new JsonObject());
    }

    HubServer.Reply changePassword(User user, HubServer.Request request) {
        String newPassword = request.get("newpassword");
        if (user.password == null) {
            return HubServer.Reply.error(4, "change-password", "No password is set for this user");
        }
        if (!user.password.equals(request.get("password"))) {
            return HubServer.Reply.error(8, "change-password", "The current password is wrong");
        }
        if (newPassword == null || newPassword.length() < 8 || !newPassword.matches(".*[A-Za-z].*")
                || !newPassword.matches(".*[0-9].*")) {
            return HubServer.Reply.error(5, "change-password", "Use at least 8 characters with letters and digits");
        }
        if (user.usedPasswords.contains(newPassword)) {
            return HubServer.Reply.error(6, "change-password", "This password has been used before");
        }
        user.password = newPassword;
        user.usedPasswords.add(newPassword);
        user.forcePasswordChange = false;
        return HubServer.Reply.json(new JsonObject());
    }

    HubServer.Reply logout(Session session) {
        mByAccessToken.remove(session.accessToken);
        mByRefreshToken.remove(session.refreshToken);
        return HubServer.Reply.json(new JsonObject());
    }

    HubServer.Reply getUserSettings(User user) {
        JsonObject notifications = new JsonObject();
        for (String key : NOTIFICATIONS) {
            notifications.addProperty(key, user.settings.get(key));
        }
        JsonObject settings = new JsonObject();
        settings.add("notifications", notifications);
        settings.addProperty("private_activity", user.settings.get("private_activity"));
        JsonObject body = new JsonObject();
        body.add("user", settings);
        return HubServer.Reply.json(body);
    }

    HubServer.Reply saveUserSettings(User user, HubServer.Request request) {
        Map<String, Integer> values = new HashMap<String, Integer>();
        for (String key : user.settings.keySet()) {
            String value = request.get(key.replace('.', '_'));
            if (value != null) {
                try {
                    values.put(key, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    return HubServer.Reply.error(1, "save-user-settings", "Not a number: " + key.replace('.', '_'));
                }
            }
        }
        user.settings.putAll(values);
        return getUserSettings(user);
    }

    private HubServer.Reply answer(Session session, boolean withTokens, long sinceTime) {
        JsonObject body = new JsonObject();
        if (withTokens) {
            JsonObject oauth2 = new JsonObject();
            oauth2.addProperty("token_type", "Bearer");
            oauth2.addProperty("access_token", session.accessToken);
            oauth2.addProperty("refresh_token", session.refreshToken);
            oauth2.addProperty("scope", "hub");
            oauth2.addProperty("expires_in", TOKEN_SECONDS);
            body.add("oauth2", oauth2);
        } else {
            // no new tokens on a check-in: the form the app strips before parsing (the key comes first)
            body.add("oauth2", new JsonArray());
        }
        body.add("server_time", new JsonPrimitive(BigDecimal.valueOf(mContent.now(), 3)));
        body.addProperty("user_id", session.user.id);
        body.add("company_id", mCompany.get("id"));
        body.add("company_name", mCompany.get("name"));
        body.addProperty("my_channel_id", session.user.myChannelId);
        body.add("updates", mSync.updates(sinceTime));
        body.add("configuration", mContent.wire(mConfiguration));
        return HubServer.Reply.json(body);
    }

    private void issueAccessToken(Session session) {
        session.accessToken = token();
        session.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        mByAccessToken.put(session.accessToken, session);
    }

    private User find(HubServer.Request request) {
        String ldapName = request.get("ldap_username");
        if (ldapName == null) {
            return byEmail(request.get("email"));
        }
        for (User user : mUsers) {
            if (ldapName.equalsIgnoreCase(user.ldapUsername)) {
                return user;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User user : mUsers) {
            if (email != null && email.trim().equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", mRandom.nextInt(256)));
        }
        return sb.toString();
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
