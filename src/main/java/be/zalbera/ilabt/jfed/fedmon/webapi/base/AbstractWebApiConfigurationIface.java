/*
 * Gives the part of the web API configuration that resources shared between APIs depend on:
 * building URIs for either base URL, and checking or enforcing a request's access level. This lets
 * such a resource work with any concrete configuration without knowing its access enum type.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.UriTool;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * What resources shared between web APIs (such as the bug report resource) need from the
 * configuration: access checks and URI tools.
 */
public interface AbstractWebApiConfigurationIface {
    /**
     * Selects which base URL a UriTool builds URIs from.
     */
    enum UriType {
        /** URIs based on baseUrl. */
        DEFAULT,
        /** URIs on the HTTPS port that asks for a client certificate. */
        AUTHENTICATED_HTTPS
    }

    UriTool getUriTool(UriType uriType);

    /** The GENI URN in the request's TLS client certificate, or null when there is none. */
    @Nullable
    GeniUrn getAuthenticatedUserUrn(HttpServletRequest request);

    /**
     * The level is matched by name against what the request's certificate URN and remote address
     * were granted.
     */
    boolean isAccessAllowed(AbstractWebApiConfiguration.AccessEnum access, HttpServletRequest request);

    /** Throws a 403 WebApplicationException when the access is not allowed. */
    void assureAccessAllowed(AbstractWebApiConfiguration.AccessEnum access, HttpServletRequest request);
}
