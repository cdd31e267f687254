/*
 * The library's example: defines tasks with a title, a next task and contained subtasks, and an
 * Urgent stereotype; writes them to XML, to a file and to MongoDB, and prints what each gives back.
 * Start the MongoDB stand-in in stubs/ first.
 */

import cn.edu.zenvaro.sei.lmf.AttributeBuilder;
import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.ManagedObjectImpl;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.TypeBuilder;
import cn.edu.zenvaro.sei.lmf.TypeLoader;
import cn.edu.zenvaro.sei.lmf.manage.ISpace;
import cn.edu.zenvaro.sei.lmf.manage.ISpaceFileResource;
import cn.edu.zenvaro.sei.lmf.manage.ISpaceImpl;
import cn.edu.zenvaro.sei.lmf.manage.ISpaceMongoResource;
import cn.edu.zenvaro.sei.lmf.manage.ISpaceResource;
import cn.edu.zenvaro.sei.lmf.manage.ISpaceXMLResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registers a Task type and an Urgent stereotype through an anonymous TypeLoader, then packs the
 * context, builds one task graph and tags its root as urgent. It loads that root into a space and
 * round-trips the space through three stores in turn: an XML file, a plain file and a MongoDB
 * collection. For each store, writeAndRead writes with one resource and reads with a second
 * resource over the same target, then prints what comes back.
 */
public class Example {
	/**
	 * Every attribute gets extension ID "example"; in main only "subtasks" passes true for
	 * isContainment.
	 */
	private static void attribute(TypeBuilder tb, String name, String valueTypeName,
			boolean isContainment) {
		AttributeBuilder ab = new AttributeBuilder(name);
		ab.extensionID = "example";
		ab.valueTypeName = valueTypeName;
		ab.isContainment = isContainment;
		tb.attributes.add(ab);
	}

	/**
	 * Creates instances by qualified name, so it works only after main has run load and pack.
	 */
	private static ManagedObject task(String title) {
		ManagedObject task = LMFContext.newInstance("example.Task");
		task.set("title", Primitives.newInstance(title));
		return task;
	}

	/**
	 * A missing task prints as "none"; for example, a task whose "next" was never set prints
	 * "next: none".
	 */
	private static String title(ManagedObject task) {
		return task == null ? "none" : task.get("title").stringValue();
	}

	private static void writeAndRead(String store, ISpace space, ISpaceResource out,
			ISpaceResource in) {
		// The writer must be made writable before put, and the reader readable before get; reading
		// opens a fresh resource on the same file or collection.
		out.setWritable();
		out.put(space);
		in.setReadable();
		ISpace read = in.get();
		System.out.println("Read back from " + store + ":");
		// A TreeSet prints the lines sorted by text whatever order the instances come back in;
		// equal lines print once.
		Set<String> lines = new TreeSet<String>();
		// Looks the type up by its simple name, while task() creates it by its qualified name
		// "example.Task".
		for (ManagedObject task : read.getInstancesFromType(LMFContext.typeForName("Task"))) {
			List<String> subtasks = new ArrayList<String>();
			for (ManagedObject subtask : task.get("subtasks").listContent()) {
				subtasks.add(title(subtask));
			}
			// For the report this yields "  Write the report, next: Send the report, subtasks:
			// [Collect the figures, Draw the charts]".
			lines.add("  " + title(task) + ", next: " + title(task.get("next")) + ", subtasks: "
					+ subtasks);
		}
		for (String line : lines) {
			System.out.println(line);
		}
	}

	public static void main(String[] args) throws IOException {
		LMFContext.load(new TypeLoader() {
			@Override
			public Set<TypeBuilder> loadTypes(Map<String, TypeBuilder> typeBuilders) {
				TypeBuilder task = new TypeBuilder("example", "Task");
				attribute(task, "title", "lmf.string", false);
				attribute(task, "next", "example.Task", false);
				attribute(task, "subtasks", "lmf.list", true);
				TypeBuilder urgent = new TypeBuilder("example", "Urgent");
				urgent.isStereotype = true;
				// As a stereotype extending Task, Urgent adds only "reason" and is attached to a
				// task, not used as one.
				urgent.extendedTypeNames.add("example.Task");
				attribute(urgent, "reason", "lmf.string", false);
				return new HashSet<TypeBuilder>(Arrays.asList(task, urgent));
			}

			@Override
			public Map<String, Class<? extends ManagedObjectImpl>> loadImplementationClasses() {
				return null;
			}
		});
		// Packing follows load and precedes every newInstance call below.
		LMFContext.pack();

		ManagedObject report = task("Write the report");
		report.set("next", task("Send the report"));
		report.get("subtasks").listContent().add(task("Collect the figures"));
		report.get("subtasks").listContent().add(task("Draw the charts"));
		ManagedObject urgent = LMFContext.newInstance("example.Urgent");
		urgent.set("reason", Primitives.newInstance("due on Friday"));
		// After apply, the stereotype is found on the report by its simple name "Urgent", as the
		// print line shows.
		report.stereotypes().apply(urgent);
		System.out.println(title(report) + " is " + urgent.type().getSimpleName() + ": "
				+ report.stereotypes().get("Urgent").get("reason").stringValue());

		ISpace space = new ISpaceImpl();
		space.loadInstance(report);
		// Both files go into a fresh temporary directory, so runs do not share files.
		File dir = Files.createTempDirectory("lmf-example").toFile();
		File xml = new File(dir, "tasks.xml");
		writeAndRead("XML " + xml, space, new ISpaceXMLResource(xml), new ISpaceXMLResource(xml));
		File codes = new File(dir, "tasks.codes");
		writeAndRead("file " + codes, space, new ISpaceFileResource(codes),
				new ISpaceFileResource(codes));
		String collection = "tasks";
		writeAndRead("MongoDB collection " + collection, space, new ISpaceMongoResource(collection),
				new ISpaceMongoResource(collection));
	}
}
