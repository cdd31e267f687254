/*
 * Checks that pack refuses demo.A, which inherits x from both demo.B as int and demo.C as string,
 * with the message "conflict attribute".
 */
package cn.edu.zenvaro.sei.lmf;

import static cn.edu.zenvaro.sei.lmf.TestModel.*;

import org.junit.Test;

/**
 * A refused pack leaves the context unusable, so each refusal runs in a JVM of its own.
 */
public class PackRefusesConflictingInheritedAttributesTest {
	@Test
	public void refused() {
		TypeBuilder b = type("demo.B");
		attribute(b, "x", "lmf.int");
		TypeBuilder c = type("demo.C");
		attribute(c, "x", "lmf.string");
		assertPackRefused("conflict attribute", type("demo.A", "demo.B", "demo.C"), b, c);
	}
}
