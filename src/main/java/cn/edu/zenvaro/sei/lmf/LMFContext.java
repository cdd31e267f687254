/*
 * Global static registry of model types with a two-phase life. TypeLoaders first add TypeBuilder
 * declarations and implementation classes through load. Then pack turns every builder into a
 * DynamicType, links supertypes and stereotype extensions, resolves attributes and freezes the
 * registry. After packing, load and pack throw; before packing, typeForName, hasType and listTypes
 * throw instead. Types are found by full name or, when unambiguous, by simple name, and the eight
 * primitives are registered from class initialization. Instantiation returns default primitive
 * values, an instance of a registered implementation class, or a generic ManagedObjectImpl.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LMFContext {
	/**
	 * Set once by pack and never reset; it gates load and pack before packing and the lookup
	 * methods after it.
	 */
	private static boolean packed = false;

	/**
	 * Declarations keyed by full name, collected by load and cleared at the end of pack; pack and
	 * loadAttributes read them.
	 */
	private final static Map<String, TypeBuilder> typeBuilders;

	/**
	 * Every known type by full name: primitives from class initialization, DynamicTypes added by
	 * pack.
	 */
	private final static Map<String, Type> types;
	static {
		types = new HashMap<String, Type>();
		types.put(Primitives.BOOL.getFullName(), Primitives.BOOL);
		types.put(Primitives.INT.getFullName(), Primitives.INT);
		types.put(Primitives.LONG.getFullName(), Primitives.LONG);
		types.put(Primitives.FLOAT.getFullName(), Primitives.FLOAT);
		types.put(Primitives.DOUBLE.getFullName(), Primitives.DOUBLE);
		types.put(Primitives.STRING.getFullName(), Primitives.STRING);
		types.put(Primitives.LIST.getFullName(), Primitives.LIST);
		types.put(Primitives.ENUM.getFullName(), Primitives.ENUM);
	}

	/**
	 * Simple-name index in which a name shared by two types maps to null, which typeForName
	 * reports as a conflict; this includes a clash with a primitive's simple name.
	 */
	private final static Map<String, Type> typesBySimpleName;
	static {
		typesBySimpleName = new HashMap<String, Type>();
		typesBySimpleName.put(Primitives.BOOL.getSimpleName(), Primitives.BOOL);
		typesBySimpleName.put(Primitives.INT.getSimpleName(), Primitives.INT);
		typesBySimpleName.put(Primitives.LONG.getSimpleName(), Primitives.LONG);
		typesBySimpleName.put(Primitives.FLOAT.getSimpleName(), Primitives.FLOAT);
		typesBySimpleName.put(Primitives.DOUBLE.getSimpleName(), Primitives.DOUBLE);
		typesBySimpleName.put(Primitives.STRING.getSimpleName(), Primitives.STRING);
		typesBySimpleName.put(Primitives.LIST.getSimpleName(), Primitives.LIST);
		typesBySimpleName.put(Primitives.ENUM.getSimpleName(), Primitives.ENUM);
	}

	/**
	 * Optional concrete classes per full type name, used by newInstance instead of a generic
	 * ManagedObjectImpl; a later load overwrites an earlier entry for the same name.
	 */
	private final static Map<String, Class<? extends ManagedObjectImpl>> implementationClasses;
	static {
		typeBuilders = new HashMap<String, TypeBuilder>();
		implementationClasses = new HashMap<String, Class<? extends ManagedObjectImpl>>();
	}

	/**
	 * Adds one loader's declarations, and the loader sees the builders gathered so far as a
	 * read-only map. Each new builder needs a valid extension ID (dots allowed), a simple name
	 * without dots, and a full name not already in typeBuilders. A failure throws mid-loop,
	 * leaving the builders before it registered. A null result from loadImplementationClasses is
	 * allowed.
	 */
	public static void load(TypeLoader typeLoader) {
		if (packed) {
			throw new IllegalStateException("cannot load type since the"
					+ " context has already been packed.");
		}
		Set<TypeBuilder> new_types = typeLoader
				.loadTypes(Collections.unmodifiableMap(typeBuilders));
		for (TypeBuilder tb : new_types) {
			if (!isValidID(tb.extensionID, true)) {
				throw new IllegalArgumentException(String.format(
						"invalid extension id: \"%s\"", tb.extensionID));
			}
			if (!isValidID(tb.simpleName, false)) {
				throw new IllegalArgumentException(String.format(
						"invalid type name: \"%s\"", tb.simpleName));
			}
			if (typeBuilders.containsKey(tb.fullName)) {
				throw new IllegalArgumentException(String.format(
						"duplicate type name: \"%s\"", tb.fullName));
			}
			typeBuilders.put(tb.fullName, tb);
		}
		Map<String, Class<? extends ManagedObjectImpl>> new_classes = typeLoader
				.loadImplementationClasses();
		if (new_classes != null) {
			for (Map.Entry<String, Class<? extends ManagedObjectImpl>> entry : new_classes
					.entrySet()) {
				implementationClasses.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Makes four passes over all builders, each depending on the one before: create a DynamicType
	 * per builder, link supertypes, link the extended types of stereotypes, then resolve
	 * attributes. Every declared type exists before any linking, so declaration order among
	 * builders does not matter. If any pass throws, packed stays false.
	 */
	public static void pack() {
		if (packed) {
			throw new IllegalStateException(
					"the managed object context has already been packed.");
		}
		Collection<TypeBuilder> new_types = typeBuilders.values();
		for (TypeBuilder tb : new_types) {
			DynamicType dynamicType = new DynamicType(tb.extensionID,
					tb.simpleName, tb.isAbstract, tb.isFinal, tb.metaInfo);
			types.put(tb.fullName, dynamicType);
			// A second builder with the same simple name, or a builder sharing a primitive's
			// simple name, turns the entry into the null conflict marker, and later ones keep it
			// null.
			if (typesBySimpleName.containsKey(tb.simpleName)) {
				typesBySimpleName.put(tb.simpleName, null);
			} else {
				typesBySimpleName.put(tb.simpleName, dynamicType);
			}
		}
		for (TypeBuilder tb : new_types) {
			DynamicType type = (DynamicType) types.get(tb.fullName);
			// A supertype may be any registered type that is not final; an unregistered name
			// throws.
			for (String type_name : tb.superTypeNames) {
				if (types.containsKey(type_name)) {
					Type superType = types.get(type_name);
					if(!superType.isFinal()) {
						type.addSuperType(superType);
					} else {
						throw new IllegalArgumentException(String.format("can not inherit from final type: \"%s\"",
								superType.getFullName()));
					}
				} else {
					throw new IllegalArgumentException(String.format(
							"missing super type: \"%s\"", type_name));
				}
			}
		}
		for (TypeBuilder tb : new_types) {
			// Only stereotype builders link extended types; an extended type name that is not
			// registered throws.
			if (tb.isStereotype) {
				DynamicType type = (DynamicType) types.get(tb.fullName);
				for (String type_name : tb.extendedTypeNames) {
					DynamicType extendedType = (DynamicType) types
							.get(type_name);
					if (extendedType != null) {
						type.addExtendedType(extendedType);
					} else {
						throw new IllegalArgumentException(String.format(
								"missing extended type: \"%s\"", type_name));
					}
				}
			}
		}
		// Records finished types so the recursion in loadAttributes resolves each type once, even
		// when it is reached as a supertype of several types.
		Set<String> built = new HashSet<String>(new_types.size());
		for (TypeBuilder tb : new_types) {
			loadAttributes(tb, built);
		}
		// Builders are dropped only after every attribute is resolved, because loadAttributes
		// looks up supertype builders by name.
		typeBuilders.clear();
		packed = true;
	}

	/**
	 * Resolves one type's attributes after recursively resolving each supertype, so inherited
	 * lists are complete before merging. Same-named attributes inherited from different supertypes
	 * must agree, by identity, on value type, type parameter and containment. An own attribute may
	 * redeclare an inherited one only with the same or a subtype value type, equal containment and
	 * a compatible type parameter, and then it replaces the inherited one.
	 */
	private static void loadAttributes(TypeBuilder tb, Set<String> built) {
		if(built.contains(tb.fullName)) {
			return;
		}
		DynamicType type = (DynamicType) types.get(tb.fullName);
		Map<String, Attribute> superAttributes = new HashMap<String, Attribute>();
		for (Type superType : type.getSuperTypes()) {
			// For example, if C extends B and B extends A, A resolves first, then B, then C, so
			// superType.getAttributes() is filled before it is read.
			loadAttributes(typeBuilders.get(superType.getFullName()), built);
			for (Attribute attr : superType.getAttributes()) {
				if (!superAttributes.containsKey(attr.getName())) {
					superAttributes.put(attr.getName(), attr);
				} else {
					Attribute attr2 = superAttributes.get(attr.getName());
					if (attr.getValueType() != attr2.getValueType()
							|| attr.getValueTypeParameter() != attr2
									.getValueTypeParameter()
							|| attr.isContainment() != attr2.isContainment()) {
						throw new IllegalArgumentException(String.format(
								"conflict attribute \"%s\" on type: \"%s\"",
								attr.getName(), tb.fullName));
					}
				}
			}
		}
		Map<String, Attribute> newAttributes = new HashMap<String, Attribute>();
		for (AttributeBuilder ab : tb.attributes) {
			// Attribute IDs follow the same rules as type IDs: the extension ID may contain dots,
			// the name may not.
			if (!isValidID(ab.extensionID, true)) {
				throw new IllegalArgumentException(String.format(
						"invalid extension id: \"%s\"", ab.extensionID));
			}
			if (!isValidID(ab.name, false)) {
				throw new IllegalArgumentException(String.format(
						"invalid attribute name: \"%s\"", ab.name));
			}
			if (newAttributes.containsKey(ab.name)) {
				throw new IllegalArgumentException(String.format(
						"duplicate attribute name \"%s\" on type: \"%s\"",
						ab.name, tb.fullName));
			}
			// Value types and type parameters are looked up by full name only; simple names are
			// not accepted here.
			Type valueType = types.get(ab.valueTypeName);
			if (valueType == null) {
				throw new IllegalArgumentException(String.format(
						"missing value type: \"%s\"", ab.valueTypeName));
			}
			Type valueTypeParameter;
			if (ab.valueTypeParameter == null) {
				valueTypeParameter = null;
			} else {
				valueTypeParameter = types.get(ab.valueTypeParameter);
				if (valueTypeParameter == null) {
					throw new IllegalArgumentException(String.format(
							"missing value type parameter: \"%s\"",
							ab.valueTypeParameter));
				}
			}
			if (superAttributes.containsKey(ab.name)) {
				Attribute superAttr = superAttributes.get(ab.name);
				if (!valueType.isOrIsSubtypeOf(superAttr.getValueType())
						|| ab.isContainment != superAttr.isContainment()) {
					throw new IllegalArgumentException(String.format(
							"conflict attribute \"%s\" on type: \"%s\"",
							ab.name, tb.fullName));
				}
				// If the inherited attribute has a type parameter, the redeclaration must give one
				// that is the same or a subtype; if it has none, any parameter or none is
				// accepted.
				if (superAttr.getValueTypeParameter() != null
						&& (valueTypeParameter == null
								|| !valueTypeParameter
										.isOrIsSubtypeOf(superAttr
												.getValueTypeParameter()))) {
					throw new IllegalArgumentException(String.format(
							"conflict attribute \"%s\" on type: \"%s\"",
							ab.name, tb.fullName));
				}
				// Removing the overridden entry leaves only the redeclared attribute in the final
				// list.
				superAttributes.remove(ab.name);
			}
			DynamicAttribute da = new DynamicAttribute(ab.extensionID, ab.name,
					type, valueType, ab.isContainment, valueTypeParameter,
					ab.metaInfo);
			newAttributes.put(ab.name, da);
		}
		List<Attribute> attrs = new ArrayList<Attribute>(
				superAttributes.size() + newAttributes.size());
		// Inherited attributes are rebuilt with this type in the position own attributes also pass
		// it, copying every other property.
		for (Attribute attr : superAttributes.values()) {
			DynamicAttribute da = new DynamicAttribute(attr.getExtensionID(),
					attr.getName(), type, attr.getValueType(),
					attr.isContainment(), attr.getValueTypeParameter(),
					attr.getMetaInfo());
			attrs.add(da);
		}
		// Inherited attributes come first, then own ones; order within each group follows HashMap
		// iteration, not declaration order.
		attrs.addAll(newAttributes.values());
		type.setAttributes(attrs);
		// Enum values are set only when the builder declares them.
		if(tb.enumValues != null) {
			type.setEnumValues(tb.enumValues);
		}
		built.add(tb.fullName);
	}

	/**
	 * Accepts a non-empty string that starts with a letter, followed by letters, digits,
	 * underscores and, when allowDot is true, dots; Unicode letters and digits count. For example,
	 * "a.b_1" passes with allowDot and fails without it, "a." passes with allowDot, and "1a", ""
	 * and null always fail.
	 */
	private static boolean isValidID(String id, boolean allowDot) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		if (!Character.isLetter(id.charAt(0))) {
			return false;
		}
		for (int i = 1; i < id.length(); i++) {
			char ch = id.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_') {
				if (ch == '.' && allowDot) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True for any full name or any simple name, including a conflicting one whose entry is null,
	 * so a true result does not guarantee that typeForName succeeds.
	 */
	public static boolean hasType(String name) {
		if (!packed) {
			throw new IllegalStateException("the context has not"
					+ " been packed yet.");
		}
		if (types.containsKey(name)) {
			return true;
		}
		if (typesBySimpleName.containsKey(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the full name first, then the simple name, so a full name that equals some simple name
	 * still resolves. A simple name shared by several types throws a conflict error, and an
	 * unknown name throws.
	 */
	public static Type typeForName(String name) {
		if (!packed) {
			throw new IllegalStateException("the context has not"
					+ " been packed yet.");
		}
		Type type = types.get(name);
		if (type != null) {
			return type;
		}
		if (typesBySimpleName.containsKey(name)) {
			type = typesBySimpleName.get(name);
			if (type != null) {
				return type;
			} else {
				throw new IllegalArgumentException("type name conflict: "
						+ name);
			}
		}
		throw new IllegalArgumentException("unknown type name: " + name);
	}

	/**
	 * Returns a new list of all registered types, primitives included, in HashMap order; a null
	 * filter accepts everything.
	 */
	public static List<Type> listTypes(TypeFilter filter) {
		if (!packed) {
			throw new IllegalStateException("the context has not"
					+ " been packed yet.");
		}
		List<Type> rst = new ArrayList<Type>();
		if (filter != null) {
			for (Map.Entry<String, Type> entry : types.entrySet()) {
				if (filter.accept(entry.getValue())) {
					rst.add(entry.getValue());
				}
			}
		} else {
			rst.addAll(types.values());
		}
		return rst;
	}

	/**
	 * Resolves the name through typeForName, so it throws before packing and on unknown or
	 * ambiguous names.
	 */
	public static ManagedObject newInstance(String typeName) {
		Type type = typeForName(typeName);
		return newInstance(type);
	}

	/**
	 * Primitive types yield defaults: false, zero, an empty string, an empty list, or an enum
	 * built from 0. Other types throw if abstract, use the registered class's no-argument
	 * constructor if present, and otherwise wrap the type in a ManagedObjectImpl. This overload
	 * does not check packed itself.
	 */
	public static ManagedObject newInstance(Type type) {
		if (type.isPrimitiveType()) {
			if (type == Primitives.BOOL) {
				return Primitives.newInstance(false);
			} else if (type == Primitives.INT) {
				return Primitives.newInstance(0);
			} else if (type == Primitives.LONG) {
				return Primitives.newInstance(0L);
			} else if (type == Primitives.FLOAT) {
				return Primitives.newInstance(0f);
			} else if (type == Primitives.DOUBLE) {
				return Primitives.newInstance(0.0);
			} else if (type == Primitives.STRING) {
				return Primitives.newInstance("");
			} else if (type == Primitives.LIST) {
				return Primitives
						.newListInstance(Primitives.EMPTY_OBJECT_COLLECTION);
			} else if (type == Primitives.ENUM) {
				return Primitives.newEnumInstance(0);
			} else {
				throw new IllegalArgumentException(String.format(
						"unknown primitive type: \"%s\"", type.getFullName()));
			}
		} else {
			if (type.isAbstract()) {
				throw new IllegalArgumentException(String.format(
						"can not instantiate abstract type: \"%s\"", type.getFullName()));
			}
			Class<? extends ManagedObjectImpl> clazz = implementationClasses
					.get(type.getFullName());
			// Instantiation or access failures surface as IllegalArgumentException wrapping the
			// cause.
			if (clazz != null) {
				try {
					return clazz.newInstance();
				} catch (InstantiationException ex) {
					throw new IllegalArgumentException(ex);
				} catch (IllegalAccessException ex) {
					throw new IllegalArgumentException(ex);
				}
			} else {
				return new ManagedObjectImpl(type);
			}
		}
	}

	/**
	 * Returns null when no class was registered for the type; it also works before packing.
	 */
	public static Class<? extends ManagedObjectImpl> getImplementationClass(
			Type type) {
		return implementationClasses.get(type.getFullName());
	}

	/**
	 * Same lookup after resolving the name with typeForName, which requires packing.
	 */
	public static Class<? extends ManagedObjectImpl> getImplementationClass(
			String typeName) {
		return implementationClasses.get(typeForName(typeName).getFullName());
	}

	/**
	 * Private constructor, since all members are static.
	 */
	private LMFContext() {
	}
}
