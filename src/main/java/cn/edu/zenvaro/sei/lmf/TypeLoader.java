/*
 * Source of type declarations and implementation classes that LMFContext.load merges before
 * packing.
 */
package cn.edu.zenvaro.sei.lmf;

import java.util.Map;
import java.util.Set;

public interface TypeLoader {
	Set<TypeBuilder> loadTypes(Map<String, TypeBuilder> typeBuilders);

	Map<String, Class<? extends ManagedObjectImpl>> loadImplementationClasses();
}
