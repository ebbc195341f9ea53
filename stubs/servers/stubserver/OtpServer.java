/* Stand-in for the OTP (SMS code) service under /app/api/devices/v3; see README "Stand-ins". */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * auth answers a token for the phone when the reCAPTCHA response is one for the site key in
 * stubs/firestore.json; the other calls need that token as Authorization. otp/send makes a fresh
 * code and prints it ("OTP <phone> <code>"); a device registers once its code was validated.
 */
public class OtpServer extends JsonServer {
    private static final String ROOT = "/app/api/devices/v3";

    private final SecureRandom random = new SecureRandom();
    private final String siteKey;
    private final Map<String, String> phoneByToken = new ConcurrentHashMap<>();
    private final Map<String, String> codeByPhone = new ConcurrentHashMap<>();
    private final Set<String> validated = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Map<String, String> registrations = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public OtpServer() {
        Map<String, Object> mobile = (Map<String, Object>) dataFile("firestore.json").get("mobile");
        siteKey = (String) ((Map<String, Object>) mobile.get("parameters")).get("ANDROID_RECAPTCHA_SITE_KEY");
    }

    /** The last code sent to the phone, as the SMS would show it. */
    public String lastCode(String phoneNumber) {
        return codeByPhone.get(phoneNumber);
    }

    private String authorizedPhone(HttpExchange exchange) throws Answer {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String phone = token == null ? null : phoneByToken.get(token);
        if (phone == null) {
            throw error(401, "Invalid token");
        }
        return phone;
    }

    private static String phoneOf(Map<String, Object> request) {
        Object areaCode = request.get("areaCode");
        return "+" + request.get("countryCode") + (areaCode == null ? "" : areaCode) + request.get("phoneNumber");
    }

    @Override
    protected Object handle(String method, String path, HttpExchange exchange, String body) throws Exception {
        if (!method.equals("POST") || !path.startsWith(ROOT)) {
            throw error(404, method + " " + path);
        }
        String route = path.substring(ROOT.length());
        Map<String, Object> request = json(body);
        switch (route) {
            case "/auth": {
                String response = (String) request.get("response");
                // Only the site-key prefix of the reCAPTCHA response is checked here, and nothing
                // is sent to Google. A real reCAPTCHA response is an opaque token that the server
                // checks through Google's siteverify API.
                if (request.get("phoneNumber") == null || response == null || !response.startsWith(siteKey + ".")) {
                    throw error(401, "reCAPTCHA response not accepted");
                }
                String token = UUID.randomUUID().toString();
                phoneByToken.put(token, (String) request.get("phoneNumber"));
                return Collections.singletonMap("token", token);
            }
            case "/check": {
                String phone = authorizedPhone(exchange);
                if (!phone.equals(phoneOf(request))) {
                    throw error(403, "Token of another phone");
                }
                return Collections.singletonMap("registered", phone.equals(registrations.get(String.valueOf(request.get("id")))));
            }
            case "": {
                String phone = authorizedPhone(exchange);
                String deviceId = String.valueOf(request.get("id"));
                if (!phone.equals(phoneOf(request)) || !validated.contains(phone + " " + deviceId)) {
                    throw error(403, "Phone not validated for this device");
                }
                registrations.put(deviceId, phone);
                return Collections.singletonMap("registered", true);
            }
            case "/otp/send": {
                String phone = authorizedPhone(exchange);
                if (!phone.equals(request.get("phoneNumber"))) {
                    throw error(403, "Token of another phone");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codeByPhone.put(phone, code);
                // The code is written only to standard output and no SMS is sent, so a run reads
                // it from the output or through lastCode.
                System.out.println("OTP " + phone + " " + code);
                return Collections.singletonMap("sent", true);
            }
            case "/otp/validate": {
                String phone = authorizedPhone(exchange);
                String code = codeByPhone.get(phone);
                if (!phone.equals(request.get("phoneNumber")) || code == null || !code.equals(request.get("code"))) {
                    throw error(400, "Wrong code");
                }
                codeByPhone.remove(phone);
                validated.add(phone + " " + request.get("id"));
                return Collections.singletonMap("valid", true);
            }
            default:
                throw error(404, method + " " + path);
        }
    }
}
