/*
 * Port contract that adds one integer configuration query to IComm.
 */
package jpos.PortComm;

public interface ICommForGetInfo extends IComm
{

   public int getUIBConfig();
}
