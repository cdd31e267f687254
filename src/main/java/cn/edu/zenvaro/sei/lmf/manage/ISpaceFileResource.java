/*
 * Stores a space in a file as one Java-serialized set of code strings made by CoderImpl, and loads
 * it back. The mode set by setReadable, setWritable or setAppendable decides which operation
 * works: get only when readable, put only when writable, add only when appendable. Until a setter
 * is called, each of them does nothing or returns null. put and add run reconstruct on the space
 * before coding each registered instance.
 */
package cn.edu.zenvaro.sei.lmf.manage;

import cn.edu.zenvaro.sei.lmf.ManagedObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

public class ISpaceFileResource implements ISpaceResource {
	
	/**
	 * -1 matches no mode, so a new resource can neither read, write nor append.
	 */
	int state = -1;
	
	public static final int GET = 0;
	public static final int PUT = 1;
	public static final int APP = 2;
	
	Coder coder = new CoderImpl();
	
	File file;
	
	public ISpaceFileResource(File file) {
		this.file = file;
	}
	
	/**
	 * Only the HashSet and String classes are accepted from the stream; any other class throws
	 * InvalidClassException, which callers catch as an IOException.
	 */
	private static ObjectInputStream openCodeSetStream(File file) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if(!name.equals(HashSet.class.getName()) && !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "unexpected class in code set file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	@Override
	public boolean isReadable() {
		if(state==GET) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isWritable() {
		if(state==PUT) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isAppendable() {
		if(state==APP) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void put(ISpace ispace) {
		if(ispace==null || !isWritable()) {
			return;
		}
		
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			// Runs before coding, so objects attached since loading get ids that the codes can
			// refer to.
			ispace.reconstruct();
			
			Set<String> codeSet = new HashSet<String>();
			
			Set<String> ids = ispace.getAllIdentifications();
			for(String id : ids) {
				ManagedObject item = ispace.getInstance(id);
				String code = coder.coden(item, ispace);
				if(code!=null) {
					codeSet.add(code);
				}
			}
			
			out.writeObject(codeSet);
			out.close();
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
	}

	@Override
	public void add(ISpace ispace) {
		
		if(ispace==null || !isAppendable()) {
			return;
		}
		ispace.reconstruct();
		
		Set<String> ids = ispace.getAllIdentifications();
		Set<String> codeSet = new HashSet<String>();
		for(String id : ids) {
			ManagedObject item = ispace.getInstance(id);
			String code = coder.coden(item, ispace);
			if(code!=null) {
				codeSet.add(code);
			}
		}
		
		// New codes are merged with the file's existing set, and identical strings collapse into
		// one; a missing file just leaves the new codes to write.
		try {
			ObjectInputStream in = openCodeSetStream(file);
			@SuppressWarnings("unchecked")
			Set<String> oldCodeSet = (Set<String>)(in.readObject());
			codeSet.addAll(oldCodeSet);
			in.close();
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			// Writing now would lose what the file holds, unless it is empty.
			if(file.length()>0) {
				return;
			}
			
		} catch (ClassNotFoundException e) {
			
			// An unknown class in the stream also stops the write, leaving the file as it is.
			e.printStackTrace();
			return;
			
		}
		
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			
			out.writeObject(codeSet);
			out.close();
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
	}

	@Override
	public ISpace get() {
		
		if(!isReadable()) {
			return null;
		}
		
		ISpace ispace = null;
		try {
			ObjectInputStream in = openCodeSetStream(file);
			
			@SuppressWarnings("unchecked")
			Set<String> codeSet = (Set<String>)(in.readObject());
			
			// Any read or decode failure leaves the result null.
			ispace = coder.decode(codeSet);
			
			in.close();
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			
		}
		
		return ispace;
	}

	@Override
	public void setReadable() {
		state = GET;
	}

	@Override
	public void setWritable() {
		state = PUT;
	}

	@Override
	public void setAppendable() {
		state = APP;
	}

}
