package jpos.services;

/**
 * Service of CBMS601 of the class.
 * This class support the function that specific class of the printer is using.
 */

public class Citizen601PrinterServices extends Citizen801PrinterServices implements CBMS300_DirectIOConst
{
    /**
     * Constructor
     */
    public Citizen601PrinterServices()
    {
        // The parent constructor runs first, so the name below replaces any name it set.
        super();
        // Name of the physical device of this service
        CBM_strPhysicalDeviceName = "CITIZEN CT-S601 POS printer";
    }
}
