/*
 * Holds the stereotype instances applied to one target object, keyed by the stereotype type's full
 * name, so each stereotype type appears at most once. Every map access holds the target object's
 * own monitor, sharing it with any other code that synchronizes on that object. Applying sets the
 * instance's owner to the target and fires owner, stereotype and resource notifications;
 * unapplying clears the owner and fires the same kinds.
 */
package cn.edu.zenvaro.sei.lmf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class StereotypesImpl implements Stereotypes, Serializable {
	private static final long serialVersionUID = 4699816704643797711L;
	
	private final ManagedObject target;
	private final Map<String, ManagedObject> stereotypeMap;
	
	StereotypesImpl(ManagedObject target) {
		this.target = target;
		this.stereotypeMap = new HashMap<String, ManagedObject>();
	}

	/**
	 * True when the target's type is, or is a subtype of, at least one type the stereotype
	 * extends; a stereotype that extends no types never matches.
	 */
	private boolean checkTargetType(Type stereotype) {
		final Type targetType = target.type();
		for(Type extendedType : stereotype.getExtendedTypes()) {
			if(targetType.isOrIsSubtypeOf(extendedType)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void apply(ManagedObject stereotype) {
		synchronized (target) {
			// All checks come before any change, so a rejected stereotype leaves the map, its
			// owner and the observers untouched; an instance already owned elsewhere is refused so
			// that it keeps one container.
			if(!stereotype.type().isStereotype()) {
				throw new IllegalArgumentException(stereotype.type() + " is not stereotype");
			}
			if(!checkTargetType(stereotype.type())) {
				throw new IllegalArgumentException(stereotype.type() + " can not be applied to " + target.type());
			}
			if (stereotypeMap.containsKey(stereotype.type().getFullName())) {
				throw new IllegalArgumentException(stereotype.type() + " is already applied to " + target);
			}
			if(stereotype.owner() != null) {
				throw new IllegalArgumentException("duplicate containment relationship");
			}
			// The owner is set before notifications fire so observers see the new link; the
			// resource receives the target and the new stereotype.
			stereotypeMap.put(stereotype.type().getFullName(), stereotype);
			((ManagedObjectImpl)stereotype).owner = target;
			((ManagedObjectImpl)stereotype).notifyOwnerChanged();
			((ManagedObjectImpl)target).notifyStereotypeChanged();
			LMFResource resource = target.resource();
			if(resource != null) {
				resource.notifyModelChanged(target, stereotype);
			}
		}
	}

	@Override
	public void unapply(Type stereotype) {
		synchronized (target) {
			if(stereotype == null) {
				throw new NullPointerException();
			}
			if (!stereotypeMap.containsKey(stereotype.getFullName())) {
				throw new IllegalArgumentException("there is no " + stereotype
						+ " applied to " + target);
			}
			// The removed instance is detached from the target, and the resource is told with a
			// null value.
			ManagedObject obj = stereotypeMap.remove(stereotype.getFullName());
			((ManagedObjectImpl) obj).owner = null;
			((ManagedObjectImpl) obj).notifyOwnerChanged();
			((ManagedObjectImpl)target).notifyStereotypeChanged();
			LMFResource resource = target.resource();
			if(resource != null) {
				resource.notifyModelChanged(target, null);
			}
		}
	}

	@Override
	public void unapply(String stereotypeName) {
		// Name lookup goes through LMFContext.typeForName, so it throws before packing and for
		// unknown or ambiguous simple names.
		Type stereotype = LMFContext.typeForName(stereotypeName);
		unapply(stereotype);
	}

	@Override
	public ManagedObject get(String stereotypeName) {
		Type stereotype = LMFContext.typeForName(stereotypeName);
		return get(stereotype);
	}

	@Override
	public ManagedObject get(Type stereotype) {
		synchronized(target) {
			if(stereotype == null) {
				throw new NullPointerException();
			}
			return stereotypeMap.get(stereotype.getFullName());
		}
	}

	@Override
	public ManagedObject[] toArray() {
		synchronized(target) {
			// Returns a new array, so later changes do not show up in it.
			return stereotypeMap.values().toArray(new ManagedObject[0]);
		}
	}

	@Override
	public Map<Type, ManagedObject> toMap() {
		synchronized(target) {
			Map<Type, ManagedObject> rst = new HashMap<Type, ManagedObject>();
			for(Map.Entry<String, ManagedObject> e : stereotypeMap.entrySet()) {
				// Keys are turned back into Type objects through the packed context; the result is
				// a new map.
				rst.put(LMFContext.typeForName(e.getKey()), e.getValue());
			}
			return rst;
		}
	}

	@Override
	public int count() {
		synchronized(target) {
			return stereotypeMap.size();
		}
	}

}
