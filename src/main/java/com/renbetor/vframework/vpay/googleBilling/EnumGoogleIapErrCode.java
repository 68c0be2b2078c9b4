/*
 * Error codes sent to GooglePay's failure callbacks; each has a label and an int that Value()
 * returns. -1001 to -1005 are this module's own codes, and the Google_ entries run from -3 to 8.
 * Google_FEATURE_NOT_SUPPORTED and Google_SERVICE_DISCONNECTED both hold -2.
 */
package com.renbetor.vframework.vpay.googleBilling;

public enum EnumGoogleIapErrCode {

    InitError("InitError",-1001),
    IapDataError("IapDataError",-1002),
    UnknowError("UnknowError",-1003),
    Subscriptions_Unavailable("Subscriptions_Unavailable",-1004),
    SERVICE_NotReady("SERVICE_NotReady",-1005),


    Google_SERVICE_TIMEOUT("SERVICE_TIMEOUT",-3),
    Google_FEATURE_NOT_SUPPORTED("FEATURE_NOT_SUPPORTED",-2),
    Google_SERVICE_DISCONNECTED("SERVICE_DISCONNECTED",-2),
    Google_IAP_OK("IAP_OK",0),
    Google_User_Canceled("User_Canceled",1),
    Google_Service_Unavailable("Service_Unavailable",2),
    Google_Billing_Unavailable("Billing_Unavailable",3),
    Google_ItemUnavailable("ItemUnavailable",4),
    Google_DeveloperError("DeveloperError",5),
    Google_Error("Error",6),
    Google_ItemAlreadyOwned("ItemAlreadyOwned",7),
    Google_ItemNotOwned("ItemNotOwned",8);

    /**
     * Name() returns this label, which can differ from the constant's name; Google_IAP_OK's label
     * is "IAP_OK".
     */
    private String name;

    //value
    private int index;

    private EnumGoogleIapErrCode(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String Name(){
        return name;
    }

    public int Value(){
        return index;
    }


}
