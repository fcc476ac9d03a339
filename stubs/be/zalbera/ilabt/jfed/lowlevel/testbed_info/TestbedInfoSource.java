// Stand-in for the maker's client library: looks up the testbed servers that are known.
package be.zalbera.ilabt.jfed.lowlevel.testbed_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import javax.annotation.Nullable;

public interface TestbedInfoSource {
    @Nullable
    Server getServerById(Integer id);
}
