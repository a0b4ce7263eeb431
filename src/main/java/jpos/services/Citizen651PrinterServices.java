package jpos.services;

/**
 * Service of CBMS651 of the class.
 * This class support the function that specific class of the printer is using.
 */
public class Citizen651PrinterServices extends Citizen801PrinterServices implements CBMS300_DirectIOConst
{
    /**
     * Constructor
     */
    public Citizen651PrinterServices()
    {
        // Everything comes from Citizen801PrinterServices except the device name assigned below.
        super();
        // Name of the physical device of this service
        CBM_strPhysicalDeviceName = "CITIZEN CT-S651 POS printer";
    }
}
