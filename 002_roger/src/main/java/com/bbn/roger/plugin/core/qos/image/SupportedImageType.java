/*
 * Lists the image formats the image plugins handle, each paired with a MIME string or null, and
 * maps MIME strings back to constants.
 */
package com.bbn.roger.plugin.core.qos.image;

/**
 * Constants for image type.  Each element holds its MIME type, or null if it has none.
 */
public enum SupportedImageType {
	jpeg("image/jpeg"),
	tiff("image/tiff"),
	png("image/png"),
	gif("image/gif"),
	svg("image/svg+xml"),
	bpg(null),
	bmp("image/bmp"),
	pnm(null),
	fpx("image/vnd.fpx"),
	wbmp("image/vnd.wap.wbmp");

	private String mimeType;
	private SupportedImageType(String mimeType){
		this.mimeType = mimeType;
	}

	public String getMIMETypeAsString(){
		return this.mimeType;
	}

	/**
	 * Matching is exact and case-sensitive. "image/x-png" also maps to png, whose own string is
	 * "image/png", while bpg and pnm are never returned. Any other string throws
	 * IllegalArgumentException, and null throws NullPointerException from the string switch.
	 */
	public static SupportedImageType valueFromMIMEStr(String value) {
		switch (value) {
		case "image/jpeg": return SupportedImageType.jpeg;
		case "image/tiff": return SupportedImageType.tiff;
		case "image/png": return SupportedImageType.png;
		case "image/x-png": return SupportedImageType.png;
		case "image/gif": return SupportedImageType.gif;
		case "image/svg+xml": return SupportedImageType.svg;
		case "image/bmp": return SupportedImageType.bmp;
		case "image/vnd.fpx": return SupportedImageType.fpx;
		case "image/vnd.wap.wbmp": return SupportedImageType.wbmp;
		default:
			throw new IllegalArgumentException("No enum constant matching " + value);
		}
	}
}
