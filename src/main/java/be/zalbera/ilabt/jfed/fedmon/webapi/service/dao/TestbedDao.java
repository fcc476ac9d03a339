/*
 * Reads and writes testbed records through Jdbi v2. The two annotated statements write every
 * column of a Testbed bean. query reads testbed_with_categories LEFT JOINed with proxy,
 * organisation, server and, in deep mode, service. It then folds the several rows of each testbed
 * into one tree of nested builders. search, findAll and findById are thin wrappers that fix some
 * of query's arguments. The row loop uses maps keyed by id so that repeated rows reuse their
 * builders. Testbeds are grouped under organisation builders and, once all rows are read, each
 * testbed is given its created Organisation. The two JSON columns are parsed by a shared static
 * Jackson mapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.F4FFederationStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TestbedDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedDao.class);

    @SqlUpdate(
          "UPDATE testbed \n" +
                "SET iface_url=:interfaceUrl,\n" +
                "    default_urn=:defaultComponentManagerUrn,\n" +
                "    default_server_id=:defaultServerId,\n" +
                "    info_url=:infoUrl,\n" +
                "    long_name=:longName,\n" +
                "    help_url=:helpUrl,\n" +
                "    ping_host=:pingHost,\n" +
                "    otrs_name=:otrsName,\n" +
                "    description=:description,\n" +
                "    geni_id=:geniId,\n" +
                "    geni_href=:geniHrefAsString,\n" +
                "    organisation_id=:organisationId,\n" +
                "    allow_links=:allowLinks,\n" +
                "    color=:color,\n" +
                "    logo=:logo,\n" +
                "    nodes_location_visualisation_coordinates_url=:nodesLocationVisualisationCoordinatesUrl,\n" +
                "    nodes_location_visualisation_image_url=:nodesLocationVisualisationImageUrl,\n" +
                "    technical_contact_emails=CAST(string_to_array(:technicalContactEmailsAsCsv, ',') AS text[]),\n" +
                "    primary_contact_emails=CAST(string_to_array(:primaryContactEmailsAsCsv, ',') AS text[]),\n" +
                "    gdpr_contact_emails=CAST(string_to_array(:gdprContactEmailsAsCsv, ',') AS text[]),\n" +
                "    testbed_admin_urns=CAST(string_to_array(:testbedAdminUrnsAsCsv, ',') AS text[]),\n" +
                "    software=CAST(string_to_array(:softwareAsCsv, ',') AS text[]),\n" +
                "    notes=:notes,\n" +
                "    f4f_federation_status=CAST(:f4fFederationStatusAsJsonString AS jsonb),\n" +
                "    gdpr_info=CAST(:gdprInfoAsJsonString AS jsonb)\n" +
                "WHERE id=:id")
    public abstract void update(
          @BindBean Testbed testbed
    );

    /**
     * Uses the same column mapping as update, plus the id. A null allowLinks is stored as false
     * through COALESCE. Categories, federations and the proxy are not written by this statement.
     */
    @SqlUpdate("INSERT INTO testbed (id, iface_url, default_urn, info_url, long_name, help_url, ping_host, \n" +
                     "      otrs_name, description, geni_id, geni_href, organisation_id, allow_links,color,logo, \n" +
                     "      nodes_location_visualisation_coordinates_url, nodes_location_visualisation_image_url,\n" +
                     "      default_server_id, technical_contact_emails, primary_contact_emails, gdpr_contact_emails, testbed_admin_urns,\n" +
                     "      software, notes, f4f_federation_status, gdpr_info) \n" +
                     "VALUES (:id, :interfaceUrl, :defaultComponentManagerUrn, :infoUrl, :longName, :helpUrl, :pingHost, :otrsName, :description, \n" +
                     "        :geniId, :geniHrefAsString, :organisationId, COALESCE(:allowLinks, false), :color, :logo, \n" +
                     "        :nodesLocationVisualisationCoordinatesUrl, :nodesLocationVisualisationImageUrl,\n" +
                     "        :defaultServerId, CAST(string_to_array(:technicalContactEmailsAsCsv, ',') AS text[]),\n" +
                     "        CAST(string_to_array(:primaryContactEmailsAsCsv, ',') AS text[]), CAST(string_to_array(:gdprContactEmailsAsCsv, ',') AS text[]),\n" +
                     "        CAST(string_to_array(:testbedAdminUrnsAsCsv, ',') AS text[]), CAST(string_to_array(:softwareAsCsv, ',') AS text[]),\n" +
                     "        :notes, CAST(:f4fFederationStatusAsJsonString AS JSONB), CAST(:gdprInfoAsJsonString AS JSONB) )")
    public abstract void insert(
          @BindBean Testbed testbed
    );


    /**
     * This method searches an entity testbed and returns them in the format of their builders
     *
     * @param uriAdder all builders will have their uris filled in
     * @param categories testbeds belonging to ANY of these categories match
     * @return a list of testbeds matching the given params in the format of their builders
     */
    public List<TestbedBuilder> search(UriTool uriAdder,
                             List<String> categories,
                             List<String> geniIds,
                             List<String> ids,
                             List<String> urns) {
        // Passes a null id and deep=false, so results carry only the shallow columns. For example,
        // organisations carry only their id and servers only their id and base URL. Null or empty
        // lists add no condition.
        return query(uriAdder, categories, geniIds, ids, urns, null, false);
    }

    /**
     * This method searches an entity testbed and returns them in the format of their builders
     *
     * @param uriAdder all builders will have their uris filled in
     * @return a list of testbeds matching the given params in the format of their builders
     */
    public List<TestbedBuilder> findAll(UriTool uriAdder) {
        // With every filter null the query has no WHERE text, so every testbed is returned in
        // shallow form.
        return query(uriAdder, null, null, null, null, null, false);
    }

    /**
     * This method looks up the testbed with the given id and returns it in the format of its builder
     *
     * @param uriAdder all builders will have their uris filled in
     * @return the builder of the testbed with the given id, or null if there is none
     */
    @Nullable
    public TestbedBuilder findById(@Nullable UriTool uriAdder,
                                   @Nonnull String id) {
        // The id must be non-blank: a blank id adds no filter at all, and the query then returns
        // every testbed. A testbed spans several joined rows, but query merges them per testbed
        // id, so a real id yields at most one builder.
        List<TestbedBuilder> res = query(uriAdder, null, null, null, null, id, false);
        if (res.isEmpty())
            return null;
        // Holds because query keeps one builder per testbed id, however many server rows the join
        // produced.
        assert res.size() == 1 : "size=" + res.size();
        return res.get(0);
    }



    /**
     * Builds the SQL from the non-empty filters and binds them by name. It then walks the rows
     * once, creating each testbed, organisation, server and service builder the first time its id
     * appears. A null uriAdder skips all URI injection. deep=true selects the full organisation
     * and server columns and adds the service join.
     */
    public List<TestbedBuilder> query(
          @Nullable UriTool uriAdder,
          @Nullable List<String> categories,
          @Nullable List<String> geniIds,
          @Nullable List<String> ids,
          @Nullable List<String> urns,
          @Nullable String id,
          boolean deep) {

        // Array columns are flattened to comma-separated strings with array_to_string, so each row
        // holds only scalar values. The prefix before '$' in an alias tells which builder the
        // column feeds. Because of the LEFT JOINs, a testbed gives one row per server, or one row
        // per server and service when deep. A testbed with no server still gives one row, with
        // NULL server columns.
        String queryString =
              "SELECT t.id,\n" +
              "         t.iface_url,t.default_urn,t.info_url,t.long_name,\n" +
              "         t.help_url,t.ping_host,t.otrs_name,\n" +
              "         t.description,t.geni_id,t.geni_href,\n" +
              "         array_to_string(t.categories, ',') AS categories, \n" +
              "         array_to_string(t.category_ids, ',') AS category_ids,\n" +
              "         t.allow_links,t.color,t.logo,\n" +
              "         t.nodes_location_visualisation_coordinates_url,\n" +
              "         t.nodes_location_visualisation_image_url,\n" +
              "         t.default_server_id,\n" +
              "         array_to_string(t.technical_contact_emails, ',') AS testbed$technical_contact_emails_csv, \n" +
              "         array_to_string(t.primary_contact_emails, ',') AS testbed$primary_contact_emails_csv, \n" +
              "         array_to_string(t.gdpr_contact_emails, ',') AS testbed$gdpr_contact_emails_csv, \n" +
              "         array_to_string(t.testbed_admin_urns, ',') AS testbed$testbed_admin_urns_csv, \n" +
              "         array_to_string(t.software, ',') AS testbed$software_csv, \n" +
              "         t.notes, \n" +
              "         CAST(f4f_federation_status AS text) AS f4f_federation_status_json_text, \n" +
              "         array_to_string(t.federation_ids, ',') AS testbed$federation_ids_csv, \n" +
              "         CAST(gdpr_info AS text) AS gdpr_info_json_text, \n" +
              "         serve.id AS server$id,\n" +
              "         serve.base_url AS server$base_url,\n" +
              "         o.id AS organisation$id,\n" +
              (deep ?
                     "         o.name AS organisation$name,\n" +
                           "         o.site_url AS organisation$site_url,\n" +
                           "         o.logo_url AS organisation$logo_url,\n" +
                           "         o.coordinates AS organisation$coordinates,\n" +
                           "         array_to_string(o.technical_contact_emails, ',') AS organisation$technical_contact_emails_csv,          serve.name AS server$name,\n" +
                           "         serve.allowed_certificate_alias AS server$allowed_certificate_alias,\n" +
                           "         serve.certificate_chain AS server$certificate_chain,\n" +
                           "         serve.coordinates AS server$coordinates,\n" +
                           "         serve.server_type AS server$server_type,\n" +
                           "         serve.urn_tld AS server$urn_tld,\n" +
                           "         array_to_string(serve.flags, ',') AS server$flags,\n" +
                           "         array_to_string(serve.scs, ',') AS server$scs,\n" +
                           "         array_to_string(serve.user_auth, ',') AS server$user_auth,\n" +
                           "         serve.default_scs AS server$default_scs,\n" +
                           "         serve.default_user_auth AS server$default_user_auth,\n" +
                           "         serve.default_urn AS server$default_urn,\n" +
                           "         serve.default_am AS server$default_am,\n" +
                           "         servi.id AS service$id,\n" +
                           "         servi.api AS service$api,\n" +
                           "         servi.api_version AS service$api_version,\n" +
                           "         servi.urn AS service$urn,\n" +
                           "         servi.url AS service$url, \n" :
                     "") +
              "         p.id AS proxy$id,\n" +
              "         p.name AS proxy$name,\n" +
              "         p.type AS proxy$type,\n" +
              "         p.hostname AS proxy$hostname,\n" +
              "         p.port_range AS proxy$port_range,\n" +
              "         p.host_key AS proxy$host_key,\n" +
              "         p.username_pattern AS proxy$username_pattern\n" +
              " FROM testbed_with_categories t \n" +
              " LEFT JOIN proxy p ON t.proxy_id = p.id \n" +
              " LEFT JOIN organisation o ON t.organisation_id = o.id \n" +
              " LEFT JOIN server serve ON serve.testbed_id = t.id \n" +
              (deep ? " LEFT JOIN service servi ON servi.server_id = serve.id \n" : "");

        // A null or empty list, or an id that is blank after trimming, counts as "no filter". In
        // that case neither a WHERE part nor a binding is added for it.
        final boolean searchCats =
                ( categories != null && !categories.isEmpty() );
        final boolean searchGeniIds =
                ( geniIds != null && !geniIds.isEmpty() );
        final boolean searchIds =
              ( ids != null && !ids.isEmpty() );
        final boolean searchUrns =
              ( urns != null && !urns.isEmpty() );
        final boolean searchId =
                ( id != null && !id.trim().isEmpty() );
        List<String> whereParts = new ArrayList<>();
        // Each list filter gets its own name prefix (gid, urns, ids, tbcat) and its element count.
        // The matching setVars call below must use the same prefix and the same list, or
        // placeholders would be left unbound.
        if (searchGeniIds)
            whereParts.add(DaoCommon.makeWherePart("geni_id", "gid", geniIds.size()));
        if (searchUrns)
            whereParts.add(DaoCommon.makeWherePart("t.default_urn", "urns", urns.size()));
        if (searchIds)
            whereParts.add(DaoCommon.makeWherePart("t.id", "ids", ids.size()));
        if (searchId)
            whereParts.add( "t.id = #id" );
        if (searchCats)
            whereParts.add( "t.categories && ARRAY[" + DaoCommon.makeWherePartList("tbcat", categories.size()) + "]::varchar[]" );
        String where = DaoCommon.joinWhereParts(whereParts);
        // joinWhereParts may return null or blank text when no filter is active. In that case
        // nothing is appended and every testbed row is read.
        if (where != null && !where.trim().isEmpty())
            queryString += where;
        // debug write query
        LOG.debug("Testbed Query = "+queryString);
        // Prepare and run query
        Handle handle = getHandle();
        Query<Map<String, Object>> query = handle.createQuery(queryString);
        // Jdbi's HashPrefixStatementRewriter reads named parameters written as #name instead of
        // :name. That is why the id condition is written as "t.id = #id". The rewriter is set
        // before any binding or execution.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        // Bindings are by name, so the order here need not match the order of the WHERE parts.
        // Only each prefix and list must match its own part.
        if (searchGeniIds)
            query = DaoCommon.setVars(query, "gid", geniIds);
        if (searchIds)
            query = DaoCommon.setVars(query, "ids", ids);
        if (searchUrns)
            query = DaoCommon.setVars(query, "urns", urns);
        if (searchCats)
            query = DaoCommon.setVars(query, "tbcat", categories);
        if (searchId)
            query = query.bind("id", id);


        // These maps hold shared state across rows. A builder is created once, the first time its
        // id is seen, and reused for every later row carrying that id. Testbeds with no
        // organisation are kept in their own list, so they can still be returned after the
        // grouping step.
        Map<String, OrganisationBuilder> organisationBuildersById = new HashMap<>();
        List<TestbedBuilder> noOrganisationTestbedBuilders = new ArrayList<>();
        Map<String, TestbedBuilder> testbedBuildersById = new HashMap<>();
        Map<Integer, ServerBuilder> serverBuildersById = new HashMap<>();
        Map<Integer, ServiceBuilder> serviceBuildersById = new HashMap<>();

        /*
        Iterate over the query rows manually, building the nested json builders along the way.
        Each row is a Map<String, Object> from column label to value; a testbed spans one row per server
        (and per service when deep).
         */
        ResultIterator<Map<String, Object>> it = query.iterator();
        while (it.hasNext()) {
            // Each row is a Map from column label to value. The values are read through DaoCommon
            // helpers by label.
            Map<String, Object> row = it.next();
            String organisationId = DaoCommon.rowString(row, "organisation$id");
            String testbedId = DaoCommon.rowString(row, "id");
            Integer serverId = DaoCommon.rowInteger(row, "server$id");
            // service$id is selected only in deep mode, so in shallow mode the service id is
            // forced to null.
            Integer serviceId = deep ? DaoCommon.rowInteger(row, "service$id") : null;

            // A row without a testbed id aborts the whole query with a RuntimeException.
            if (testbedId == null)
                throw new RuntimeException("testbed.id may not be NULL");

            // These flags are computed before any builder is created for this row. That way, a
            // server or service is added to its parent only the first time it appears.
            boolean existingTestbed = testbedBuildersById.containsKey(testbedId);
            boolean existingServer = serverId != null && serverBuildersById.containsKey(serverId);
            boolean existingService = serviceId != null && serviceBuildersById.containsKey(serviceId);

            LOG.debug("Processing row with " + organisationId + " " + testbedId+" "+serverId+" "+serviceId);

            TestbedBuilder curTestbedBuilder;
            if (!existingTestbed) {
                assert testbedId != null;
                LOG.debug("Creating Testbed "+testbedId);
                // For example, a categories value of "net,wireless" gives [net, wireless]. A
                // category_ids value of "3,7" gives [3, 7]. The two lists are paired by index
                // further down.
                String categoriesString = DaoCommon.rowString(row, "categories"); // should be something like "cat1,cat_2,test_category 3"
                List<String> categoryNames;
                if (categoriesString==null || categoriesString.trim().isEmpty())
                    categoryNames = Collections.emptyList();
                else {
                    String[] cats = categoriesString.split(",");
                    categoryNames = Arrays.asList(cats);
                }


                String categoryIdsString = DaoCommon.rowString(row, "category_ids"); // should be something like "1,2,3"
                List<Integer> categoryIds;
                // Integer.parseInt throws NumberFormatException on any element that is not an
                // integer, which aborts the query.
                if (categoryIdsString==null || categoryIdsString.trim().isEmpty())
                    categoryIds = Collections.emptyList();
                else {
                    String[] catIds = categoryIdsString.split(",");
                    categoryIds = new ArrayList<>();
                    for (String catIdStr: catIds)
                        categoryIds.add(Integer.parseInt(catIdStr));
                }


                // An unparseable geni_href is only logged, and geniHref stays null. The testbed is
                // still returned.
                URI geniUrl = null;
                String geniHrefString = DaoCommon.rowString(row, "geni_href");
                if (geniHrefString != null && !geniHrefString.trim().isEmpty()) {
                    try {
                        geniUrl = new URI(geniHrefString);
                    } catch (URISyntaxException e) {
                        LOG.error("geni_href for testbed \"" + DaoCommon.rowString(row, "id") + "\" is \"" + geniHrefString + "\", "
                                + "which does not parse as a URI");
                    }
                }
                // Federations arrive as ids only. Their builders get URIs before create(), because
                // only the created Federation objects are stored on the testbed.
                List<FederationBuilder> federationBuilders = idToFederationBuilder(DaoCommon.rowStringArray(row, "testbed$federation_ids_csv"));
                //inject uri into federationBuilders
                if (uriAdder != null && federationBuilders != null)
                    for (FederationBuilder federationBuilder: federationBuilders)
                        uriAdder.setBuilderUri(federationBuilder, true);
                List<Federation> federations = federationBuilders == null ? null :
                      federationBuilders.stream().map(FederationBuilder::create).collect(Collectors.toList());
                // Every testbed column is set here, once, from the first row of the testbed. The
                // default server is an id-only ServerBuilder, or null when default_server_id is
                // NULL. Malformed JSON in the two JSON columns throws a 500
                // WebApplicationException.
                curTestbedBuilder = new TestbedBuilder()
                      .setId(DaoCommon.rowString(row, "id"))
                      .setLongName(DaoCommon.rowString(row, "long_name"))
                      .setInterfaceUrl(DaoCommon.rowString(row, "iface_url"))
                      .setPingHost(DaoCommon.rowString(row, "ping_host"))
                      .setInfoUrl(DaoCommon.rowString(row, "info_url"))
                      .setHelpUrl(DaoCommon.rowString(row, "help_url"))
                      .setDefaultComponentManagerUrn(DaoCommon.rowString(row, "default_urn"))
                      .setOtrsName(DaoCommon.rowString(row, "otrs_name"))
                      .setDescription(DaoCommon.rowString(row, "description"))
                      .setGeniId(DaoCommon.rowString(row, "geni_id"))
                      .setAllowLinks(DaoCommon.rowBoolean(row, "allow_links"))
                      .setColor(DaoCommon.rowString(row, "color"))
                      .setLogo(DaoCommon.rowString(row, "logo"))
                      .setNodesLocationVisualisationCoordinatesUrl(DaoCommon.rowString(row, "nodes_location_visualisation_coordinates_url"))
                      .setNodesLocationVisualisationImageUrl(DaoCommon.rowString(row, "nodes_location_visualisation_image_url"))
                      .setTechnicalContactEmails(DaoCommon.rowStringArray(row, "testbed$technical_contact_emails_csv"))
                      .setPrimaryContactEmails(DaoCommon.rowStringArray(row, "testbed$primary_contact_emails_csv"))
                      .setGdprContactEmails(DaoCommon.rowStringArray(row, "testbed$gdpr_contact_emails_csv"))
                      .setTestbedAdminUrns(DaoCommon.rowGeniUrnArray(row, "testbed$testbed_admin_urns_csv"))
                      .setSoftware(DaoCommon.rowStringArray(row, "testbed$software_csv"))
                      .setNotes(DaoCommon.rowString(row, "notes"))
                      .setF4fFederationStatus(federationStatusFromJsonString(DaoCommon.rowString(row, "f4f_federation_status_json_text")))
                      .setGdprInfo(gdprInfoFromJsonString(DaoCommon.rowString(row, "gdpr_info_json_text")))
                      .setFederations(federations)
                      .setGeniHref(geniUrl)
                      .setDefaultServerBuilder(idToServerBuilder(DaoCommon.rowInteger(row, "default_server_id")))
                ;
                // The builder is registered by testbed id before its categories, proxy and servers
                // are attached. Later rows for the same testbed therefore find this same instance.
                testbedBuildersById.put(testbedId, curTestbedBuilder);
                // inject uri into builder
                if (uriAdder != null)
                    uriAdder.setBuilderUri(curTestbedBuilder, true);
                // The pairing by index relies on category_ids and categories listing the same
                // categories in the same order. For example, ids [3, 7] with names [net, wireless]
                // give the pairs (3, net) and (7, wireless).
                assert categoryIds.size() == categoryNames.size();
                for (int i=0; i<categoryNames.size(); i++) {
                    TestbedCategoryBuilder testbedCategoryBuilder = new TestbedCategoryBuilder();
                    testbedCategoryBuilder.setId(categoryIds.get(i));
                    testbedCategoryBuilder.setName(categoryNames.get(i));
                    // inject uri into builder
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(testbedCategoryBuilder, true);

                    // Each category builder gets its URI before create(), since only the created
                    // object is added to the testbed.
                    curTestbedBuilder = curTestbedBuilder.addCategory(testbedCategoryBuilder.create());
                }
                // A testbed without categories gets an explicit empty list.
                if (categoryIds.isEmpty()) curTestbedBuilder.setCategories(Collections.emptyList());

                // The proxy join follows t.proxy_id, so every row of a testbed carries the same
                // proxy columns. That allows the proxy to be built once, on the first row, as a
                // one-element list. NULL proxy$id means the testbed has no proxy.
                if (row.containsKey("proxy$id") && row.get("proxy$id") != null) {
                    ProxyBuilder proxyBuilder = new ProxyBuilder();
                    proxyBuilder.setId(DaoCommon.rowInteger(row, "proxy$id"));
                    proxyBuilder.setName(DaoCommon.rowString(row, "proxy$name"));
                    proxyBuilder.setType(DaoCommon.rowString(row, "proxy$type"));
                    proxyBuilder.setHostname(DaoCommon.rowString(row, "proxy$hostname"));
                    proxyBuilder.setPortRange(DaoCommon.rowString(row, "proxy$port_range"));
                    proxyBuilder.setHostKey(DaoCommon.rowString(row, "proxy$host_key"));
                    proxyBuilder.setUsernamePattern(DaoCommon.rowString(row, "proxy$username_pattern"));
                    // inject uri into builder
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(proxyBuilder, true);
                    curTestbedBuilder.setProxyBuilders(Arrays.asList(proxyBuilder));
                }

                // store the new testbed in organisation  (to build organisation-testbed tree while iterating over single query)
                if (DaoCommon.rowString(row, "organisation$id") == null) {
                    // this testbed has no organisation, remember in special list
                    LOG.debug("Testbed " + testbedId + " has no Organisation");
                    noOrganisationTestbedBuilders.add(curTestbedBuilder);
                } else {
                    // organization ID not null

                    OrganisationBuilder organisationBuilder = organisationBuildersById.get(organisationId);
                    if (organisationBuilder == null) {
                        LOG.debug("Creating Organisation " + organisationId);
                        organisationBuilder = new OrganisationBuilder();
                        organisationBuilder.setId(DaoCommon.rowString(row, "organisation$id"));
                        // In shallow mode the organisation columns beyond the id are not selected,
                        // so only the id is set.
                        if (deep) { // full org builder, otherwise only the id
                            organisationBuilder.setName(DaoCommon.rowString(row, "organisation$name"));
                            organisationBuilder.setLogoUrl(DaoCommon.rowString(row, "organisation$logo_url"));
                            organisationBuilder.setSiteUrl(DaoCommon.rowString(row, "organisation$site_url"));
                            organisationBuilder.setLocation(DaoCommon.toLocation(DaoCommon.rowString(row, "organisation$coordinates")));
                            organisationBuilder.setTechnicalContactEmails(DaoCommon.rowStringArray(row, "organisation$technical_contact_emails_csv"));
                        }
                        organisationBuildersById.put(organisationId, organisationBuilder);

                        // inject uri into builder
                        if (uriAdder != null)
                            uriAdder.setBuilderUri(organisationBuilder, true);
                    }
                    LOG.debug("Adding Testbed " + testbedId + " to Organisation " + organisationId);
                    // The testbed is attached to its organisation builder here. The Organisation
                    // object itself is created only after all rows are read, so it includes every
                    // testbed of that organisation.
                    organisationBuilder.addTestbedBuilder(curTestbedBuilder);
                }
            } else {
                // testbed already known
                curTestbedBuilder = testbedBuildersById.get(testbedId);
                assert curTestbedBuilder != null;
            }

            ServerBuilder curServerBuilder;
            // A NULL server id means the LEFT JOIN found no server for this testbed.
            if (serverId != null) {
                assert testbedId != null : "server "+serverId+" without testbed";
                assert curTestbedBuilder != null : "testbed without builder for server "+serverId+" testbed "+testbedId;
                //store new server in previous testbed
                if (!existingServer) {
                    LOG.debug("Creating Server "+serverId);
                    curServerBuilder = new ServerBuilder();
                    curServerBuilder.setId(DaoCommon.rowInteger(row, "server$id"));
                    curServerBuilder.setBaseUrl(DaoCommon.rowString(row, "server$base_url"));
                    // Deep mode only. scs and user_auth are integer arrays turned into ID_ONLY
                    // Service objects. default_am becomes an id-only ServiceBuilder, which takes
                    // precedence over the Geni.AM fallback below.
                    if (deep) { // full ServerBuilder, otherwise only id and base url
                        curServerBuilder.setName(DaoCommon.rowString(row, "server$name"));
                        curServerBuilder.setAllowedCertificateAlias(DaoCommon.rowString(row, "server$allowed_certificate_alias"));
                        curServerBuilder.setCertificateChain(DaoCommon.rowString(row, "server$certificate_chain"));
                        curServerBuilder.setLocation(DaoCommon.toLocation(DaoCommon.rowString(row, "server$coordinates")));
                        curServerBuilder.setServerType(DaoCommon.rowString(row, "server$server_type"));
                        curServerBuilder.setUrnTld(DaoCommon.rowString(row, "server$urn_tld"));
                        curServerBuilder.setFlags(DaoCommon.rowStringArray(row, "server$flags"));
                        curServerBuilder.setScs(idToService(DaoCommon.rowIntegerArray(row, "server$scs")));
                        curServerBuilder.setUserAuth(idToService(DaoCommon.rowIntegerArray(row, "server$user_auth")));
                        curServerBuilder.setDefaultScs(idToService(DaoCommon.rowInteger(row, "server$default_scs")));
                        curServerBuilder.setDefaultUserAuth(idToService(DaoCommon.rowInteger(row, "server$default_user_auth")));
                        curServerBuilder.setDefaultComponentManagerUrn(DaoCommon.rowString(row, "server$default_urn"));
                        curServerBuilder.setDefaultAMServiceBuilder(idToServiceBuilder(DaoCommon.rowInteger(row, "server$default_am")));
                    }
                    serverBuildersById.put(serverId, curServerBuilder);
                    // inject uri into builder
                    if (uriAdder != null)
                        uriAdder.setUriRecursive(curServerBuilder, true);

                    // If default_server_id was NULL and no default server object is set, the first
                    // server seen becomes the default. For example, for servers 4 and 9 this is
                    // whichever row arrives first, and the SQL has no ORDER BY.
                    curTestbedBuilder.addServerBuilder(curServerBuilder);
                    //set current default server if none yet known
                    if (curTestbedBuilder.getDefaultServerBuilder() == null && curTestbedBuilder.getDefaultServer() == null) {
                        curTestbedBuilder.setDefaultServerBuilder(curServerBuilder);
                    }
                } else {
                    curServerBuilder = serverBuildersById.get(serverId);
                    assert curServerBuilder != null;
                }
            } else {
                // The service join is on serve.id, so a service cannot appear without a server.
                curServerBuilder = null;
                assert serviceId == null : "service "+serviceId+" without server";
            }

            // Services are selected only in deep mode. A NULL service id means the server has no
            // services.
            if (deep && serviceId != null) {
                assert serverId != null : "service "+serviceId+" without server";
                assert curServerBuilder != null : "server without builder for service "+serviceId+" server "+serverId;
                if (!existingService) {
                    LOG.debug("Creating Service "+serviceId);
                    ServiceBuilder curServiceBuilder = new ServiceBuilder();
                    curServiceBuilder.setId(DaoCommon.rowInteger(row, "service$id"));
                    curServiceBuilder.setApi(DaoCommon.rowString(row, "service$api"));
                    curServiceBuilder.setApiVersion(DaoCommon.rowString(row, "service$api_version"));
                    curServiceBuilder.setUrn(DaoCommon.rowString(row, "service$urn"));
                    curServiceBuilder.setUrl(DaoCommon.rowString(row, "service$url"));
                    // inject uri into builder
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(curServiceBuilder, true);

                    // For services whose api equals Geni.AM, ignoring case, two defaults are
                    // filled in. The service URN becomes the server's component manager URN if the
                    // server has none. The service becomes the default AM if the server has none.
                    // For example, with default_am NULL and AM services 11 and 12, service 11 wins
                    // only if its row comes first.
                    if (curServiceBuilder.getApi() != null && curServiceBuilder.getApi().equalsIgnoreCase("Geni.AM")) {
                        if (curServiceBuilder.getUrn() != null && curServerBuilder.getDefaultComponentManagerUrn() == null)
                            curServerBuilder.setDefaultComponentManagerUrn(curServiceBuilder.getUrn());
                        // if no server.default am is set in db, pick first AM service as default
                        if (curServerBuilder.getDefaultAMService() == null && curServerBuilder.getDefaultAMServiceBuilder() == null)
                            curServerBuilder.setDefaultAMServiceBuilder(curServiceBuilder);
                    }
                    // A service is added to its server only on first sight.
                    serviceBuildersById.put(serviceId, curServiceBuilder);
                    curServerBuilder.addServiceBuilder(curServiceBuilder);
                } else {
                    // Each service row joins exactly one server through servi.server_id, and each
                    // server joins one testbed through serve.testbed_id. A service id should
                    // therefore appear in at most one row. A repeat is logged and nothing is
                    // added.
                    ServiceBuilder curServiceBuilder = serviceBuildersById.get(serviceId);
                    assert curServiceBuilder != null;
                    LOG.error("In the current query, you should never have 2 rows with the same service!");
                    assert false : "In the current query, you should never have 2 rows with the same service!";
                }
            }
        } // end iterating over all rows

        // Testbeds with an organisation come first, grouped by organisation in HashMap iteration
        // order. Testbeds without an organisation follow, in row order.
        List<TestbedBuilder> res = new ArrayList<>();
        //collect all testbeds under their organisation
        for (OrganisationBuilder organisationBuilder: organisationBuildersById.values()) {
            // Each organisation is created once, and that same Organisation object is set on every
            // one of its testbeds.
            Organisation organisation = organisationBuilder.create();
            assert organisationBuilder.getTestbedBuilders() != null;
            for (TestbedBuilder testbedBuilder: organisationBuilder.getTestbedBuilders()) {
                testbedBuilder.setOrganisation(organisation);
                res.add(testbedBuilder);
            }
        }
        for (TestbedBuilder testbedBuilder: noOrganisationTestbedBuilders) {
            res.add(testbedBuilder);
        }
        // The handle is closed before returning. The builders are returned as builders, and
        // callers call create themselves.
        handle.close();
        return res;
    }

    /**
     * Shared by all instances. FAIL_ON_UNKNOWN_PROPERTIES makes any stored JSON field that the
     * target class lacks a parse error, which surfaces as a 500. It is configured in the static
     * initialiser, before any use.
     */
    private static final ObjectMapper MAPPER;
    static {
        MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    /**
     * A NULL column maps to null. JsonProcessingException is a subclass of IOException, so it must
     * be caught first. Its message includes the offending JSON text, unlike the plain IOException
     * message.
     */
    private F4FFederationStatus federationStatusFromJsonString(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, F4FFederationStatus.class);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException(
                  "Error converting F4FFederationStatus from JSON \""+json+"\"", e,
                  Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new WebApplicationException(
                  "IOException converting F4FFederationStatus from JSON", e,
                  Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Works the same way as federationStatusFromJsonString, but for the gdpr_info column and the
     * GDPRInfo class.
     */
    private GDPRInfo gdprInfoFromJsonString(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, GDPRInfo.class);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException(
                  "Error converting GDPRInfo from JSON \""+json+"\"", e,
                  Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new WebApplicationException(
                  "IOException converting GDPRInfo from JSON", e,
                  Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    private static List<Federation> idToFederation(List<String> federationIds) {
        if (federationIds == null)
            return null;
        return federationIds.stream()
              .map(TestbedDao::idToFederation)
              .collect(Collectors.toList());
    }

    /**
     * A null list gives null rather than an empty list. Each id becomes a builder carrying only
     * that id.
     */
    private static List<FederationBuilder> idToFederationBuilder(List<String> federationIds) {
        if (federationIds == null)
            return null;
        return federationIds.stream()
              .map(TestbedDao::idToFederationBuilder)
              .collect(Collectors.toList());
    }

    /**
     * A null list gives null. Each element becomes an ID_ONLY Service, and a null element stays
     * null.
     */
    private static List<Service> idToService(List<Integer> serviceIds) {
        if (serviceIds == null)
            return null;
        return serviceIds.stream()
              .map(TestbedDao::idToService)
              .collect(Collectors.toList());
    }
    /**
     * Produces a Service carrying only its id, with ID_ONLY minimization, for references such as
     * scs and user_auth.
     */
    private static Service idToService(Integer serviceId) {
        if (serviceId == null)
            return null;
        return new ServiceBuilder()
              .setId(serviceId)
              .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
    private static Federation idToFederation(String federationId) {
        if (federationId == null)
            return null;
        return new FederationBuilder()
                     .setId(federationId)
                     .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
    }
    /**
     * Returns a builder rather than a created Federation, so that query can inject its URI before
     * create().
     */
    private static FederationBuilder idToFederationBuilder(String federationId) {
        if (federationId == null)
            return null;
        return new FederationBuilder()
              .setId(federationId);
    }
    /**
     * Returns an id-only builder for server$default_am, or null when the column is NULL. A null
     * result leaves the default AM open for the Geni.AM fallback.
     */
    private static ServiceBuilder idToServiceBuilder(Integer serviceId) {
        if (serviceId == null)
            return null;
        return new ServiceBuilder()
              .setId(serviceId);
    }
    /**
     * Returns an id-only builder for default_server_id. A null result lets query pick the first
     * joined server as the default instead.
     */
    private static ServerBuilder idToServerBuilder(Integer serverId) {
        if (serverId == null)
            return null;
        return new ServerBuilder()
              .setId(serverId);
    }
}
