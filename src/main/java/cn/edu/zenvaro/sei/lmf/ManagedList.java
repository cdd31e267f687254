package cn.edu.zenvaro.sei.lmf;

import java.util.List;

/**
 * The items of a list instance. The list that an object holds for a list attribute reports each
 * change to that object.
 */
public interface ManagedList extends List<ManagedObject> {
}
