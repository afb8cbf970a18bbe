// Stand-in for a camera's HTTP and RTSP access control (part of the camera stand-in, see
// CameraStandIn): RFC 2617 Digest (and Basic) against the camera's user accounts, and the
// WS-Security UsernameToken digest that ONVIF requests carry.

package com.meldavik.stubs.camera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DigestAuth {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    static final String REALM = "StandInCamera";

    private final String nonce;
    /** The password of a user, or null for no such user. */
    private final Function<String, String> passwords;

    DigestAuth(Function<String, String> passwords) {
        this.passwords = passwords;
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        nonce = hex(b);
    }

    String challenge() {
        return "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5";
    }

    /**
     * The user an Authorization header proves, or null.
     */
    String check(String method, String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return up.length == 2 && up[1].equals(passwords.apply(up[0])) ? up[0] : null;
        }
        if (!authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(authorization.substring(7));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String user = p.get("username");
        String password = user == null ? null : passwords.apply(user);
        if (password == null || !nonce.equals(p.get("nonce")) || p.get("response") == null) {
            return null;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = p.get("qop") == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response")) ? user : null;
    }

    /**
     * Whether a WS-Security UsernameToken digest, Base64(SHA-1(nonce + created + password)), is
     * right for the user.
     */
    boolean checkUsernameToken(String user, String digest, String nonceB64, String created) {
        String password = user == null ? null : passwords.apply(user);
        if (password == null || digest == null || nonceB64 == null || created == null) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonceB64.trim()));
            sha1.update(created.trim().getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest.trim());
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return false;
        }
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
