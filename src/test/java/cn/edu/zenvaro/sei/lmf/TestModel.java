/*
 * Builds the shared demo metamodel and the object graphs that the tests compare. pack() gives
 * LMFContext two loads and then packs, and Person's supertype Named arrives only in the second
 * load. assertPackRefused takes the same load-then-pack path but expects pack to throw. After
 * pack, item, person and bob create instances through LMFContext and Primitives, and assertItem
 * and assertBobCameBack check for the same values, so a value changed in a builder must also
 * change in its checker.
 */
package cn.edu.zenvaro.sei.lmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.edu.zenvaro.sei.lmf.manage.ISpace;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metamodel that the tests share, defined in two loads and packed once per JVM, with helpers
 * that build and compare its objects.
 */
public final class TestModel {
	/**
	 * The implementation class registered for demo.Place.
	 */
	public static class Place extends ManagedObjectImpl {
		/**
		 * Looks up its type by name, so it relies on LMFContext already knowing demo.Place; pack()
		 * registers this class for demo.Place in the first load.
		 */
		public Place() {
			super(LMFContext.typeForName("demo.Place"));
		}
	}

	/**
	 * What the second load saw of the first.
	 */
	static Set<String> seenBySecondLoad;

	/**
	 * Wraps fixed builders in a TypeLoader: loadTypes uses the map it receives only to record its
	 * keys, and returns a fresh set of the builders on each call. classes may be null, as the
	 * second load and assertPackRefused pass it.
	 */
	public static TypeLoader loader(final Map<String, Class<? extends ManagedObjectImpl>> classes,
			final TypeBuilder... builders) {
		return new TypeLoader() {
			@Override
			public Set<TypeBuilder> loadTypes(Map<String, TypeBuilder> typeBuilders) {
				// Each loader, from either load, overwrites this on every call, so it holds the
				// keys from whichever loadTypes ran last.
				seenBySecondLoad = new HashSet<String>(typeBuilders.keySet());
				// This is a HashSet, so the builders come back in no fixed order, and the same
				// builder passed twice appears only once.
				return new HashSet<TypeBuilder>(Arrays.asList(builders));
			}

			@Override
			public Map<String, Class<? extends ManagedObjectImpl>> loadImplementationClasses() {
				return classes;
			}
		};
	}

	public static TypeBuilder type(String fullName, String... superTypeNames) {
		// Splits at the last dot: "demo.A" gives "demo" as the first constructor argument and "A"
		// as the second. A name with no dot gives -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int dot = fullName.lastIndexOf('.');
		TypeBuilder tb = new TypeBuilder(fullName.substring(0, dot), fullName.substring(dot + 1));
		tb.superTypeNames.addAll(Arrays.asList(superTypeNames));
		return tb;
	}

	public static AttributeBuilder attribute(TypeBuilder tb, String name, String valueTypeName) {
		AttributeBuilder ab = new AttributeBuilder(name);
		// Every attribute gets the extension ID "demo", whatever type owns it.
		ab.extensionID = "demo";
		ab.valueTypeName = valueTypeName;
		// Nothing checks the name here, so a duplicate is left for pack to refuse.
		tb.attributes.add(ab);
		return ab;
	}

