package io.wellanor.wellanorSdk;

/**
 * The WellaNorPhoneNumber class represents a phone number that can be sent over to WellaNor
 * for phone number authentication purposes.
 */
public class WellaNorPhoneNumber {
    
    /**
     * The country calling code of this phone number. For example, '1' represents the United States
     * country calling code, and '44' represents the United Kingdom country calling code.
     */
    public int countryCode;
    
    /**
     * The phone number to use.
     */
    public String phoneNumber;
    
    /**
     * Creates a WellaNorPhoneNumber object instance from the specified country calling code and
     * phone number.
     *
     * @param   countryCode     The country calling code that should be used for this phone number.
     * @param   phoneNumber     The phone number to use.
     */
    public WellaNorPhoneNumber(int countryCode, String phoneNumber)
    {
        // The values are stored as given, with no validation. As an int, the country code keeps no
        // "+" or leading zeros: "+44" is held as 44.
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }
    
}
