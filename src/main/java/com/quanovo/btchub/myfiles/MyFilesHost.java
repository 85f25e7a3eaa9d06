/*
 * Contract for a host that receives service and file selections and exposes its current file and
 * id.
 */
package com.quanovo.btchub.myfiles;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;

interface MyFilesHost {

	void onServiceSelected(MyFileService service);

	void onFileSelected(MyFile myFile);

	MyFile getCurrentFile();

	long getCurrentFileId();

}
