/*
 * Checks that pack refuses demo.A because its supertype demo.B is final; both builders go into one
 * load, so only finality can cause the refusal.
 */
package cn.edu.zenvaro.sei.lmf;

import static cn.edu.zenvaro.sei.lmf.TestModel.*;

import org.junit.Test;

/**
 * A refused pack leaves the context unusable, so each refusal runs in a JVM of its own.
 */
public class PackRefusesFinalSuperTypeTest {
	@Test
	public void refused() {
		TypeBuilder b = type("demo.B");
		b.isFinal = true;
		assertPackRefused("can not inherit from final type", type("demo.A", "demo.B"), b);
	}
}
