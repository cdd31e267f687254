/*
 * Callback taking an object and an oldOwner object when ownership changes.
 */
package cn.edu.zenvaro.sei.lmf;

public interface OwnerObserver {
	void ownerChanged(ManagedObject obj, ManagedObject oldOwner);
}
