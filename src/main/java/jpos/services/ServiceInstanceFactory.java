package jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.simple.SimpleServiceInstance;

/**
 * Creates the service that the entry's serviceClass names and hands it the entry, which the
 * services read at open.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory
{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		try
		{
			Object service = Class.forName((String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME))
					.getConstructor().newInstance();
			((SimpleServiceInstance) service).setEntry(entry);
			return (JposServiceInstance) service;
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service of " + logicalName, e);
		}
	}
}
