/*
 * Collects the properties of a Resource, either from scratch or copied from an existing Resource,
 * and turns them into a new Resource through create() or a reduced one through createMinimized().
 * The server and the resource class can each be given as a finished object or as a builder. The
 * check that at most one of each pair is set runs only when a Resource is made, and any builder is
 * built at that moment. List properties are copied when they are taken in, and add methods start
 * an empty list on first use. The static minimize helpers wrap each input in a fresh builder and
 * return its minimized form.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for class {@link Resource}.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Resource.class)
public class ResourceBuilder extends PrimaryIdObjectBuilder<Integer, Resource, ResourceBuilder> {

	/**
	 * The server given directly. Only one of this and serverBuilder may be non-null when create or
	 * createMinimized runs, otherwise they throw IllegalStateException.
	 */
	private Server server;
	/**
	 * Builder for the server. It is built anew inside every create or createMinimized call, so two
	 * calls give two separate Server objects.
	 */
	private ServerBuilder serverBuilder;

	/**
	 * The resource class given directly. Like server, it is exclusive with resourceClassBuilder at
	 * creation time.
	 */
	private ResourceClass resourceClass;
	/**
	 * Builder for the resource class. It is built on each creation call, just like serverBuilder.
	 */
	private ResourceClassBuilder resourceClassBuilder;

	/**
	 * Plain properties that are passed to the Resource constructor unchanged. For the Boolean and
	 * String fields, null means not set, and create passes null through as it is.
	 */
	private String rspecElementName;
	private Boolean layer3;
	private Boolean requireFixedNodeAssignment;
	private Boolean requireDiskImage;
	private Boolean requireHardwareType;
	private Boolean allowFixedNodeAssignment;
	private Boolean allowDiskImage;
	private Boolean allowHardwareType;
	private Boolean defaultExclusive;
	private Boolean allowModifyExclusive;
	private String sliverType;
	private String hardwareType;
	private String diskImage;
	private String componentUrn;
	/**
	 * List fields stay null until a set or add method gives them a value. Setting a list copies
	 * it, while adding appends to the builder's own list, so both order and duplicates are kept.
	 */
	private List<String> allowedSliverTypes;
	/**
	 * The deprecated link fields are still copied from an original Resource and passed on by both
	 * creation methods, so they survive a round trip through this builder.
	 */
	@Deprecated
	private Boolean allowLinks;
	@Deprecated
	private Boolean allowStitchedLinks;
	@Deprecated
	private List<String> allowedLinkTypes;
	@Deprecated
	private String defaultLinkType;
	private Boolean autoFilterFixedNodesByHardwareType;
	private Boolean autoFilterFixedNodesBySliverType;
	private List<String> filterFixedNodesByHardwareType;
	private List<String> filterFixedNodesBySliverType;
	private List<Resource.LinkInfo> linkInfo;
	private String overwriteServerName;
	private Boolean allowSiteSelection;

	/**
	 * Create a new empty ResourceBuilder.
	 */
	public ResourceBuilder() {
	}

	/**
	 * Create a new ResourceBuilder, set the properties of an existing Resource.
	 * This can be used to modify an existing Resource.
	 *
	 * @param orig The original Resource.
	 */
	public ResourceBuilder(@Nonnull Resource orig) {
		// The superclass constructor is left to copy the inherited state, such as the id and uri
		// that create passes on.
		super(orig);

		// Only finished references are copied, never builders. To replace the server of a copied
		// Resource with a builder, call setServer(null) first. Otherwise both are set and create
		// throws.
		this.server = orig.getServer();
		this.resourceClass = orig.getResourceClass();

		this.rspecElementName = orig.getRspecElementName();
		this.layer3 = orig.getLayer3();
		this.requireFixedNodeAssignment = orig.getRequireFixedNodeAssignment();
		this.requireDiskImage = orig.getRequireDiskImage();
		this.requireHardwareType = orig.getRequireHardwareType();
		this.allowFixedNodeAssignment = orig.getAllowFixedNodeAssignment();
		this.allowDiskImage = orig.getAllowDiskImage();
		this.allowHardwareType = orig.getAllowHardwareType();
		this.defaultExclusive = orig.getDefaultExclusive();
		this.allowModifyExclusive = orig.getAllowModifyExclusive();
		this.sliverType = orig.getSliverType();
		this.hardwareType = orig.getHardwareType();
		this.diskImage = orig.getDiskImage();
		this.componentUrn = orig.getComponentUrn();
		// Each list is copied, so add calls on this builder never change the list that the
		// original's getter returned. Copied lists keep their order and their duplicates.
		this.allowedSliverTypes = listCopyHelper(orig.getAllowedSliverTypes());
		this.allowLinks = orig.getAllowLinks();
		this.allowStitchedLinks = orig.getAllowStitchedLinks();
		this.allowedLinkTypes = listCopyHelper(orig.getAllowedLinkTypes());
		this.defaultLinkType = orig.getDefaultLinkType();
		this.autoFilterFixedNodesByHardwareType = orig.getAutoFilterFixedNodesByHardwareType();
		this.autoFilterFixedNodesBySliverType = orig.getAutoFilterFixedNodesBySliverType();
		this.filterFixedNodesByHardwareType = listCopyHelper(orig.getFilterFixedNodesByHardwareType());
		this.filterFixedNodesBySliverType = listCopyHelper(orig.getFilterFixedNodesBySliverType());
		this.linkInfo = listCopyHelper(orig.getLinkInfo());
		this.overwriteServerName = orig.getOverwriteServerName();
		this.allowSiteSelection = orig.getAllowSiteSelection();
	}

	/**
	 * A null list stays null, so "not set" is kept distinct from "empty". Otherwise it makes a
	 * shallow copy: the elements themselves, such as LinkInfo objects, are shared with the source
	 * list.
	 */
	@Nullable
	private static <T> List<T> listCopyHelper(@Nullable List<T> list) {
		if (list == null) return null;
		return new ArrayList<>(list);
	}

	/* Setters for references */

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
	public ResourceBuilder setServer(Server server) {
		// No check against serverBuilder happens here. A conflicting pair is only detected when a
		// Resource is created.
		this.server = server;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, builderReference = true)
	public ResourceBuilder setServerBuilder(ServerBuilder serverBuilder) {
		// Setting null removes the builder, which is the way to switch back to a direct server
		// before creating.
		this.serverBuilder = serverBuilder;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class)
	public ResourceBuilder setResourceClass(ResourceClass resourceClass) {
		this.resourceClass = resourceClass;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceBuilder setResourceClassBuilder(ResourceClassBuilder resourceClassBuilder) {
		this.resourceClassBuilder = resourceClassBuilder;
		return this;
	}


	/* Setters for properties */

	public ResourceBuilder setRspecElementName(String rspecElementName) {
		this.rspecElementName = rspecElementName;
		return this;
	}

	public ResourceBuilder setLayer3(Boolean layer3) {
		this.layer3 = layer3;
		return this;
	}

	public ResourceBuilder setRequireFixedNodeAssignment(Boolean requireFixedNodeAssignment) {
		this.requireFixedNodeAssignment = requireFixedNodeAssignment;
		return this;
	}

	public ResourceBuilder setRequireDiskImage(Boolean requireDiskImage) {
		this.requireDiskImage = requireDiskImage;
		return this;
	}

	public ResourceBuilder setRequireHardwareType(Boolean requireHardwareType) {
		this.requireHardwareType = requireHardwareType;
		return this;
	}

	public ResourceBuilder setAllowFixedNodeAssignment(Boolean allowFixedNodeAssignment) {
		this.allowFixedNodeAssignment = allowFixedNodeAssignment;
		return this;
	}

	public ResourceBuilder setAllowDiskImage(Boolean allowDiskImage) {
		this.allowDiskImage = allowDiskImage;
		return this;
	}

	public ResourceBuilder setAllowHardwareType(Boolean allowHardwareType) {
		this.allowHardwareType = allowHardwareType;
		return this;
	}

	public ResourceBuilder setDefaultExclusive(Boolean defaultExclusive) {
		this.defaultExclusive = defaultExclusive;
		return this;
	}

	public ResourceBuilder setAllowModifyExclusive(Boolean allowModifyExclusive) {
		this.allowModifyExclusive = allowModifyExclusive;
		return this;
	}

	public ResourceBuilder setSliverType(String sliverType) {
		this.sliverType = sliverType;
		return this;
	}

	public ResourceBuilder setHardwareType(String hardwareType) {
		this.hardwareType = hardwareType;
		return this;
	}

	public ResourceBuilder setDiskImage(String diskImage) {
		this.diskImage = diskImage;
		return this;
	}

	public ResourceBuilder setComponentUrn(String componentUrn) {
		this.componentUrn = componentUrn;
		return this;
	}

	public ResourceBuilder setAllowedSliverTypes(List<String> allowedSliverTypes) {
		// Unlike the other list setters, this one does not go through listCopyHelper. A null
		// argument therefore makes the ArrayList constructor throw NullPointerException rather
		// than clearing the field.
		this.allowedSliverTypes = new ArrayList<>(allowedSliverTypes);
		return this;
	}

	public ResourceBuilder addAllowedSliverType(String allowedSliverType) {
		// Creates the list on first use. For example, two calls with "a" and "a" on a fresh
		// builder give the list [a, a].
		if (allowedSliverTypes == null) allowedSliverTypes = new ArrayList<>();
		allowedSliverTypes.add(allowedSliverType);
		return this;
	}

	@Deprecated
	public ResourceBuilder setAllowLinks(Boolean allowLinks) {
		this.allowLinks = allowLinks;
		return this;
	}

	@Deprecated
	public ResourceBuilder setAllowStitchedLinks(Boolean allowStitchedLinks) {
		this.allowStitchedLinks = allowStitchedLinks;
		return this;
	}

	@Deprecated
	public ResourceBuilder setAllowedLinkTypes(@Nullable List<String> allowedLinkTypes) {
		// A null argument clears the field back to unset, because listCopyHelper returns null for
		// null input.
		this.allowedLinkTypes = listCopyHelper(allowedLinkTypes);
		return this;
	}

	@Deprecated
	public ResourceBuilder addAllowedLinkType(@Nonnull String allowedLinkType) {
		if (allowedLinkTypes == null) allowedLinkTypes = new ArrayList<>();
		allowedLinkTypes.add(allowedLinkType);
		return this;
	}

	@Deprecated
	public ResourceBuilder setDefaultLinkType(String defaultLinkType) {
		this.defaultLinkType = defaultLinkType;
		return this;
	}

	public ResourceBuilder setAutoFilterFixedNodesByHardwareType(Boolean autoFilterFixedNodesByHardwareType) {
		this.autoFilterFixedNodesByHardwareType = autoFilterFixedNodesByHardwareType;
		return this;
	}

	public ResourceBuilder setAutoFilterFixedNodesBySliverType(Boolean autoFilterFixedNodesBySliverType) {
		this.autoFilterFixedNodesBySliverType = autoFilterFixedNodesBySliverType;
		return this;
	}

	public ResourceBuilder setFilterFixedNodesByHardwareType(@Nullable List<String> filterFixedNodesByHardwareType) {
		// Copies the given list, so the caller can keep changing its own list without affecting
		// this builder.
		this.filterFixedNodesByHardwareType = listCopyHelper(filterFixedNodesByHardwareType);
		return this;
	}

	public ResourceBuilder addFilterFixedNodesByHardwareType(@Nonnull String hardwareType) {
		// Starts a list if none is set, then appends. It appends even if the list was copied from
		// an original Resource, in which case it extends the copied values.
		if (filterFixedNodesByHardwareType == null) filterFixedNodesByHardwareType = new ArrayList<>();
		filterFixedNodesByHardwareType.add(hardwareType);
		return this;
	}

	public ResourceBuilder setFilterFixedNodesBySliverType(@Nullable List<String> filterFixedNodesBySliverType) {
		this.filterFixedNodesBySliverType = listCopyHelper(filterFixedNodesBySliverType);
		return this;
	}

	public ResourceBuilder addFilterFixedNodesBySliverType(@Nonnull String sliverType) {
		if (filterFixedNodesBySliverType == null) filterFixedNodesBySliverType = new ArrayList<>();
		filterFixedNodesBySliverType.add(sliverType);
		return this;
	}

	public ResourceBuilder setLinkInfo(@Nullable List<Resource.LinkInfo> linkInfo) {
		// Copies the list, but the LinkInfo elements themselves are shared with the caller's list.
		this.linkInfo = listCopyHelper(linkInfo);
		return this;
	}

	public ResourceBuilder addLinkInfo(@Nonnull Resource.LinkInfo linkInfo) {
		// The field is qualified with this because the parameter has the same name. Without it,
		// the null check and the add would act on the argument.
		if (this.linkInfo == null) this.linkInfo = new ArrayList<>();
		this.linkInfo.add(linkInfo);
		return this;
	}

	public ResourceBuilder setOverwriteServerName(@Nullable String overwriteServerName) {
		this.overwriteServerName = overwriteServerName;
		return this;
	}

	public ResourceBuilder setAllowSiteSelection(Boolean allowSiteSelection) {
		this.allowSiteSelection = allowSiteSelection;
		return this;
	}

	/**
	 * Create the {@link Resource}.
	 */
	@Override
	public Resource create() {
		// resourceClass
		if (resourceClassBuilder != null && resourceClass != null)
			throw new IllegalStateException("Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		// The pair is checked before anything is built, so a conflict throws without calling
		// resourceClassBuilder.create(). If neither is set, the Resource gets a null resource
		// class.
		ResourceClass usedResourceClass = null;
		if (resourceClass != null) usedResourceClass = resourceClass;
		if (resourceClassBuilder != null) usedResourceClass = resourceClassBuilder.create();

		// server
		if (serverBuilder != null && server != null)
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		// Same resolution as for the resource class. For example, if only serverBuilder is set,
		// every create call builds and uses a new Server from it.
		Server usedServer = null;
		if (server != null) usedServer = server;
		if (serverBuilder != null) usedServer = serverBuilder.create();

		// The builder's own list objects are passed as they are. Later add calls on this builder
		// work on the same list objects that were passed here.
		return new Resource(
				id,
				usedServer,
				usedResourceClass,
				rspecElementName,
				layer3,
				requireFixedNodeAssignment,
				requireDiskImage,
				requireHardwareType,
				allowFixedNodeAssignment,
				allowDiskImage,
				allowHardwareType,
				defaultExclusive,
				allowModifyExclusive,
				sliverType,
				hardwareType,
				diskImage,
				componentUrn,
				allowedSliverTypes,
				allowLinks,
				allowStitchedLinks,
				allowedLinkTypes,
				defaultLinkType,
				autoFilterFixedNodesByHardwareType,
				autoFilterFixedNodesBySliverType,
				filterFixedNodesByHardwareType,
				filterFixedNodesBySliverType,
				linkInfo,
				overwriteServerName,
				allowSiteSelection,
				uri,
				mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
		);
	}

	/**
	 * Makes a Resource in which each value is kept only if its Minimization flag allows it, and
	 * replaced by null otherwise. The id and uri follow includeId, and the server and the plain
	 * properties follow includeOtherProperties. The resource class follows includeParent and is
	 * reduced to ID_ONLY.
	 */
	@Override
	public Resource createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// resourceClass
		if (resourceClassBuilder != null && resourceClass != null)
			throw new IllegalStateException("Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		// Validation and builder resolution happen before any flag is looked at. A conflicting
		// pair therefore throws even if the minimization would drop that reference, and a set
		// builder is built even when its result is discarded.
		ResourceClass usedResourceClass = null;
		if (resourceClass != null) usedResourceClass = resourceClass;
		if (resourceClassBuilder != null) usedResourceClass = resourceClassBuilder.create();

		// server
		if (serverBuilder != null && server != null)
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		Server usedServer = null;
		if (server != null) usedServer = server;
		if (serverBuilder != null) usedServer = serverBuilder.create();

		// For example, a minimization with only includeId true gives a Resource with id and uri,
		// and null for server, resource class and every other property. The server is gated by
		// includeOtherProperties rather than includeParent, and when kept it is cut down to
		// ID_ONLY.
		return new Resource(
				(minimization.includeId() ? id : null),
				(usedServer != null && minimization.includeOtherProperties()) ? ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY,usedServer) : null,
				(usedResourceClass != null && minimization.includeParent()) ? ResourceClassBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedResourceClass) : null,
				(minimization.includeOtherProperties() ? rspecElementName : null),
				(minimization.includeOtherProperties() ? layer3 : null),
				(minimization.includeOtherProperties() ? requireFixedNodeAssignment : null),
				(minimization.includeOtherProperties() ? requireDiskImage : null),
				(minimization.includeOtherProperties() ? requireHardwareType : null),
				(minimization.includeOtherProperties() ? allowFixedNodeAssignment : null),
				(minimization.includeOtherProperties() ? allowDiskImage : null),
				(minimization.includeOtherProperties() ? allowHardwareType : null),
				(minimization.includeOtherProperties() ? defaultExclusive : null),
				(minimization.includeOtherProperties() ? allowModifyExclusive : null),
				(minimization.includeOtherProperties() ? sliverType : null),
				(minimization.includeOtherProperties() ? hardwareType : null),
				(minimization.includeOtherProperties() ? diskImage : null),
				(minimization.includeOtherProperties() ? componentUrn : null),
				(minimization.includeOtherProperties() ? allowedSliverTypes : null),
				(minimization.includeOtherProperties() ? allowLinks : null),
				(minimization.includeOtherProperties() ? allowStitchedLinks : null),
				(minimization.includeOtherProperties() ? allowedLinkTypes : null),
				(minimization.includeOtherProperties() ? defaultLinkType : null),
				(minimization.includeOtherProperties() ? autoFilterFixedNodesByHardwareType : null),
				(minimization.includeOtherProperties() ? autoFilterFixedNodesBySliverType : null),
				(minimization.includeOtherProperties() ? filterFixedNodesByHardwareType : null),
				(minimization.includeOtherProperties() ? filterFixedNodesBySliverType : null),
				(minimization.includeOtherProperties() ? linkInfo : null),
				(minimization.includeOtherProperties() ? overwriteServerName : null),
				(minimization.includeOtherProperties() ? allowSiteSelection : null),
				(minimization.includeId() ? uri : null),
				minimization.serializeAsEmbeddedObject()
		);
	}

	/**
	 * A null collection gives null, and an empty one gives an empty list. Otherwise each element
	 * is copied into a fresh ResourceBuilder and minimized, in the collection's iteration order,
	 * and the input Resources are left untouched.
	 */
	public static List<Resource> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Resource> in) {
		if (in == null) return null;
		List<Resource> res = new ArrayList<>();
		for (Resource r : in) {
			res.add(new ResourceBuilder(r).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * A null input gives null instead of failing in the copy constructor.
	 */
	public static Resource minimize(JsonLdObjectsMetaData.Minimization minimization, Resource in) {
		if (in == null) return null;
		return new ResourceBuilder(in).createMinimized(minimization);
	}


	/* Getters for properties */

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
	public Server getServer() {
		// Returns only the directly set server. A server that a serverBuilder would produce is not
		// visible here, so null does not mean that no server will be set.
		return server;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class)
	public ResourceClass getResourceClass() {
		// Like getServer, this ignores resourceClassBuilder, which has its own getter further
		// down.
		return resourceClass;
	}

	public String getRspecElementName() {
		return rspecElementName;
	}

	public Boolean getLayer3() {
		return layer3;
	}

	public Boolean getRequireFixedNodeAssignment() {
		return requireFixedNodeAssignment;
	}

	public Boolean getRequireDiskImage() {
		return requireDiskImage;
	}

	public Boolean getRequireHardwareType() {
		return requireHardwareType;
	}

	public Boolean getAllowFixedNodeAssignment() {
		return allowFixedNodeAssignment;
	}

	public Boolean getAllowDiskImage() {
		return allowDiskImage;
	}

	public Boolean getAllowHardwareType() {
		return allowHardwareType;
	}

	public Boolean getDefaultExclusive() {
		return defaultExclusive;
	}

	public Boolean getAllowModifyExclusive() {
		return allowModifyExclusive;
	}

	public String getSliverType() {
		return sliverType;
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public String getDiskImage() {
		return diskImage;
	}

	public String getComponentUrn() {
		return componentUrn;
	}

	/**
	 * Returns the builder's own list, not a copy. Changing it changes what a later create passes
	 * on.
	 */
	public List<String> getAllowedSliverTypes() {
		return allowedSliverTypes;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, builderReference = true)
	public ServerBuilder getServerBuilder() {
		// Annotated as the builder form of the Server reference, which pairs it with
		// setServerBuilder.
		return serverBuilder;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceClassBuilder getResourceClassBuilder() {
		return resourceClassBuilder;
	}

	@Deprecated
	public Boolean getAllowLinks() {
		return allowLinks;
	}

	@Deprecated
	public Boolean getAllowStitchedLinks() {
		return allowStitchedLinks;
	}

	@Deprecated
	public List<String> getAllowedLinkTypes() {
		// Like the other list getters, this returns the internal list, or null if no value was
		// ever set or added.
		return allowedLinkTypes;
	}

	@Deprecated
	public String getDefaultLinkType() {
		return defaultLinkType;
	}

	public Boolean getAutoFilterFixedNodesByHardwareType() {
		return autoFilterFixedNodesByHardwareType;
	}

	public Boolean getAutoFilterFixedNodesBySliverType() {
		return autoFilterFixedNodesBySliverType;
	}

	public List<String> getFilterFixedNodesByHardwareType() {
		return filterFixedNodesByHardwareType;
	}

	public List<String> getFilterFixedNodesBySliverType() {
		return filterFixedNodesBySliverType;
	}

	public List<Resource.LinkInfo> getLinkInfo() {
		// Gives direct access to the internal list, so adding through it acts like calling
		// addLinkInfo, except when the list is still null.
		return linkInfo;
	}

	@Nullable
	public String getOverwriteServerName() {
		// Returns null when no override name was given, including when the value was copied as
		// null from an original Resource.
		return overwriteServerName;
	}

	public Boolean getAllowSiteSelection() {
		return allowSiteSelection;
	}

}
