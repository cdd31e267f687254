/*
 * Holds a set of lists and non-primitive managed objects, with a string id for each kept in two
 * maps, one in each direction, and an index from each type to the instances of it or its subtypes.
 * Loading an object walks its list elements and its attributes that are lists or non-primitive, so
 * everything reachable is registered; the id-taking load registers only the one object.
 * reconstruct registers references added since loading. Removal affects one object and leaves its
 * types in the index.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.Attribute;
import cn.edu.zenvaro.sei.lmf.ManagedList;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.Type;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ISpaceImpl implements ISpace {
	
	/**
	 * Membership set; loadInstance and removeInstance keep it, idmap and reid in step.
	 */
	Set<ManagedObject> ispace = new HashSet<ManagedObject>();
	Set<Type> tspace = new HashSet<Type>();
	
	Map<String, ManagedObject> idmap = new HashMap<String, ManagedObject>();
	Map<ManagedObject, String> reid = new HashMap<ManagedObject, String>();
	
	/**
	 * Keys are never removed, so isTypeLoaded stays true after the last instance of a type is
	 * removed.
	 */
	Map<Type, Set<ManagedObject>> tmap = new HashMap<Type, Set<ManagedObject>>();
	
	public ISpaceImpl() { }
	
	@Override
	public void loadInstance(ManagedObject instance) {
		if(instance==null) {
			return;
		}
		
		// This check stops the recursion on cycles and on shared references.
		if(ispace.contains(instance)) {
			return;
		}
		
		Type type = instance.type();
		// Only lists and non-primitive objects get ids, because other primitives are coded inline
		// in their owner's code.
		if(type.isPrimitiveType()) {
			if(type==Primitives.LIST) {
				
			} else {
				return;
			}
		}
		
		String id = generateID(instance);
		
		ispace.add(instance);
		idmap.put(id, instance);
		reid.put(instance, id);
		
		loadInstanceTypes(instance);
		
		if(type==Primitives.LIST) {
			ManagedList list = instance.listContent();
			if(list==null) {
				return;
			}
			for(int i = 0; i < list.size(); i++) {
				loadInstance(list.get(i));
			}
		} else {
			Collection<Attribute> attributes = type.getAttributes();
			if(attributes==null) {
				return;
			}
			for(Attribute attribute : attributes) {
				Type atype = attribute.getValueType();
				// primitives other than lists are not loaded
				if(!atype.isPrimitiveType() || atype==Primitives.LIST) {
					loadInstance(instance.get(attribute.getName()));
				}
			}
		}
	}
	
	@Override
	public void loadInstance(String id, ManagedObject instance) {
		if(instance==null) {
			return;
		}
		
		if(ispace.contains(instance)) {
			return;
		}
		
		Type type = instance.type();
		
		if(type.isPrimitiveType()) {
			if(type==Primitives.LIST) {
				
			} else {
				return;
			}
		}
		
		// No id is generated and nothing reachable is loaded, since decode registers each decoded
		// object itself.
		ispace.add(instance);
		idmap.put(id, instance);
		reid.put(instance, id);
		
		loadInstanceTypes(instance);
		
	}

	@Override
	public void removeInstance(ManagedObject instance) {
		if(instance==null) {
			return;
		}

		if(!ispace.contains(instance)) {
			return;
		}
		
		ispace.remove(instance);
		String id = reid.get(instance);
		// Objects this one refers to stay registered.
		idmap.remove(id);
		reid.remove(instance);
		
		removeInstanceTypes(instance);
	}

	@Override
	public boolean inSpace(ManagedObject instance) {
		return ispace.contains(instance);
	}

	@Override
	public String getIdentification(ManagedObject instance) {
		return reid.get(instance);
	}

	@Override
	public ManagedObject getInstance(String id) {
		return idmap.get(id);
	}

	@Override
	public Set<String> getAllIdentifications() {
		// A live key view of idmap, so later loads and removals show through it.
		return idmap.keySet();
	}

	@Override
	public Set<ManagedObject> getInstancesFromType(Type type) {
		// Returns null for a type never loaded.
		return tmap.get(type);
	}

	@Override
	public boolean isTypeLoaded(Type type) {
		return tmap.containsKey(type);
	}

	@Override
	public Set<Type> getAllLoadedTypes() {
		return tmap.keySet();
	}

	@Override
	public void reconstruct() {
		
		// A copy of idmap's values, so the loop below can call loadInstance, which adds to idmap,
		// without iterating a map it is changing.
		Set<ManagedObject> refinstances = getReferredInstances();
		
		Set<ManagedObject> unreferred = new HashSet<ManagedObject>();
		// Members without an id entry are collected first and removed afterwards, since removing
		// them while iterating ispace would fail.
		for(ManagedObject instance : ispace) {
			if(!refinstances.contains(instance)) {
				unreferred.add(instance);
			}
		}
		
		for(ManagedObject instance : unreferred) {
			removeInstance(instance);
		}
		
		// Any list element or list or non-primitive attribute not yet registered is loaded, which
		// also gives ids to what it reaches; an object set on a loaded object's attribute after
		// loading gets its id here.
		for(ManagedObject instance : refinstances) {
			
			Type type = instance.type();
			
			if(type.isPrimitiveType()) {
				if(type==Primitives.LIST) {
					
				} else {
					continue;
				}
			}
			
			if(type==Primitives.LIST) {
				
				ManagedList list = instance.listContent();
				if(list==null) {
					continue;
				}
				for(int i = 0; i < list.size(); i++) {
					
					ManagedObject item = list.get(i);
					if(item==null) {
						continue;
					}
					Type vtype = item.type();
					if(!vtype.isPrimitiveType() || vtype==Primitives.LIST) {
						if(!refinstances.contains(item)) {
							
							loadInstance(item);
						}
					}
				}
				
			} else {
				
				Collection<Attribute> attributes = type.getAttributes();
				if(attributes==null) {
					continue;
				}
				
				for(Attribute attribute : attributes) {
					
					Type atype = attribute.getValueType();
					if(!atype.isPrimitiveType() || atype==Primitives.LIST) {
						
						ManagedObject ref = instance.get(attribute.getName());
						if(!refinstances.contains(ref)) {
							
							loadInstance(ref);
						}
					}
				}
			}
		}
	}

	private Set<ManagedObject> getReferredInstances() {
		
		Set<ManagedObject> instances = new HashSet<ManagedObject>();
		
		for(String id : idmap.keySet()) {
			instances.add(idmap.get(id));
		}
		
		return instances;
	}
	
	private void loadInstanceTypes(ManagedObject instance) {
		if(instance==null) {
			return;
		}
		
		Type type = instance.type();
		
		if(type.isPrimitiveType()) {
			if(type==Primitives.LIST) {
				
			} else {
				return;
			}
		}
		
		// Breadth-first walk from the instance's type up through its supertypes, adding the
		// instance to each type's set. LIST supertypes are not walked but other primitive ones
		// are, and a type reached twice just finds the instance already there.
		Queue<Type> types = new LinkedList<Type>();
		types.add(type);
		
		while(!types.isEmpty()) {
			type = types.poll();
			
			if(!tmap.containsKey(type)) {
				tmap.put(type, new HashSet<ManagedObject>());
			}
			
			Set<ManagedObject> instances = tmap.get(type);
			if(!instances.contains(instance)) {
				instances.add(instance);
			}
			
			if(instances.size()<=0) {
				instances.clear();
			}
			
			Set<Type> parents = type.getSuperTypes();
			if(parents==null) {
				continue;
			}
			
			for(Type parent : parents) {
				
				if(!parent.isPrimitiveType()) {
					types.add(parent);
				} else {
					if(parent!=Primitives.LIST) {
						types.add(parent);
					}
				}
			}
		}
	}

	private void removeInstanceTypes(ManagedObject instance) {
		if(instance==null) {
			return;
		}
		
		Type type = instance.type();
		
		if(type.isPrimitiveType()) {
			if(type==Primitives.LIST) {
				
			} else {
				return;
			}
		}
		
		// Mirrors loadInstanceTypes, taking the instance out of each set but leaving emptied sets
		// in tmap.
		Queue<Type> types = new LinkedList<Type>();
		types.add(type);
		
		while(!types.isEmpty()) {
			type = types.poll();
			
			Set<ManagedObject> instances = tmap.get(type);
			if(instances!=null && instances.contains(instance)) {
				instances.remove(instance);
			}
			
			Set<Type> parents = type.getSuperTypes();
			if(parents==null) {
				continue;
			}
			
			for(Type parent : parents) {
				
				if(!parent.isPrimitiveType()) {
					types.add(parent);
				} else {
					if(parent!=Primitives.LIST) {
						types.add(parent);
					}
				}
			}
		}
	}

	private String generateID(ManagedObject obj) {
		
		if(obj==null) {
			return null;
		}
		
		StringBuilder id = new StringBuilder();
		// The id is the full type name plus, in brackets, hashCode added to the current millis:
		// hashCode 100 at millis 5000 gives name[5100].
		id.append(obj.type().getFullName()).append("[");
		id.append(obj.hashCode() + Calendar.getInstance().getTimeInMillis());
		id.append("]");
		
		return id.toString();
		
	}

}
