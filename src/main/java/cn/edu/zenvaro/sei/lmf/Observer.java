/*
 * Callback invoked with an object, an attribute name and a value.
 */
package cn.edu.zenvaro.sei.lmf;

public interface Observer {
	void notifyChanged(ManagedObject object, String attribute, ManagedObject value);
}
