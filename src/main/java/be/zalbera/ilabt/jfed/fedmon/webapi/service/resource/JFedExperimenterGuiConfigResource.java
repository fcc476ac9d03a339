/*
 * Serves a JSON GET endpoint that returns a jFed experimenter GUI configuration tailored to the
 * calling client. Query parameters fill an AnnotatedUserInfoBuilder, and get wraps it in a
 * CacheKey for a small, time-limited LoadingCache whose loader calls uncachedGet on a miss.
 * uncachedGet turns the user info into a sorted set of config set ids, loads the merged config
 * from the DAO, strips resource classes and link-related resource fields for older jFed clients,
 * then sets URIs and minimizes the result. Cached configs live up to ten minutes after loading
 * unless invalidateCache is called after the stored data changes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.VersionNumbers;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/guiconfig")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class JFedExperimenterGuiConfigResource {

    private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Builds the merged GUI config from a collection of config set ids.
     */
    private final JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao;
    /**
     * Maps a user's authority and user name to the config set ids assigned to them.
     */
    private final UserConfigSetMappingDao userConfigSetMappingDao;
    private final GuiConfigSetDao guiConfigSetDao;
    private final ResourceClassDao resourceClassDao;
    private final ResourceDao resourceDao;

    /**
     * Supplies the URI tool that fills in URIs across the finished config.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    /**
     * Cache identity of a request, derived once from the user info at construction; it also
     * carries the builder the cache loader needs to rebuild the config.
     */
    private static class CacheKey {
        @Nullable
        private final String userTld;
        @Nullable
        private final String userName;
        @Nullable
        private final List<String> extra;
        private final boolean mustRemoveHardcoded;
        private final boolean mustRemoveResourceFields;
        @Nullable
        private final VersionNumbers jFedVersion;
        @Nonnull
        private UserInfoBuilder userInfoBuilder;

        public CacheKey(@Nonnull UserInfoBuilder userInfo) {
            // When the URN is missing or does not parse to a GeniUrn, both userTld and userName
            // stay null, so all such requests agree on those two key fields.
            GeniUrn urn = GeniUrn.parse(userInfo.getUrn());
            // The key keeps the encoded top-level authority as returned here, while
            // userInfoToGuiConfigSetIds looks up mappings with the variant without sub authority.
            this.userTld = urn == null ? null : urn.getEncodedTopLevelAuthority();
            // The config sets can be mapped per user name as well as per authority.
            this.userName = urn == null ? null : urn.getEncodedResourceName();
            // List equality is order-sensitive, so extra ids "a,b" and "b,a" give different keys
            // even though both resolve to the same sorted id set.
            this.extra = userInfo.getExtra();
            // Kept only so the cache loader can build the config; equals and hashCode ignore it.
            this.userInfoBuilder = userInfo;
            // Each flag is computed from a freshly created UserInfo, using the same version rules
            // that uncachedGet applies later, so the key separates clients that receive
            // differently stripped configs.
            this.mustRemoveHardcoded = JFedExperimenterGuiConfigResource.mustRemoveHardcodedIcons(userInfo.create());
            this.mustRemoveResourceFields = JFedExperimenterGuiConfigResource.mustRemoveNewResourceFields(userInfo.create());
            VersionNumbers jFedVersionNumber;
            // Any exception, such as a missing version object, is logged and leaves the key's
            // version null instead of failing the request.
            try {
                jFedVersionNumber = userInfo.create().getVersion().getjFedVersionNumbers();
            } catch (Exception e) {
                LOG.warn("Exception while checking jFed version number (will be ignored)", e);
                jFedVersionNumber = null;
            }
            // Assigned after the try so the final field is set exactly once on every path.
            jFedVersion = jFedVersionNumber;
        }

        /**
         * Equality uses only the TLD, the user name, the extra ids, the two strip flags and the
         * parsed jFed version; the held builder is ignored. Requests that agree on these fields
         * share one cached config, and the builder from whichever request caused the load decides
         * its content.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (mustRemoveHardcoded != cacheKey.mustRemoveHardcoded) return false;
            if (mustRemoveResourceFields != cacheKey.mustRemoveResourceFields) return false;
            if (userTld != null ? !userTld.equals(cacheKey.userTld) : cacheKey.userTld != null) return false;
            if (userName != null ? !userName.equals(cacheKey.userName) : cacheKey.userName != null) return false;
            if (extra != null ? !extra.equals(cacheKey.extra) : cacheKey.extra != null) return false;
            // Parsed version numbers are compared rather than the raw version string.
            return jFedVersion != null ? jFedVersion.equals(cacheKey.jFedVersion) : cacheKey.jFedVersion == null;
        }

        @Override
        public int hashCode() {
            // Uses exactly the fields that equals compares, which the cache needs so that equal
            // keys land in the same bucket.
            int result = userTld != null ? userTld.hashCode() : 0;
            result = 31 * result + (userName != null ? userName.hashCode() : 0);
            result = 31 * result + (extra != null ? extra.hashCode() : 0);
            result = 31 * result + (mustRemoveHardcoded ? 1 : 0);
            result = 31 * result + (mustRemoveResourceFields ? 1 : 0);
            result = 31 * result + (jFedVersion != null ? jFedVersion.hashCode() : 0);
            return result;
        }

        @Nonnull
        public UserInfoBuilder getUserInfoBuilder() {
            return userInfoBuilder;
        }
    }

    /**
     * Holds at most ten configs, each dropped ten minutes after it was loaded; with the Guava
     * cache, a load that throws leaves nothing cached and the next request retries.
     */
    LoadingCache<CacheKey, JFedExperimenterGuiConfig> guiConfigs = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<CacheKey, JFedExperimenterGuiConfig>() {
                        @Override
                        public JFedExperimenterGuiConfig load(CacheKey key) {
                            // Builds the config from the builder of the request that missed the
                            // cache; later requests with equal keys reuse this result.
                            return uncachedGet(key.getUserInfoBuilder());
                        }
                    });

    /**
     * Resource classes whose id starts with one of these prefixes are hidden from jFed clients
     * older than 5.7.3.
     */
    private static final String WIRELESS_CHANNEL_ID_PREFIX = "wireless-channel";
    private static final String GEANT_TESTBED_ID_PREFIX = "geant-testbed";
    private static final String ADDRESS_POOL_ID_PREFIX = "address-pool";

    public JFedExperimenterGuiConfigResource(
            JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao,
            UserConfigSetMappingDao userConfigSetMappingDao,
            GuiConfigSetDao guiConfigSetDao,
            ResourceClassDao resourceClassDao,
            ResourceDao resourceDao,
            FedmonWebApiServiceConfiguration configuration) {
        this.jFedExperimenterGuiConfigDao = jFedExperimenterGuiConfigDao;
        this.userConfigSetMappingDao = userConfigSetMappingDao;
        this.guiConfigSetDao = guiConfigSetDao;
        this.resourceClassDao = resourceClassDao;
        this.resourceDao = resourceDao;
        this.configuration = configuration;
    }

    /**
     * Call to remove cached content. For example after the database content has been modified, the cache should be flushed.
     */
    public void invalidateCache() {
        // Drops every entry, so the next request for each key reloads from the DAOs.
        guiConfigs.invalidateAll();
    }

    /**
     * Adds "@QueryParam" annotations to the setters of UserInfoBuilder.
     */
    public static class AnnotatedUserInfoBuilder extends UserInfoBuilder {

        public AnnotatedUserInfoBuilder() {
        }

        public AnnotatedUserInfoBuilder(UserInfo orig) {
            super(orig);
        }

        @QueryParam("userurn")
        @Override
        public AnnotatedUserInfoBuilder setUrn(String urn) {
            return (AnnotatedUserInfoBuilder) super.setUrn(urn);
        }

        /**
         * A single query parameter carries all extra config set ids as one comma-separated string.
         */
        @QueryParam("extra")
        @Override
        public AnnotatedUserInfoBuilder setExtraFromCsvString(String extraCsv) {
            return (AnnotatedUserInfoBuilder) super.setExtraFromCsvString(extraCsv);
        }

        @QueryParam("version-jfed")
        @Override
        public AnnotatedUserInfoBuilder setVersionJFed(String versionJFed) {
            return (AnnotatedUserInfoBuilder) super.setVersionJFed(versionJFed);
        }

        @QueryParam("version-java")
        @Override
        public AnnotatedUserInfoBuilder setVersionJava(String versionJava) {
            return (AnnotatedUserInfoBuilder) super.setVersionJava(versionJava);
        }

        @QueryParam("version-java-vendor")
        @Override
        public AnnotatedUserInfoBuilder setVersionJavaVendor(String versionJavaVendor) {
            return (AnnotatedUserInfoBuilder) super.setVersionJavaVendor(versionJavaVendor);
        }

        @QueryParam("version-java-spec")
        @Override
        public AnnotatedUserInfoBuilder setVersionJavaSpec(String versionJavaSpec) {
            return (AnnotatedUserInfoBuilder) super.setVersionJavaSpec(versionJavaSpec);
        }

        @QueryParam("version-os")
        @Override
        public AnnotatedUserInfoBuilder setVersionOs(String versionOs) {
            return (AnnotatedUserInfoBuilder) super.setVersionOs(versionOs);
        }

        @QueryParam("version-arch")
        @Override
        public AnnotatedUserInfoBuilder setVersionArch(String versionArch) {
            return (AnnotatedUserInfoBuilder) super.setVersionArch(versionArch);
        }
    }

    /**
     * Each request builds a new CacheKey; requests with equal keys share one cached config
     * instance.
     */
    @GET
    @Timed
    public JFedExperimenterGuiConfig get(@BeanParam AnnotatedUserInfoBuilder userInfoBuilder) {
        // getUnchecked rethrows any exception from uncachedGet wrapped in an unchecked exception.
        return guiConfigs.getUnchecked(new CacheKey(userInfoBuilder));
    }

    /**
     * A class with a null id counts as normal. Matching is by prefix, so an id such as
     * "address-pool-x" is excluded.
     */
    private static boolean isNormalResourceClass(ResourceClass resourceClass) {
        if (resourceClass.getId() == null) return true;
        if (resourceClass.getId().startsWith(WIRELESS_CHANNEL_ID_PREFIX))
            return false;
        if (resourceClass.getId().startsWith(GEANT_TESTBED_ID_PREFIX))
            return false;
        if (resourceClass.getId().startsWith(ADDRESS_POOL_ID_PREFIX))
            return false;
        return true;
    }

    /**
     * Same rule for builders; this overload must stay in step with the ResourceClass one, since
     * uncachedGet filters both forms.
     */
    private static boolean isNormalResourceClass(ResourceClassBuilder resourceClass) {
        if (resourceClass.getId() == null) return true;
        if (resourceClass.getId().startsWith(WIRELESS_CHANNEL_ID_PREFIX))
            return false;
        if (resourceClass.getId().startsWith(GEANT_TESTBED_ID_PREFIX))
            return false;
        if (resourceClass.getId().startsWith(ADDRESS_POOL_ID_PREFIX))
            return false;
        return true;
    }

    /**
     * Returns true if the user's jFed version is older than 5.7.3 or cannot be determined as version numbers.
     * In that case the wireless channel, GEANT testbed and address pool resource classes are filtered out.
     * @param userInfo the user info
     * @return false if no jFed version is given, or if it is 5.7.3 or higher.
     */
    private static boolean mustRemoveHardcodedIcons(UserInfo userInfo) {
        try {
            // With no version information at all, nothing is removed.
            if (userInfo.getVersion() == null) return false;
            if (userInfo.getVersion().getjFed() == null) return false;
            VersionNumbers versionNumbers = userInfo.getVersion().getjFedVersionNumbers();
            // A jFed version string is present but gives no version numbers, so the client is
            // treated as old and the classes are removed.
            if (versionNumbers == null) return true;
            // For example, "5.7.2" gives true (remove) and "5.7.3" gives false (keep).
            return !versionNumbers.isGreaterThanOrEqual(new VersionNumbers("5.7.3"));
        } catch (Exception e) {
            LOG.warn("Exception while checking jFed version number (will be ignored)", e);
            // On failure the classes are kept, the same result as when no version is given.
            return false;
        }
    }

    /**
     * Returns true if the user's jFed version is older than 5.8.1 or cannot be determined as version numbers.
     * In that case the resource fields allowLinks, allowStitchedLinks, allowedLinkTypes and defaultLinkType
     * are removed.
     *
     * @param userInfo the user info
     * @return false if no jFed version is given, or if it is 5.8.1 or higher.
     */
    private static boolean mustRemoveNewResourceFields(UserInfo userInfo) {
        try {
            if (userInfo.getVersion() == null) return false;
            if (userInfo.getVersion().getjFed() == null) return false;
            VersionNumbers versionNumbers = userInfo.getVersion().getjFedVersionNumbers();
            // A jFed version string without usable version numbers is treated as old, so the
            // fields are removed.
            if (versionNumbers == null) return true;
            // For example, "5.8.0" gives true (strip the fields) and "5.8.1" gives false.
            return !versionNumbers.isGreaterThanOrEqual(new VersionNumbers("5.8.1"));
        } catch (Exception e) {
            LOG.warn("Exception while checking jFed version number (will be ignored)", e);
            return false;
        }
    }

    /**
     * Resources are rebuilt through builders because the changer works on ResourceBuilder; the
     * result is a new list of freshly created resources in the same order.
     */
    private List<Resource> modifyResources(List<Resource> resources, Consumer<ResourceBuilder> changer) {
        List<ResourceBuilder> builders = resources.stream()
                .map(ResourceBuilder::new)
                .collect(Collectors.toList());
        builders.forEach(changer);
        return builders.stream().map(ResourceBuilder::create).collect(Collectors.toList());
    }

    /**
     * Changes the builders in place and returns the same list.
     */
    private List<ResourceBuilder> modifyResourceBuilders(List<ResourceBuilder> resources, Consumer<ResourceBuilder> changer) {
        resources.forEach(changer);
        return resources;
    }

    /**
     * A resource class can hold resources both as finished objects and as builders, so the changer
     * is applied to both lists; null or empty lists are left as they are. The passed builder
     * itself is changed and returned.
     */
    private ResourceClassBuilder modifyResources(ResourceClassBuilder resourceClassBuilder, Consumer<ResourceBuilder> changer) {
        if (resourceClassBuilder.getResources() != null && !resourceClassBuilder.getResources().isEmpty()) {
            resourceClassBuilder.setResources(
                    modifyResources(
                            resourceClassBuilder.getResources(), changer));
        }
        if (resourceClassBuilder.getResourceBuilders() != null && !resourceClassBuilder.getResourceBuilders().isEmpty()) {
            resourceClassBuilder.setResourceBuilders(
                    modifyResourceBuilders(
                            resourceClassBuilder.getResourceBuilders(), changer));
        }
        return resourceClassBuilder;
    }

    /**
     * Same as the builder overload, but a ResourceClass is first copied into a builder and then
     * recreated, giving a new object.
     */
    private ResourceClass modifyResources(ResourceClass resourceClass, Consumer<ResourceBuilder> changer) {
        ResourceClassBuilder resourceClassBuilder = new ResourceClassBuilder(resourceClass);
        if (resourceClassBuilder.getResources() != null && !resourceClassBuilder.getResources().isEmpty()) {
            resourceClassBuilder.setResources(
                    modifyResources(
                            resourceClassBuilder.getResources(), changer));
        }
        if (resourceClassBuilder.getResourceBuilders() != null && !resourceClassBuilder.getResourceBuilders().isEmpty()) {
            resourceClassBuilder.setResourceBuilders(
                    modifyResourceBuilders(
                            resourceClassBuilder.getResourceBuilders(), changer));
        }
        return resourceClassBuilder.create();
    }

    /**
     * Builds one config with no caching, in this order: resolve config set ids, load the merged
     * config, filter classes, strip fields, set URIs, minimize. The cache loader calls it, and it
     * can also be called directly.
     */
    public JFedExperimenterGuiConfig uncachedGet(UserInfoBuilder userInfoBuilder) {
        UserInfo userInfo = userInfoBuilder.create();
        Collection<String> guiConfigSetIds = userInfoToGuiConfigSetIds(userInfo);
        LOG.debug("JFedExperimenterGuiConfig GET UserInfo translates to config sets: " + guiConfigSetIds);

        JFedExperimenterGuiConfigBuilder resBuilder =
                jFedExperimenterGuiConfigDao.getConfig(guiConfigSetIds);

        // Classes are filtered in both forms the config may hold; each result is collected into a
        // Set.
        if (mustRemoveHardcodedIcons(userInfo)) {
            if (resBuilder.getResourceClasses() != null)
                resBuilder.setResourceClasses(
                        resBuilder.getResourceClasses().stream()
                                .filter(JFedExperimenterGuiConfigResource::isNormalResourceClass)
                                .collect(Collectors.toSet()));
            if (resBuilder.getResourceClassBuilders() != null)
                resBuilder.setResourceClassBuilders(
                        resBuilder.getResourceClassBuilders().stream()
                                .filter(JFedExperimenterGuiConfigResource::isNormalResourceClass)
                                .collect(Collectors.toSet()));
        }

        if (mustRemoveNewResourceFields(userInfo)) {
            // Clears the four link-related fields on each resource for clients older than 5.8.1.
            Consumer<ResourceBuilder> changer = rb -> {
                rb.setAllowLinks(null);
                rb.setAllowStitchedLinks(null);
                rb.setAllowedLinkTypes(null);
                rb.setDefaultLinkType(null);
            };
            // Both the builder and the finished forms of resource classes are rewritten, since
            // either may hold resources.
            if (resBuilder.getResourceClassBuilders() != null) {
                resBuilder.setResourceClassBuilders(
                        resBuilder.getResourceClassBuilders().stream()
                                .map(rc -> modifyResources(rc, changer))
                                .collect(Collectors.toSet()));
            }
            if (resBuilder.getResourceClasses() != null) {
                resBuilder.setResourceClasses(
                        resBuilder.getResourceClasses().stream()
                                .map(rc -> modifyResources(rc, changer))
                                .collect(Collectors.toSet()));
            }
        }

        // Runs after filtering and field stripping, so it works on the final content.
        configuration.getUriTool().setUriRecursive(resBuilder);

        return resBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN);
    }

    /**
     * A TreeSet removes duplicates and sorts the ids; for example, extra ids ["b","a"] plus a
     * mapped "a" give [a, b].
     */
    private Collection<String> userInfoToGuiConfigSetIds(UserInfo userInfo) {
        Set<String> res = new TreeSet<>();

        // first, use the extra ids
        if (userInfo.getExtra() != null)
            res.addAll(userInfo.getExtra());

        // next, use the user info to find an extra ID
        GeniUrn userUrn = GeniUrn.parse(userInfo.getUrn());
        if (userUrn != null) {
            // The mapping lookup uses the authority without sub authority, together with the user
            // name.
            String tla = userUrn.getEncodedTopLevelAuthority_withoutSubAuth();
            String username = userUrn.getEncodedResourceName();

            Collection<String> configSetsFromUserUrn = userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn(tla, username);
            // The DAO must return a non-null collection; the assert checks this only when
            // assertions are enabled.
            assert (configSetsFromUserUrn != null); // a DAO method should never return null, only an empty collection
            // A user with no mapping is only logged; the request goes on with its extra ids and
            // version-based ids.
            if (configSetsFromUserUrn.isEmpty()) {
                LOG.warn("No configset found for user of authority \"" + tla + "\": " + userUrn);
            }
            res.addAll(configSetsFromUserUrn);
        }

        // next, check jFed version
        try {
            if (userInfo.getVersion() != null && userInfo.getVersion().getjFed() != null) {
                // If this yields null, the calls below throw, and the catch skips the
                // version-based ids.
                VersionNumbers versionNumbers = userInfo.getVersion().getjFedVersionNumbers();
                // For example, "6.0" adds old-jfed-version-63, espec and docker; "5.7.0" adds only
                // old-jfed-version-63; "6.3.2" adds only espec and docker.
                if (versionNumbers.isLessThan(new VersionNumbers("6.3.2"))) {
                    res.add("old-jfed-version-63");
                }
                // extra GUI config sets for jFed 5.7.4 or higher
                if (versionNumbers.isGreaterThanOrEqual(new VersionNumbers("5.7.4"))) {
                    res.add("espec");
                    res.add("docker");
                }
            }
        } catch (Exception e) {
            // A version failure keeps the ids collected from the extra ids and the user URN.
            LOG.warn("Exception while checking jFed version number (will be ignored)", e);
        }

        return res;
    }

}
