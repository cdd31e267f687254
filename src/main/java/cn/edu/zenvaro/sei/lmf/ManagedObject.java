/*
 * Declares the model instance API: attributes got and set by name, ownership and resource lookup,
 * stereotypes, four kinds of observers, and value accessors. A value accessor works only on the
 * primitive instance holding that kind of value.
 */
package cn.edu.zenvaro.sei.lmf;

/**
 * An instance of a type: an object with attributes, or a primitive value or list. The value
 * accessors only work on the primitive type that holds that value.
 */
public interface ManagedObject {
	Type type();

	ManagedObject owner();

	LMFResource resource();

	void setResource(LMFResource resource);

	ManagedObject get(String attribute);

	void set(String attribute, ManagedObject value);

	Stereotypes stereotypes();

	void addObserver(Observer observer);

	void addListObserver(ListObserver observer);

	void addOwnerObserver(OwnerObserver observer);

	void addStereotypeObserver(StereotypeObserver observer);

	boolean boolValue();

	int intValue();

	long longValue();

	float floatValue();

	double doubleValue();

	String stringValue();

	ManagedList listContent();
}
