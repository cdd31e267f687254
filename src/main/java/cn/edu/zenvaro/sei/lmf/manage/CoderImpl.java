/*
 * Turns managed objects into one-line text codes and turns a set of such codes back into a space
 * of linked objects. A primitive codes as its type's full name, "||" and its value. A list or
 * non-primitive object also carries its space id, giving "type||id||[items]" or
 * "type||id||{name:value;...}", and its members that are lists or non-primitive objects appear
 * only as their ids. Decoding first makes an empty instance for each code that has an id, then
 * fills in the values in a second pass, so references resolve whatever order the set yields its
 * codes in.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.Attribute;
import cn.edu.zenvaro.sei.lmf.LMFContext;
import cn.edu.zenvaro.sei.lmf.ManagedList;
import cn.edu.zenvaro.sei.lmf.ManagedObject;
import cn.edu.zenvaro.sei.lmf.Primitives;
import cn.edu.zenvaro.sei.lmf.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoderImpl implements Coder {
	
	// get all base types of Primitives
	static Map<String, Type> base_types = new HashMap<String, Type>();
	static {
		base_types.put(Primitives.BOOL.getFullName(), Primitives.BOOL);
		base_types.put(Primitives.DOUBLE.getFullName(), Primitives.DOUBLE);
		base_types.put(Primitives.ENUM.getFullName(), Primitives.ENUM);
		base_types.put(Primitives.FLOAT.getFullName(), Primitives.FLOAT);
		base_types.put(Primitives.INT.getFullName(), Primitives.INT);
		base_types.put(Primitives.LIST.getFullName(), Primitives.LIST);
		base_types.put(Primitives.LONG.getFullName(), Primitives.LONG);
		base_types.put(Primitives.STRING.getFullName(), Primitives.STRING);
	}
	
	/**
	 * Sentinel codes written in place of a value when an object is outside the space, has no id or
	 * has no type; decoding turns each of them back into a missing value.
	 */
	public static final String UN_EXIST = "UN_EXIST";
	private static final String NO_IDENTIFICATION = "ID_UNFOUND";
	private static final String NO_TYPE = "NO_TYPE";
	
	public static final int ERR_ARG = 0;
	public static final int ERR_COD = 1;
	public static final int ERR_TYP = 2;
	public static final int ERR_VAL = 3;
	public static final int OK = 4;
	public static final int ID_EXST = 5;
	
	public CoderImpl() {}

	@Override
	public String coden(ManagedObject instance, ISpace ispace) {
		Type type = instance.type();
		
		if(type == null) {
			return NO_TYPE;
		}
		
		String pre = type.getFullName();
		pre += "||";
		
		// A primitive's code ends with its value, so an INT holding 5 becomes its full name
		// followed by "||5"; strings are wrapped in double quotes so the splitters can ignore
		// separators inside them.
		if(type==Primitives.BOOL) {
			pre += instance.boolValue();
			return pre;
			
		} else if(type==Primitives.DOUBLE) {
			pre += instance.doubleValue();
			return pre;
			
		} else if(type==Primitives.ENUM) {
			pre += instance.intValue();
			return pre;
			
		} else if(type==Primitives.FLOAT) {
			pre += instance.floatValue();
			return pre;
			
		} else if(type==Primitives.INT) {
			pre += instance.intValue();
			return pre;
			
		} else if(type==Primitives.LONG) {
			pre += instance.longValue();
			return pre;
			
		} else if(type==Primitives.STRING) {
			pre += "\"" + instance.stringValue() + "\"";
			return pre;
			
		} else if(type==Primitives.LIST){
			// Lists and objects are coded only when registered in the space, because their id is
			// part of the code and is what other codes refer to.
			if(!ispace.inSpace(instance)) {
				return UN_EXIST;
			}
			
			String id = ispace.getIdentification(instance);
			if(id==null) {
				return NO_IDENTIFICATION;
			}
			
			pre += id;
			pre += "||";
			
			StringBuilder res = new StringBuilder();
			res.append(pre);
			res.append("[");
			ManagedList list = instance.listContent();
			
			for(int i = 0; i < list.size(); i++) {
				ManagedObject item = list.get(i);
				// Null entries write nothing, so [a, null, b] codes as [a,b] and decodes without
				// the null.
				if(item==null) {
					continue;
				}
				
				Type vtype = item.type();
				// Nested objects and lists are written by id only, and other primitives inline as
				// their own code.
				if(!vtype.isPrimitiveType()) {
					res.append(ispace.getIdentification(item));
				} else {
					if(vtype==Primitives.LIST) {
						res.append(ispace.getIdentification(item));
					} else {
						res.append(coden(item, ispace));
					}
				}
				
				if(i < (list.size()-1)) {
					res.append(",");
				}
			}
			
			res.append("]");
			
			return res.toString();
			
		} else if(!type.isPrimitiveType()){
			
			if(!ispace.inSpace(instance)) {
				return UN_EXIST;
			}
			
			String id = ispace.getIdentification(instance);
			if(id==null) {
				return NO_IDENTIFICATION;
			}
			
			pre += id;
			pre += "||";
			
			StringBuilder res = new StringBuilder();
			res.append(pre).append("{");
			
			// With id p1, an INT attribute a holding 3 and an object attribute b with id q, the
			// result is the type name, then "||p1||{a:", the INT code ending "||3", then ";b:q}".
			Collection<Attribute> attributes = type.getAttributes();
			for(Attribute attribute : attributes) {
				ManagedObject item = instance.get(attribute.getName());
				res.append(attribute.getName()).append(":");
				// An unset attribute is written as UN_EXIST, and decoding skips it, so the
				// attribute stays unset.
				if(item==null) {
					res.append(UN_EXIST);
				} else {
					
					Type atype = item.type();
					if(atype.isPrimitiveType() && atype!=Primitives.LIST) {
						res.append(coden(item, ispace));
					} else {
						res.append(ispace.getIdentification(item));
					}
				}
				
				res.append(";");
			}
			
			// Drops the ';' after the last attribute, if there is one.
			if(!attributes.isEmpty()) {
				res.setLength(res.length()-1);
			}
			return res + "}";
			
		} else {
			// Primitive types not handled above yield null, and the file resource leaves null
			// codes out of the set it writes.
			return null;
			
		}
	}

	@Override
	public ISpace decode(Set<String> codeSet) {
		
		// A null set gives an empty space.
		ISpace ispace = new ISpaceImpl();
		if(codeSet==null) {
			return ispace;
		}
		
		Map<String, ManagedObject> instances = getInstanceMap(codeSet);
		if(instances==null) {
			return ispace;
		}
		
		// The ids from the codes are kept as they are; the two-argument load does not walk
		// references, because referenced objects are entries of this map too.
		for(String id : instances.keySet()) {
			ispace.loadInstance(id, instances.get(id));
		}
		
		return ispace;
	}

	protected Map<String, ManagedObject> getInstanceMap(Set<String> codeSet) {
		
		if(codeSet==null) {
			return null;
		}
		
		Map<String, ManagedObject> map = new HashMap<String, ManagedObject>();
		
		// get new instances
		for(String code : codeSet) {
			
			int sep1 = code.indexOf("||");
			if(sep1<0) {
				continue;
			}
			
			int sep2 = code.indexOf("||", sep1+2);
			if(sep2<0) {
				continue;
			}
			
			String typeName = code.substring(0, sep1);
			String id = code.substring(sep1+2, sep2);
			map.put(id, LMFContext.newInstance(typeName));
		}
		
		// Second pass fills each instance; since every id now has an instance, a reference may
		// name a code that is iterated later.
		for(String code : codeSet) {
			
			int sep1 = code.indexOf("||");
			if(sep1<0) {
				continue;
			}
			
			int sep2 = code.indexOf("||", sep1+2);
			if(sep2<0) {
				continue;
			}
			
			String typeName = code.substring(0, sep1);
			String id = code.substring(sep1+2, sep2);
			String val = code.substring(sep2+2);
			
			ManagedObject obj = map.get(id);
			
			Type type = LMFContext.typeForName(typeName);
			
			if(type==Primitives.LIST) {
				
				List<String> items = splitList(val);
				ManagedList list = obj.listContent();
				for(String item : items) {
					item = item.trim();
					
					if(item.equals(NO_TYPE)) {
						list.add(null);
						continue;
					}
					
					// Sentinel items keep their slot as null, but a reference to an unknown id
					// adds nothing.
					if(item.equals(NO_IDENTIFICATION) || item.equals(UN_EXIST)) {
						list.add(null);
						continue;
					}
					
					if(item.indexOf("||")>=0) {
						// a primitive type value
						ManagedObject ref = decodePrimitive(item);
						list.add(ref);
						
					} else {
						// a reference
						ManagedObject ref = map.get(item);
						if(ref!=null) {
							list.add(ref);
						}

					}
				}
				
			} else {
				
				List<String> attributesList = splitAttributes(val);
				for(String attr : attributesList) {
					
					attr = attr.trim();
					int sp = attr.indexOf(":");
					// The name ends at the first ':', so a ':' inside a string value stays in the
					// value.
					String aname = attr.substring(0, sp).trim();
					
					attr = attr.substring(sp+1).trim();
					
					if(attr.equals(NO_TYPE) || attr.equals(NO_IDENTIFICATION) || attr.equals(UN_EXIST)) {
						// null values leave the attribute unset
						continue;
					}
					
					if(attr.indexOf("||")>=0) {
						// a primitive type value
						ManagedObject ref = decodePrimitive(attr);
						obj.set(aname, ref);
						
					} else {
						// a reference
						ManagedObject ref = map.get(attr);
						// A list-valued attribute already holds its own list, so the decoded
						// list's elements are copied into it and the map entry for that id is
						// repointed to the attribute's list. If the list's own code comes later in
						// this pass, map.get returns that same list and its items are added to it
						// directly.
						if(ref != null && ref.type()==Primitives.LIST) {
							
							ManagedObject olst = obj.get(aname);
							ManagedList lst = olst.listContent();
							for(ManagedObject e : ref.listContent()) {
								lst.add(e);
							}
							map.put(attr, olst);
							
						} else {
							obj.set(aname, ref);
						}
						
					}
				}
			}
		}
		
		return map;
		
	}

	/**
	 * Splits the text between the first '{' and the last '}' on ';' outside double quotes:
	 * {a:I||1;b:S||"x;y"} gives a:I||1 and b:S||"x;y". Empty braces give an empty list, and
	 * missing braces give null.
	 */
	private List<String> splitAttributes(String val) {
		if(val==null) {
			return null;
		}
		
		int open = val.indexOf("{");
		int close = val.lastIndexOf("}");
		
		if(open<0 || close<0) {
			return null;
		}
		
		open ++;
		
		List<String> attributes = new ArrayList<String>();
		
		int start = open;
		// Scanning starts one past the first character and jumps the character right after each
		// separator; both are the start of an item, which is a name or a type name rather than a
		// quote.
		int end = open+1;
		boolean out = true;
		for(; end<close; end++) {
			
			char ch = val.charAt(end);
			
			if(ch=='\"') {
				out = !out;
				
			} else if(ch==';' && out) {
				attributes.add(val.substring(start, end));
				start = end+1;
				end ++;
				
			}
		}
		
		// The piece after the last separator has no ';' after it, so it is added here.
		if(start<close) {
			attributes.add(val.substring(start, close));
		}
		
		return attributes;
	}
	
	/**
	 * Splits like splitAttributes, but between the first '[' and the last ']' on commas outside
	 * quotes, so a string item holding a comma stays whole.
	 */
	private List<String> splitList(String val) {
		if(val==null) {
			return null;
		}
		
		int open = val.indexOf("[");
		int close = val.lastIndexOf("]");
		
		if(open<0 || close<0) {
			return null;
		}
		
		open ++;
		
		List<String> items = new ArrayList<String>();
		
		int start = open;
		int end = open+1;
		boolean out = true;
		for(; end<close; end++) {
			
			char ch = val.charAt(end);
			
			if(ch=='\"') {
				out = !out;
				
			} else if(ch==',' && out) {
				items.add(val.substring(start, end));
				start = end+1;
				end ++;
				
			}
		}
		
		if(start<close) {
			items.add(val.substring(start, close));
		}
		
		return items;
	}
	
	/**
	 * Reverses the primitive branch of coden: the type comes from the text before the first "||"
	 * and the value is parsed from the rest. Unknown type names, LIST and a string without quotes
	 * give null; a malformed number throws from the parse call.
	 */
	private ManagedObject decodePrimitive(String vval) {
		if(vval==null) {
			return null;
		}
		
		int sp = vval.indexOf("||");
		if(sp<0) {
			return null;
		}
		
		String typeName = vval.substring(0, sp);
		String val = vval.substring(sp+2);
		
		Type type = base_types.get(typeName.trim());
		if(type==null) {
			return null;
		}
		
		if(type==Primitives.BOOL) {
			return Primitives.newInstance(
					Boolean.parseBoolean(val));
			
		} else if(type==Primitives.DOUBLE) {
			return Primitives.newInstance(
					Double.parseDouble(val));
			
		} else if(type==Primitives.ENUM) {
			return Primitives.newEnumInstance(
					Integer.parseInt(val));
			
		} else if(type==Primitives.FLOAT) {
			return Primitives.newInstance(
					Float.parseFloat(val));
			
		} else if(type==Primitives.INT) {
			return Primitives.newInstance(
					Integer.parseInt(val));
			
		} else if(type==Primitives.LONG) {
			return Primitives.newInstance(
					Long.parseLong(val));
			
		} else if(type==Primitives.STRING) {
			
			// Taking the text between the first and the last quote keeps any quotes inside the
			// string.
			int open = val.indexOf("\"");
			int close = val.lastIndexOf("\"");
			
			if(open<0 || close<0) {
				
				return null;
				
			} else {
				
				return Primitives.newInstance(
						val.substring(open+1, close));
				
			}
			
		}
		
		return null;
	}

}
