/*
 * Callback receiving the objects added to and removed from a list attribute.
 */
package cn.edu.zenvaro.sei.lmf;

public interface ListObserver {
	void listChanged(ManagedObject object, String attribute,
			ManagedObject[] added, ManagedObject[] removed);
}
