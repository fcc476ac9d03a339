/*
 * Immutable hardware-type counterpart of AdvertisementCountEntry, returned by
 * AdvertisementCounts.getHwCountEntries. Its key is hwType plus the scope suffix; for example,
 * "pc" with ALL gives "pc_all".
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountScope;

/**
 * One hardware type count of an advertisement: the number of nodes of one hardware type in one
 * scope.
 */
public class AdvertisementHwCountEntry {
    /**
     * Free text as named in the advertisement, not an enum like CountedObject.
     */
    private final String hwType;
    private final CountScope scope;
    private final Integer count;

    public AdvertisementHwCountEntry(String hwType, CountScope scope, Integer count) {
        this.hwType = hwType;
        this.scope = scope;
        this.count = count;
    }

    public String getHwType() {
        return hwType;
    }

    public CountScope getScope() {
        return scope;
    }

    public Integer getCount() {
        return count;
    }
}
