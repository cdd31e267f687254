package cn.edu.zenvaro.sei.lmf.manage;

import java.io.File;

public class ISpaceXMLResourceTest extends ResourceContract {
	@Override
	protected ISpaceResource resource(File file) {
		return new ISpaceXMLResource(file);
	}
}
