/*
 * A checked exception whose getMessage returns only the text given to its public constructor.
 */
package com.bbn.roger.plugin.core.io.parsing;

public class CorruptMessageDataException extends Exception {

	private String msg;
	
	private CorruptMessageDataException() {}
	
	public CorruptMessageDataException(String msg) {
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return this.msg;
	}
	
	
}
