// Stand-in for the maker's client library: the role a server plays plus the API version it speaks.
package be.zalbera.ilabt.jfed.lowlevel.lib;

import java.util.Objects;

public class ServerType {
    public enum GeniServerRole {
        AM, SCS, GENI_CH_SA, GENI_CH_MA, GENI_CH, PROTOGENI_SA, PROTOGENI_CH, Fedmon, REPUTATION_SERVICE,
        ReservationCalendarPage, SLA_COLLECTOR, GTS_REST, PlanetLabSliceRegistry
    }

    private final GeniServerRole role;
    private final String version;

    public ServerType(GeniServerRole role, String version) {
        this.role = role;
        this.version = version;
    }

    public GeniServerRole getRole() {
        return role;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerType that = (ServerType) o;
        return role == that.role && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, version);
    }
}
