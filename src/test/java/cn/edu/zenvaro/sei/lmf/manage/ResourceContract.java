/*
 * Holds the tests that every file-backed ISpaceResource must pass; a subclass supplies the
 * resource for a file and inherits them all. A resource has modes: setWritable enables put,
 * setReadable enables get, and setAppendable enables add. A call outside the mode stores nothing,
 * and get gives null. put, get and putThenGet each build a fresh resource on the file, so a test
 * sees only what the file itself keeps.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.TestModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What every file resource does: put and get in their modes, add, and nothing outside them.
 */
public abstract class ResourceContract {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void pack() {
		TestModel.pack();
	}

	protected abstract ISpaceResource resource(File file);

	protected void put(File file, ISpace space) {
		ISpaceResource out = resource(file);
		out.setWritable();
		out.put(space);
	}

	protected ISpace get(File file) {
		ISpaceResource in = resource(file);
		in.setReadable();
		return in.get();
	}

	protected ISpace putThenGet(ISpace space) throws IOException {
		// newFile creates an empty file, so get reads back only what put wrote.
		File file = folder.newFile();
		put(file, space);
		return get(file);
	}

	@Test
	public void putThenGetGivesBackTheObjects() throws IOException {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		ISpace read = putThenGet(space);
		assertEquals(space.getAllIdentifications(), read.getAllIdentifications());
		TestModel.assertBobCameBack(space, bob, read);
	}

	@Test
	public void addMergesIntoWhatIsStored() throws IOException {
		File file = folder.newFile();
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		put(file, space);
		ISpace more = new ISpaceImpl();
		ManagedObject place = LMFContext.newInstance("demo.Place");
		more.loadInstance(place);
		ISpaceResource resource = resource(file);
		resource.setAppendable();
		resource.add(more);

		ISpace read = get(file);
		// The count is one more for the Place, and Bob's objects must still come back whole.
		assertEquals(space.getAllIdentifications().size() + 1, read.getAllIdentifications().size());
		TestModel.assertBobCameBack(space, bob, read);
		assertEquals("demo.Place",
				read.getInstance(more.getIdentification(place)).type().getFullName());
	}

	@Test
	public void addStoresTheSpaceWhereNothingIsStoredYet() throws IOException {
		ManagedObject bob = TestModel.bob();
		ISpace space = new ISpaceImpl();
		space.loadInstance(bob);
		// Covers an existing empty file and a path that does not exist yet; add must store the
		// space in both cases.
		for (File file : Arrays.asList(folder.newFile(), new File(folder.getRoot(), "new"))) {
			ISpaceResource resource = resource(file);
			resource.setAppendable();
			resource.add(space);
			TestModel.assertBobCameBack(space, bob, get(file));
		}
	}

	@Test
	public void addLeavesAFileThatItCannotRead() throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), "not a space".getBytes());
		ISpace space = new ISpaceImpl();
		space.loadInstance(TestModel.bob());
		ISpaceResource resource = resource(file);
		resource.setAppendable();
		resource.add(space);
		// A file that cannot be parsed is left exactly as it was, and the resource stays
		// appendable.
		assertTrue(resource.isAppendable());
		assertEquals("not a space", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void refusesWhatItsModeDoesNotAllow() {
		File file = new File(folder.getRoot(), "missing");
		ISpace space = new ISpaceImpl();
		space.loadInstance(TestModel.bob());
		ISpaceResource resource = resource(file);
		// A fresh resource is in no mode that allows these calls, so each call below is refused,
		// as is each call outside the mode set just before it.
		assertNull(resource.get());
		resource.put(space);
		resource.add(space);
		resource.setReadable();
		resource.put(space);
		resource.add(space);
		resource.setWritable();
		assertNull(resource.get());
		// None of the refused calls created the missing file.
		assertFalse(file.exists());
	}
}
