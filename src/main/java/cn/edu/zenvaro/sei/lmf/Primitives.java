/*
 * Defines the eight primitive types of extension "lmf" as shared constants, and factories that
 * wrap a Java value in a ManagedObjectImpl of the matching type. The types are compared by
 * identity, as ManagedObjectImpl does with LIST. A list made here belongs to no object, so its
 * items are neither checked nor given an owner.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Collection;
import java.util.Collections;

/**
 * The eight primitive types, and instances that hold a value of one of them. Primitive types are
 * final and have no supertypes or attributes.
 */
public final class Primitives {
	/**
	 * Gives full names such as "lmf.string" and "lmf.list", the names type builders use for
	 * attribute value types.
	 */
	private static final String EXTENSION_ID = "lmf";

	public static final Type BOOL = new PrimitiveType("bool");
	public static final Type INT = new PrimitiveType("int");
	public static final Type LONG = new PrimitiveType("long");
	public static final Type FLOAT = new PrimitiveType("float");
	public static final Type DOUBLE = new PrimitiveType("double");
	public static final Type STRING = new PrimitiveType("string");
	public static final Type LIST = new PrimitiveType("list");
	public static final Type ENUM = new PrimitiveType("enum");

	/**
	 * An immutable empty collection; adding to it throws UnsupportedOperationException.
	 */
	public static final Collection<ManagedObject> EMPTY_OBJECT_COLLECTION = Collections
			.<ManagedObject> emptyList();

	public static ManagedObject newInstance(boolean value) {
		return holding(BOOL, value);
	}

	public static ManagedObject newInstance(int value) {
		return holding(INT, value);
	}

	public static ManagedObject newInstance(long value) {
		return holding(LONG, value);
	}

	public static ManagedObject newInstance(float value) {
		return holding(FLOAT, value);
	}

	public static ManagedObject newInstance(double value) {
		return holding(DOUBLE, value);
	}

	public static ManagedObject newInstance(String value) {
		return holding(STRING, value);
	}

	/**
	 * intValue() of the instance gives the ordinal.
	 */
	public static ManagedObject newEnumInstance(int ordinal) {
		// The instance carries only the ordinal; nothing here ties it to an enumeration type's
		// values.
		return holding(ENUM, ordinal);
	}

	/**
	 * The list belongs to no object, so its changes are reported to no one.
	 */
	public static ManagedObject newListInstance(Collection<ManagedObject> items) {
		ManagedList list = new ManagedObjectImpl.Content(null, null);
		// Copies the items over without touching their owners, because the Content has no object.
		list.addAll(items);
		return holding(LIST, list);
	}

	private static ManagedObject holding(Type type, Object value) {
		ManagedObjectImpl instance = new ManagedObjectImpl(type);
		// Set after construction and boxed, so the accessors can cast it back.
		instance.value = value;
		return instance;
	}

	private static final class PrimitiveType extends DynamicType {
		PrimitiveType(String simpleName) {
			// Not abstract, final, with empty meta info, and with no supertypes or attributes
			// added.
			super(EXTENSION_ID, simpleName, false, true, Collections.<String, String> emptyMap());
		}

		@Override
		public boolean isPrimitiveType() {
			return true;
		}
	}

	private Primitives() {
	}
}
