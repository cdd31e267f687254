/*
 * Implements managed objects as a map from attribute name to value, with ownership carried by
 * containment attributes and changes reported outward. Both set and the list Content route each
 * change through own, which sets the child's owner and tells its owner observers. They then tell
 * the attribute or list observers, and last the resource found up the owner chain. Applying and
 * unapplying stereotypes also changes owners, as ManagedObjectTest shows. Primitives fills the
 * package field value directly after construction.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic managed object, and the base of registered implementation classes. Primitive instances
 * hold their value here too. Each list attribute starts with an empty list of the object's own,
 * every other attribute starts unset. Objects are equal only to themselves.
 */
public class ManagedObjectImpl implements ManagedObject {
	/**
	 * Shared empty array for the side of a list change that has no items; with zero length it
	 * cannot be changed through sharing.
	 */
	private static final ManagedObject[] NONE = new ManagedObject[0];

	private final Type type;
	/**
	 * Holds only attributes that were set, plus the lists made by the constructor; get returns
	 * null for anything else.
	 */
	private final Map<String, ManagedObject> values = new HashMap<String, ManagedObject>();
	private final StereotypesImpl stereotypes = new StereotypesImpl(this);
	private final List<Observer> observers = new ArrayList<Observer>();
	private final List<ListObserver> listObservers = new ArrayList<ListObserver>();
	private final List<OwnerObserver> ownerObservers = new ArrayList<OwnerObserver>();
	private final List<StereotypeObserver> stereotypeObservers = new ArrayList<StereotypeObserver>();
	private LMFResource resource;

	/**
	 * The value of a primitive instance; a ManagedList for a list instance.
	 */
	Object value;

	/**
	 * Changed only for contained values: own sets and clears it, and stereotypes change it too.
	 */
	ManagedObject owner;

	/**
	 * The owner as last told to the owner observers.
	 */
	private ManagedObject reportedOwner;

	/**
	 * Each list attribute gets a fresh list instance whose Content points back at this object and
	 * attribute, so list changes reach this object's observers and no two objects share a list.
	 * The check is by identity with Primitives.LIST. Primitive types have no attributes, so
	 * primitive instances get no lists.
	 */
	protected ManagedObjectImpl(Type type) {
		this.type = type;
		for (Attribute attribute : type.getAttributes()) {
			if (attribute.getValueType() == Primitives.LIST) {
				ManagedObjectImpl list = new ManagedObjectImpl(Primitives.LIST);
				list.value = new Content(this, attribute);
				values.put(attribute.getName(), list);
			}
		}
	}

	@Override
	public Type type() {
		return type;
	}

	@Override
	public ManagedObject owner() {
		return owner;
	}

	@Override
	public LMFResource resource() {
		if (resource != null) {
			return resource;
		}
		// Walks up the owner chain, so an item inside a person's items list reports to the
		// person's resource unless it has its own.
		return owner == null ? null : owner.resource();
	}

	@Override
	public void setResource(LMFResource resource) {
		this.resource = resource;
	}

	private Attribute attribute(String name) {
		Attribute attribute = type.getAttribute(name);
		if (attribute == null) {
			throw new IllegalArgumentException("no attribute \"" + name + "\" on type: " + type);
		}
		return attribute;
	}

	@Override
	public ManagedObject get(String name) {
		// Called only for its check, so an unknown name throws instead of returning null.
		attribute(name);
		return values.get(name);
	}

	@Override
	public void set(String name, ManagedObject value) {
		Attribute attribute = attribute(name);
		// Checked before the put, so a refused value leaves the old one in place. A contained
		// value already owned is refused even if this attribute already holds it.
		checkFree(attribute, value);
		ManagedObject old = values.put(name, value);
		// The new value is owned before the old one is released, and observers and the resource
		// hear only afterwards. Replacing home by next yields "Place owner true was false", "Place
		// owner false was true", "set home", then "resource Place".
		own(attribute, value, this);
		own(attribute, old, null);
		for (Observer observer : observers) {
			observer.notifyChanged(this, name, value);
		}
		notifyResource(value);
	}

	/**
	 * Refuses a contained value that is already owned, as StereotypesImpl.apply does.
	 */
	private static void checkFree(Attribute attribute, ManagedObject value) {
		// Non-containment values may be shared freely, and null is always accepted.
		if (attribute.isContainment() && value != null && value.owner() != null) {
			throw new IllegalArgumentException("duplicate containment relationship");
		}
	}

