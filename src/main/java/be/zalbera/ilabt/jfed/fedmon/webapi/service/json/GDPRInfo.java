package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * The GDPR information of a testbed, stored in the gdpr_info jsonb column.
 */
public class GDPRInfo extends OpaqueJsonObject {
}
