/*
 * Immutable JSON-LD model of a testbed category: an integer id and URI held by the superclass,
 * plus a name, a GUI filter flag and a list of testbeds. Jackson builds it through the annotated
 * constructor and writes it with null fields omitted, with the testbeds written as links. The list
 * is sorted and deduplicated once, at construction. Equality, hashing and ordering use the id,
 * name, flag and the set of testbed ids, not the full testbed objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testbedcategory",
        builderClass = TestbedCategoryBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestbedCategory extends PrimaryIdObject<Integer> implements Comparable<TestbedCategory> {

    private static final Logger LOG = LoggerFactory.getLogger(TestbedCategory.class);

    private final String name;
    private final List<Testbed> testbeds;
    private final Boolean guiFilter;

    /**
     * Jackson uses this constructor; it passes to the full constructor the embedding flag that
     * JsonLdObjectsMetaData supplies for Jackson-created objects.
     */
    TestbedCategory(@JsonProperty(value = "id") Integer id,
                    @JsonProperty("name") String name,
                    @JsonProperty("guiFilter") Boolean guiFilter,
                    @JsonProperty("testbeds") Collection<Testbed> testbeds,
                    @JsonProperty(value = "@id") URI uri) {
        this(id, name, guiFilter, testbeds, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    TestbedCategory(Integer id, String name, Boolean guiFilter, Collection<Testbed> testbeds, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.guiFilter = guiFilter;
        if (testbeds != null) {
            // Passing the testbeds through a TreeSet sorts them by their natural order and drops
            // entries that compare equal. The copy is then wrapped read-only, so later changes to
            // the caller's collection do not reach this object.
            this.testbeds = Collections.unmodifiableList(new ArrayList<>(new TreeSet<>(testbeds)));
        } else {
            // Null is kept apart from an empty list, so with NON_NULL inclusion the testbeds
            // property is left out of the JSON.
            this.testbeds = null;
        }
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty("guiFilter")
    public Boolean isGuiFilter() {
        return guiFilter;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    @JsonIgnore
    public SortedSet<String> getTestbedIds() {
        // A null testbed list yields an empty set, so a category with no list and one with an
        // empty list report the same ids.
        return (testbeds == null) ?
                Collections.emptySortedSet() :
                testbeds.stream().map(PrimaryIdObject::getId).collect(Collectors.toCollection(TreeSet::new));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestbedCategory)) return false;
        if (!super.equals(o)) return false;
        TestbedCategory that = (TestbedCategory) o;
        // Testbeds are compared only by their id sets, so a category holding ID-only testbed stubs
        // equals one holding full testbeds with the same ids.
        return Objects.equals(name, that.name) &&
                Objects.equals(getTestbedIds(), that.getTestbedIds()) &&
                Objects.equals(guiFilter, that.guiFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same id set that equals compares, which keeps the two consistent.
        return Objects.hash(super.hashCode(), name, getTestbedIds(), guiFilter);
    }

    @Override
    public String toString() {
        // A new mapper is made on each call and renders the object as pretty-printed JSON; a
        // serialization failure is logged and returned as text instead of thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Testbed " + this.getId() + " to JSON", e);
            return "Exception converting Testbed " + this.getId() + " to JSON: " + e.getMessage();
        }
    }


    private static final Comparator<Integer> ID_COMP = Comparator.naturalOrder();
    private static final Comparator<String> NAME_COMP = Comparator.naturalOrder();

    @Override
    public int compareTo(TestbedCategory o) {
        assert (o != null);

        // Each flag is true if either side lacks the value, so ids are compared only when both
        // objects have one.
        final boolean hasNullId = ((getId() == null) || (o.getId() == null));
        final boolean hasNullName = ((getName() == null) || (o.getName() == null));

        if (hasNullId && hasNullName)
            LOG.error("Cannot compare 2 TestbedCategory when they have no ID or names. Will compare object identity as fallback. This can have unintended consequences..");

        // When neither ids nor names are present on both sides, the order falls back to identity
        // hash codes, which vary between runs.
        if (hasNullId && hasNullName)
            return Comparator.<Integer>naturalOrder().compare(System.identityHashCode(this), System.identityHashCode(o));

        // Example: ids 3 and 7 give a negative result whatever the names are; if one id is null
        // but both names are set, "a" against "b" decides instead.
        if (!hasNullId)
            return ID_COMP.compare(getId(), o.getId());
        return NAME_COMP.compare(getName(), o.getName());
    }
}
