/*
 * JAXB root element for a mission-package manifest. It holds a version attribute, a "Contents"
 * wrapper of "Content" elements and a "Configuration" wrapper of "Parameter" elements. The helper
 * methods build Parameter and Content objects and append them to the two lists, which start empty
 * so they can be used straight after construction. addId and addCallsign are shortcuts for the
 * name/value parameters "uid" and "callsign".
 */
package com.bbn.roger.plugin.atak.manifest;

import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="MissionPackageManifest")
public class MissionPackageManifest
{

	protected int version;
	/**
	 * Both lists are created at construction, so the add methods work without calling a setter
	 * first. The setters replace the list references outright.
	 */
	protected ArrayList<Content> contents = new ArrayList<Content>();
	protected ArrayList<Parameter> parameters = new ArrayList<Parameter>();
	
	public ArrayList<Content> getContents()
	{
		return contents;
	}

	@XmlElementWrapper(name="Contents")
	@XmlElement(name="Content")
	public void setContents(ArrayList<Content> contents)
	{
		this.contents = contents;
	}

	public ArrayList<Parameter> getParameters()
	{
		return parameters;
	}

	@XmlElementWrapper(name="Configuration")
	@XmlElement(name="Parameter")
	public void setParameters(ArrayList<Parameter> parameters)
	{
		this.parameters = parameters;
	}

	public int getVersion()
	{
		return version;
	}

	@XmlAttribute
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	public void addId(UUID id)
	{
		// Uses the UUID's standard textual form. A null id throws NullPointerException here.
		addParameter("uid", id.toString());
	}
	
	public void addCallsign(String callsign)
	{
		addParameter("callsign", callsign);
	}
	
	/**
	 * Appends without checking for duplicates, so adding the same name twice yields two Parameter
	 * elements.
	 */
	public void addParameter(String name, String value)
	{
		Parameter parameter = new Parameter();
		parameter.setName(name);
		parameter.setValue(value);
		parameters.add(parameter);
	}
	
	public void addParameter(String name, boolean value)
	{
		Parameter parameter = new Parameter();
		parameter.setName(name);
		// Boolean.toString gives the literal "true" or "false".
		parameter.setValue(Boolean.toString(value));
		parameters.add(parameter);
	}

	/**
	 * Leaves the Content's parameter null, so no nested Parameter is set on this entry.
	 */
	public void addContent(String zipEntry, boolean ignore)
	{
		Content content = new Content();
		content.setIgnore(ignore);
		content.setZipEntry(zipEntry);
		contents.add(content);
	}
	
	/**
	 * Stores the given Parameter object itself on the new Content. Changes to it made later are
	 * therefore seen through this manifest.
	 */
	public void addContent(String zipEntry, boolean ignore, Parameter parameter)
	{
		Content content = new Content();
		content.setIgnore(ignore);
		content.setZipEntry(zipEntry);
		content.setParameter(parameter);
		contents.add(content);
	}
	

}
