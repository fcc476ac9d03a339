/*
 * Keeps five in-memory caches of web API resources, each a SingleResourceCache built around a
 * Guava LoadingCache keyed by the resource id. On a miss, a per-type lambda reads the item from
 * its DAO and throws NotFoundException when nothing is found; otherwise it passes the item through
 * minimize and the configured UriTool. getAll fetches the full list through a second lambda and
 * stores each item in the single cache under the id the id retriever gives. For the next hour it
 * then answers from that cache's values. The constructor registers this object with the
 * TestbedResource, and invalidateFull clears all five caches plus that resource's search cache.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;
import jersey.repackaged.com.google.common.util.concurrent.UncheckedExecutionException;

/**
 * Caches ServerGlimpses, TestDefinitions, TestInstances, Frequencies and Federations.
 */
public class SharedResourceCache {
    /**
     * Only used to fetch the UriTool, which every loader asks for again on each call rather than
     * keeping a copy.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    private final TestInstanceDao testInstanceDao;
    private final TestDefinitionDao testDefinitionDao;
    private final ServerGlimpseDao serverGlimpseDao;
    private final FrequencyDao frequencyDao;
    private final FederationDao federationDao;

    /**
     * Keyed by server id, which ServerGlimpse::getServerId supplies when getAll fills this cache.
     */
    private final SingleResourceCache<Integer, ServerGlimpse> serverGlimpseCache;
    private final SingleResourceCache<String, TestDefinition> testDefinitionCache;
    private final SingleResourceCache<Integer, TestInstance> testInstanceCache;
    private final SingleResourceCache<Integer, Frequency> frequencyCache;
    private final SingleResourceCache<String, Federation> federationCache;

    /**
     * Receives this object through setSharedResourceCache in the constructor and has its search
     * cache cleared by invalidateFull.
     */
    private final TestbedResource testbedResource;
    
    public SharedResourceCache(FedmonWebApiServiceConfiguration configuration,
                                TestInstanceDao testInstanceDao,
                                TestDefinitionDao testDefinitionDao,
                                ServerGlimpseDao serverGlimpseDao,
                                FrequencyDao frequencyDao,
                                FederationDao federationDao,
                                TestbedResource testbedResource) {
        this.configuration = configuration;
        this.testInstanceDao = testInstanceDao;
        this.testDefinitionDao = testDefinitionDao;
        this.serverGlimpseDao = serverGlimpseDao;
        this.frequencyDao = frequencyDao;
        this.federationDao = federationDao;
        this.testbedResource = testbedResource;
        // The five cache fields are still null at this point, so anything the resource does with
        // this object during the call sees no caches yet.
        this.testbedResource.setSharedResourceCache(this);

        // Server glimpses come from the DAO as builders, so both loaders set URIs on the builder
        // and then call create; this is the only one of the five caches without a minimize step.
        serverGlimpseCache = new SingleResourceCache<>(
                (Integer id) -> {
                    ServerGlimpseBuilder resBuilder = serverGlimpseDao.getServerGlimpse(id);
                    // Thrown inside the Guava loader, this reaches getById wrapped and is replaced
                    // there by a NotFoundException with the generic "no object with id" message,
                    // so the serverId wording does not reach the caller.
                    if (resBuilder == null)
                        throw new NotFoundException("There is no ServerGlimpse for serverId="+id);
                    UriTool uriTool = configuration.getUriTool();
                    uriTool.setUriRecursive(resBuilder, true);
                    return resBuilder.create();
                },
                () -> {
                    Collection<ServerGlimpseBuilder> resBuilders = serverGlimpseDao.findAllServerGlimpses();
                    UriTool uriTool = configuration.getUriTool();
                    List<ServerGlimpse> res = new ArrayList<>();
                    for (ServerGlimpseBuilder builder : resBuilders) {
                        uriTool.setUriRecursive(builder, true);
                        res.add(builder.create());
                    }
                    return res;
                },
                ServerGlimpse::getServerId,
                1L, TimeUnit.HOURS, // keep cache for 1h of single get (unless invalidated previously)
                1L, TimeUnit.HOURS  // keep get-all copy of single get data for 1h (or until invalidated)
        );

        // Test definitions are keyed by their string id; the loader keeps the object returned by
        // minimize and then by setUriRecursive, reassigning res at each step.
        testDefinitionCache = new SingleResourceCache<>(
                (String id) -> {
                    UriTool uriTool = configuration.getUriTool();
                    TestDefinition res = testDefinitionDao.findById(id);
                    if (res == null)
                        throw new NotFoundException("There is no object with id=" + id);
                    res = TestDefinitionBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, res);
                    res = uriTool.setUriRecursive(res);
                    return res;
                },
                () -> {
                    UriTool uriTool = configuration.getUriTool();
                    // An empty list from findAll gives an empty result, and getAll still marks the
                    // list as cached for the full hour.
                    List<TestDefinition> resBase = testDefinitionDao.findAll();

                    List<TestDefinition> res = new ArrayList<>(resBase.size());
                    for(TestDefinition orig : resBase) {
                        TestDefinition r = TestDefinitionBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
                        r = uriTool.setUriRecursive(r);
                        res.add(r);
                    }
                    return res;
                },
                PrimaryIdObject::getId,
                1L, TimeUnit.HOURS, // keep cache for 1h of single get (unless invalidated previously)
                1L, TimeUnit.HOURS  // keep get-all copy of single get data for 1h (or until invalidated)
        );

