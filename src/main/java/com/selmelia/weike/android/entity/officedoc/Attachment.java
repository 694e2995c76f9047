/*
 * Describes one office-document attachment: its id, name, size, download path, edit settings and
 * local-file state. It builds the path under Constants.ATTACHMENT_DOWNLOAD_PATH where a local copy
 * is kept. Setting the file name also derives the extension. Path building joins the id with a
 * name and extension chosen by the caller.
 */
package com.selmelia.weike.android.entity.officedoc;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.FileUtils;

import java.io.Serializable;

/**
 * 办公文档实体类
 *
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 5964921683928747533L;

	private String id;
	private long fileSize;
	private String fileName;// 文件名称
	private String extName;// 文件后缀名
	private String downloadPath;
	private String readExtName; // 只读模式后缀名
	// 编辑模式相关属性
	private boolean editEnable;
	private String editPath;
	private String objectId;
	private String errorMsg;
	
	/**
	 * Only stored here; nothing in this class checks the disk, so the value is whatever the caller
	 * last set.
	 */
	private boolean fileExist; //文件本地路径是否存在

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
        // Overwrites extName from the new name. Call setExtName afterwards if another extension is
        // wanted; calling it first loses that explicit value.
        this.extName = FileUtils.getExtension(fileName);
	}

    public String getExtName() {
        return extName;
    }

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

    /**
     * Example: id 42, name report and ext docx give ATTACHMENT_DOWNLOAD_PATH + "42/report.docx". A
     * null id shows up as the text null in the path.
     */
    public String getLocalPath(String name, String ext) {
        return buildLocalPath(getId(), name, ext);
    }

	private static String buildLocalPath(String id, String name, String ext){
	    return Constants.ATTACHMENT_DOWNLOAD_PATH + getLocalFileName(id, name, ext);
    }

	/**
	 * Joins the parts by string concatenation, so a null part appears as the word null and an
	 * empty ext still leaves a trailing dot.
	 */
	private static String getLocalFileName(String id, String name, String ext){
	    return id + "/" + name + "." + ext;
    }

    /**
     * Same file name as getLocalPath builds, without the download directory in front, so the two
     * stay consistent.
     */
    public String getLocalFileName(String name, String ext){
	    return getLocalFileName(this.getId(), name, ext);
    }

	public boolean isEditEnable() {
		return editEnable;
	}

	public void setEditEnable(boolean editEnable) {
		this.editEnable = editEnable;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getEditPath() {
		return editPath;
	}

	public void setEditPath(String editPath) {
		this.editPath = editPath;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getReadExtName() {
		return readExtName;
	}

	public void setReadExtName(String readExtName) {
		this.readExtName = readExtName;
	}

	public boolean isFileExist() {
		return fileExist;
	}

	public void setFileExist(boolean fileExist) {
		this.fileExist = fileExist;
	}
	
}
