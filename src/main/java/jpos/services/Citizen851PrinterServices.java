/*
 * Reuses every CT-S801 setting; this constructor runs after the superclass one and overwrites only
 * the device name.
 */
package jpos.services;

public class Citizen851PrinterServices extends Citizen801PrinterServices
    implements CBMS300_DirectIOConst
{

    public Citizen851PrinterServices()
    {
        CBM_strPhysicalDeviceName = "CITIZEN CT-S851 POS printer";
    }
}
