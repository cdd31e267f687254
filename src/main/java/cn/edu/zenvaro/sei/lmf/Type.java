/*
 * Read-only description of a model type: names, supertypes, attributes, flags, enum values and
 * metadata, plus stereotype links to the types a stereotype extends and the stereotypes extending
 * it.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface Type {
	String getExtensionID();

	String getSimpleName();

	String getFullName();

	Set<Type> getSuperTypes();

	Collection<Attribute> getAttributes();

	Attribute getAttribute(String name);

	boolean isOrIsSubtypeOf(Type type);

	boolean isSubtypeOf(Type type);

	boolean isPrimitiveType();

	boolean isAbstract();
	
	boolean isFinal();

	String[] getEnumValues();

	Map<String, String> getMetaInfo();

	String description();

	boolean isStereotype();

	Set<Type> getExtendedTypes();

	Set<Type> getExtendingStereotypes();
}
