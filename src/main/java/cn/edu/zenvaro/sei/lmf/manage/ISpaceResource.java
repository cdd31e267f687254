/*
 * Contract for a store an ISpace can be written to, either replacing or appending, and read back
 * from, with access flags.
 */
package cn.edu.zenvaro.sei.lmf.manage;

public interface ISpaceResource {

	// access methods
	public boolean isReadable();

	public boolean isWritable();

	public boolean isAppendable();

	public void setReadable();

	public void setWritable();

	public void setAppendable();

	public void put(ISpace ispace);

	public void add(ISpace ispace);

	public ISpace get();

}
