/*
 * Checks that load refuses a builder with a bad extension id, a bad simple name or a full name
 * already loaded, with messages compared word for word. After pack, both load and a second pack
 * throw IllegalStateException.
 */
package cn.edu.zenvaro.sei.lmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LoadRefusalsTest {
	private static void assertLoadRefused(String message, TypeBuilder tb) {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> LMFContext.load(TestModel.loader(null, tb)));
		assertEquals(message, e.getMessage());
	}

	@Test
	public void refusesBadTypesAndLoadsAfterPack() {
		// Loaded first so that the duplicate-name refusal has a type to collide with.
		LMFContext.load(TestModel.loader(null, TestModel.type("demo.Kept")));
		assertLoadRefused("invalid extension id: \"1demo\"", TestModel.type("1demo.A"));
		assertLoadRefused("invalid type name: \"A-B\"", TestModel.type("demo.A-B"));
		assertLoadRefused("duplicate type name: \"demo.Kept\"", TestModel.type("demo.Kept"));
		LMFContext.pack();
		assertEquals("demo.Kept", LMFContext.typeForName("Kept").getFullName());
		// Only Kept is counted with the eight primitive types, so the refused builders left
		// nothing behind.
		assertEquals(8 + 1, LMFContext.listTypes(null).size());
		assertThrows(IllegalStateException.class,
				() -> LMFContext.load(TestModel.loader(null, TestModel.type("demo.Late"))));
		assertThrows(IllegalStateException.class, LMFContext::pack);
	}
}
