package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.Credentials;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the WWW-Authenticate challenges of an RTSP or HTTP 401 response (RFC 2617 Basic and
 * Digest) and builds the matching {@link ChallengeReponse} for the given credentials. Digest is
 * preferred where the server offers both.
 */
public final class AuthenticationChallenge {
	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final SecureRandom RANDOM = new SecureRandom();

	private AuthenticationChallenge() {
	}

	/**
	 * @return the response to the strongest challenge offered, or null where no header holds a
	 *         Basic or Digest challenge
	 */
	public static ChallengeReponse parse(Credentials credentials, List<String> headerValues) {
		if (credentials == null || headerValues == null) {
			return null;
		}
		ChallengeReponse basic = null;
		for (String header : headerValues) {
			if (header == null) {
				continue;
			}
			String value = header.trim();
			String scheme = value.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
			if ("digest".equals(scheme)) {
				Map<String, String> params = params(value.substring(scheme.length()));
				if (params.containsKey("nonce")
						&& params.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT).matches("MD5(-SESS)?")) {
					return new Digest(credentials, params);
				}
			} else if ("basic".equals(scheme)) {
				basic = basic(credentials);
			}
		}
		return basic;
	}

	public static ChallengeReponse parse(Credentials credentials, Optional<List<String>> headerValues) {
		return parse(credentials, headerValues.orElse(null));
	}

	private static ChallengeReponse basic(Credentials credentials) {
		String token = Base64.getEncoder().encodeToString(
				(credentials.getUsername() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
		return (method, uri) -> "Basic " + token;
	}

	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<>();
		Matcher m = PARAM.matcher(text);
		while (m.find()) {
			params.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return params;
	}

	private static final class Digest implements ChallengeReponse {
		private final Credentials credentials;
		private final String realm;
		private final String nonce;
		private final String opaque;
		private final String algorithm;
		private final boolean qopAuth;
		private final AtomicInteger nonceCount = new AtomicInteger();

		Digest(Credentials credentials, Map<String, String> params) {
			this.credentials = credentials;
			this.realm = params.getOrDefault("realm", "");
			this.nonce = params.get("nonce");
			this.opaque = params.get("opaque");
			this.algorithm = params.getOrDefault("algorithm", "MD5");
			String qop = params.get("qop");
			this.qopAuth = qop != null && qop.toLowerCase(Locale.ROOT).matches("(.*,)?\\s*auth\\s*(,.*)?");
		}

		@Override
		public String generate(String method, String uri) {
			boolean sess = algorithm.toLowerCase(Locale.ROOT).endsWith("-sess");
			String cnonce = Long.toHexString(RANDOM.nextLong());
			String ha1 = md5(credentials.getUsername() + ":" + realm + ":" + credentials.getPassword());
			if (sess) {
				ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
			}
			String ha2 = md5(method + ":" + uri);
			StringBuilder sb = new StringBuilder("Digest username=\"").append(credentials.getUsername())
					.append("\", realm=\"").append(realm)
					.append("\", nonce=\"").append(nonce)
					.append("\", uri=\"").append(uri).append('"');
			if (qopAuth) {
				String nc = String.format("%08x", nonceCount.incrementAndGet());
				sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
				sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
			} else {
				if (sess) {
					sb.append(", cnonce=\"").append(cnonce).append('"');
				}
				sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
			}
			if (opaque != null) {
				sb.append(", opaque=\"").append(opaque).append('"');
			}
			sb.append(", algorithm=").append(algorithm);
			return sb.toString();
		}

		private static String md5(String text) {
			try {
				byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder();
				for (byte b : hash) {
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
