package jpos.loader.simple;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;

/**
 * Stand-in for the loader interface of a service that is handed its configuration entry when it is
 * created; the JavaPOS loader in use (javapos-config-loader 4.0.2) no longer ships it.
 */
public interface SimpleServiceInstance extends JposServiceInstance
{
	/**
	 * Called once, when the instance is created, before open.
	 */
	void setEntry(JposEntry entry);
}
