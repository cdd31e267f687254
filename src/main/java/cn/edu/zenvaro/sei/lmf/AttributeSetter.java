/*
 * Callback that applies one change to a given managed object.
 */
package cn.edu.zenvaro.sei.lmf;

public interface AttributeSetter {
	void apply(ManagedObject obj);
}
