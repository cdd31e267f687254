/*
 * Checks that pack refuses a stereotype whose extended type, demo.Nope, is defined by no load,
 * with a message that begins "missing extended type".
 */
package cn.edu.zenvaro.sei.lmf;

import static cn.edu.zenvaro.sei.lmf.TestModel.*;

import org.junit.Test;

/**
 * A refused pack leaves the context unusable, so each refusal runs in a JVM of its own.
 */
public class PackRefusesMissingExtendedTypeTest {
	@Test
	public void refused() {
		TypeBuilder tagged = type("demo.Tagged");
		tagged.isStereotype = true;
		tagged.extendedTypeNames.add("demo.Nope");
		assertPackRefused("missing extended type", tagged);
	}
}
