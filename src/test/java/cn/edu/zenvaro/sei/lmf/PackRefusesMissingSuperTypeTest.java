/*
 * Checks that pack refuses demo.A because its named supertype, demo.Nope, is defined by no load.
 */
package cn.edu.zenvaro.sei.lmf;

import static cn.edu.zenvaro.sei.lmf.TestModel.*;

import org.junit.Test;

/**
 * A refused pack leaves the context unusable, so each refusal runs in a JVM of its own.
 */
public class PackRefusesMissingSuperTypeTest {
	@Test
	public void refused() {
		assertPackRefused("missing super type", type("demo.A", "demo.Nope"));
	}
}
