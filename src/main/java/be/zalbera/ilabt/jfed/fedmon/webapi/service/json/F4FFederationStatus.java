package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * The Fed4FIRE federation status of a testbed, stored in the f4f_federation_status jsonb column.
 */
public class F4FFederationStatus extends OpaqueJsonObject {
}
