/*
 * Callback through which managed objects report each change to their resource.
 */
package cn.edu.zenvaro.sei.lmf;

/**
 * Told of each change to the objects that it holds; the library's caller implements it.
 */
public interface LMFResource {
	void notifyModelChanged(ManagedObject object, ManagedObject value);
}
