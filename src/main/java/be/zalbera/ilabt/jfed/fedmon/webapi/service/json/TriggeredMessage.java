package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * A triggered message of a GUI config set, stored in the configset.triggered_messages jsonb array.
 */
public class TriggeredMessage extends OpaqueJsonObject {
}
