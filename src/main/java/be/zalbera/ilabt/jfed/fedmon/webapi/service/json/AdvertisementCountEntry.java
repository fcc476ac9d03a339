/*
 * Immutable pair of a count and what it counts, returned in bulk by
 * AdvertisementCounts.getCountEntries. The key it stands for is the object's prefix plus the
 * scope's suffix; for example, NODE with AVAILABLE gives "nodes_available".
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountScope;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountedObject;

/**
 * One count of an advertisement: the number of objects of one kind in one scope.
 */
public class AdvertisementCountEntry {
    private final CountedObject object;
    private final CountScope scope;
    /**
     * Boxed, so an entry can carry null instead of a number.
     */
    private final Integer count;

    public AdvertisementCountEntry(CountedObject object, CountScope scope, Integer count) {
        this.object = object;
        this.scope = scope;
        this.count = count;
    }

    public CountedObject getObject() {
        return object;
    }

    public CountScope getScope() {
        return scope;
    }

    public Integer getCount() {
        return count;
    }
}
