/*
 * Lists the access levels the bug report API checks; ADMIN is the level needed to start the Jira
 * OAuth authorization.
 */
package be.zalbera.ilabt.jfed.bugreport.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;

/**
 * Access levels of the bug report API. The configuration matches levels by name, so ADMIN is
 * granted to whoever has the configuration's own ADMIN level.
 */
public enum JFedBugReportAccess implements AbstractWebApiConfiguration.AccessEnum {
    ADMIN
    ;

    @Override
    public String getName() {
        // Returns the constant's name, "ADMIN", which is the name the configuration matches on.
        return toString();
    }
}
