/*
 * Keeps one process-wide registry of open ports, split into five Vectors by interface type, with
 * each entry pairing a name with its Comm object. portOpen finds an entry by name or builds a new
 * Comm through reflection, then raises that object's open count. Comm.portClose calls portClose
 * here only when the count falls from one to zero, and that call removes the entry. For example,
 * two portOpen(SERIAL, "COM1") calls build a SerialComm once and raise its count to 2. The first
 * Comm.portClose lowers it to 1, and the second closes the device and drops the entry.
 */
package jpos.PortComm;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import jpos.config.JposEntry;

public class CommControl implements CommConst, ICommControl
{
    /**
     * Built eagerly when the class loads, so instance() never returns null.
     */
    private static CommControl CBM_instance = new CommControl();
    /**
     * Each Vector holds PortHashTable entries for one interface type. Names are unique within a
     * Vector because portOpen reuses a match instead of adding a second entry.
     */
    private Vector CBM_seriVector = null;
    private Vector CBM_lptVector = null;
    private Vector CBM_USBVector = null;
    private Vector CBM_EnetVector = null;
    protected Vector CBM_WirelessVector = null;

    /**
     * Protected, so code outside the package and subclasses goes through instance(). The
     * setSize(0) calls leave the new, empty Vectors as they are.
     */
    protected CommControl()
    {
	CBM_seriVector = new Vector(0);
	CBM_lptVector = new Vector(0);
	CBM_USBVector = new Vector(0);
	CBM_EnetVector = new Vector(0);
	CBM_WirelessVector = new Vector(0);
	CBM_seriVector.setSize(0);	
	CBM_lptVector.setSize(0);
	CBM_USBVector.setSize(0);
	CBM_EnetVector.setSize(0);
	CBM_WirelessVector.setSize(0);			
    }

    public static synchronized CommControl instance()
    {
        return CBM_instance;
    }


