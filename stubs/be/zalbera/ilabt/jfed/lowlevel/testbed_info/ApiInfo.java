// Stand-in for the maker's client library: the APIs a testbed server can offer.
package be.zalbera.ilabt.jfed.lowlevel.testbed_info;

import java.util.Objects;

public class ApiInfo {
    private ApiInfo() {
    }

    /**
     * The id is the api text the web service stores for a service (see
     * TestbedXmlResource.serverRoleToApi).
     */
    public enum ApiName {
        GENI_AM("Geni.AM"),
        GENI_CH("Geni.CH"),
        GENI_CH_SA("Geni.SA"),
        GENI_CH_MA("Geni.MA"),
        GENI_SCS("Geni.SCS"),
        PROTOGENI_SA("ProtoGeni.SA"),
        PROTOGENI_CH("ProtoGeni.CH"),
        PLANETLAB_SLICE_REGISTRY("PlanetLabSliceRegistry"),
        FED4FIRE_FEDMON("Fed4Fire.Fedmon"),
        FED4FIRE_RESERVATION_CALENDER_PAGE("Fed4Fire.ReservationCalendarPage"),
        FED4FIRE_SLA_COLLECTOR("Fed4Fire.SlaCollector"),
        FED4FIRE_REPUTATION_SERVICE("Fed4Fire.ReputationService");

        private final String id;

        ApiName(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * An API at one version; equal by name and version.
     */
    public static class Api {
        private final ApiName name;
        private final int version;

        public Api(ApiName name, int version) {
            this.name = name;
            this.version = version;
        }

        public ApiName getName() {
            return name;
        }

        public String getId() {
            return name.getId();
        }

        public String getVersion() {
            return String.valueOf(version);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Api api = (Api) o;
            return version == api.version && name == api.name;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version);
        }

        @Override
        public String toString() {
            return name.getId() + " v" + version;
        }
    }
}
