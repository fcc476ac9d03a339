/*
 * Serves testbed records as JSON under /testbed: create, update, read by id, search, read or
 * replace a testbed's categories and federations, and a delete call that is always refused. Reads
 * go through an in-memory LoadingCache keyed by CacheKey, whose loader runs the DAO queries. Write
 * calls first require ADMIN access, change the data through the DAOs, then clear this cache (and
 * the shared federation cache when federation links change) and re-read the result. Before output,
 * contact emails are munged for callers without CREATE_TASK_AND_RESULT access, searches are
 * trimmed down unless full data is asked for, and every result is minimized into Testbed objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;
import jersey.repackaged.com.google.common.util.concurrent.UncheckedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD + search interface for Testbed objects
 */

@Path("/testbed")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class TestbedResource {

    private static final Logger LOG = LoggerFactory.getLogger(TestbedResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Used both for the cache loader queries and for direct inserts and updates in create and
     * update.
     */
    private final TestbedDao testbedDao;
    /**
     * Stores the links between a testbed and its federations; each write here is followed by
     * clearing the shared federation cache.
     */
    private final FederationTestbedMappingDao ftMappingDao;
    private final TestbedCategoryDao testbedCategoryDao;
    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final OrganisationDao organisationDao;
    private final ProxyDao proxyDao;
    /**
     * Provides the URI tool passed to every testbedDao.query call, the JSON-LD metadata used to
     * turn URIs into IDs, and the access checks.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    /**
     * Not final and not set by the constructor: setSharedResourceCache must be called before
     * update, updateFederations or create reach a federation change, since those paths dereference
     * it.
     */
    private SharedResourceCache sharedResourceCache;

    /**
     * Key used for @cache
     * Not used by outside world, so no JSON annotations needed.
     */
    private static class CacheKey {
        /**
         * Kept untrimmed, unlike the four search fields, so " x" and "x" are different keys; a
         * blank id still becomes null.
         */
        private final String id;
        private final String categories;
        private final String geniNames;
        private final String ids;
        private final String urns;

        /**
         * Blank values are turned into null, so a missing query parameter and an empty one (for
         * example "?urn=") produce equal keys and share one cache entry. The assert, checked only
         * when assertions are enabled, rejects a key that has both an id and a search field.
         */
        private CacheKey(String id, String categories, String geniNames, String ids, String urns) {
            // we strip leading and trailing whitespace here, and turn all empty strings to null.
            this.id = isNotNullOrEmptyString(id)?id:null;
            this.categories = isNotNullOrEmptyString(categories)?categories.trim():null;
            this.geniNames = isNotNullOrEmptyString(geniNames)?geniNames.trim():null;
            this.ids = isNotNullOrEmptyString(ids)?ids.trim():null;
            this.urns = isNotNullOrEmptyString(urns)?urns.trim():null;

            // Computed from the raw arguments, not the trimmed fields, but a blank value counts as
            // empty in both cases, so the result is the same.
            boolean isSearch = isNotNullOrEmptyString(categories) || isNotNullOrEmptyString(geniNames) || isNotNullOrEmptyString(ids) || isNotNullOrEmptyString(urns);
            boolean isDirect = isNotNullOrEmptyString(id);
            assert !(isDirect && isSearch) : "isDirect=" + isDirect + " && isSearch=" + isSearch + " is not allowed";
        }

        public String getId() {
            return id;
        }

        public String getCategories() {
            return categories;
        }

        public String getGeniNames() {
            return geniNames;
        }

        public String getIds() {
            return ids;
        }

        public String getUrns() {
            return urns;
        }

        /**
         * True exactly when a non-blank id was given, because the constructor stores null for a
         * blank id.
         */
        public boolean isFindSingle() {
            return id!=null;
        }

        /**
         * Because of the !isDirect term, this is true for every key without an id, including the
         * find-all key; so a key is either find-single or multi-search, never neither.
         */
        public boolean isMultiSearch() {
            boolean isSearch = isNotNullOrEmptyString(categories) || isNotNullOrEmptyString(geniNames) || isNotNullOrEmptyString(ids) || isNotNullOrEmptyString(urns);
            boolean isDirect = isNotNullOrEmptyString(id);
            return isSearch || (!isDirect) || isFindAll();
        }

        /**
         * All five fields blank; such a key is also multi-search, so the loader sends it down the
         * search branch.
         */
        public boolean isFindAll() {
            return isNullOrEmptyString(categories) && isNullOrEmptyString(geniNames)
                    && isNullOrEmptyString(ids) && isNullOrEmptyString(urns) && isNullOrEmptyString(id);
        }

        /**
         * Treats whitespace-only strings as empty, e.g. "  " gives true.
         */
        public static boolean isNullOrEmptyString(String val) {
            return val == null || val.trim().isEmpty();
        }
        public static boolean isNotNullOrEmptyString(String val) {
            return val != null && !val.trim().isEmpty();
        }

        /**
         * Null-safe comparison of all five fields, needed so the LoadingCache finds an existing
         * entry for an equal request.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (id != null ? !id.equals(cacheKey.id) : cacheKey.id != null) return false;
            if (categories != null ? !categories.equals(cacheKey.categories) : cacheKey.categories != null)
                return false;
            if (geniNames != null ? !geniNames.equals(cacheKey.geniNames) : cacheKey.geniNames != null) return false;
            if (ids != null ? !ids.equals(cacheKey.ids) : cacheKey.ids != null) return false;
            return urns != null ? urns.equals(cacheKey.urns) : cacheKey.urns == null;

        }

        /**
         * Uses the same five fields as equals, with null counting as 0. Example: a key with only
         * id "a" gives 97, then 97*31, and so on through four more steps, ending at 97*31^4 =
         * 89581537.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (categories != null ? categories.hashCode() : 0);
            result = 31 * result + (geniNames != null ? geniNames.hashCode() : 0);
            result = 31 * result + (ids != null ? ids.hashCode() : 0);
            result = 31 * result + (urns != null ? urns.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "CacheKey{" +
                    "id='" + id + '\'' +
                    ", categories='" + categories + '\'' +
                    ", geniNames='" + geniNames + '\'' +
                    ", ids='" + ids + '\'' +
                    ", urns='" + urns + '\'' +
                    '}';
        }
    }
    /**
     * Holds at most 100 keys and drops each entry 10 minutes after it was loaded. The stored
     * builders are shared by all later callers, so the read paths copy a builder before changing
     * it (see stripEmails and stripDataFromSearchResult).
     */
    LoadingCache<CacheKey, List<TestbedBuilder>> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(100)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .build(
                            new CacheLoader<CacheKey, List<TestbedBuilder>>() {
                                /**
                                 * @param cacheKey describes a single lookup by ID, a search, or a request for all testbeds
                                 * @return Object to store in cache
                                 */
                                @Override
                                public List<TestbedBuilder> load(CacheKey cacheKey) {

                                    // A single lookup is wrapped in a one-element list so that all
                                    // entries share one value type. uncachedGet throws instead of
                                    // returning null for a missing testbed, so the exception
                                    // reaches the caller wrapped by the cache.
                                    if (cacheKey.isFindSingle()) {
                                        TestbedBuilder res = uncachedGet(cacheKey.getId());
                                        return res == null ? null : Collections.singletonList(res);
                                    } else if (cacheKey.isMultiSearch()) {
                                        // Also reached by the find-all key, since isMultiSearch is
                                        // true for any key without an id; uncachedSearch then
                                        // falls back to uncachedAll.
                                        return TestbedResource.this.uncachedSearch(cacheKey.getCategories(), cacheKey.getGeniNames(), cacheKey.getIds(), cacheKey.getUrns());
                                    } else if (cacheKey.isFindAll()) {
                                        return uncachedAll();
                                    } else {
                                        // Only reachable if a key is neither find-single nor
                                        // multi-search, which the current predicates never
                                        // produce.
                                        throw new RuntimeException("Implementation error, CacheKey not handled: " + cacheKey);
                                    }
                                }
                            });

    /**
     * The loop collects every key without an id, and invalidateAll() then removes every entry
     * anyway. So after this call the cache is empty, and the next read of any testbed or search
     * goes back to the DAO.
     */
    public void invalidateSearchCache() {

        List<CacheKey> toInvalidate = new ArrayList<>();
        for (CacheKey key : cache.asMap().keySet()) {
            if (!key.isMultiSearch() && !key.isFindAll())
                continue; // not for us.
            toInvalidate.add(key);
        }
        cache.invalidateAll(toInvalidate);
        cache.invalidateAll(); // also drops the single testbed entries
    }

    /**
     * Queries with no filters and no id; the final true asks for full objects, matching what the
     * other cached loads store.
     */
    public List<TestbedBuilder> uncachedAll() {
        return testbedDao.query(configuration.getUriTool(),
                null, null,
                null, null, null, true);
    }

    /**
     * This is the "Search"
     * @param categories category names
     * @param geniNames geni names
     * @param ids testbed IDs
     * @param urns URNs
     * @return list of results
     */
    public List<TestbedBuilder> uncachedSearch(String categories, String geniNames, String ids, String urns) {
        // Happens for the find-all key, because the loader routes it here; the warning is logged
        // and the unfiltered list is returned.
        if (!CacheKey.isNotNullOrEmptyString(categories)
                && !CacheKey.isNotNullOrEmptyString(geniNames)
                && !CacheKey.isNotNullOrEmptyString(ids)
                && !CacheKey.isNotNullOrEmptyString(urns)) {
            LOG.warn("uncachedSearch called with all empty parameters");
            return uncachedAll();
        }

        // Each comma-separated parameter string is passed through ResourceCommon.parseArg before
        // the query; the id slot stays null, so a search never filters on testbed ID.
        @SuppressWarnings("UnnecessaryLocalVariable") List<TestbedBuilder> res = testbedDao.query(configuration.getUriTool(),
                ResourceCommon.parseArg(categories),
                ResourceCommon.parseArg(geniNames),
                ResourceCommon.parseArg(ids),
                ResourceCommon.parseArg(urns),
                null /* do not allow search on ID */,
                true); // full objects
        return res;
    }

    /**
     * Returns exactly one builder or throws: null from the DAO gives a 500, no match gives
     * NotFoundException, and more than one match gives a 500. get and getUncheckedSingle rely on
     * the NotFoundException to produce a 404.
     */
    public TestbedBuilder uncachedGet(@NotNull String id) {
        List<TestbedBuilder> resList = testbedDao.query(configuration.getUriTool(),
                null, null, null, null, id, true);
        if (resList == null) // this wouldn't be good
            throw new WebApplicationException("Internal error: Null while searching Testbed with ID " + id + ". resList == null", Response.Status.INTERNAL_SERVER_ERROR);
        else if (resList.isEmpty())
            throw new NotFoundException("There is no object with id=" + id);
        else if (resList.size() != 1) // this wouldn't be good either.
            throw new WebApplicationException("Internal error: Multiple Testbeds found while searching Testbed with ID " + id + ". resList.size()==" + resList.size(), Response.Status.INTERNAL_SERVER_ERROR);
        return resList.get(0);

    }


    /**
     * Takes all DAOs and the configuration; the shared resource cache is supplied afterwards
     * through setSharedResourceCache.
     */
    public TestbedResource(TestbedDao testbedDao, TestbedCategoryDao testbedCategoryDao, ServerDao serverDao, ServiceDao serviceDao, OrganisationDao organisationDao, ProxyDao proxyDao, FederationTestbedMappingDao ftMappingDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedDao = testbedDao;
        this.testbedCategoryDao = testbedCategoryDao;
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.organisationDao = organisationDao;
        this.proxyDao = proxyDao;
        this.ftMappingDao = ftMappingDao;
        this.configuration = configuration;
    }

    public void setSharedResourceCache(SharedResourceCache sharedResourceCache) {
        this.sharedResourceCache = sharedResourceCache;
    }

    /**
     * Replaces the stored testbed with the given body after admin access is checked. The ID in the
     * body must equal the path ID, servers must be absent (400), and proxies must be absent (501).
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Testbed update(@NotNull @PathParam("id") String id, Testbed testbed, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (testbed.getId() == null || !testbed.getId().equals(id)) {
            throw new WebApplicationException("ID of provided Testbed differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }

        if (testbed.getServers() != null) {
            throw new WebApplicationException("You may not specify servers in a Testbed update request", Response.Status.BAD_REQUEST);
        }
        if (testbed.getProxies() != null) {
            throw new WebApplicationException("Testbed update does not yet implement editing proxies", Response.Status.NOT_IMPLEMENTED);
        }
        // The testbed row is written before the federation and category links, and the link lists
        // are only replaced when the body includes them; a null list leaves the stored links
        // unchanged.
        testbedDao.update(testbed);

        if (testbed.getFederations() != null) {
            ftMappingDao.updateFederationsForTestbed(testbed.getId(), testbed.getFederations().
                    stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
            // The federation cache is cleared here because federation data also reflects these
            // links.
            sharedResourceCache.getFederationCache().invalidateFull();
        }
        if (testbed.getCategories() != null) {
            testbedCategoryDao.setCategoryIdsForTestbed(testbed.getId(), testbed.getCategories()
                    .stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
        }

        // Must come before the get call below, or get would return the old cached builder.
        invalidateSearchCache();

        // Reads back through the cache, which was just cleared, so the result reflects the stored
        // data; embed is false, so linked objects appear as minimal link IDs.
        return get(id, false, request);
    }

    @PUT
    @Path("{id}/categories")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<URI> updateCategories(@NotNull @PathParam("id") String testbedId, @NotNull List<URI> newCategories, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (newCategories == null)
            throw new WebApplicationException("must provide list of new categories", Response.Status.BAD_REQUEST);

        // Each URI is turned into an ID by the JSON-LD metadata, and that ID is cast to Integer. A
        // URI whose ID is not an Integer fails with a ClassCastException before any link is
        // changed.
        List<Integer> newCategoryIds = newCategories
                .stream()
                .map(u -> (Integer) configuration.getJsonLdObjectsMetaData().getIdFromUri(u))
                .collect(Collectors.toList());
        testbedCategoryDao.setCategoryIdsForTestbed(testbedId, newCategoryIds);

        invalidateSearchCache();

        // Returns the stored categories as read back through the freshly cleared cache, not the
        // request body.
        return getCategories(testbedId, request);
    }

    /** cache.getUnchecked, with the NotFoundException of uncachedGet unwrapped, as get(...) does. */
    private List<TestbedBuilder> getUncheckedSingle(CacheKey key) {
        // cache.getUnchecked wraps exceptions thrown by the loader, so a missing testbed would
        // otherwise reach JAX-RS as an UncheckedExecutionException instead of a 404. Only a
        // NotFoundException cause is unwrapped; anything else is rethrown as is.
        try {
            return cache.getUnchecked(key);
        } catch (UncheckedExecutionException e) {
            if (e.getCause() instanceof NotFoundException)
                throw (NotFoundException) e.getCause();
            throw e;
        }
    }

    @GET
    @Path("{id}/categories")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<URI> getCategories(@NotNull @PathParam("id") String testbedId, @Context HttpServletRequest request) {
        // A key with only an id takes the loader's single-lookup path; the asserts document that
        // routing.
        CacheKey key = new CacheKey(testbedId, null, null,null,null);
        assert !key.isMultiSearch() && !key.isFindAll();
        assert key.isFindSingle();
        List<TestbedBuilder> testbedBuilders = getUncheckedSingle(key);
        // The single-lookup load throws for a missing testbed, so this empty check is a second
        // guard that gives a 404 with its own message.
        if (testbedBuilders.isEmpty()) {
            throw new WebApplicationException("testbed \"" + testbedId + "\" not found", Response.Status.NOT_FOUND);
        }
        assert testbedBuilders.size() == 1;
        // A testbed without a category list yields an empty JSON array rather than null.
        if (testbedBuilders.get(0).getCategories() == null)
            return Collections.emptyList();
        List<URI> categoryUris = testbedBuilders.get(0).getCategories()
                .stream().map(PrimaryIdObject::getUri).collect(Collectors.toList());
        return categoryUris;
    }

    @PUT
    @Path("{id}/federations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<URI> updateFederations(@NotNull @PathParam("id") String testbedId, @NotNull List<URI> newFederations, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (newFederations == null)
            throw new WebApplicationException("must provide list of federations", Response.Status.BAD_REQUEST);

        // Every URI is converted before the DAO is called, so a bad URI stops the request before
        // any link changes.
        List<String> newFederationIds = newFederations
                .stream()
                .map(u -> (String) configuration.getJsonLdObjectsMetaData().getIdFromUri(u))
                .collect(Collectors.toList());
        ftMappingDao.updateFederationsForTestbed(testbedId, newFederationIds);

        invalidateSearchCache();
        // Cleared after the testbed cache so that both caches reflect the new links before the
        // read-back below.
        sharedResourceCache.getFederationCache().invalidateFull();

        return getFederations(testbedId, request);
    }

    @GET
    @Path("{id}/federations")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<URI> getFederations(@NotNull @PathParam("id") String testbedId, @Context HttpServletRequest request) {
        // Same single-lookup path as getCategories; the federations come from the cached full
        // builder.
        CacheKey key = new CacheKey(testbedId, null, null,null, null);
        assert !key.isMultiSearch() && !key.isFindAll();
        assert key.isFindSingle();
        List<TestbedBuilder> testbedBuilders = getUncheckedSingle(key);
        if (testbedBuilders.isEmpty()) {
            throw new WebApplicationException("testbed \"" + testbedId + "\" not found", Response.Status.NOT_FOUND);
        }
        assert testbedBuilders.size() == 1;
        // A null federation list yields an empty list rather than null.
        if (testbedBuilders.get(0).getFederations() == null)
            return Collections.emptyList();
        List<URI> federationUris = testbedBuilders.get(0).getFederations()
                .stream().map(PrimaryIdObject::getUri).collect(Collectors.toList());
        // Checked only when assertions are enabled; every linked federation is expected to carry a
        // URI.
        assert !federationUris.contains(null);
        return federationUris;
    }


    /**
     * Create new Testbed (and with given data).
     * Embedded Server and Service objects must NOT have an ID, unless forceIds is used (then they must have one).
     * @param newTestbed new testbed
     * @param request http request
     * @param forceIds use the IDs given for embedded Server and Service objects
     * @return the created object
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Testbed create(@NotNull Testbed newTestbed, @Context HttpServletRequest request, @QueryParam("forceIds") boolean forceIds) {
        // All checks run before the testbed is inserted, so a request failing one of them writes
        // no testbed, server or service rows.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The caller must choose the testbed ID; only server and service IDs can be generated.
        if (newTestbed.getId() == null) {
            throw new WebApplicationException("Provided testbed must have an (new and non existing) ID", Response.Status.BAD_REQUEST);
        }
        if (newTestbed.getDefaultServer() != null) {
            throw new WebApplicationException("You may not specify a default server in a create " +
                    "Testbed request (it will be picked automatically if you specify servers to create)", Response.Status.BAD_REQUEST);
        }
        // The default component manager URN may be given only when no servers are sent; with
        // servers it is picked from their services.
        if (newTestbed.getDefaultComponentManagerUrn() != null
                && newTestbed.getServers() != null
                && !newTestbed.getServers().isEmpty()) {
            throw new WebApplicationException("You may not specify a default component manager URN and a list " +
                    "of new servers in a create Testbed request (the default component manager will be picked " +
                    "automatically from the servers)", Response.Status.BAD_REQUEST);
        }
        //this wouldn't be good:
        if (testbedDao.findById(null, newTestbed.getId()) != null) {
            throw new WebApplicationException("A Testbed with that ID (" + newTestbed.getId() + ") " +
                    "already exists.", Response.Status.CONFLICT);
        }
        LOG.debug("Testbed.create: Testbed \""+newTestbed.getId()+"\" does not exist yet.");

        // Only an organisation whose ID is not found is inserted; an existing one is used as it
        // is, without being updated from the request.
        if (newTestbed.getOrganisation() != null) {
            Organisation existingOrganisation = organisationDao.findById(newTestbed.getOrganisation().getId());
            if (existingOrganisation == null) {
                LOG.debug("Testbed.create: Creating organisation \"" + newTestbed.getOrganisation().getId()+"\"");
                organisationDao.insert(newTestbed.getOrganisation());
            }
        }
        // check server + service objects
        if (newTestbed.getServers() != null) {
            // Each embedded server and service must follow the forceIds rule: no ID without
            // forceIds, and an ID with it. Example: forceIds=true and a server with a null ID
            // gives 400.
            for (Server newServer : newTestbed.getServers()) {
                if (newServer.getId() != null && !forceIds)
                    throw new WebApplicationException("You may not specify an ID for an embedded Server in a create " +
                            "Testbed request (server ID's are created automatically)", Response.Status.BAD_REQUEST);
                if (newServer.getId() == null && forceIds)
                    throw new WebApplicationException("You must specify an ID for an embedded Server in a create " +
                            "Testbed request if you use forceIds", Response.Status.BAD_REQUEST);
                // The default AM service is chosen by the service loop further down, so one given
                // in the request is rejected.
                if (newServer.getDefaultAMService() != null) {
                    throw new WebApplicationException("You may not specify a default AM service in a Server " +
                            "in a create Testbed request (will be picked automatically)", Response.Status.BAD_REQUEST);
                }
                if (newServer.getDefaultComponentManagerUrn() != null
                        && newServer.getServices() != null
                        && !newServer.getServices().isEmpty()) {
                    throw new WebApplicationException("You may not specify a default component manager URN for a Server with services " +
                            "in a create Testbed request (will be picked automatically)", Response.Status.BAD_REQUEST);
                }
                if (newServer.getServices() != null) {
                    for (Service newService : newServer.getServices()) {
                        if (newService.getId() != null && !forceIds)
                            throw new WebApplicationException("You may not specify an ID for an embedded Service in a create " +
                                    "Testbed request (server and service ID's are created automatically)", Response.Status.BAD_REQUEST);
                        if (newService.getId() == null && forceIds)
                            throw new WebApplicationException("You must specify an ID for an embedded Service in a create " +
                                    "Testbed request if you use forceIds", Response.Status.BAD_REQUEST);
                    }
                }
            }
            LOG.debug("Testbed.create: Servers and Services check passed");
        }
        // check categories
        if (newTestbed.getCategories() != null && !newTestbed.getCategories().isEmpty()) {
            for (TestbedCategory cat : newTestbed.getCategories()) {
                if (cat.getName() == null)
                    throw new WebApplicationException("You must specify a name for an embedded TestbedCategory", Response.Status.BAD_REQUEST);
            }
            LOG.debug("Testbed.create: TestbedCategory check passed");
        }

        // Now Testbed is ok, we will create it.

        LOG.debug("Testbed.create: Creating Testbed \""+newTestbed.getId()+"\".");

        // Inserted before the servers because each server row refers to its testbed; defaults,
        // proxies and servers are added afterwards by the update at the end.
        testbedDao.insert(newTestbed);

        if (newTestbed.getCategories() != null && !newTestbed.getCategories().isEmpty()) {
            for (TestbedCategory cat : newTestbed.getCategories()) {
                LOG.debug("Testbed.create: Adding testbed to category \""+cat.getName()+"\".");
                // The third argument true is passed for every category in this loop.
                testbedCategoryDao.addTestbedToCategory(newTestbed.getId(), cat.getName(), true);
            }
        }

        // Copy used to collect the default server, default component manager URN and proxy
        // settings, written back with a single testbedDao.update below.
        TestbedBuilder testbedWithDefaults = new TestbedBuilder(newTestbed);

        if (newTestbed.getServers() != null) {
            for (Server newServer : newTestbed.getServers()) {
                // The server is first inserted without services and with its testbed set; services
                // need the server's ID, which only exists after this insert.
                ServerBuilder newServerBuilder = new ServerBuilder(newServer);
                newServerBuilder.setTestbed(newTestbed);
                newServerBuilder.setServices(null);
                // With forceIds the DAO must keep the requested ID; any other ID returned gives a
                // 500.
                Integer createdServerId = forceIds ? serverDao.insertWithForcedId(newServerBuilder.create()) : serverDao.insert(newServerBuilder.create());
                if (forceIds && !createdServerId.equals(newServerBuilder.getId()))
                    throw new WebApplicationException("Something went wrong. Server should have forced ID "+newServerBuilder.getId()+" but has ID "+createdServerId, Response.Status.INTERNAL_SERVER_ERROR);

                LOG.debug("Testbed.create: Created server " + createdServerId);
                newServerBuilder.setId(createdServerId);
                // The testbed is cleared before this builder is embedded in each service, and
                // setTestbedId restores the link before the final server update.
                newServerBuilder.setTestbed(null);

                if (newServer.getServices() != null) {
                    for (Service newService : newServer.getServices()) {
                        ServiceBuilder newServiceBuilder = new ServiceBuilder(newService);
                        newServiceBuilder.setServer(newServerBuilder.create());
                        Integer newServiceId = forceIds? serviceDao.insertWithForcedId(newServiceBuilder.create()) : serviceDao.insert(newServiceBuilder.create());
                        LOG.debug("Testbed.create: Created service " + newServiceId + " api=" + newServiceBuilder.getApi() + " version=" + newServiceBuilder.getApiVersion());
                        if (forceIds && !newServiceId.equals(newServiceBuilder.getId()))
                            throw new WebApplicationException("Something went wrong. Service should have forced ID "+newServiceBuilder.getId()+" but has ID "+newServiceId, Response.Status.INTERNAL_SERVER_ERROR);

                        newServiceBuilder.setId(newServiceId);
                        newServiceBuilder.setServer(null);

                        // The first service's URN becomes the server's default component manager
                        // URN, unless an AM service below replaces it.
                        if (newServerBuilder.getDefaultComponentManagerUrn() == null)  // No default given, we take the new CM urn by default
                            newServerBuilder.setDefaultComponentManagerUrn(newServiceBuilder.getUrn());

                        // The first Geni.AM service becomes the default AM, and any later Geni.AM
                        // with version "3" replaces it. Example: AM v2, AM v3, AM v2 in that order
                        // ends with v3 as default, since the last v2 finds a default set and is
                        // not version 3.
                        if (newServiceBuilder.getApi().equals("Geni.AM")
                                && (newServerBuilder.getDefaultAMServiceBuilder() == null  // No default given, we take any AM in the server.
                                    || newServiceBuilder.getApiVersion().equals("3")       // A "v3" service is preferred to be the default (if there is one)
                                    )) {
                            LOG.debug("Testbed.create: Setting default AM to " + newServiceId);
                            newServerBuilder.setDefaultAMServiceBuilder(newServiceBuilder);
                            // The default component manager URN always follows the chosen default
                            // AM, overriding a URN set earlier from a non-AM service.
                            newServerBuilder.setDefaultComponentManagerUrn(newServiceBuilder.getUrn());
                        }
                    }
                    newServerBuilder.setTestbedId(newTestbed.getId()); // re-add testbed

                    // set defaults for server
                    LOG.debug("Testbed.create: Updating defaults for server "+newServerBuilder.getId());
                    // Writes the defaults chosen in the loop; servers without services skip this
                    // update and keep the values from their insert.
                    serverDao.update(newServerBuilder.create());
                }

                // Overwritten on every pass, so with several servers the last one in the request
                // becomes the testbed's default server and supplies its component manager URN.
                testbedWithDefaults.setDefaultServer(newServerBuilder.create());
                testbedWithDefaults.setDefaultComponentManagerUrn(newServerBuilder.getDefaultComponentManagerUrn());
            }
        }

        // handle proxy
        if (newTestbed.getProxies() != null) {
            // Proxy links are stored through proxyDao.linkTestbedAndProxy, so the proxy objects
            // are cleared from the copy before it is passed to testbedDao.update below.
            testbedWithDefaults.setProxies(null); // remove linked objects from testbed (due to later testbedDao.update(testbedWithDefaults).
            testbedWithDefaults.setProxyBuilders(null);

            // Each proxy is resolved in turn: a given ID is used as is, else a proxy with the same
            // name is reused, else a new one is inserted. A proxy with neither ID nor name gives
            // 400, but earlier proxies in the list are already linked by then.
            for (Proxy proxy : newTestbed.getProxies()) {
                Integer proxyId = proxy.getId();
                if (proxyId == null) {
                    if (proxy.getName() == null)
                        throw new WebApplicationException("You must specify either the name, or the ID of each proxy", Response.Status.BAD_REQUEST);
                    Proxy foundProxy = proxyDao.getByName(proxy.getName());
                    if (foundProxy != null) {
                        assert foundProxy.getId() != null;
                        proxyId = foundProxy.getId();
                        LOG.debug("Testbed.create: Found proxy by name \""+proxy.getName()+"\" id=" + proxyId);
                    }

                    if (proxyId == null) {
                        assert proxy.getName() != null;
                        proxyId = proxyDao.insert(proxy);
                        LOG.debug("Testbed.create: Created proxy \""+proxy.getName()+"\" new ID=" + proxyId);
                        // An insert that yields no ID gives a 500 instead of linking a null ID.
                        if (proxyId == null) {
                            throw new WebApplicationException("Internal error creating proxy \""+proxy.getName()+"\": no ID created", Response.Status.INTERNAL_SERVER_ERROR);
                        }
                    }
                } else {
                    LOG.debug("Testbed.create: Using provided proxy id=" + proxyId);
                }
                assert proxyId != null;

                LOG.debug("Testbed.create: Linking proxy \""+proxy.getName()+"\" (id="+proxyId+") to testbed \"" + testbedWithDefaults.getId()+"\"");
                proxyDao.linkTestbedAndProxy(proxyId, testbedWithDefaults.getId());
            }
        }

        LOG.debug("Testbed.create: Updating defaults and proxies for Testbed " + testbedWithDefaults.getId() + " (cmi=" + testbedWithDefaults.getDefaultComponentManagerUrn() + ")");
        // Stores the default server, default component manager URN and the cleared proxy fields
        // gathered above in one update.
        testbedDao.update(testbedWithDefaults.create()); // update defaults + proxies

        // An empty federation list is skipped here, so no mapping call or federation cache clear
        // happens.
        if (newTestbed.getFederations() != null && !newTestbed.getFederations().isEmpty()) {
            ftMappingDao.updateFederationsForTestbed(newTestbed.getId(),
                    newTestbed.
                    getFederations().stream().
                    map(PrimaryIdObject::getId).
                    collect(Collectors.toList()));
            sharedResourceCache.getFederationCache().invalidateFull();
        }

        // Clears every cached search so the new testbed appears in later searches and find-all
        // results.
        invalidateSearchCache();

        // Reads the new testbed straight from the DAO, bypassing the cache, and expects exactly
        // one result, otherwise 500.
        List<TestbedBuilder> resList = testbedDao.query(configuration.getUriTool(),
                null, null, null, null, newTestbed.getId(),
                true);

        if (resList == null || resList.isEmpty() || resList.size()!=1) {
            throw new WebApplicationException("Internal error: Could not find created Testbed. resLis -> =" + ((resList==null)?"null":resList.size()), Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The created testbed is returned with embedding on, unlike update, which returns link IDs
        // only.
        return minimize(true, resList.get(0));
    }

    @GET
    @Timed
    @Produces(MediaType.APPLICATION_JSON)
    public List<Testbed> search(@QueryParam("category") String categories,
                            @QueryParam("geni_name") String geniNames,
                            @QueryParam("id") String ids,
                            @QueryParam("urn") String urns,
                            @QueryParam("embed") Boolean embed,
                            @QueryParam("full") Boolean full,
                            @Context HttpServletRequest request) {
        // Callers without CREATE_TASK_AND_RESULT access get munged contact emails.
        boolean showEmails = configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT);

        // The key has no id, so it is always a multi-search key; with all four parameters blank
        // the loader returns every testbed.
        CacheKey key = new CacheKey(null, categories, geniNames, ids, urns);
        assert key.isMultiSearch() || key.isFindAll();
        assert !key.isFindSingle();
        // Emails are munged on copies, so the cached builders stay unchanged for callers who may
        // see the real addresses.
        List<TestbedBuilder> resBuilders =
                stripEmails(cache.getUnchecked(key), ! showEmails);
        // A missing or false full parameter both give the reduced search result; only full=true
        // keeps all fields.
        if (full != Boolean.TRUE) // by default, searches return a minimized version.
            resBuilders = stripDataFromSearchResult(resBuilders);
        // A missing embed parameter counts as false, which gives minimal link IDs for linked
        // objects.
        boolean mustEmbed = embed == null ? false : embed;
        return minimize(mustEmbed, resBuilders);
    }

    /**
     * For searches, we return a minimized amount of data by default.
     */
    public static TestbedBuilder stripDataFromSearchResult(TestbedBuilder origBuilder) {
        TestbedBuilder resBuilder = new TestbedBuilder(origBuilder);
        resBuilder.setPrimaryContactEmails(null);
        resBuilder.setTechnicalContactEmails(null);
        resBuilder.setGdprContactEmails(null);
        resBuilder.setSoftware(null);
        resBuilder.setNotes(null);
        resBuilder.setTestbedAdminUrns(null);
        resBuilder.setF4fFederationStatus(null);
        resBuilder.setInterfaceUrl(null);
        resBuilder.setPingHost(null);
        resBuilder.setOtrsName(null);
        resBuilder.setGeniId(null);
        resBuilder.setGeniHref(null);
        return resBuilder;
    }

    /**
     * For searches, we return a minimized amount of data by default.
     */
    public static List<TestbedBuilder> stripDataFromSearchResult(List<TestbedBuilder> resBuilders) {
        // Applies the single-builder version to each element; the input list and its builders are
        // left unchanged.
        return resBuilders
                .stream()
                .map(TestbedBuilder::new)
                .map(TestbedResource::stripDataFromSearchResult)
                .collect(Collectors.toList());
    }


    @GET
    @Path("{id}")
    @Timed
    public Testbed get(@NotNull @PathParam("id") String id, @Nullable @QueryParam("embed") Boolean embed, @Context HttpServletRequest request) {
        boolean showEmails = configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT);

        CacheKey key = new CacheKey(id, null, null, null, null);
        assert ! key.isMultiSearch();
        assert ! key.isFindAll();
        assert key.isFindSingle();
        List<TestbedBuilder> res = null;
        try {
            // cache.get is used here, not getUnchecked, so both the checked ExecutionException and
            // the unchecked wrappers are caught below.
            res = cache.get(key);
        } catch (ExecutionException | UncheckedExecutionException | com.google.common.util.concurrent.UncheckedExecutionException e) {
            // A missing testbed is reported with a new NotFoundException carrying this method's
            // own message.
            if (e.getCause() != null && e.getCause() instanceof NotFoundException)
                throw new NotFoundException("There is no Testbed with id=" + id);

            // Other JAX-RS errors from the loader, such as the 500s from uncachedGet, keep their
            // original status; anything else becomes a generic 500 with the original as cause.
            if (e.getCause() != null && e.getCause() instanceof WebApplicationException)
                throw (WebApplicationException)e.getCause();
            throw new WebApplicationException("Internal error", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        // An empty or null list is turned into a 404 as a second guard; a list of more than one is
        // an unchecked error.
        if (res == null || res.isEmpty())
            throw new NotFoundException("No Testbed with id " + id + " found");
        if (res.size() != 1)
            throw new RuntimeException("Internal error: unexpected size in cache list: " + res.size());

        // only this id as embedded.
        TestbedBuilder resBuilder = stripEmails(res.get(0), ! showEmails);

        // A missing embed parameter counts as false.
        boolean mustEmbed = embed == null ? false : embed;
        return minimize(mustEmbed, resBuilder);
    }

    /**
     * With strip false the cached list itself is returned; otherwise each builder is copied before
     * munging so the cached ones are not modified.
     */
    private static List<TestbedBuilder> stripEmails(List<TestbedBuilder> origList, boolean strip) {
        if (!strip)
            return origList;
        return origList
                .stream()
                .map(TestbedBuilder::new)
                .map(tb -> stripEmails(tb, true))
                .collect(Collectors.toList());
    }

    /**
     * A copy is made before each field is changed, so the builder passed in is never modified and
     * a builder with no emails is returned as is. The organisation's technical contact emails are
     * also munged, through a new OrganisationBuilder.
     */
    private static TestbedBuilder stripEmails(TestbedBuilder tb, boolean strip) {
        if (!strip)
            return tb;

        if (tb.getPrimaryContactEmails() != null) {
            tb = new TestbedBuilder(tb);
            tb.setPrimaryContactEmails(mungeEmails(tb.getPrimaryContactEmails()));
        }

        if (tb.getGdprContactEmails() != null) {
            tb = new TestbedBuilder(tb);
            tb.setGdprContactEmails(mungeEmails(tb.getGdprContactEmails()));
        }

        if (tb.getTechnicalContactEmails() != null
                || (tb.getOrganisation() != null && tb.getOrganisation().getTechnicalContactEmails() != null)) {
            tb = new TestbedBuilder(tb);
            if (tb.getTechnicalContactEmails() != null) {
                tb.setTechnicalContactEmails(mungeEmails(tb.getTechnicalContactEmails()));
            }

            if (tb.getOrganisation() != null && tb.getOrganisation().getTechnicalContactEmails() != null) {
                OrganisationBuilder ob = new OrganisationBuilder(tb.getOrganisation());
                ob.setTechnicalContactEmails(mungeEmails(tb.getOrganisation().getTechnicalContactEmails()));
                tb.setOrganisation(ob.create());
            }
        }
        return tb;
    }


    /** false -> replace emails entirely instead of munging them */
    private static final boolean MUNGE_INSTEAD_OF_DELETE = true;

    public static String mungeEmail(@Nonnull String origEmail) {
        if (origEmail == null)
            return null;
        if (MUNGE_INSTEAD_OF_DELETE)
            return origEmail.replaceAll("@", " (AT) ").replaceAll("\\.", " -DOT- ");
        else
            return "#EMAIL_WAS_REMOVED#";
    }
    /**
     * Null entries are dropped, so the result can be shorter than the input; a null list gives
     * null.
     */
    public static List<String> mungeEmails(@Nonnull List<String> origEmails) {
        if (origEmails == null)
            return null;
        return origEmails.stream().filter(Objects::nonNull).map(TestbedResource::mungeEmail).collect(Collectors.toList());
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        // The access check runs first, so callers without ADMIN access get that refusal rather
        // than 501.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    /**
     * embed true inlines parent and child objects in full; false keeps the testbed's own fields
     * but shows linked objects only by minimal link IDs.
     */
    private static List<Testbed> minimize(boolean embed, List<TestbedBuilder> builders) {
        if (embed)
            return TestbedBuilder.minimizeBuilders(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, builders);
        else
            return TestbedBuilder.minimizeBuilders(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, builders);
    }

    /**
     * Same two modes as the list version, applied to one builder.
     */
    private static Testbed minimize(boolean embed, TestbedBuilder builder) {
        if (embed)
            return builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN);
        else
            return builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }
}