    /**
     * Reuses the entry whose name equals portName (case sensitive) in the type's Vector, or else
     * builds one and registers it. Either way the open count goes up by one, so every call needs a
     * matching Comm.portClose. Synchronized with portClose, and Comm.portClose takes the same lock
     * before the open count, so opens and closes of one name run one after the other.
     */
    public synchronized Object portOpen(int portType, String portName, JposEntry entry) throws CommControlException
    {
	if( portType == SERIAL)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    Comm portObject = null;

	    // A linear scan. On a match, break leaves tmpSize at the index of the entry; otherwise it
	    // ends equal to size().
	    for(tmpSize = 0; tmpSize < CBM_seriVector.size(); tmpSize++)
            {
	        if(((PortHashTable)CBM_seriVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == false)
            {
		try
                {
		    // The class is loaded by name and built through its (String, JposEntry) constructor,
		    // so this class needs no compile-time link to the concrete port types.
		    Class portClass = Class.forName("jpos.PortComm.SerialComm");
		    portObject = (Comm) portClass.getConstructor(String.class, JposEntry.class).newInstance(portName, entry);
		}
		catch( InvocationTargetException targetExcep ) 
                {
    		    // A CommControlException thrown inside the constructor, such as COMM_E_REOPEN,
    		    // reaches the caller with its own code. Any other failure is reported as -1.
    		    Throwable realExcep = targetExcep.getTargetException();
    		    if (realExcep instanceof jpos.PortComm.CommControlException)
    			throw (CommControlException)realExcep;
    		    else 
    			throw new CommControlException(-1);
		} 
		catch(Exception e) 
                {
		    // Covers a missing class, a missing constructor, an inaccessible constructor and a
		    // failed cast, all reported as -1.
		    throw new CommControlException(-1);
		}

		// The entry is added only after construction succeeds, so a failed open leaves nothing in
		// the registry.
		PortHashTable portTmpTable = new PortHashTable();
		portTmpTable.portName = portName;
		portTmpTable.portObject = portObject;
		CBM_seriVector.addElement(portTmpTable);		
	    }
	    else
            {
		// tmpSize still holds the index found by the scan above.
		portObject = ((PortHashTable)CBM_seriVector.elementAt(tmpSize)).portObject;
	    }

	    // Runs for new and reused objects alike. A new object goes from 0 to 1, which is the state
	    // Comm.isAlive reports as open.
	    portObject.CBM_openCount.increment();
	    return portObject;	
	}
	else if( portType == LPT)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    Comm portObject = null;

	    for(tmpSize = 0; tmpSize < CBM_lptVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_lptVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == false)
            {
		try
                {
		    Class portClass = Class.forName("jpos.PortComm.LptComm");
		    portObject = (Comm) portClass.getConstructor(String.class, JposEntry.class).newInstance(portName, entry);
		}
		catch( InvocationTargetException targetExcep ) 
		{
		    Throwable realExcep = targetExcep.getTargetException();
		    if (realExcep instanceof jpos.PortComm.CommControlException)
			throw (CommControlException)realExcep;
		    else 
			throw new CommControlException(-1);
		} 
		catch(Exception e) 
                {
		    throw new CommControlException(-1);
		}

		PortHashTable portTmpTable = new PortHashTable();
		portTmpTable.portName = portName;
		portTmpTable.portObject = portObject;
		CBM_lptVector.addElement(portTmpTable);

	    }
	    else
            {
		portObject = ((PortHashTable)CBM_lptVector.elementAt(tmpSize)).portObject;
	    }

	    portObject.CBM_openCount.increment();
	    return portObject;
	}
	else if( portType == USB)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    Comm portObject = null;
	    boolean winFlag = false;

	    // Chooses the USB implementation by operating system name: any name containing "window"
	    // gets the Windows class, and all others get the Linux class.
	    String OSName = System.getProperty("os.name").toLowerCase();
	    if( OSName.indexOf("window") != -1)
            {
		// The native library is loaded on every Windows USB open, before the registry lookup. A
		// load failure therefore raises an error even when the port is already registered, and it
		// is outside the try below, so it is not turned into a CommControlException.
		winFlag = true;
		// library load
		System.loadLibrary("CBMUSBComm");
	    }

	    for(tmpSize = 0; tmpSize < CBM_USBVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_USBVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == false)
            {
		try
                {
		    Class portClass;
		    if( winFlag == false)
                    {
			portClass = Class.forName("jpos.PortComm.LinUSBComm");
		    }
		    else
                    {
			portClass = Class.forName("jpos.PortComm.USBWinComm");
		    }
		    portObject = (Comm) portClass.getConstructor(String.class, JposEntry.class).newInstance(portName, entry);
		}
		catch( InvocationTargetException targetExcep )
                {
		    Throwable realExcep = targetExcep.getTargetException();
		    if (realExcep instanceof jpos.PortComm.CommControlException)
			throw (CommControlException)realExcep;
		    else 
			throw new CommControlException(-1);
		} 
		catch(Exception e)
                {
			throw new CommControlException(-1);
		}

		PortHashTable portTmpTable = new PortHashTable();
		portTmpTable.portName = portName;
		portTmpTable.portObject = portObject;
		CBM_USBVector.addElement(portTmpTable);

	    }
	    else
            {
		portObject = ((PortHashTable)CBM_USBVector.elementAt(tmpSize)).portObject;
	    }

	    portObject.CBM_openCount.increment();

	    return portObject;
	}
	else if( portType == ETHERNET)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    Comm portObject = null;

	    for(tmpSize = 0; tmpSize < CBM_EnetVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_EnetVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == false)
            {
		try
                {
		    Class portClass = Class.forName("jpos.PortComm.EnetComm");
		    portObject = (Comm) portClass.getConstructor(String.class, JposEntry.class).newInstance(portName, entry);
		}
		catch( InvocationTargetException targetExcep ) 
                {
		    Throwable realExcep = targetExcep.getTargetException();
		    if (realExcep instanceof jpos.PortComm.CommControlException)
			throw (CommControlException)realExcep;
		    else 
			throw new CommControlException(-1);
		} 
		catch(Exception e)
                {
		    throw new CommControlException(-1);
		}

		PortHashTable portTmpTable = new PortHashTable();
		portTmpTable.portName = portName;
                portTmpTable.portObject = portObject;
		CBM_EnetVector.addElement(portTmpTable);
	    }
	    else
            {
		portObject = ((PortHashTable)CBM_EnetVector.elementAt(tmpSize)).portObject;
	    }

