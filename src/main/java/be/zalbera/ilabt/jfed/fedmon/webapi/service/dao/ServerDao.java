/*
 * Reads, inserts and updates rows of server. ServerMapper builds a ServerBuilder per row and
 * ServiceMapper builds the server's services. The array columns flags, scs and user_auth travel as
 * comma-joined text both ways: BindServer joins the lists when writing and the SQL splits them
 * with string_to_array, while reads join them with array_to_string for the mapper to split.
 * Service references are stored as ids only. Inserts either let the sequence pick the id, or force
 * the bean's id and then move the sequence.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper({ServerMapper.class, ServiceMapper.class})
public abstract class ServerDao {
    /**
     * The columns that both inserts write besides the id, and the values bound to them.
     */
    private static final String INSERT_COLUMNS =
            "testbed_id, base_url, name, allowed_certificate_alias, certificate_chain, coordinates, " +
            "server_type, urn_tld, flags, scs, user_auth, default_scs, default_user_auth, default_am, default_urn";
    // string_to_array turns NULL into a NULL array and an empty string into an empty one, so a
    // null list and an empty list stay different. List values must not contain commas, as each
    // comma starts a new element.
    private static final String INSERT_VALUES =
            ":testbedId, :baseUrl, :name, :allowedCertificateAlias, :certificateChain, :coordinates, " +
            ":serverType, :urnTld, CAST(string_to_array(:flagsAsCsv, ',') AS text[]), " +
            "CAST(string_to_array(:scsAsCsv, ',') AS int[]), CAST(string_to_array(:userAuthAsCsv, ',') AS int[]), " +
            ":defaultScsId, :defaultUserAuthId, :defaultAmId, :defaultComponentManagerUrn";

    /**
     * The server with all services that point to it, or null if there is no such server.
     */
    @Transaction
    public Server findWithServicesById(Integer id) {
        // findById yields a builder rather than a Server, so the services can be attached before
        // create(); both reads run in the same transaction.
        ServerBuilder server = findById(id);
        if (server == null)
            return null;
        return server.setServices(findServicesByServerId(id)).create();
    }

    // Arrays come back as *_csv text, the form ServerMapper expects.
    @SqlQuery("SELECT id, testbed_id, base_url, name, allowed_certificate_alias, certificate_chain, coordinates, " +
            "       server_type, urn_tld, array_to_string(flags, ',') AS flags_csv, " +
            "       array_to_string(scs, ',') AS scs_csv, array_to_string(user_auth, ',') AS user_auth_csv, " +
            "       default_scs, default_user_auth, default_am, default_urn " +
            "  FROM server WHERE id = :id")
    abstract ServerBuilder findById(@Bind("id") Integer id);

    // Ordered by id so the services list is stable.
    @SqlQuery("SELECT id, server_id, api, api_version, urn, url FROM service WHERE server_id = :serverId ORDER BY id")
    abstract List<Service> findServicesByServerId(@Bind("serverId") Integer serverId);

    /**
     * The id and the services of the bean are ignored; the new id is returned.
     */
    @SqlUpdate("INSERT INTO server (" + INSERT_COLUMNS + ") VALUES (" + INSERT_VALUES + ")")
    @GetGeneratedKeys
    public abstract Integer insert(@BindServer Server server);

    /**
     * Inserts with the id of the bean, then moves the id sequence past the highest id, so later
     * plain inserts do not collide.
     */
    @Transaction
    public Integer insertWithForcedId(Server server) {
        // The generated key returned is the forced id itself.
        Integer id = insertForcedId(server);
        // setval to MAX(id) makes the next nextval MAX(id)+1. Forcing id 50 when the highest was
        // 12 moves the sequence to 50, so the next plain insert gets 51. If the forced id is below
        // the maximum, the sequence still ends at the maximum.
        syncIdSequence();
        return id;
    }

    @SqlUpdate("INSERT INTO server (id, " + INSERT_COLUMNS + ") VALUES (:id, " + INSERT_VALUES + ")")
    @GetGeneratedKeys
    abstract Integer insertForcedId(@BindServer Server server);

    // A query rather than an update, because setval is called through SELECT and returns the new
    // value.
    @SqlQuery("SELECT setval(pg_get_serial_sequence('server', 'id'), (SELECT MAX(id) FROM server))")
    abstract long syncIdSequence();

    /**
     * Every column is overwritten, so a null property clears it. Services are not touched.
     */
    @SqlUpdate("UPDATE server SET testbed_id=:testbedId, base_url=:baseUrl, name=:name, " +
            "       allowed_certificate_alias=:allowedCertificateAlias, certificate_chain=:certificateChain, " +
            "       coordinates=:coordinates, server_type=:serverType, urn_tld=:urnTld, " +
            "       flags=CAST(string_to_array(:flagsAsCsv, ',') AS text[]), " +
            "       scs=CAST(string_to_array(:scsAsCsv, ',') AS int[]), " +
            "       user_auth=CAST(string_to_array(:userAuthAsCsv, ',') AS int[]), " +
            "       default_scs=:defaultScsId, default_user_auth=:defaultUserAuthId, default_am=:defaultAmId, " +
            "       default_urn=:defaultComponentManagerUrn " +
            " WHERE id=:id")
    public abstract void update(@BindServer Server server);

    /**
     * Binds the columns of a Server: the location as its encoded text, lists as comma-joined text,
     * service references by id.
     */
    @BindingAnnotation(BindServer.Factory.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface BindServer {
        /**
         * jDBI calls build for the annotated parameter and uses the returned binder for every
         * statement of that method.
         */
        class Factory implements BinderFactory {
            @Override
            public Binder build(Annotation annotation) {
                // id is bound for every statement even though insert has no :id placeholder; a
                // null location, flag list or service binds as null.
                return (Binder<BindServer, Server>) (q, bind, s) -> q
                        .bind("id", s.getId())
                        .bind("testbedId", s.getTestbedId())
                        .bind("baseUrl", s.getBaseUrl())
                        .bind("name", s.getName())
                        .bind("allowedCertificateAlias", s.getAllowedCertificateAlias())
                        .bind("certificateChain", s.getCertificateChain())
                        .bind("coordinates", s.getLocation() == null ? null : s.getLocation().encodeToString())
                        .bind("serverType", s.getServerType())
                        .bind("urnTld", s.getUrnTld())
                        .bind("flagsAsCsv", s.getFlags() == null ? null : String.join(",", s.getFlags()))
                        .bind("scsAsCsv", idsCsv(s.getScs()))
                        .bind("userAuthAsCsv", idsCsv(s.getUserAuth()))
                        .bind("defaultScsId", id(s.getDefaultScs()))
                        .bind("defaultUserAuthId", id(s.getDefaultUserAuth()))
                        .bind("defaultAmId", id(s.getDefaultAMService()))
                        .bind("defaultComponentManagerUrn", s.getDefaultComponentManagerUrn());
            }

            private static Integer id(Service service) {
                return service == null ? null : service.getId();
            }

            /**
             * [3, 7] becomes "3,7"; an empty list becomes "", which the SQL stores as an empty
             * array.
             */
            private static String idsCsv(List<Service> services) {
                if (services == null)
                    return null;
                return services.stream().map(x -> String.valueOf(x.getId())).collect(Collectors.joining(","));
            }
        }
    }
}
