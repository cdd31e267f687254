/*
 * Set of stereotype instances applied to one object, keyed by stereotype type, with apply,
 * unapply, lookup and counting.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Map;

public interface Stereotypes {
	void apply(ManagedObject stereotype);
	
	void unapply(Type stereotype);
	
	void unapply(String stereotypeName);
	
	ManagedObject get(String stereotypeName);
	
	ManagedObject get(Type stereotype);
	
	ManagedObject[] toArray();
	
	Map<Type, ManagedObject> toMap();
	
	int count();
}