	    portObject.CBM_openCount.increment();
	    return portObject;
	}
	else if( portType == WIRELESS)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    Comm portObject = null;

	    for(tmpSize = 0; tmpSize < CBM_WirelessVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_WirelessVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == false)
            {
		try
                {
		    Class portClass = Class.forName("jpos.PortComm.WirelessComm");
		    portObject = (Comm) portClass.getConstructor(String.class, JposEntry.class).newInstance(portName, entry);
		}
		catch( InvocationTargetException targetExcep ) 
                {
		    Throwable realExcep = targetExcep.getTargetException();
		    if (realExcep instanceof jpos.PortComm.CommControlException)
			throw (CommControlException)realExcep;
		    else 
			throw new CommControlException(-1);
		} 
		catch(Exception e)
                {
		    throw new CommControlException(-1);
		}

		PortHashTable portTmpTable = new PortHashTable();
		portTmpTable.portName = portName;
                portTmpTable.portObject = portObject;
		CBM_WirelessVector.addElement(portTmpTable);
	    }
	    else
            {
		portObject = ((PortHashTable)CBM_WirelessVector.elementAt(tmpSize)).portObject;
	    }

	    portObject.CBM_openCount.increment();
	    return portObject;
	}
	else
        {
		// Any portType other than SERIAL, LPT, USB, ETHERNET or WIRELESS ends here and throws code
		// 1001. The registry is left unchanged.
		throw new CommControlException(COMM_E_NOSUPPORT_INTERFACE);
	}
    }

    /**
     * Removes only the registry entry; it does not close the device or touch the open count.
     * Comm.portClose does both before calling this. An unknown type or an unregistered name does
     * nothing.
     */
    public synchronized void portClose(int portType, String portName)
    {
	if( portType == SERIAL)
        {
    	    boolean addFlag = false;
    	    int tmpSize = 0;
    
    	    for(tmpSize = 0; tmpSize < CBM_seriVector.size();tmpSize++)
            {
        	if(((PortHashTable)CBM_seriVector.elementAt(tmpSize)).portName.equals(portName))
    		{
    		    addFlag = true;
    		    break;
    		}
    	    }
    
    	    // Only the first matching entry is removed. portOpen keeps names unique, so there is
    	    // at most one match.
    	    if( addFlag == true)
    	        CBM_seriVector.removeElementAt(tmpSize);
	}
	else if( portType == LPT)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;

	    for(tmpSize = 0; tmpSize < CBM_lptVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_lptVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == true)
		CBM_lptVector.removeElementAt(tmpSize);
	}
	else if( portType == USB)
        {
	    boolean addFlag = false;
	    int tmpSize   = 0;

	    for( tmpSize = 0; tmpSize < CBM_USBVector.size(); tmpSize++)
            {
		if(((PortHashTable)CBM_USBVector.elementAt(tmpSize)).portName.equals(portName))
		{
		    addFlag = true;
		    break;
		}
	    }

	    if( addFlag == true)
		CBM_USBVector.removeElementAt(tmpSize);
	}
	else if( portType == ETHERNET)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    
	    for(tmpSize = 0; tmpSize < CBM_EnetVector.size(); tmpSize++)
            {	
		if(((PortHashTable)CBM_EnetVector.elementAt(tmpSize)).portName.equals(portName))
		{           
		    addFlag = true;
		    break;	
		}
	    }
	
	    if( addFlag == true)
		CBM_EnetVector.removeElementAt(tmpSize);       
	}
	else if( portType == WIRELESS)
        {
	    boolean addFlag = false;
	    int tmpSize = 0;
	    
	    for(tmpSize = 0; tmpSize < CBM_WirelessVector.size(); tmpSize++)
            {	
		if(((PortHashTable)CBM_WirelessVector.elementAt(tmpSize)).portName.equals(portName))
		{           
		    addFlag = true;
		    break;	
		}
	    }
	
	    if( addFlag == true)
		CBM_WirelessVector.removeElementAt(tmpSize);       
	}
    }





	/**
	 * One registry row. portName is compared with equals, so lookups are case sensitive.
	 */
	class PortHashTable
	{
		public String portName = null;
		public Comm  portObject = null;
	} 


}
