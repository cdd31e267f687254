/*
 * Holds one resolved type. The constructor fixes its names and flags, and LMFContext then wires in
 * supertypes, extended types, attributes and enum values through the package-private setters.
 * Whether a type is a stereotype is derived from its extended types. Subtype checks walk the
 * supertype sets recursively. The getters return read-only views of the sets and list.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A type as packed by LMFContext; the primitives are built on it too. It is a stereotype once it
 * extends a type.
 */
class DynamicType implements Type {
	private final String extensionID;
	private final String simpleName;
	private final String fullName;
	private final boolean isAbstract;
	private final boolean isFinal;
	private final Map<String, String> metaInfo;
	/**
	 * LinkedHashSet keeps declaration order and drops a supertype added twice.
	 */
	private final Set<Type> superTypes = new LinkedHashSet<Type>();
	private final Set<Type> extendedTypes = new LinkedHashSet<Type>();
	/**
	 * Never filled by this type itself: addExtendedType on a stereotype adds it here, on the type
	 * it extends.
	 */
	private final Set<Type> extendingStereotypes = new LinkedHashSet<Type>();
	/**
	 * Inherited attributes included, as LMFContext builds them.
	 */
	private List<Attribute> attributes = Collections.emptyList();
	/**
	 * Stays null unless setEnumValues is called, so a type that is no enumeration reports null.
	 */
	private String[] enumValues;

	DynamicType(String extensionID, String simpleName, boolean isAbstract,
			boolean isFinal, Map<String, String> metaInfo) {
		this.extensionID = extensionID;
		this.simpleName = simpleName;
		// Extension "demo" and simple name "Person" give "demo.Person", the form used by
		// typeForName and by toString.
		this.fullName = extensionID + "." + simpleName;
		this.isAbstract = isAbstract;
		this.isFinal = isFinal;
		this.metaInfo = metaInfo;
	}

	void addSuperType(Type type) {
		superTypes.add(type);
	}

	/**
	 * Keeps both directions in step: after tagged.addExtendedType(person), tagged is a stereotype
	 * and person lists tagged among its extending stereotypes.
	 */
	void addExtendedType(DynamicType type) {
		extendedTypes.add(type);
		type.extendingStereotypes.add(this);
	}

	void setAttributes(List<Attribute> attributes) {
		// The list is kept as given, not copied; getAttributes wraps it in a read-only view at
		// each call.
		this.attributes = attributes;
	}

	void setEnumValues(String[] enumValues) {
		this.enumValues = enumValues;
	}

	@Override
	public String getExtensionID() {
		return extensionID;
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public Set<Type> getSuperTypes() {
		return Collections.unmodifiableSet(superTypes);
	}

	@Override
	public Collection<Attribute> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}

	@Override
	public Attribute getAttribute(String name) {
		// Linear search that returns the first match by name; null for an unknown name, which
		// ManagedObjectImpl turns into IllegalArgumentException.
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public boolean isOrIsSubtypeOf(Type type) {
		// Compares by identity, so two distinct Type objects with the same full name are not the
		// same type.
		return this == type || isSubtypeOf(type);
	}

	@Override
	public boolean isSubtypeOf(Type type) {
		// Depth-first over the direct supertypes; a type is never its own subtype here. The
		// recursion ends only if no supertype chain loops back.
		for (Type superType : superTypes) {
			if (superType.isOrIsSubtypeOf(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isPrimitiveType() {
		return false;
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public boolean isFinal() {
		return isFinal;
	}

	@Override
	public String[] getEnumValues() {
		// The stored array itself, null for a type that is no enumeration.
		return enumValues;
	}

	@Override
	public Map<String, String> getMetaInfo() {
		return metaInfo;
	}

	@Override
	public String description() {
		return (isAbstract ? "abstract " : "") + (isStereotype() ? "stereotype " : "type ")
				+ fullName + " extends " + superTypes + " with " + attributes.size()
				+ " attributes";
	}

	@Override
	public boolean isStereotype() {
		// Derived from the extended types alone; a builder's isStereotype flag has no effect on it
		// here.
		return !extendedTypes.isEmpty();
	}

	@Override
	public Set<Type> getExtendedTypes() {
		return Collections.unmodifiableSet(extendedTypes);
	}

	@Override
	public Set<Type> getExtendingStereotypes() {
		return Collections.unmodifiableSet(extendingStereotypes);
	}

	@Override
	public String toString() {
		return fullName;
	}
}
