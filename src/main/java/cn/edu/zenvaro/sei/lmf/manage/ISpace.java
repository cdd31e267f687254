/*
 * Contract for a space of managed objects, each with a string id, looked up by object, id or type,
 * and pruned or extended by reconstruct.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Type;

import java.util.Set;

public interface ISpace {
	
	public void loadInstance(ManagedObject instance);
	
	public void loadInstance(String id, ManagedObject instance);
	
	public void removeInstance(ManagedObject instance);
	
	public boolean inSpace(ManagedObject instance);
	
	public String getIdentification(ManagedObject instance);
	
	public ManagedObject getInstance(String id);
	
	public Set<String> getAllIdentifications();
	
	public void reconstruct();
	
	public Set<ManagedObject> getInstancesFromType(Type type);
	
	public boolean isTypeLoaded(Type type);
	
	public Set<Type> getAllLoadedTypes();

}
