/*
 * Stores an ISpace, meaning managed objects keyed by identification, in one MongoDB collection and
 * reads it back. MongoCoder writes one document per identification, holding that id and an item of
 * type name and value. Primitives are written inline, while lists and objects point to each other
 * by id. Reading runs in passes: every instance is created first, then lists are filled, then
 * object attributes are filled with references resolved through an id map, and finally everything
 * is loaded into a new ISpaceImpl. All resources share one static connection and database, and
 * each resource works on a single collection.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.Attribute;
import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedList;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.Type;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ISpaceMongoResource implements ISpaceResource {

	// MongoDB Interface
	static Mongo mongo = null;

	// databases of ISpace
	static DB db = null;

	// Predefine the Name of the Database
	public static final String DBNAME = "ISpace";

	DBCollection collection = null;

	// An object for encoding the managed object into database storage
	static class MongoCoder {

		/**
		 * ID and ITEM are the top-level keys of each stored document, while TYPE and VALUE are the
		 * keys inside the item and inside every nested attribute or list entry.
		 */
		static final String TYPE = "Type";
		static final String ID = "Identification";
		static final String VALUE = "value";
		static final String ITEM = "Item";

		/**
		 * Turns a primitive's full type name back into its Type, and is checked before
		 * LMFContext.typeForName whenever a stored type name is decoded.
		 */
		static Map<String, Type> primitive_map = new HashMap<String, Type>();
		static {
			primitive_map.put(Primitives.BOOL.getFullName(), Primitives.BOOL);
			primitive_map.put(Primitives.DOUBLE.getFullName(),
					Primitives.DOUBLE);
			primitive_map.put(Primitives.ENUM.getFullName(), Primitives.ENUM);
			primitive_map.put(Primitives.FLOAT.getFullName(), Primitives.FLOAT);
			primitive_map.put(Primitives.INT.getFullName(), Primitives.INT);
			primitive_map.put(Primitives.LIST.getFullName(), Primitives.LIST);
			primitive_map.put(Primitives.LONG.getFullName(), Primitives.LONG);
			primitive_map.put(Primitives.STRING.getFullName(),
					Primitives.STRING);
		}

		/**
		 * Writes a non-list primitive inline as {Type, value}. ENUM is stored through intValue, so
		 * getPrimitives reads it back as an Integer.
		 */
		private DBObject generatePrimitive(ManagedObject instance) {
			if (instance == null)
				return null;
			Type t = instance.type();
			if (!t.isPrimitiveType() || t == Primitives.LIST)
				return null;
			DBObject obj = new BasicDBObject();
			obj.put(TYPE, t.getFullName());
			if (t == Primitives.BOOL)
				obj.put(VALUE, instance.boolValue());
			else if (t == Primitives.DOUBLE)
				obj.put(VALUE, instance.doubleValue());
			else if (t == Primitives.ENUM)
				obj.put(VALUE, instance.intValue());
			else if (t == Primitives.FLOAT)
				obj.put(VALUE, instance.floatValue());
			else if (t == Primitives.INT)
				obj.put(VALUE, instance.intValue());
			else if (t == Primitives.LONG)
				obj.put(VALUE, instance.longValue());
			else if (t == Primitives.STRING)
				obj.put(VALUE, instance.stringValue());
			else
				return null;
			return obj;
		}

		/**
		 * Stores a list or object as {Type, value: id}, using the id the space gives it. An
		 * instance with no id in the space yields null, so the enclosing list or attribute holds
		 * null in its place.
		 */
		private DBObject generateReference(ManagedObject instance,
				ISpace ispace) {
			if (instance == null || ispace == null)
				return null;
			Type t = instance.type();
			if ((t.isPrimitiveType()) && (t != Primitives.LIST))
				return null;
			String id = ispace.getIdentification(instance);
			if (id == null)
				return null;
			DBObject obj = new BasicDBObject();
			obj.put(TYPE, t.getFullName());
			obj.put(VALUE, id);
			return obj;
		}

		/**
		 * Lists and objects become references and other primitives are stored inline, so a nested
		 * structure is never copied and only points to its own top-level document.
		 */
		private DBObject generateContent(ManagedObject instance, ISpace ispace) {
			if (instance == null || ispace == null)
				return null;
			Type t = instance.type();
			if (t == Primitives.LIST || !t.isPrimitiveType())
				return generateReference(instance, ispace);
			else
				return generatePrimitive(instance);
		}

		/**
		 * Entries keep their list order as an array of encoded contents, and a null or
		 * unidentified entry is stored as a null element.
		 */
		private DBObject generateList(ManagedObject instance, ISpace ispace) {
			if (instance == null || ispace == null)
				return null;
			Type t = instance.type();
			if (t != Primitives.LIST)
				return null;
			if (ispace.getIdentification(instance) == null)
				return null;
			DBObject obj = new BasicDBObject();
			obj.put(TYPE, t.getFullName());
			List<DBObject> list = new ArrayList<DBObject>();
			ManagedList alist = instance.listContent();
			for (int i = 0; i < alist.size(); i++)
				list.add(generateContent(alist.get(i), ispace));
			obj.put(VALUE, list);
			return obj;
		}

		/**
		 * Each attribute declared by the type is stored under its name in a nested value document,
		 * and an unset attribute is stored as null.
		 */
		private DBObject generateObject(ManagedObject instance, ISpace ispace) {
			if (instance == null || ispace == null)
				return null;
			Type t = instance.type();
			if (t.isPrimitiveType())
				return null;
			if (ispace.getIdentification(instance) == null)
				return null;
			DBObject obj = new BasicDBObject();
			obj.put(TYPE, t.getFullName());
			DBObject val = new BasicDBObject();
			Collection<Attribute> attributes = t.getAttributes();
			for (Attribute attribute : attributes) {
				String name = attribute.getName();
				ManagedObject attr = instance.get(name);
				val.put(name, generateContent(attr, ispace));
			}
			obj.put(VALUE, val);
			return obj;
		}

		/**
		 * From Managed Object to the DBObject structure which is the basic
		 * structure storage of the mongoDB
		 * */
		public DBObject generateIDItem(ManagedObject instance, ISpace ispace) {
			if (instance == null || ispace == null)
				return null;
			Type t = instance.type();
			String id = ispace.getIdentification(instance);
			if (id == null)
				return null;
			// Result shape is {Identification: id, Item: {Type, value}}.
			DBObject obj = new BasicDBObject();
			obj.put(ID, id);
			DBObject val = null;
			if (t == Primitives.LIST)
				val = generateList(instance, ispace);
			else if (t.isPrimitiveType() == false)
				val = generateObject(instance, ispace);
			else
				val = generatePrimitive(instance);
			if (val == null)
				return null;
			obj.put(ITEM, val);
			return obj;
		}

		/**
		 * From Database Structure to primitive values
		 * */
		private ManagedObject getPrimitives(DBObject obj) {
			if (obj == null)
				return null;
			// Only primitive_map is consulted, so any object type name gives null here. The casts
			// expect the driver to hand back Boolean, Double, Integer, Long or String for the
			// stored kinds.
			String type_name = (String) obj.get(TYPE);
			Type t = primitive_map.get(type_name);
			if (t == null || t == Primitives.LIST || !t.isPrimitiveType())
				return null;
			Object val = obj.get(VALUE);
			if (val == null)
				return null;
			if (t == Primitives.BOOL)
				return Primitives.newInstance(((Boolean) val).booleanValue());
			else if (t == Primitives.DOUBLE)
				return Primitives.newInstance(((Double) val).doubleValue());
			else if (t == Primitives.ENUM)
				return Primitives.newEnumInstance(((Integer) val).intValue());
			else if (t == Primitives.FLOAT)
				// floats come back from the database as doubles
				return Primitives.newInstance(((Number) val).floatValue());
			else if (t == Primitives.INT)
				return Primitives.newInstance(((Integer) val).intValue());
			else if (t == Primitives.LONG)
				return Primitives.newInstance(((Long) val).longValue());
			else if (t == Primitives.STRING)
				return Primitives.newInstance((String) val);
			return null;
		}

		/**
		 * Resolves the stored id through the map of instances built in the first pass of
		 * getISpace, and gives null for an id that no loaded document has.
		 */
		private ManagedObject getReference(
				DBObject obj,
				Map<String, ManagedObject> map) {
			if (obj == null || map == null)
				return null;
			Type t = getType(obj);
			if (t == null || (t.isPrimitiveType() && t != Primitives.LIST))
				return null;
			String id = (String) obj.get(VALUE);
			return map.get(id);
		}

		/**
		 * Appends decoded entries in stored order. Entries that decode to null, such as unknown
		 * ids or types, are skipped, so the list can come out shorter than the stored array.
		 */
		private void fillList(
				ManagedObject instance,
				DBObject obj,
				Map<String, ManagedObject> map) {
			if (instance == null || obj == null || map == null)
				return;
			Type t = getType(obj);
			if (t != Primitives.LIST)
				return;
			ManagedList list = instance.listContent();
			@SuppressWarnings("unchecked")
			List<DBObject> olist = (List<DBObject>) obj.get(VALUE);
			if (olist == null)
				return;
			for (int i = 0; i < olist.size(); i++) {
				DBObject item = olist.get(i);
				ManagedObject val = getContent(item, map);
				if (val != null)
					list.add(val);
			}
		}

		/**
		 * Sets each attribute present in the stored value and leaves absent or null ones as the
		 * new instance made them.
		 */
		private void fillObject(
				ManagedObject instance,
				DBObject obj,
				Map<String, ManagedObject> map) {
			if (instance == null || obj == null || map == null)
				return;
			Type t = getType(obj);
			if (t.isPrimitiveType())
				return;
			DBObject value = (DBObject) obj.get(VALUE);
			if (value == null)
				return;
			Collection<Attribute> attributes = t.getAttributes();
			for (Attribute attribute : attributes) {
				String name = attribute.getName();
				DBObject item = (DBObject) value.get(name);
				if (item == null)
					continue;
				Type at = attribute.getValueType();
				// Decided by the attribute's declared type: a list attribute is filled into the
				// list the object already holds rather than replaced by set.
				if (at == Primitives.LIST) {
					String ref_id = (String) item.get(VALUE);
					copyList(instance.get(name), ref_id, map);
				} else {
					ManagedObject attr = getContent(item, map);
					if (attr != null)
						instance.set(name, attr);
				}
			}
		}

		/**
		 * A list attribute is filled by appending the items of the stored list with source_id, not
		 * by replacing the attribute. The target therefore keeps any items it already had, and then
		 * stands in map under source_id.
		 */
		private void copyList(
				ManagedObject target,
				String source_id,
				Map<String, ManagedObject> map) {
			if (target == null || map == null || map.get(source_id) == null)
				return;
			ManagedObject source = map.get(source_id);
			if (source.type() != Primitives.LIST)
				return;
			ManagedList alist = target.listContent();
			ManagedList blist = source.listContent();
			for (int i = 0; i < blist.size(); i++) {
				ManagedObject item = blist.get(i);
				alist.add(item);
			}
			// The final pass of getISpace loads from map, so the space ends up holding this
			// attribute list under source_id rather than the standalone list.
			map.put(source_id, target);
		}

		/**
		 * Rebuilds the space in passes because a reference may name a document the cursor returns
		 * later. All instances must exist before any list or attribute is filled, and lists are
		 * filled before objects so that copyList has items to copy. Documents with no id or an
		 * undecodable item are dropped.
		 */
		public ISpace getISpace(DBCollection collection) {
			if (collection == null)
				return null;
			ISpace ispace = new ISpaceImpl();
			DBCursor cur = collection.find();
			Map<String, ManagedObject> map = new HashMap<String, ManagedObject>();
			Map<String, DBObject> items = new HashMap<String, DBObject>();
			while (cur.hasNext()) {
				DBObject iditem = cur.next();
				String id = (String) iditem.get(ID);
				ManagedObject item = createManagedObject((DBObject) iditem
						.get(ITEM));
				if (id == null || item == null)
					continue;
				// If two documents share an id, the one read last wins.
				map.put(id, item);
				items.put(id, (DBObject) iditem.get(ITEM));
			}
			// handle lists
			Set<String> ids = items.keySet();
			for (String id : ids) {
				DBObject item = items.get(id);
				Type t = getType(item);
				if (t != Primitives.LIST)
					continue;
				ManagedObject instance = map.get(id);
				fillList(instance, item, map);
			}
			// handle objects
			for (String id : ids) {
				DBObject item = items.get(id);
				Type t = getType(item);
				if (t.isPrimitiveType())
					continue;
				ManagedObject instance = map.get(id);
				fillObject(instance, item, map);
			}
			// fill the ispace
			ids = map.keySet();
			for (String id : ids)
				ispace.loadInstance(id, map.get(id));
			return ispace;
		}

		/**
		 * Decodes a list entry or attribute value: references resolve to already created
		 * instances, and primitives are decoded fresh.
		 */
		private ManagedObject
				getContent(DBObject obj, Map<String, ManagedObject> map) {
			if (obj == null || map == null)
				return null;
			String type_name = (String) obj.get(TYPE);
			Type t = primitive_map.get(type_name);
			if (t == null)
				t = LMFContext.typeForName(type_name);
			if (t == null)
				return null;
			if (t == Primitives.LIST || !t.isPrimitiveType())
				return getReference(obj, map);
			else
				return getPrimitives(obj);
		}

		/**
		 * Lists and objects start empty and are filled in later passes. Primitives hold no
		 * references, so they are decoded completely here.
		 */
		private ManagedObject createManagedObject(DBObject obj) {
			if (obj == null)
				return null;
			String type_name = (String) obj.get(TYPE);
			Type t = primitive_map.get(type_name);
			if (t == null)
				t = LMFContext.typeForName(type_name);
			if (t == null)
				return null;
			if (t == Primitives.LIST || !t.isPrimitiveType())
				return LMFContext.newInstance(t);
			else
				return getPrimitives(obj);
		}

		private Type getType(DBObject obj) {
			if (obj == null)
				return null;
			String type_name = (String) obj.get(TYPE);
			Type t = primitive_map.get(type_name);
			if (t == null)
				t = LMFContext.typeForName(type_name);
			return t;
		}

	}

	int state = -1;
	MongoCoder coder = new MongoCoder();

	// static constants
	public static final int READ = 0;
	public static final int WRITE = 1;
	public static final int APPEND = 2;

	/**
	 * static initializer for initialize the database of ISpace if it doesn't
	 * exist
	 * */
	static {
		try {
			mongo = new Mongo();
			if (mongo.getDatabaseNames().contains(DBNAME) == false) {
				System.out.println("Initializing the DataBase " + DBNAME
						+ "...");
			}
			db = mongo.getDB(DBNAME);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor is for check the collection. If it exists, link to it;
	 * otherwise, create a new one.
	 * */
	public ISpaceMongoResource(String collection_name) {
		setCollection(collection_name);
	}

	/**
	 * Creates the collection when it is missing, then points this resource at it, so later get,
	 * put and add calls act on the new collection.
	 */
	public void setCollection(String collection_name) {
		if (!db.collectionExists(collection_name)) {
			System.out.println("Initializing the Collection: [" + db.getName()
					+ "::" + collection_name + "]...");
			db.createCollection(collection_name, new BasicDBObject("name",
					collection_name));
		}
		collection = db.getCollection(collection_name);
	}

	/**
	 * All three flags are always true, and the setters below change nothing.
	 */
	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	@Override
	public boolean isAppendable() {
		return true;
	}

	@Override
	public void setReadable() {
	}

	@Override
	public void setWritable() {
	}

	@Override
	public void setAppendable() {
	}

	/**
	 * Replaces what the collection holds with the space.
	 */
	@Override
	public void put(ISpace ispace) {
		// Removing with an empty query deletes every document, so after add the collection holds
		// exactly this space's documents.
		if (ispace == null)
			return;
		collection.remove(new BasicDBObject());
		add(ispace);
	}

	/**
	 * Inserts the space beside what the collection holds.
	 */
	@Override
	public void add(ISpace ispace) {
		if (ispace == null)
			return;
		Set<String> ids = ispace.getAllIdentifications();
		List<DBObject> list = new ArrayList<DBObject>();
		for (String id : ids) {
			ManagedObject val = ispace.getInstance(id);
			list.add(coder.generateIDItem(val, ispace));
		}
		collection.insert(list);
	}

	@Override
	public ISpace get() {
		return coder.getISpace(collection);
	}

}
