/* Stand-in for the AssistBox service (the REST paths under /rest/api/ that the SDK calls); see README "Stand-ins". */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Companies, their API keys, configurations and legal details come from stubs/assistbox.json.
 * Logs, policy answers, link notifications and device details are kept in memory, so a run can
 * read them.
 */
public class AssistBoxServer extends JsonServer {
    private static final String ROOT = "/rest/api/";

    private final Map<String, Object> data = dataFile("assistbox.json");
    public final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> policyLogs = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> linkNotifications = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> deviceDetails = Collections.synchronizedList(new ArrayList<>());

    /** The decoded messages of the logs received so far. */
    public List<String> loggedMessages() {
        List<String> messages = new ArrayList<>();
        synchronized (logs) {
            for (Map<String, Object> log : logs) {
                String message = (String) log.get("message");
                messages.add(Boolean.TRUE.equals(log.get("encoded")) ? new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8) : message);
            }
        }
        return messages;
    }

    /** The payload of a token this service made, from the header; else 401. */
    private static Map<String, Object> authorize(HttpExchange exchange, String header) throws Answer {
        String token = exchange.getRequestHeaders().getFirst(header);
        Map<String, Object> payload = token == null ? null : Jwt.verify(token);
        if (payload == null) {
            throw error(401, "Invalid token");
        }
        return payload;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> company(Object companyId) throws Answer {
        Map<String, Object> company = (Map<String, Object>) ((Map<String, Object>) data.get("companies")).get(String.valueOf(companyId));
        if (company == null) {
            throw error(404, "No company " + companyId);
        }
        return company;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object handle(String method, String path, HttpExchange exchange, String body) throws Exception {
        if (!path.startsWith(ROOT)) {
            throw error(404, path);
        }
        String route = path.substring(ROOT.length());
        if (route.equals("loggers") && method.equals("POST")) {
            authorize(exchange, "Auth");
            logs.add(json(body));
            return "";
        }
        if (route.startsWith("tokenService/getTokenWithApiKey/") && method.equals("PUT")) {
            String apiKey = route.substring("tokenService/getTokenWithApiKey/".length());
            Object companyId = ((Map<String, Object>) data.get("apiKeys")).get(apiKey);
            if (companyId == null) {
                throw error(401, "Unknown API key");
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("companyId", companyId);
            payload.put("iat", System.currentTimeMillis() / 1000);
            return Jwt.sign(payload);
        }
        if (route.equals("tokenService/getDataFromJwtToken") && method.equals("POST")) {
            Map<String, Object> payload = Jwt.verify(body);
            if (payload == null) {
                throw error(401, "Invalid token");
            }
            return payload;
        }
        if (route.equals("companyConfigurationService/getConfigurationsByTypeAndCompanyId/") && method.equals("POST")) {
            Map<String, Object> token = authorize(exchange, "auth");
            Map<String, Object> request = json(body);
            if (!String.valueOf(token.get("companyId")).equals(String.valueOf(request.get("companyId")))) {
                throw error(403, "Token of another company");
            }
            String type = (String) ((Map<String, Object>) request.get("configuration")).get("type");
            Object configurations = ((Map<String, Object>) company(request.get("companyId")).get("configurations")).get(type);
            return configurations != null ? configurations : Collections.emptyMap();
        }
        if (route.startsWith("companyLegalDetailService/getActiveCompanyLegalDetailsOfCompany/") && method.equals("GET")) {
            Map<String, Object> token = authorize(exchange, "auth");
            String companyId = route.substring(route.lastIndexOf('/') + 1);
            if (!String.valueOf(token.get("companyId")).equals(companyId)) {
                throw error(403, "Token of another company");
            }
            return company(companyId).get("legalDetails");
        }
        if (route.equals("policyLogService") && method.equals("POST")) {
            authorize(exchange, "auth");
            policyLogs.add(json(body));
            return "";
        }
        if (route.equals("policyLogService/checkPolicyApproval") && method.equals("POST")) {
            authorize(exchange, "auth");
            Map<String, Object> request = json(body);
            boolean approved = false;
            synchronized (policyLogs) {
                for (Map<String, Object> log : policyLogs) {
                    if (String.valueOf(log.get("deviceId")).equals(String.valueOf(request.get("deviceId")))
                            && String.valueOf(log.get("companyLegalDetailId")).equals(String.valueOf(request.get("companyLegalDetailId")))) {
                        approved = Boolean.TRUE.equals(log.get("isApproved"));
                    }
                }
            }
            return String.valueOf(approved);
        }
        if (route.equals("linkNotificationService") && method.equals("POST")) {
            authorize(exchange, "auth");
            Map<String, Object> request = json(body);
            if (request.get("appointmentId") == null || request.get("correlationId") == null) {
                throw error(400, "appointmentId and correlationId are required");
            }
            linkNotifications.add(request);
            return "";
        }
        if (route.equals("userDeviceDetailService/createUserDeviceDetail") && method.equals("POST")) {
            authorize(exchange, "auth");
            deviceDetails.add(json(body));
            return "";
        }
        throw error(404, method + " " + path);
    }
}
