/*
 * Mutable public-field holder for one attribute declaration, read by LMFContext while packing;
 * only the name is fixed at construction.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.HashMap;
import java.util.Map;

public final class AttributeBuilder {
	public String extensionID;

	public final String name;

	public String valueTypeName;

	public boolean isContainment;

	public String valueTypeParameter;

	public final Map<String, String> metaInfo = new HashMap<String, String>();

	public AttributeBuilder(String name) {
		this.name = name;
	}
}
