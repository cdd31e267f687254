/*
 * Checks that pack refuses a type which declares the attribute name "x" twice, with a message that
 * starts "duplicate attribute name".
 */
package cn.edu.zenvaro.sei.lmf;

import static cn.edu.zenvaro.sei.lmf.TestModel.*;

import org.junit.Test;

/**
 * A refused pack leaves the context unusable, so each refusal runs in a JVM of its own.
 */
public class PackRefusesDuplicateAttributeTest {
	@Test
	public void refused() {
		TypeBuilder a = type("demo.A");
		attribute(a, "x", "lmf.int");
		attribute(a, "x", "lmf.int");
		assertPackRefused("duplicate attribute name", a);
	}
}
