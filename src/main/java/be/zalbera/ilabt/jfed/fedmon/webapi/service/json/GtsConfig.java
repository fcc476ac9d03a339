package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

/**
 * The GTS settings of a GUI config set, stored in the configset.gts jsonb column.
 */
public class GtsConfig extends OpaqueJsonObject {
}
