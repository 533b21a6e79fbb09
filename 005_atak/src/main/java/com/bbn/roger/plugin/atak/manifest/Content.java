/*
 * JAXB-bound bean for one content entry of a mission-package manifest. ignore and zipEntry are XML
 * attributes, because their setters carry @XmlAttribute. The nested Parameter has no annotation,
 * so JAXB's default property mapping treats it as a child element.
 */
package com.bbn.roger.plugin.atak.manifest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Content
{
	
	protected boolean ignore;
	protected String zipEntry;
	protected Parameter parameter;

	public boolean isIgnore()
	{
		return ignore;
	}

	@XmlAttribute
	public void setIgnore(boolean ignore)
	{
		this.ignore = ignore;
	}

	public String getZipEntry()
	{
		return zipEntry;
	}

	@XmlAttribute
	public void setZipEntry(String zipEntry)
	{
		this.zipEntry = zipEntry;
	}

	public Parameter getParameter()
	{
		return parameter;
	}

	public void setParameter(Parameter parameter)
	{
		this.parameter = parameter;
	}

}
