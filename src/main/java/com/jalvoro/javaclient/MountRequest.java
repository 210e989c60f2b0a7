/*
 * Mutable carrier for one mount request, holding a file id, a method code, an image name, a path
 * and a sector count behind bean-style accessors. The method code is meant to be one of the seven
 * constants below. describe and toString render every field except the sector count as one text
 * line, showing the method as its constant name.
 */
package com.jalvoro.javaclient;

public class MountRequest {

	private int fileId;
	private int method;
	private String imageName;
	private String path;
	private int sectorCount;
	public int getFileId() {
		return fileId;
	}
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}
	public int getMethod() {
		return method;
	}
	public void setMethod(int method) {
		this.method = method;
	}
	public int getSectorCount() {
		return sectorCount;
	}
	public void setSectorCount(int sectorCount) {
		this.sectorCount = sectorCount;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	/**
	 * Method codes run from 1 to 7, and describe maps each one back to its constant name.
	 */
	public final static int generateFullImageFileSystem = 1;
	public final static int mountFullImageFromFileSystem = 2;
	public final static int	generatePartlyImageFileSystem = 3;
	public final static int mountPartlyImageFromFileSystem = 4;
	public final static int	createNoImageReadOnlyFromFileSystem = 5;
	public final static int mountCDImage = 7;
	public final static int	createNoImageFullAccessFromFileSystem = 6;
	
	public String describe() {
		// For example, file id 3, path /a, image x.img and method 7 give "File id:3, path:/aImg
		// name: x.img, Method: mountCDImage".
		String ret = "File id:" + fileId + ", path:" + path + "Img name: "+imageName+", Method: ";
		String method_desp = "";
		switch(method) {
		case generateFullImageFileSystem:
			method_desp = "generateFullImageFileSystem";
			break;
		case mountFullImageFromFileSystem:
			method_desp = "mountFullImageFromFileSystem";
			break;
		case	generatePartlyImageFileSystem:
			method_desp = "generatePartlyImageFileSystem";
			break;
		case mountPartlyImageFromFileSystem:
			method_desp = "mountPartlyImageFromFileSystem";
			break;
		case	createNoImageReadOnlyFromFileSystem:
			method_desp = "createNoImageReadOnlyFromFileSystem";
			break;
		case mountCDImage:
			method_desp = "mountCDImage";
			break;
		case	createNoImageFullAccessFromFileSystem:
			method_desp = "createNoImageFullAccessFromFileSystem";
			break;
		// Any code outside 1 to 7 prints as Error, including the 0 of a request whose method was
		// never set.
		default:
			method_desp = "Error";
		}
		return ret + method_desp;
	}

	public String toString() {
		return describe();
	}
}
