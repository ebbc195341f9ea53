/* Stand-in for the eGorus phone service (countries, area codes, login info); see README "Stand-ins". */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Countries and area codes come from stubs/phone.json; login infos are kept in memory. */
public class PhoneServer extends JsonServer {
    private static final String ROOT = "/rest/api/";

    private final Map<String, Object> data = dataFile("phone.json");
    public final List<Map<String, Object>> loginInfos = Collections.synchronizedList(new ArrayList<>());

    @Override
    @SuppressWarnings("unchecked")
    protected Object handle(String method, String path, HttpExchange exchange, String body) throws Exception {
        String route = path.startsWith(ROOT) ? path.substring(ROOT.length()) : path;
        if (route.equals("countryCodeService/getAllCountryCodes") && method.equals("GET")) {
            return data.get("countryCodes");
        }
        if (route.startsWith("areaCodeService/getAreaCodesByCountryCodeId/") && method.equals("GET")) {
            Integer countryCodeId = Integer.valueOf(route.substring(route.lastIndexOf('/') + 1));
            List<Map<String, Object>> areaCodes = new ArrayList<>();
            for (Map<String, Object> areaCode : (List<Map<String, Object>>) data.get("areaCodes")) {
                if (countryCodeId.equals(areaCode.get("countryCodeId"))) {
                    areaCodes.add(areaCode);
                }
            }
            return areaCodes;
        }
        if (route.equals("authenticationInfoService") && method.equals("PUT")) {
            Map<String, Object> request = json(body);
            if (request.get("notificationToken") == null || !(request.get("deviceInfo") instanceof Map)) {
                throw error(400, "notificationToken and deviceInfo are required");
            }
            loginInfos.add(request);
            return request;
        }
        throw error(404, method + " " + path);
    }
}
