/*
 * Both helpers accept null: a null object gives a null id and a null list gives null, while list
 * order and length are kept, so [a, null] becomes [id of a, null].
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The ids of linked objects, for equals and hashCode that compare links by id only.
 */
final class LinkIds {
    private LinkIds() {
    }

    static Object idOf(PrimaryIdObject<?> o) {
        return o == null ? null : o.getId();
    }

    static List<Object> idsOf(List<? extends PrimaryIdObject<?>> l) {
        return l == null ? null : l.stream().map(LinkIds::idOf).collect(Collectors.toList());
    }
}
