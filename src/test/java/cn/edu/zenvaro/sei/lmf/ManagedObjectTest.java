/*
 * Checks instance behaviour after TestModel.pack. It covers values and ownership through
 * containment attributes and lists, how stereotypes are applied and removed, and the exact order
 * of reports to observers and the resource.
 */
package cn.edu.zenvaro.sei.lmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ManagedObjectTest {
	@BeforeClass
	public static void pack() {
		TestModel.pack();
	}

	@Test
	public void setsValuesAndOwners() {
		ManagedObject person = LMFContext.newInstance("demo.Person");
		ManagedObject other = LMFContext.newInstance("demo.Person");
		person.set("age", Primitives.newInstance(7));
		assertEquals(7, person.get("age").intValue());
		person.set("friend", other);
		assertSame(other, person.get("friend"));
		// friend is no containment, so setting it gives the friend no owner.
		assertNull(other.owner());
		assertThrows(IllegalArgumentException.class, () -> person.get("nope"));
		assertThrows(IllegalArgumentException.class, () -> person.set("nope", other));

		ManagedObject home = LMFContext.newInstance("demo.Place");
		ManagedObject next = LMFContext.newInstance("demo.Place");
		person.set("home", home);
		assertSame(person, home.owner());
		person.set("home", next);
		assertNull(home.owner());
		assertSame(person, next.owner());
		// next is owned by person, so giving it to another person is refused and leaves that
		// person's home unset.
		assertThrows(IllegalArgumentException.class, () -> other.set("home", next));
		assertNull(other.get("home"));

		ManagedObject item = TestModel.item(1);
		ManagedList items = person.get("items").listContent();
		items.add(item);
		// Null can be added to a containment list and is never owned.
		items.add(null);
		assertEquals(Arrays.asList(item, null), items);
		assertSame(person, item.owner());
		assertThrows(IllegalArgumentException.class,
				() -> other.get("items").listContent().add(item));
		// remove(Object) releases the owner; the null entry is still there.
		items.remove(item);
		assertEquals(1, items.size());
		assertNull(item.owner());
	}

	@Test
	public void appliesStereotypes() {
		ManagedObject person = LMFContext.newInstance("demo.Person");
		ManagedObject tag = LMFContext.newInstance("demo.Tagged");
		Stereotypes stereotypes = person.stereotypes();
		// Applying makes the stereotype instance owned by person, and it can be found by its type
		// or by simple name.
		stereotypes.apply(tag);
		Type tagged = LMFContext.typeForName("demo.Tagged");
		assertSame(person, tag.owner());
		assertSame(tag, stereotypes.get(tagged));
		assertSame(tag, stereotypes.get("Tagged"));
		assertArrayEquals(new ManagedObject[] { tag }, stereotypes.toArray());
		assertEquals(Collections.singletonMap(tagged, tag), stereotypes.toMap());
		assertEquals(1, stereotypes.count());

		assertThrows(IllegalArgumentException.class,
				() -> stereotypes.apply(LMFContext.newInstance("demo.Item")));
		// Item is no stereotype, Marked is refused for a Person, a second Tagged is refused, and
		// an already owned tag cannot go to another object; none of these change the count.
		assertThrows(IllegalArgumentException.class,
				() -> stereotypes.apply(LMFContext.newInstance("demo.Marked")));
		assertThrows(IllegalArgumentException.class,
				() -> stereotypes.apply(LMFContext.newInstance("demo.Tagged")));
		assertThrows(IllegalArgumentException.class,
				() -> LMFContext.newInstance("demo.Person").stereotypes().apply(tag));
		assertEquals(1, stereotypes.count());

		// Unapplying by full name removes the instance and releases its owner; unapplying again
		// throws.
		stereotypes.unapply("demo.Tagged");
		assertEquals(0, stereotypes.count());
		assertNull(stereotypes.get(tagged));
		assertNull(tag.owner());
		assertThrows(IllegalArgumentException.class, () -> stereotypes.unapply(tagged));
	}

	@Test
	public void tellsObserversAndResourceInOrder() {
		final List<String> events = new ArrayList<String>();
		ManagedObject person = LMFContext.newInstance("demo.Person");
		// Only person has a resource; the item reaches it through its owner, as the assertion
		// after the list add shows.
		person.setResource((object, value) -> events.add("resource "
				+ (value == null ? null : value.type().getSimpleName())));
		person.addObserver((object, attribute, value) -> events.add("set " + attribute));
		person.addListObserver((object, attribute, added, removed) -> events
				.add("list " + attribute + " +" + added.length + " -" + removed.length));
		person.addStereotypeObserver((object, stereotypes) -> events
				.add("stereotypes " + stereotypes.count()));
		OwnerObserver owners = (object, oldOwner) -> events.add(object.type().getSimpleName()
				+ " owner " + (object.owner() != null) + " was " + (oldOwner != null));
		ManagedObject home = LMFContext.newInstance("demo.Place");
		ManagedObject next = LMFContext.newInstance("demo.Place");
		ManagedObject tag = LMFContext.newInstance("demo.Tagged");
		ManagedObject item = LMFContext.newInstance("demo.Item");
		home.addOwnerObserver(owners);
		next.addOwnerObserver(owners);
		tag.addOwnerObserver(owners);
		item.addOwnerObserver(owners);

		person.set("home", home);
		person.set("home", next);
		person.get("items").listContent().add(item);
		assertSame(person.resource(), item.resource());
		// Clearing the list reports the removal of its single item as one list change.
		person.get("items").listContent().clear();
		person.stereotypes().apply(tag);
		person.stereotypes().unapply("Tagged");
		// For each change, owner observers come first, then attribute, list or stereotype
		// observers, then the resource. The resource gets the new value, the list instance for
		// list changes, and null after unapply.
		assertEquals(Arrays.asList(
				"Place owner true was false", "set home", "resource Place",
				"Place owner true was false", "Place owner false was true", "set home",
				"resource Place",
				"Item owner true was false", "list items +1 -0", "resource list",
				"Item owner false was true", "list items +0 -1", "resource list",
				"Tagged owner true was false", "stereotypes 1", "resource Tagged",
				"Tagged owner false was true", "stereotypes 0", "resource null"), events);
	}
}
