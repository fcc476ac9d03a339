/*
 * Holds one concrete Jackson deserializer per linked type. Each is a subclass of the jsonld
 * library's generic link deserializers that fixes the target class. The no-argument constructors
 * are what @JsonDeserialize(using = ...) needs, because Jackson creates the named class itself and
 * cannot pass a Class argument; Federation.getTestbeds, for example, names
 * TestbedListDeserializer. Single references extend FullObjectLinkDeserializer, while arrays
 * extend FullObjectLinkListDeserializer.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer.FullObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer.FullObjectLinkListDeserializer;

/**
 * Jackson deserializers for references between the JSON classes. Each reads a URI, a bare id or a
 * full object (a list variant reads an array of those).
 */
public class FedmonFullObjectLinkDeserializers {

    /**
     * Pattern for adding a type: subclass the single or the list base, pass the class literal to
     * super, and keep the class public and static with a public no-argument constructor so Jackson
     * can create it.
     */
    public static class TestbedDeserializer extends FullObjectLinkDeserializer<Testbed> {
        public TestbedDeserializer() { super(Testbed.class); }
    }

    /**
     * List variant used by Federation.getTestbeds; the resulting list holds one Testbed per array
     * element, in order.
     */
    public static class TestbedListDeserializer extends FullObjectLinkListDeserializer<Testbed> {
        public TestbedListDeserializer() { super(Testbed.class); }
    }

    public static class TestbedCategoryListDeserializer extends FullObjectLinkListDeserializer<TestbedCategory> {
        public TestbedCategoryListDeserializer() { super(TestbedCategory.class); }
    }

    public static class OrganisationDeserializer extends FullObjectLinkDeserializer<Organisation> {
        public OrganisationDeserializer() { super(Organisation.class); }
    }

    public static class ProxyListDeserializer extends FullObjectLinkListDeserializer<Proxy> {
        public ProxyListDeserializer() { super(Proxy.class); }
    }

    public static class FederationListDeserializer extends FullObjectLinkListDeserializer<Federation> {
        public FederationListDeserializer() { super(Federation.class); }
    }

    public static class ServerDeserializer extends FullObjectLinkDeserializer<Server> {
        public ServerDeserializer() { super(Server.class); }
    }

    public static class ServerListDeserializer extends FullObjectLinkListDeserializer<Server> {
        public ServerListDeserializer() { super(Server.class); }
    }

    public static class ResourceClassDeserializer extends FullObjectLinkDeserializer<ResourceClass> {
        public ResourceClassDeserializer() { super(ResourceClass.class); }
    }

    public static class TestDefinitionDeserializer extends FullObjectLinkDeserializer<TestDefinition> {
        public TestDefinitionDeserializer() { super(TestDefinition.class); }
    }

    public static class TestInstanceDeserializer extends FullObjectLinkDeserializer<TestInstance> {
        public TestInstanceDeserializer() { super(TestInstance.class); }
    }

    public static class FrequencyDeserializer extends FullObjectLinkDeserializer<Frequency> {
        public FrequencyDeserializer() { super(Frequency.class); }
    }

    public static class TaskDeserializer extends FullObjectLinkDeserializer<Task> {
        public TaskDeserializer() { super(Task.class); }
    }

    public static class ResultDeserializer extends FullObjectLinkDeserializer<Result> {
        public ResultDeserializer() { super(Result.class); }
    }

    public static class ResourceClassListDeserializer extends FullObjectLinkListDeserializer<ResourceClass> {
        public ResourceClassListDeserializer() { super(ResourceClass.class); }
    }

    public static class ResourceListDeserializer extends FullObjectLinkListDeserializer<Resource> {
        public ResourceListDeserializer() { super(Resource.class); }
    }

    public static class ServiceDeserializer extends FullObjectLinkDeserializer<Service> {
        public ServiceDeserializer() { super(Service.class); }
    }

    public static class ServiceListDeserializer extends FullObjectLinkListDeserializer<Service> {
        public ServiceListDeserializer() { super(Service.class); }
    }
}
