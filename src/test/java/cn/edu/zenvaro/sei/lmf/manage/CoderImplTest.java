/*
 * Checks CoderImpl's text coding. A primitive codes as type||value, an object as
 * type||id||{attr:code}, and a list as lmf.list||id||[entries], where an entry that is in the
 * space appears only as its id. An object outside the space codes as CoderImpl.UN_EXIST. decode
 * rebuilds a whole space from a set of codes, keeping the ids and shared references.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.TestModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoderImplTest {
	@BeforeClass
	public static void pack() {
		TestModel.pack();
	}

	@Test
	public void codesPrimitivesListsAndObjects() {
		Coder coder = new CoderImpl();
		ISpace space = new ISpaceImpl();
		assertEquals("lmf.int||5", coder.coden(Primitives.newInstance(5), space));
		assertEquals("lmf.bool||true", coder.coden(Primitives.newInstance(true), space));
		assertEquals("lmf.string||\"a;b\"", coder.coden(Primitives.newInstance("a;b"), space));

		ManagedObject place = LMFContext.newInstance("demo.Place");
		place.set("city", Primitives.newInstance("X"));
		ManagedObject list = Primitives.newListInstance(Arrays.asList(place,
				Primitives.newInstance(2L)));
		// place is not in the space yet, so it has no id to code.
		assertEquals(CoderImpl.UN_EXIST, coder.coden(place, space));
		// Loading the list also loads place, because the list refers to it.
		space.loadInstance(list);
		String id = space.getIdentification(place);
		assertEquals("demo.Place||" + id + "||{city:lmf.string||\"X\"}", coder.coden(place, space));
		// Inside the list the Place appears only as its id, while the long primitive is coded in
		// full.
		assertEquals("lmf.list||" + space.getIdentification(list) + "||[" + id + ",lmf.long||2]",
				coder.coden(list, space));
	}

	@Test
	public void decodesTheCodesOfASpace() {
		Coder coder = new CoderImpl();
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		Set<String> codes = new HashSet<String>();
		for (String id : space.getAllIdentifications()) {
			codes.add(coder.coden(space.getInstance(id), space));
		}

		// The codes are handed over as an unordered set, so decode cannot depend on their order.
		ISpace decoded = coder.decode(codes);
		assertEquals(space.getAllIdentifications(), decoded.getAllIdentifications());
		TestModel.assertBobCameBack(space, bob, decoded);
		// The list reached through Bob must be the very object registered under the list's own id.
		assertSame(decoded.getInstance(space.getIdentification(bob)).get("items"),
				decoded.getInstance(space.getIdentification(bob.get("items"))));
	}
}
