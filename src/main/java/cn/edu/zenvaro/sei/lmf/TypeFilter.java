/*
 * Predicate that LMFContext.listTypes uses to choose which types to return.
 */
package cn.edu.zenvaro.sei.lmf;

public interface TypeFilter {
	boolean accept(Type type);
}
