/*
 * An HttpRequest that takes UserAgentProvider's current user agent when it is constructed.
 */
package valnonix.apps.vd.useragent;

import valnonix.apps.http.HttpRequest;

public class UserAgentRequest extends HttpRequest {

    public UserAgentRequest() {
        setUserAgent(UserAgentProvider.getUserAgent());
    }

}
