/* Part of the servers' stand-ins (stubs/, see README "Stand-ins"): JWT-shaped tokens they make and read. */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** header.payload.signature, Base64url without padding, signed with HMAC-SHA256. */
public class Jwt {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final byte[] SECRET = "egorus-stand-in-secret".getBytes(StandardCharsets.UTF_8);

    public static String sign(Map<String, Object> payload) {
        try {
            String header = encode(MAPPER.writeValueAsBytes(Map.of("alg", "HS256", "typ", "JWT")));
            String body = encode(MAPPER.writeValueAsBytes(payload));
            return header + "." + body + "." + encode(mac(header + "." + body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload of a token signed here, or null. */
    public static Map<String, Object> verify(String token) {
        Map<String, Object> payload = read(token);
        if (payload == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        return parts.length == 3 && encode(mac(parts[0] + "." + parts[1])).equals(parts[2]) ? payload : null;
    }

    /** The payload of any JWT-shaped token, or null when it can't be read. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String token) {
        try {
            String[] parts = token.trim().split("\\.");
            return MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]), LinkedHashMap.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
