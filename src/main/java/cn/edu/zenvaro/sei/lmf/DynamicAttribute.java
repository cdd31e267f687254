/*
 * Holds one attribute as resolved when the context is packed: its owner type, value type, an
 * optional type parameter, a containment flag and meta info. All fields are final and returned as
 * stored, and description() joins them into one readable line.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Map;

/**
 * An attribute as packed by LMFContext.
 */
final class DynamicAttribute implements Attribute {
	private final String extensionID;
	private final String name;
	private final Type ownerType;
	private final Type valueType;
	private final boolean isContainment;
	/**
	 * Null when the attribute has no type parameter; a list attribute uses it for its item type,
	 * as demo.Person.items does with demo.Item.
	 */
	private final Type valueTypeParameter;
	private final Map<String, String> metaInfo;

	DynamicAttribute(String extensionID, String name, Type ownerType,
			Type valueType, boolean isContainment, Type valueTypeParameter,
			Map<String, String> metaInfo) {
		this.extensionID = extensionID;
		this.name = name;
		this.ownerType = ownerType;
		this.valueType = valueType;
		this.isContainment = isContainment;
		this.valueTypeParameter = valueTypeParameter;
		this.metaInfo = metaInfo;
	}

	@Override
	public Type getOwnerType() {
		return ownerType;
	}

	@Override
	public String getExtensionID() {
		return extensionID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Type getValueType() {
		return valueType;
	}

	@Override
	public boolean isContainment() {
		return isContainment;
	}

	@Override
	public Type getValueTypeParameter() {
		return valueTypeParameter;
	}

	@Override
	public Map<String, String> getMetaInfo() {
		return metaInfo;
	}

	@Override
	public String description() {
		// Types print as their full names, so Person's items attribute reads "demo.Person.items:
		// lmf.list<demo.Item> (containment)"; without a parameter or containment, those parts are
		// left out.
		return ownerType + "." + name + ": " + valueType
				+ (valueTypeParameter == null ? "" : "<" + valueTypeParameter + ">")
				+ (isContainment ? " (containment)" : "");
	}
}
