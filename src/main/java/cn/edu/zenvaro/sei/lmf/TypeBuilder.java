/*
 * Collects what a TypeLoader declares about one type in public, mutable fields. fullName is fixed
 * at construction: "example" and "Task" give "example.Task". Every other field is filled in
 * afterwards, as Example.main does.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable input for one type; names are checked and resolved into types only when the context is
 * packed. Supertypes and extended types are given by full name.
 */
public final class TypeBuilder {
	public final String extensionID;

	public final String simpleName;

	public final String fullName;

	public boolean isAbstract;

	public boolean isFinal;

	/**
	 * A stereotype also names the types it extends in extendedTypeNames; DynamicType derives its
	 * stereotype status from those, not from this flag.
	 */
	public boolean isStereotype;

	public final Map<String, String> metaInfo = new HashMap<String, String>();

	/**
	 * Full names, such as "demo.Named".
	 */
	public final List<String> superTypeNames = new ArrayList<String>();

	public final List<String> extendedTypeNames = new ArrayList<String>();

	public final List<AttributeBuilder> attributes = new ArrayList<AttributeBuilder>();

	/**
	 * Null for a type that is no enumeration.
	 */
	public String[] enumValues;

	public TypeBuilder(String extensionID, String simpleName) {
		this.extensionID = extensionID;
		this.simpleName = simpleName;
		this.fullName = extensionID + "." + simpleName;
	}
}
