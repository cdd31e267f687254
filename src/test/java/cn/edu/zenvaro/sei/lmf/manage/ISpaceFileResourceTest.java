/*
 * Runs the ResourceContract tests against ISpaceFileResource and adds three file cases: a list
 * with one item, an object with no attributes, and a root loaded with a chosen ID.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import static org.junit.Assert.assertEquals;

import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.TestModel;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ISpaceFileResourceTest extends ResourceContract {
	@Override
	protected ISpaceResource resource(File file) {
		return new ISpaceFileResource(file);
	}

	@Test
	public void keepsTheOnlyItemOfAList() throws IOException {
		// A list with a single item must still come back as a list of one.
		ManagedObject cy = TestModel.person("Cy", null, TestModel.item(3));
		ISpace space = new ISpaceImpl();
		space.loadInstance(cy);
		ISpace read = putThenGet(space);
		ManagedObject back = read.getInstance(space.getIdentification(cy));
		assertEquals(1, back.get("items").listContent().size());
		TestModel.assertItem(3, back.get("items").listContent().get(0));
	}

	@Test
	public void keepsAnObjectWithNoAttributes() throws IOException {
		ISpace space = new ISpaceImpl();
		// The chosen id "empty" must survive the round trip through the file.
		space.loadInstance("empty", LMFContext.newInstance("demo.Empty"));
		assertEquals("demo.Empty", putThenGet(space).getInstance("empty").type().getFullName());
	}

	@Test
	public void keepsTheListsOfAnObjectLoadedWithAnId() throws IOException {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		// With a chosen ID only Bob is registered, yet the file must still keep the lists he
		// holds.
		space.loadInstance("bob", bob);
		ISpace read = putThenGet(space);
		TestModel.assertBobCameBack(space, bob, read);
	}
}
