/*
 * Read-only view of a type's attribute: owner, name, value type, type parameter, containment and
 * metadata.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Map;

public interface Attribute {
	Type getOwnerType();
	
	String getExtensionID();

	String getName();

	Type getValueType();

	boolean isContainment();

	Type getValueTypeParameter();
	
	Map<String, String> getMetaInfo();

	String description();
}