	/**
	 * Loads the builders and expects pack to refuse them with the given message.
	 */
	public static void assertPackRefused(String message, TypeBuilder... builders) {
		// Loads with no implementation classes. A refused pack leaves the context unusable, so
		// this can succeed only once per JVM.
		LMFContext.load(loader(null, builders));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				LMFContext::pack);
		// This is a prefix match, and the actual message is the failure text if the match fails.
		assertTrue(e.getMessage(), e.getMessage().startsWith(message));
	}

	/**
	 * Person's supertype Named comes in the second load. Person narrows Named.friend, holds a
	 * contained list of Items and a contained Place.
	 */
	public static void pack() {
		// demo.Named is defined only in the second load, so pack must resolve supertypes across
		// loads.
		TypeBuilder person = type("demo.Person", "demo.Named");
		attribute(person, "age", "lmf.int");
		// Declares friend again with the narrower type demo.Person, over Named.friend, which is of
		// type demo.Named.
		attribute(person, "friend", "demo.Person");
		AttributeBuilder items = attribute(person, "items", "lmf.list");
		items.valueTypeParameter = "demo.Item";
		items.isContainment = true;
		attribute(person, "home", "demo.Place").isContainment = true;
		TypeBuilder item = type("demo.Item");
		attribute(item, "label", "lmf.string");
		attribute(item, "count", "lmf.int");
		attribute(item, "big", "lmf.long");
		attribute(item, "weight", "lmf.double");
		attribute(item, "ratio", "lmf.float");
		attribute(item, "ok", "lmf.bool");
		attribute(item, "shade", "lmf.enum");
		TypeBuilder place = type("demo.Place");
		attribute(place, "city", "lmf.string");
		Map<String, Class<? extends ManagedObjectImpl>> classes = Collections
				.<String, Class<? extends ManagedObjectImpl>> singletonMap("demo.Place",
						Place.class);
		// demo.Empty has no attributes; ISpaceFileResourceTest stores one instance of it.
		LMFContext.load(loader(classes, person, item, place, type("demo.Empty")));

		TypeBuilder named = type("demo.Named");
		named.isAbstract = true;
		attribute(named, "name", "lmf.string");
		attribute(named, "friend", "demo.Named");
		TypeBuilder color = type("demo.Color");
		color.enumValues = new String[] { "RED", "GREEN" };
		// alt.Place shares the short name Place with demo.Place, so only the full name tells them
		// apart. Tagged and Marked are stereotypes of Person and Item, each with a string tag.
		LMFContext.load(loader(null, named, color, stereotype("demo.Tagged", "demo.Person"),
				stereotype("demo.Marked", "demo.Item"), type("alt.Place")));
		// Each test class calls this once, in @BeforeClass.
		LMFContext.pack();
	}

	private static TypeBuilder stereotype(String fullName, String extendedTypeName) {
		TypeBuilder tb = type(fullName);
		tb.isStereotype = true;
		tb.extendedTypeNames.add(extendedTypeName);
		attribute(tb, "tag", "lmf.string");
		return tb;
	}

	/**
	 * An Item whose primitive values all derive from n.
	 */
	public static ManagedObject item(int n) {
		ManagedObject item = LMFContext.newInstance("demo.Item");
		// The label contains a semicolon, quotes, a comma and braces, which are characters that
		// also appear in CoderImpl's coded form.
		item.set("label", Primitives.newInstance("item; \"" + n + "\", {x}"));
		item.set("count", Primitives.newInstance(n));
		// The int n is widened to long before multiplying, so the result goes beyond int range:
		// item(2) gives 20000000000.
		item.set("big", Primitives.newInstance(n * 10000000000L));
		item.set("weight", Primitives.newInstance(n + 0.5));
		// Fractions of .5 and .25 are exact in binary, which is why assertItem can compare them
		// with a delta of 0.
		item.set("ratio", Primitives.newInstance(n + 0.25f));
		item.set("ok", Primitives.newInstance(n % 2 == 0));
		// The enum value alternates with parity: item(1) gets 1 and item(2) gets 0.
		item.set("shade", Primitives.newEnumInstance(n % 2));
		return item;
	}

	public static void assertItem(int n, ManagedObject item) {
		assertEquals("demo.Item", item.type().getFullName());
		assertEquals("item; \"" + n + "\", {x}", item.get("label").stringValue());
		assertEquals(n, item.get("count").intValue());
		assertEquals(n * 10000000000L, item.get("big").longValue());
		assertEquals(n + 0.5, item.get("weight").doubleValue(), 0);
		assertEquals(n + 0.25f, item.get("ratio").floatValue(), 0);
		assertEquals(n % 2 == 0, item.get("ok").boolValue());
		// The value comes back typed as the generic Primitives.ENUM, matching the lmf.enum
		// declaration rather than demo.Color.
		assertSame(Primitives.ENUM, item.get("shade").type());
		assertEquals(n % 2, item.get("shade").intValue());
	}

	/**
	 * A Person with the given name, age, friend and items, living in a Place.
	 */
	public static ManagedObject person(String name, ManagedObject friend, ManagedObject... items) {
		ManagedObject person = LMFContext.newInstance("demo.Person");
		person.set("name", Primitives.newInstance(name));
		// Age is the length of the name, so both Bob and Ann are 3.
		person.set("age", Primitives.newInstance(name.length()));
		person.set("friend", friend);
		// Items are added to the list that get("items") already returns; no list is set here.
		person.get("items").listContent().addAll(Arrays.asList(items));
		ManagedObject home = LMFContext.newInstance("demo.Place");
		home.set("city", Primitives.newInstance(name + " town"));
		// home is a containment attribute, so assertBobCameBack expects this person to be the
		// Place's owner.
		person.set("home", home);
		return person;
	}

	public static ManagedObject bob() {
		// Bob's graph holds Bob, Ann, each person's items list and home, and two items: eight
		// objects, as ISpaceImplTest counts.
		return person("Bob", person("Ann", null), item(1), item(2));
	}

	/**
	 * Checks what a space read back holds of bob() as it was written in another space.
	 */
	public static void assertBobCameBack(ISpace written, ManagedObject bob, ISpace read) {
		// Objects are looked up by the IDs from the written space, so the read space must keep
		// those IDs.
		ManagedObject back = read.getInstance(written.getIdentification(bob));
		assertEquals("Bob", back.get("name").stringValue());
		assertEquals(3, back.get("age").intValue());
		ManagedObject ann = back.get("friend");
		// Ann must be one instance, whether it is reached by ID or through Bob's friend link.
		assertSame(read.getInstance(written.getIdentification(bob.get("friend"))), ann);
		assertEquals("Ann", ann.get("name").stringValue());
		ManagedList items = back.get("items").listContent();
		assertEquals(2, items.size());
		assertItem(1, items.get(0));
		assertItem(2, items.get(1));
		assertEquals("Bob town", back.get("home").get("city").stringValue());
		// This confirms that the containment of home is rebuilt, not just its value.
		assertSame(back, back.get("home").owner());
	}

	private TestModel() {
	}
}