        // Same steps as the test definition cache, but keyed by an Integer id through
        // PrimaryIdObject::getId.
        testInstanceCache = new SingleResourceCache<>(
                (Integer id) -> {
                    UriTool uriTool = configuration.getUriTool();
                    TestInstance res = testInstanceDao.findById(id);
                    if(res == null)
                        throw new NotFoundException("There is no object with id=" + id);
                    res = TestInstanceBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, res);
                    res = uriTool.setUriRecursive(res);
                    return res;
                },
                () -> {
                    UriTool uriTool = configuration.getUriTool();
                    List<TestInstance> resBase = testInstanceDao.findAll();
                    List<TestInstance> res = new ArrayList<>(resBase.size());
                    for(TestInstance orig : resBase) {
                        TestInstance r = TestInstanceBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
                        r = uriTool.setUriRecursive(r);
                        res.add(r);
                    }
                    return res;
                },
                PrimaryIdObject::getId,
                1L, TimeUnit.HOURS, // keep cache for 1h of single get (unless invalidated previously)
                1L, TimeUnit.HOURS  // keep get-all copy of single get data for 1h (or until invalidated)
        );

        // Same steps as the test instance cache, for frequencies with Integer ids.
        frequencyCache = new SingleResourceCache<>(
                (Integer id) -> {
                    UriTool uriTool = configuration.getUriTool();
                    Frequency res = frequencyDao.findById(id);
                    if (res == null)
                        throw new NotFoundException("There is no object with id=" + id);
                    res = FrequencyBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, res);
                    res = uriTool.setUriRecursive(res);
                    return res;
                },
                () -> {
                    UriTool uriTool = configuration.getUriTool();
                    List<Frequency> resBase = frequencyDao.findAll();
                    List<Frequency> res = new ArrayList<>(resBase.size());
                    for(Frequency orig : resBase) {
                        Frequency r = FrequencyBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
                        r = uriTool.setUriRecursive(r);
                        res.add(r);
                    }
                    return res;
                },
                PrimaryIdObject::getId,
                1L, TimeUnit.HOURS, // keep cache for 1h of single get (unless invalidated previously)
                1L, TimeUnit.HOURS  // keep get-all copy of single get data for 1h (or until invalidated)
        );


        federationCache = new SingleResourceCache<>(
                (String id) -> {
                    UriTool uriTool = configuration.getUriTool();
                    FederationBuilder found = federationDao.findById(id);
                    // The DAO returns a builder for one federation; create is called only when one
                    // was found, so a missing id ends in NotFoundException rather than a null
                    // dereference.
                    Federation res = found == null ? null : found.create();
                    if (res == null)
                        throw new NotFoundException("There is no object with id=" + id);
                    res = FederationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, res);
                    res = uriTool.setUriRecursive(res);
                    return res;
                },
                () -> {
                    UriTool uriTool = configuration.getUriTool();
                    List<FederationBuilder> resBase = federationDao.findAll();
                    List<Federation> res = new ArrayList<>(resBase.size());
                    for(FederationBuilder orig : resBase) {
                        // The full list is minimized straight from each builder, without calling
                        // create first as the single loader does.
                        Federation r = FederationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
                        r = uriTool.setUriRecursive(r);
                        res.add(r);
                    }
                    return res;
                },
                PrimaryIdObject::getId,
                1L, TimeUnit.HOURS, // keep cache for 1h of single get (unless invalidated previously)
                1L, TimeUnit.HOURS  // keep get-all copy of single get data for 1h (or until invalidated)
        );


    }

    public SingleResourceCache<Integer, ServerGlimpse> getServerGlimpseCache() {
        return serverGlimpseCache;
    }

    public SingleResourceCache<String,Federation> getFederationCache() {
        return federationCache;
    }

    public SingleResourceCache<String, TestDefinition> getTestDefinitionCache() {
        return testDefinitionCache;
    }

    public SingleResourceCache<Integer, TestInstance> getTestInstanceCache() {
        return testInstanceCache;
    }

    public SingleResourceCache<Integer, Frequency> getFrequencyCache() {
        return frequencyCache;
    }

    /**
     * Drops the single entries and the get-all flag of every cache, then the testbed search cache,
     * so the next request of any kind reloads from the DAOs.
     */
    public void invalidateFull() {
        serverGlimpseCache.invalidateFull();
        testDefinitionCache.invalidateFull();
        testInstanceCache.invalidateFull();
        frequencyCache.invalidateFull();
        federationCache.invalidateFull();
        testbedResource.invalidateSearchCache();
    }

    /**
     * Combines a per-id cache with a time-limited flag saying the per-id cache holds the complete
     * list. Every public method is synchronized on the instance, so loads, full loads and
     * invalidations of one resource type run one at a time.
     */
    public static class SingleResourceCache<IdType, ResourceType extends JsonLdObject> {
        /**
         * Holds at most 10000 entries, each expiring after the single duration counted from when
         * it was written, whether by a load, by getAll or by update.
         */
        private final LoadingCache<IdType, ResourceType> cache;

        // Single get. Part of cache.
        private final SingleResourceGetter<IdType, ResourceType> singleGetter;

        // Multi get, getting all.
        private final AllResourceGetter<ResourceType> allGetter;

        /**
         * Used by getAll and update to find the key under which a resource is stored.
         */
        private final CacheIdRetriever<IdType, ResourceType> idRetriever;

        /**
         * Lifetime of the get-all flag; it is converted to milliseconds only when a full load
         * finishes.
         */
        private final long allCacheDuration;
        private final TimeUnit allCacheTimeUnit;

        /**
         * True only after a full load that completed; it is read together with the expiry date,
         * which stays null until the first full load.
         */
        private boolean cachedAll = false;
        private Date cachedAllExpireDate = null;

        public SingleResourceCache(SingleResourceGetter<IdType, ResourceType> singleGetter,
                                   AllResourceGetter<ResourceType> allGetter,
                                   CacheIdRetriever<IdType, ResourceType> idRetriever,
                                   long singleCacheDuration,
                                   TimeUnit singleCacheTimeUnit,
                                   long allCacheDuration,
                                   TimeUnit allCacheTimeUnit) {

            this.singleGetter = singleGetter;
            this.allGetter = allGetter;
            this.idRetriever = idRetriever;
            this.allCacheDuration = allCacheDuration;
            this.allCacheTimeUnit = allCacheTimeUnit;

            // On a miss, cache.get calls singleGetter; any exception the getter throws comes back
            // from Guava wrapped, which getById unwraps.
            cache = CacheBuilder.newBuilder()
                    .maximumSize(10000)
                    .expireAfterWrite(singleCacheDuration, singleCacheTimeUnit)
                    .build(
                            new CacheLoader<IdType, ResourceType>() {
                                @Override
                                public ResourceType load(IdType id) throws NotFoundException {
                                    return singleGetter.uncachedGetById(id);
                                }
                            });
        }

        @Nonnull
        public synchronized ResourceType getById(IdType id) throws NotFoundException, WebApplicationException {
            ResourceType res;
            try {
                // Returns the cached entry or runs the loader now; because the method is
                // synchronized, a slow DAO read blocks other calls on this cache.
                res = cache.get(id);
            } catch (ExecutionException | UncheckedExecutionException | com.google.common.util.concurrent.UncheckedExecutionException e) {
                // A NotFoundException cause becomes a fresh NotFoundException, and any other
                // WebApplicationException cause is rethrown unchanged. Anything else becomes a 500
                // that carries the original exception. Both the repackaged and the plain Guava
                // UncheckedExecutionException types are caught.
                if (e.getCause() != null && e.getCause() instanceof NotFoundException)
                    throw new NotFoundException("There is no object with id=" + id);
                if (e.getCause() != null && e.getCause() instanceof WebApplicationException)
                    throw (WebApplicationException) e.getCause();
                throw new WebApplicationException("Internal error", e, Response.Status.INTERNAL_SERVER_ERROR);
            }
            if (res==null)
                throw new NotFoundException("There is no object with id=" + id);
            return res;
        }

        @Nonnull
        public synchronized List<ResourceType> getAll() throws WebApplicationException {
            // A null date means no full load has finished yet; a past date means the hour is over.
            // Either way the flag is dropped and the list is reloaded.
            if( cachedAllExpireDate == null  ||  cachedAllExpireDate.before(new Date())) {
                cachedAll = false;
            }
            if (cachedAll) {
                // Returns a fresh list of whatever the single cache now holds, in map order rather
                // than DAO order. Items loaded one by one or put through update are included.
                // Entries evicted by size or expiry, or removed by invalidateOnlySingle, are
                // missing until the flag is cleared.
                return new ArrayList<>(cache.asMap().values());
            } else {
                // If the loader throws, the flag stays false and the exception propagates, so the
                // next call tries the full load again.
                List<ResourceType> res = allGetter.uncachedGetAll();
                for (ResourceType r : res) {
                    IdType id = idRetriever.getId(r);
                    if (id == null)
                        assert false;
                    // A resource without an id is still part of this returned list but is not
                    // stored, so it is absent from later cached lists.
                    if (id != null)
                        cache.put(id, r);
                }
                // only do this if all is OK:
                cachedAll = true;
                // Expiry is the wall-clock time now plus the duration in milliseconds; with 1
                // HOURS that is now plus 3,600,000 ms.
                cachedAllExpireDate = new Date(System.currentTimeMillis() + allCacheTimeUnit.toMillis(allCacheDuration));

                // On the uncached path the caller gets the loader's own list, not a copy of the
                // cache values.
                return res;
            }
        }

        /**
         * Keeps the single entries, but the next getAll reloads the full list and overwrites them
         * with the fresh objects.
         */
        public synchronized void invalidateGetAll() {
            cachedAll = false;
        }
        public synchronized void invalidateFull() {
            cachedAll = false;
            cache.invalidateAll();
        }
        /**
         * Removes one item and clears the flag, so the next getAll builds its list from the DAO
         * instead of from a cache that lacks that item.
         */
        public synchronized void invalidateAllAndSingle(IdType id) {
            cachedAll = false;
            cache.invalidate(id);
        }
        /**
         * The flag stays set, so until it expires or is cleared, getAll serves the cached list
         * without this item.
         */
        public synchronized void invalidateOnlySingle(IdType id) {
            cache.invalidate(id);
        }

        /**
         * Puts the given resource in the single cache, under the id given by the id retriever.
         */
        public synchronized void update(ResourceType newResource) {
            // Leaves the get-all flag as it is, so while the flag holds, a new or changed resource
            // shows up in getAll at once. A null id from the retriever makes Guava's put throw
            // NullPointerException.
            cache.put(idRetriever.getId(newResource), newResource);
        }

        /**
         * Implemented by the per-type lambdas; throwing NotFoundException, a
         * WebApplicationException, is how a loader reports a missing id.
         */
        public static interface SingleResourceGetter<IdType, ResourceType> {
            ResourceType uncachedGetById(IdType id) throws WebApplicationException;
        }

        public static interface AllResourceGetter<ResourceType> {
            List<ResourceType> uncachedGetAll() throws WebApplicationException;
        }

        /**
         * A null return makes getAll skip storing that resource.
         */
        public static interface CacheIdRetriever<IdType, ResourceType> {
            @Nullable
            IdType getId(ResourceType resource);
        }
    }
}
