/*
 * Empty class with no fields or methods, so it carries no data.
 */
package jpos.services;

public class PrintRotateData {
}
