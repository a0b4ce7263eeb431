/*
 * Port contract that adds a single hardware reset call to IComm.
 */
package jpos.PortComm;

public interface ICommForHWReset extends IComm
{

   public void hardwareReset();

}
