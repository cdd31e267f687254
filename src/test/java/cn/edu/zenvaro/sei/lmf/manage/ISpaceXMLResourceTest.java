/*
 * Runs the ResourceContract tests against ISpaceXMLResource and checks that put skips list entries
 * that have no id in the space.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.TestModel;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ISpaceXMLResourceTest extends ResourceContract {
	@Override
	protected ISpaceResource resource(File file) {
		return new ISpaceXMLResource(file);
	}

	@Test
	public void putLeavesOutListItemsWithNoId() throws IOException {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		// The null and the Item added after loading have no id, yet Bob still comes back with
		// exactly his two items.
		bob.get("items").listContent().add(null);
		bob.get("items").listContent().add(TestModel.item(3));
		TestModel.assertBobCameBack(space, bob, putThenGet(space));
	}
}
