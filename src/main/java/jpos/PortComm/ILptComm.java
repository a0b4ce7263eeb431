/*
 * Marker interface that adds nothing to IComm and serves only as a distinct type.
 */
package jpos.PortComm;

public interface ILptComm extends IComm{}
