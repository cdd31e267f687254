/*
 * Checks how ISpaceImpl tracks objects. Loading an object also loads every object and list it
 * reaches, each under its own id, and indexes them by type, including supertypes. An id can be
 * chosen at load time. Removing an object drops it from every index but leaves its type marked as
 * loaded. reconstruct scans the members again, keeps their ids and adds objects they reach since
 * loading.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.TestModel;
import cn.edu.zenvaro.sei.lmf.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class ISpaceImplTest {
	@BeforeClass
	public static void pack() {
		TestModel.pack();
	}

	private static <T> HashSet<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}

	@Test
	public void loadsAnObjectWithWhatItRefersTo() {
		ManagedObject bob = TestModel.bob();
		ManagedObject ann = bob.get("friend");
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		for (ManagedObject member : Arrays.asList(bob, bob.get("items"), bob.get("home"), ann,
				ann.get("items"), ann.get("home"), bob.get("items").listContent().get(1))) {
			// Every object reached from Bob, lists included, must be registered under an id that
			// maps back to that same object.
			assertSame(member, space.getInstance(space.getIdentification(member)));
		}
		// The eight are Bob, Ann, their two items lists, their two homes and the two items;
		// primitives such as names get no id.
		assertEquals(8, space.getAllIdentifications().size());
		assertFalse(space.inSpace(bob.get("name")));

		Type person = LMFContext.typeForName("demo.Person");
		Type named = LMFContext.typeForName("demo.Named");
		// Querying the abstract supertype Named gives the Person instances, so type lookups
		// include subtypes.
		assertEquals(set(bob, ann), space.getInstancesFromType(named));
		assertEquals(set(bob, ann), space.getInstancesFromType(person));
		assertTrue(space.isTypeLoaded(named));
		// Tagged is a stereotype of Person, yet loading Persons does not mark it as loaded.
		assertFalse(space.isTypeLoaded(LMFContext.typeForName("demo.Tagged")));
		// Named counts as loaded through Person's supertype, and lmf.list counts because lists are
		// members.
		assertEquals(set(person, named, Primitives.LIST, LMFContext.typeForName("demo.Item"),
				LMFContext.typeForName("demo.Place")), space.getAllLoadedTypes());
	}

	@Test
	public void loadsWithAGivenIdAndRemoves() {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		// With an explicit id only Bob is registered, as the single-id set below shows; the
		// objects he refers to are not.
		space.loadInstance("bob", bob);
		assertSame(bob, space.getInstance("bob"));
		assertEquals("bob", space.getIdentification(bob));
		assertEquals(Collections.singleton("bob"), space.getAllIdentifications());

		space.removeInstance(bob);
		assertFalse(space.inSpace(bob));
		assertNull(space.getInstance("bob"));
		assertNull(space.getIdentification(bob));
		Type person = LMFContext.typeForName("demo.Person");
		assertTrue(space.getInstancesFromType(person).isEmpty());
		// The type stays marked as loaded after its last instance is removed.
		assertTrue(space.isTypeLoaded(person));
	}

	@Test
	public void reconstructKeepsIdsAndAddsWhatIsNowReferredTo() {
		ManagedObject bob = TestModel.person("Bob", null, TestModel.item(1));
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		String id = space.getIdentification(bob);
		ManagedObject ann = TestModel.person("Ann", null);
		bob.set("friend", ann);
		ManagedObject added = TestModel.item(2);
		bob.get("items").listContent().add(added);
		// reconstruct must skip the null list entry.
		bob.get("items").listContent().add(null);

		space.reconstruct();
		assertEquals(id, space.getIdentification(bob));
		assertTrue(space.inSpace(ann));
		assertTrue(space.inSpace(ann.get("home")));
		assertTrue(space.inSpace(added));
		// The eight are Bob, his items list and home, and item 1, plus Ann, her items list and
		// home, and the added item 2.
		assertEquals(8, space.getAllIdentifications().size());
	}
}
