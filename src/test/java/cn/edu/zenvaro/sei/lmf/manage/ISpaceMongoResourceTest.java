/*
 * Checks ISpaceMongoResource against an in-memory MongoDB server that this class binds on
 * localhost:27017 before the tests and shuts down after all of them. A resource is named by a
 * string, and two instances with the same name read and write the same stored space. put replaces
 * what that name holds, while add merges into it. The server lives for the whole class, so each
 * test uses its own names to keep their data apart.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.edu.zenvaro.sei.lmf.ManagedList;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.TestModel;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ISpaceMongoResourceTest {
	private static MongoServer server;

	/**
	 * The server must listen before ISpaceMongoResource is first touched: its static initializer
	 * connects.
	 */
	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 27017);
		TestModel.pack();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	@Test
	public void putThenGetGivesBackTheObjects() {
		ManagedObject bob = TestModel.bob();
		ManagedObject loose = TestModel.item(5);
		// The loose Item is reachable only through the list, so this checks that objects outside
		// Bob's graph are stored too.
		ManagedObject list = Primitives.newListInstance(Arrays.asList(bob, loose));
		ISpace space = new ISpaceImpl();
		space.loadInstance(list);
		new ISpaceMongoResource("put").put(space);

		ISpace read = new ISpaceMongoResource("put").get();
		assertEquals(space.getAllIdentifications(), read.getAllIdentifications());
		TestModel.assertBobCameBack(space, bob, read);
		ManagedList items = read.getInstance(space.getIdentification(list)).listContent();
		// The list's first entry must resolve to the same Bob instance that is looked up by id.
		assertSame(read.getInstance(space.getIdentification(bob)), items.get(0));
		TestModel.assertItem(5, items.get(1));
	}

	@Test
	public void getIdentifiesTheListThatAnObjectHolds() {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		new ISpaceMongoResource("held").put(space);

		ISpace read = new ISpaceMongoResource("held").get();
		ManagedObject back = read.getInstance(space.getIdentification(bob));
		// The list Bob holds must come back under its original id.
		assertEquals(space.getIdentification(bob.get("items")),
				read.getIdentification(back.get("items")));
		// Writing the read space back checks that the ids given on get survive a second round
		// trip.
		new ISpaceMongoResource("held again").put(read);
		TestModel.assertBobCameBack(space, bob, new ISpaceMongoResource("held again").get());
	}

	@Test
	public void putReplacesWhatIsStoredAndAddKeepsIt() {
		ISpace cy = new ISpaceImpl();
		cy.loadInstance(TestModel.person("Cy", null));
		new ISpaceMongoResource("add").put(cy);
		ISpace dee = new ISpaceImpl();
		dee.loadInstance(TestModel.person("Dee", null));
		new ISpaceMongoResource("add").put(dee);
		// Only Dee's ids remain, because the second put replaced Cy's.
		assertEquals(dee.getAllIdentifications(),
				new ISpaceMongoResource("add").get().getAllIdentifications());

		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		new ISpaceMongoResource("add").add(space);
		ISpace read = new ISpaceMongoResource("add").get();
		// add keeps Dee's objects and adds Bob's eight, so the counts add up, provided the ids of
		// the two spaces do not clash.
		assertEquals(dee.getAllIdentifications().size() + space.getAllIdentifications().size(),
				read.getAllIdentifications().size());
		TestModel.assertBobCameBack(space, bob, read);
	}
}