	private static void own(Attribute attribute, ManagedObject value, ManagedObject owner) {
		// Containment values must be ManagedObjectImpl instances, or the cast throws
		// ClassCastException.
		if (attribute.isContainment() && value != null) {
			((ManagedObjectImpl) value).owner = owner;
			((ManagedObjectImpl) value).notifyOwnerChanged();
		}
	}

	private void notifyResource(ManagedObject value) {
		LMFResource resource = resource();
		if (resource != null) {
			resource.notifyModelChanged(this, value);
		}
	}

	/**
	 * Called by Content after the items have already changed; the resource is given the list
	 * instance, not the items.
	 */
	private void listChanged(Attribute attribute, ManagedObject[] added, ManagedObject[] removed) {
		for (ManagedObject item : added) {
			own(attribute, item, this);
		}
		for (ManagedObject item : removed) {
			own(attribute, item, null);
		}
		for (ListObserver observer : listObservers) {
			observer.listChanged(this, attribute.getName(), added, removed);
		}
		notifyResource(values.get(attribute.getName()));
	}

	void notifyOwnerChanged() {
		// Observers are told even when the owner did not change; they get the old owner and can
		// read the new one from the object.
		ManagedObject oldOwner = reportedOwner;
		reportedOwner = owner;
		for (OwnerObserver observer : ownerObservers) {
			observer.ownerChanged(this, oldOwner);
		}
	}

	void notifyStereotypeChanged() {
		for (StereotypeObserver observer : stereotypeObservers) {
			observer.stereotypeChanged(this, stereotypes);
		}
	}

	@Override
	public Stereotypes stereotypes() {
		return stereotypes;
	}

	@Override
	public void addObserver(Observer observer) {
		observers.add(observer);
	}

	@Override
	public void addListObserver(ListObserver observer) {
		listObservers.add(observer);
	}

	@Override
	public void addOwnerObserver(OwnerObserver observer) {
		ownerObservers.add(observer);
	}

	@Override
	public void addStereotypeObserver(StereotypeObserver observer) {
		stereotypeObservers.add(observer);
	}

	@Override
	public boolean boolValue() {
		// The accessors cast the stored value: asking a string instance for intValue throws
		// ClassCastException, and unboxing a null value throws NullPointerException.
		return (Boolean) value;
	}

	@Override
	public int intValue() {
		return (Integer) value;
	}

	@Override
	public long longValue() {
		return (Long) value;
	}

	@Override
	public float floatValue() {
		return (Float) value;
	}

	@Override
	public double doubleValue() {
		return (Double) value;
	}

	@Override
	public String stringValue() {
		return (String) value;
	}

	@Override
	public ManagedList listContent() {
		// Returns null for an object that is no primitive, because its value is never set.
		return (ManagedList) value;
	}

	/**
	 * The items of a list instance. A list held for an object's attribute reports each change to
	 * that object; one of no object reports nothing.
	 */
	static final class Content extends AbstractList<ManagedObject> implements ManagedList {
		/**
		 * Backing store; it accepts null items, which are never owned.
		 */
		private final List<ManagedObject> items = new ArrayList<ManagedObject>();
		/**
		 * Null, like attribute, for a free-standing list made by Primitives.newListInstance; such
		 * a list skips every check and report.
		 */
		private final ManagedObjectImpl object;
		private final Attribute attribute;

		Content(ManagedObjectImpl object, Attribute attribute) {
			this.object = object;
			this.attribute = attribute;
		}

		@Override
		public ManagedObject get(int index) {
			return items.get(index);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		public void add(int index, ManagedObject item) {
			// Checked before inserting, so a refused item leaves the list unchanged; null passes
			// the check.
			checkFree(item);
			items.add(index, item);
			// Bumping modCount makes AbstractList iterators fail fast after a structural change;
			// set does not bump it, as it changes no size.
			modCount++;
			changed(new ManagedObject[] { item }, NONE);
		}

		@Override
		public ManagedObject set(int index, ManagedObject item) {
			checkFree(item);
			ManagedObject old = items.set(index, item);
			changed(new ManagedObject[] { item }, new ManagedObject[] { old });
			return old;
		}

		@Override
		public ManagedObject remove(int index) {
			// AbstractList routes remove(Object) and clear through this method, so clearing two
			// items reports two separate removals.
			ManagedObject old = items.remove(index);
			modCount++;
			changed(NONE, new ManagedObject[] { old });
			return old;
		}

		private void checkFree(ManagedObject item) {
			if (object != null) {
				ManagedObjectImpl.checkFree(attribute, item);
			}
		}

		private void changed(ManagedObject[] added, ManagedObject[] removed) {
			if (object != null) {
				object.listChanged(attribute, added, removed);
			}
		}
	}
}
