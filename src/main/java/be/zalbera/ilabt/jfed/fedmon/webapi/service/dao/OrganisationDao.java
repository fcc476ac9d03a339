/*
 * Reads organisations together with the ids of the testbeds that point to them, and writes the
 * organisation columns only. The public insert and update flatten an Organisation into plain
 * values: the location goes through encodeToString and the email list becomes comma-separated
 * text. These values are passed to package-private abstract overloads that jDBI implements from
 * their SQL, and rows come back through OrganisationMapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(OrganisationMapper.class)
public abstract class OrganisationDao {
    /**
     * The LEFT JOIN keeps organisations with no testbed, whose string_agg is NULL and becomes ''.
     * The GROUP BY that each query appends folds the joined rows back to one per organisation; for
     * example, testbeds b and a give testbed_ids_csv 'a,b'.
     */
    private static final String SELECT =
            "SELECT o.id, o.name, o.site_url, o.logo_url, o.coordinates, " +
            "       array_to_string(o.technical_contact_emails, ',') AS technical_contact_emails_csv, " +
            "       COALESCE(string_agg(t.id, ',' ORDER BY t.id), '') AS testbed_ids_csv " +
            "  FROM organisation o LEFT JOIN testbed t ON t.organisation_id = o.id ";

    @SqlQuery(SELECT + " GROUP BY o.id ORDER BY o.id")
    public abstract List<Organisation> findAll();

    @SqlQuery(SELECT + " WHERE o.id = :id GROUP BY o.id")
    public abstract Organisation findById(@Bind("id") String id);

    /**
     * The testbeds of the organisation are not written: a testbed names its organisation.
     */
    public void insert(Organisation organisation) {
        insert(organisation.getId(), organisation.getName(), organisation.getSiteUrl(), organisation.getLogoUrl(),
                coordinates(organisation), emailsCsv(organisation));
    }

    /**
     * Every column is overwritten, so a null property clears it. Testbeds are not touched.
     */
    public void update(Organisation organisation) {
        update(organisation.getId(), organisation.getName(), organisation.getSiteUrl(), organisation.getLogoUrl(),
                coordinates(organisation), emailsCsv(organisation));
    }

    /**
     * string_to_array turns the csv back into text[]: NULL stays a NULL array and an empty string
     * gives an empty array.
     */
    @SqlUpdate("INSERT INTO organisation (id, name, site_url, logo_url, coordinates, technical_contact_emails) " +
            "VALUES (:id, :name, :siteUrl, :logoUrl, :coordinates, CAST(string_to_array(:emailsCsv, ',') AS text[]))")
    abstract void insert(@Bind("id") String id, @Bind("name") String name, @Bind("siteUrl") String siteUrl,
                         @Bind("logoUrl") String logoUrl, @Bind("coordinates") String coordinates,
                         @Bind("emailsCsv") String emailsCsv);

    @SqlUpdate("UPDATE organisation SET name=:name, site_url=:siteUrl, logo_url=:logoUrl, coordinates=:coordinates, " +
            "       technical_contact_emails=CAST(string_to_array(:emailsCsv, ',') AS text[]) " +
            " WHERE id=:id")
    abstract void update(@Bind("id") String id, @Bind("name") String name, @Bind("siteUrl") String siteUrl,
                         @Bind("logoUrl") String logoUrl, @Bind("coordinates") String coordinates,
                         @Bind("emailsCsv") String emailsCsv);

    private static String coordinates(Organisation organisation) {
        return organisation.getLocation() == null ? null : organisation.getLocation().encodeToString();
    }

    private static String emailsCsv(Organisation organisation) {
        // A null list stays null, so the column becomes NULL; an empty list joins to '' and so
        // stores an empty array.
        return organisation.getTechnicalContactEmails() == null ? null : String.join(",", organisation.getTechnicalContactEmails());
    }
}
