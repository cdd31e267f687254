/*
 * Callback taking an object and its stereotype set when stereotypes change.
 */
package cn.edu.zenvaro.sei.lmf;

public interface StereotypeObserver {
	void stereotypeChanged(ManagedObject obj, Stereotypes stereotypes);
}
