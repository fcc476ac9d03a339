// Stand-in for the maker's client library: the text that names a service in connection errors.
package be.zalbera.ilabt.jfed.util.debug_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import javax.annotation.Nullable;

public class DebugInfoFactory {
    /**
     * e.g. "Geni.AM v2 at https://am.example.org/am". The callers give no context (null).
     */
    public static String createFromService(@Nullable String context, Service service) {
        return service.getApi() + " v" + service.getApiVersion() + " at " + service.getUrl();
    }
}
