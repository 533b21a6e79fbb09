package com.bbn.roger.gateway_chaining.protocol;

import java.util.Arrays;

/**
 * DataMessage represents a Roger Message to be forwarded from a source to
 * a final destination. The sourceGateway is the source Roger instance. The
 * destinationGateway is the Roger instance that ultimately needs to receive
 * the Roger Message.
 */
public class DataMessage {

	private String sourceGateway;
	private String destinationGateway;
	private byte[] rogerMessageBytes;

	public DataMessage(String sourceGateway,String destinationGateway, byte[] rogerMessageBytes) {
		this.sourceGateway=sourceGateway;
		this.destinationGateway=destinationGateway;
		this.rogerMessageBytes=rogerMessageBytes;
	}

	public String getSourceGateway() {
		return sourceGateway;
	}
	public void setSourceGateway(String sourceGateway) {
		this.sourceGateway = sourceGateway;
	}
	public String getDestinationGateway() {
		return destinationGateway;
	}
	public void setDestinationGateway(String destinationGateway) {
		this.destinationGateway = destinationGateway;
	}
	public byte[] getRogerMessageBytes() {
		return rogerMessageBytes;
	}
	public void setRogerMessageBytes(byte[] rogerMessageBytes) {
		this.rogerMessageBytes = rogerMessageBytes;
	}

	@Override
	public String toString() {
		return "DataMessage [sourceGateway=" + sourceGateway
				+ ", destinationGateway=" + destinationGateway
				+ ", rogerMessageBytes=" + Arrays.toString(rogerMessageBytes)
				+ "]";
	}


}
