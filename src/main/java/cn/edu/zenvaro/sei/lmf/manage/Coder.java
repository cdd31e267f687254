/*
 * Contract for turning one managed object into a text code, and a set of codes back into a space.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.ManagedObject;

import java.util.Set;

public interface Coder {
	public String coden(ManagedObject instance, ISpace ispace);
	
	public ISpace decode(Set<String> codeSet);
	
}
