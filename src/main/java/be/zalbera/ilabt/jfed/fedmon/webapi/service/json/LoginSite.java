package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * A login site offered by the experimenter GUI, stored in the configset.login_sites jsonb array.
 */
public class LoginSite extends OpaqueJsonObject {
}
