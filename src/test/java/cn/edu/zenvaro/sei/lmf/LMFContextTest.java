/*
 * Checks the context after TestModel.pack has loaded the demo types. It covers how supertypes,
 * attributes, enum values and stereotype links are resolved, how types are looked up by full or
 * simple name, and what defaults new instances get. The packing runs in @BeforeClass before any
 * test.
 */
package cn.edu.zenvaro.sei.lmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class LMFContextTest {
	@BeforeClass
	public static void pack() {
		TestModel.pack();
	}

	@Test
	public void packsTheTypesOfTwoLoads() {
		// demo.Person must be among the names the second load saw, though it was declared before
		// that load.
		assertTrue(TestModel.seenBySecondLoad.contains("demo.Person"));
		Type person = LMFContext.typeForName("demo.Person");
		Type named = LMFContext.typeForName("demo.Named");
		Type tagged = LMFContext.typeForName("demo.Tagged");
		// Only direct supertypes are listed.
		assertEquals(Collections.singleton(named), person.getSuperTypes());
		assertTrue(person.isSubtypeOf(named));
		assertFalse(named.isOrIsSubtypeOf(person));
		assertTrue(named.isAbstract());

		// Five attributes including inherited ones, each reporting Person as its owner type.
		assertEquals(5, person.getAttributes().size());
		for (Attribute attribute : person.getAttributes()) {
			assertSame(person, attribute.getOwnerType());
		}
		assertSame(Primitives.STRING, person.getAttribute("name").getValueType());
		assertSame(named, named.getAttribute("friend").getValueType());
		// Named's friend holds a Named, while Person's friend holds a Person, so a subtype's
		// attribute can carry a narrower value type.
		assertSame(person, person.getAttribute("friend").getValueType());
		Attribute items = person.getAttribute("items");
		assertSame(Primitives.LIST, items.getValueType());
		// A list attribute keeps its item type as the value type parameter.
		assertSame(LMFContext.typeForName("demo.Item"), items.getValueTypeParameter());
		assertTrue(items.isContainment());
		assertTrue(person.getAttribute("home").isContainment());
		assertFalse(person.getAttribute("friend").isContainment());

		// Enum values keep their declared order.
		assertArrayEquals(new String[] { "RED", "GREEN" },
				LMFContext.typeForName("demo.Color").getEnumValues());
		assertTrue(tagged.isStereotype());
		assertFalse(person.isStereotype());
		// The stereotype link is visible from both ends.
		assertEquals(Collections.singleton(person), tagged.getExtendedTypes());
		assertEquals(Collections.singleton(tagged), person.getExtendingStereotypes());
	}

	@Test
	public void looksUpTypesByName() {
		Type item = LMFContext.typeForName("demo.Item");
		// A simple name resolves to the same object as the full name when only one type has it.
		assertSame(item, LMFContext.typeForName("Item"));
		assertSame(Primitives.INT, LMFContext.typeForName("int"));
		// Place names both demo.Place and alt.Place, so lookup by the simple name is refused,
		// although hasType accepts it.
		assertThrows(IllegalArgumentException.class, () -> LMFContext.typeForName("Place"));
		assertThrows(IllegalArgumentException.class, () -> LMFContext.typeForName("demo.Nope"));
		assertTrue(LMFContext.hasType("Place"));
		assertTrue(LMFContext.hasType("alt.Place"));
		assertFalse(LMFContext.hasType("Nope"));

		// Eight primitive types plus nine types from TestModel; a null filter lists them all.
		assertEquals(8 + 9, LMFContext.listTypes(null).size());
		assertEquals(
				new HashSet<Type>(Arrays.asList(LMFContext.typeForName("demo.Tagged"),
						LMFContext.typeForName("demo.Marked"))),
				new HashSet<Type>(LMFContext.listTypes(Type::isStereotype)));
	}

	@Test
	public void createsInstances() {
		// New primitives hold defaults: false, zero, an empty string or empty list, and enum
		// ordinal zero.
		assertFalse(LMFContext.newInstance(Primitives.BOOL).boolValue());
		assertEquals(0, LMFContext.newInstance(Primitives.INT).intValue());
		assertEquals(0L, LMFContext.newInstance(Primitives.LONG).longValue());
		assertEquals(0f, LMFContext.newInstance(Primitives.FLOAT).floatValue(), 0);
		assertEquals(0.0, LMFContext.newInstance(Primitives.DOUBLE).doubleValue(), 0);
		// newInstance also takes a name; "string" resolves to the primitive type.
		assertEquals("", LMFContext.newInstance("string").stringValue());
		assertEquals(0, LMFContext.newInstance(Primitives.LIST).listContent().size());
		ManagedObject color = LMFContext.newInstance(Primitives.ENUM);
		assertSame(Primitives.ENUM, color.type());
		assertEquals(0, color.intValue());

		// A registered implementation class is used for its type.
		assertTrue(LMFContext.newInstance("demo.Place") instanceof TestModel.Place);
		assertSame(TestModel.Place.class, LMFContext.getImplementationClass("demo.Place"));

		ManagedObject person = LMFContext.newInstance("demo.Person");
		// A type with no registered class gets the generic ManagedObjectImpl.
		assertSame(ManagedObjectImpl.class, person.getClass());
		ManagedObject items = person.get("items");
		assertSame(Primitives.LIST, items.type());
		assertEquals(0, items.listContent().size());
		// Each object gets its own list instance.
		assertNotSame(items, LMFContext.newInstance("demo.Person").get("items"));
		// Attributes other than lists start unset.
		assertEquals(null, person.get("home"));

		// An abstract type cannot be instantiated.
		assertThrows(IllegalArgumentException.class, () -> LMFContext.newInstance("demo.Named"));
	}
}
