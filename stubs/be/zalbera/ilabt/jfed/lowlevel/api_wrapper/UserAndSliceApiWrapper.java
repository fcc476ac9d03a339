// Stand-in for the maker's client library: the calls to a user's authority (here only the user's
// own credential).
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.credential.AnyCredential;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.io.IOException;
import java.util.List;

public interface UserAndSliceApiWrapper {
    /**
     * @return the user's credentials; empty when the authority gives none
     * @throws IOException when the authority cannot be reached
     */
    List<AnyCredential> getUserCredentials(Logger logger, GeniUrn userUrn) throws IOException;
}
