package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * A maintenance announcement of a server, stored in the serverglimpse.maintenance jsonb array.
 */
public class MaintenanceInfo extends OpaqueJsonObject {
}
