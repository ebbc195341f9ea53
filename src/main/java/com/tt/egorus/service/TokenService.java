/*
 * Gets an AssistBox token by passing the AST key loaded into BaseService, together with the
 * caller's apiKey, to the library's TokenService. A RequestSendException passes through to the
 * caller unchanged.
 */
package com.tt.egorus.service;

import com.peltaro.assistbox.exception.RequestSendException;

public class TokenService extends BaseService {

    public static String getAssistBoxTokenWithApiKey(String apiKey) throws RequestSendException {
        // The fully qualified name is needed because this class has the same simple name.
        // getAstApiKey is null until the Firebase load has stored it.
        return com.peltaro.assistbox.domain.service.TokenService.getTokenWithApiKey(getAstApiKey(), apiKey);
    }
}
