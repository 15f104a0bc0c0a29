package com.ibm.bi.health;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;

/**
 * Base class used by {@link DSSContextListener} and {@link CMContextListener} to determine if the
 * {@link HealthCheck} should be enabled
 *
 */
public class CBSConfigServiceParams extends HealthContextListener
{
	/**
	 * Returns true if the healthcheck for the provided service needs to be
	 * enabled. This method is referenced by {@link DSSContextListener} and
	 * {@link CMContextListener}
	 * 
	 * @param parameterName
	 * 			Name of the CBS parameter that enables the service
	 * @return true if the {@link HealthCheck} needs to be enabled
	 */
	boolean isServiceEnable(String parameterName)
	{
		// A null or empty CBS disables the check.
		String cbs = getCBS();
		if (StringUtils.isNotEmpty(cbs))
		{
			return parseCBS(cbs, parameterName);
		}
		return false;
	}

	/**
	 * Returns the content of the System property "CBS".
	 * 
	 * @return the value of CBS system property
	 */
	String getCBS()
	{
		return ConfigurationPropertyFactory.getInstance().getStringProperty("CBS").get();
	}

	/**
	 * Parse the given string and extracts the <parameter> value by name.
	 * 
	 * @param cbs
	 * 			Contents from the Content Based Settings for bi-service.
	 * @param parameterName
	 * 			Name of the parameter whose value is extracted
	 * @return 
	 * 		value that was found for the key/parameter contained in the XML fragment
	 * 		the <parameter>
	 */
	boolean parseCBS(String cbs, String parameterName)
	{
		XMLEventReader reader = null;
		try
		{
			boolean found = false;
			
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// With namespaces off, a prefix stays in the element name, which the endsWith matches
			// below allow for.
			xif.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
			// no DTDs or external entities are resolved
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// getBytes uses the platform default charset.
			reader = xif.createXMLEventReader(new ByteArrayInputStream(cbs.getBytes()));

			while (reader.hasNext())
			{
				XMLEvent evt = reader.nextEvent();
				if (evt.isStartElement())
				{
					StartElement element = evt.asStartElement();

					if (StringUtils.endsWith(element.getName().getLocalPart(), "parameter"))
					{
						Attribute name = element.getAttributeByName(new QName("name"));
 						// found stays true once set, so the next element ending in "value"
 						// supplies the result.
 						if ((name != null) && StringUtils.equals(name.getValue(), parameterName))
						{
							found = true;
						}
					}
					
					if (found && StringUtils.endsWith(element.getName().getLocalPart(), "value"))
					{
						// Only text directly after the start tag is read. Boolean.parseBoolean
						// gives true only for "true", in any case.
						if (reader.hasNext() && reader.peek().isCharacters())
						{
							return Boolean.parseBoolean(((Characters) reader.nextEvent()).getData());
						}
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			// do nothing
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (XMLStreamException e)
				{
					// do nothing
				}
			}
		}

		// Reached when the parameter or its value is absent, or when the XML is malformed.
		return false;
	}
}
