/*
 * Checked exception with no fields of its own, built only through its implicit no-argument
 * constructor.
 */
package jpos.PortComm;

public class CommException extends Exception {}
