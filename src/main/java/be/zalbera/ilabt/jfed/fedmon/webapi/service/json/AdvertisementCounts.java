/*
 * Read-only view of the counts of an advertisement, offered both by key lookup (getCount,
 * getHwCount) and as entry collections for listing. The two enums supply the key parts. The
 * hardware-type lookup takes a free string, so any type named in the advertisement can be asked
 * for.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Counts taken from a server's advertisement. A count is stored under the key
 * {@code object.getKeyPrefixName() + scope.getKeySuffixName()} (e.g. "nodes_available"), a
 * hardware type count under {@code hardwareType + scope.getKeySuffixName()} (e.g. "pc_all").
 */
public interface AdvertisementCounts {

    /**
     * Which objects a count covers: all of them, or only the available ones.
     */
    enum CountScope {
        /**
         * The suffix includes the underscore, so a prefix and a suffix are joined with no
         * separator: "links" + "_all" gives "links_all".
         */
        ALL("_all"),
        AVAILABLE("_available");

        private final String keySuffixName;

        CountScope(String keySuffixName) {
            this.keySuffixName = keySuffixName;
        }

        public String getKeySuffixName() {
            return keySuffixName;
        }
    }

    /**
     * What is counted.
     */
    enum CountedObject {
        NODE("nodes"),
        LINK("links");

        private final String keyPrefixName;

        CountedObject(String keyPrefixName) {
            this.keyPrefixName = keyPrefixName;
        }

        public String getKeyPrefixName() {
            return keyPrefixName;
        }
    }

    /**
     * May be null, so callers must not unbox the result without checking it.
     */
    @Nullable
    Integer getCount(@Nonnull CountedObject object, @Nonnull CountScope scope);

    @Nullable
    Integer getHwCount(@Nonnull String hwType, @Nonnull CountScope scope);

    @Nonnull
    Collection<AdvertisementCountEntry> getCountEntries();

    int getCountEntriesSize();

    @Nonnull
    Collection<AdvertisementHwCountEntry> getHwCountEntries();

    int getHwCountEntriesSize();

    /**
     * The hardware types that have a count, without the scope suffix.
     */
    List<String> getHwCountKeys();

    @Nullable
    Date getCountDate();
}
