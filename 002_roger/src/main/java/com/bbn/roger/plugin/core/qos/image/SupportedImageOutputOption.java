package com.bbn.roger.plugin.core.qos.image;

/**
 * Output options for image conversion.  Each element holds its display value.
 */
public enum SupportedImageOutputOption {
	jpeg("jpeg"),
	wbmp("wbmp"),
	/**
	 * The display value contains a space, and toString and configuration matching use it.
	 */
	no_change("no change");

	private final String value;

	SupportedImageOutputOption(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
	   return value;
	}
}
