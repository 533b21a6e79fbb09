/*
 * A Parameter element holding a name and a value, each bound as an XML attribute through its
 * annotated setter.
 */
package com.bbn.roger.plugin.atak.manifest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Parameter")
public class Parameter
{

	protected String name;
	protected String value;

	public String getName()
	{
		return name;
	}

	@XmlAttribute
	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	@XmlAttribute
	public void setValue(String value)
	{
		this.value = value;
	}

}
