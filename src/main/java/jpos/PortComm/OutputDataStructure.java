package jpos.PortComm;

/**
 * This class implements holding area of output data and Java object.<p>
 *
 */
class OutputDataStructure 
{
	//
	//	Variables
	//
	protected java.lang.Object CBM_Obj = null;				//	Requestor java object
	protected java.lang.Object CBM_PortData	= null;			//	output data
	//
	//	Constructor
	//
	public OutputDataStructure(java.lang.Object java_object, java.lang.Object port_data)
	{
		// Pairs the requester with its PortData; OutputDataInfo calls equals on CBM_Obj, so a null
		// requester fails on removal by listener.
		CBM_Obj = java_object;
		CBM_PortData = port_data;
	}
}
