package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;

public enum FedmonAccess implements AbstractWebApiConfiguration.AccessEnum {
    //We reuse "Read" access level of base API (= view info)
    //We also reuse the "admin" level
    //... but now we add "createTaskAndResult" and restart
    READ,
    CREATE_TASK_AND_RESULT,
    ADMIN,
    RESTART
    ;

    //the name (in config yaml for example) is the same as the enum constant (in code)
    @Override
    public String getName() {
        // An enum's toString() is its constant name, so the config must use the exact spelling,
        // e.g. CREATE_TASK_AND_RESULT.
        return toString();
    }
}
