/*
 * Holds the absolute URLs for the app's REST calls as interface constants, each built once at
 * class initialization by appending a path segment to a shared HTTPS base on port 8443 of
 * AppConfig.serverHost. Because every URL is a concatenation with that host, changing the host
 * moves all endpoints together. The strings are fixed once the interface is loaded. One entry
 * differs: redirectUrl uses plain HTTP on port 8080 under another path, and it ends in "?" so a
 * query string such as a=1&b=2 can be appended to it directly.
 */
package com.welnelin.app.net;

import com.welnelin.app.AppConfig;

/**
 * Fields declared in an interface are implicitly public, static and final, so each constant is
 * read as ApiEndpoints.name from any class and cannot be reassigned.
 */
public interface ApiEndpoints {
    // Backend REST API base.
    static final String baseUrl = "https://" + AppConfig.serverHost + ":8443/WelneLin/rest/";

    static final String otpRequestUrl = baseUrl + "reqotp";
    static final String resendOtpUrl = baseUrl + "resendotp";
    static final String reqOtpCallUrl = baseUrl + "reqotpcall";
    static final String registerUrl = baseUrl + "register";
    static final String setupChargeUrl = baseUrl + "setupcharge";

    static final String subscriberRoamingUrl = baseUrl + "subscriberoaming";
    static final String subscribeAzuraUrl = baseUrl + "subscribeazura";
    static final String updateTcNumberUrl = baseUrl + "updatetcnumber";
    static final String unsubscribeUrl = baseUrl + "unsubscribe";
    static final String azuraContactsUrl = baseUrl + "azuracontacts";
    static final String packInfoUrl = baseUrl + "packInfo";
    static final String choosePackUrl = baseUrl + "choosepack";
    static final String getUserPackUrl = baseUrl + "getUserPack";
    static final String priorityUrl = baseUrl + "priority";
    static final String getBalanceUrl = baseUrl + "getbalance";
    static final String mobileTopupUrl = baseUrl + "mobiletopup";
    static final String getMtuOperatorUrl = baseUrl + "getMtuOperator";
    static final String countryRateUrl = baseUrl + "countryrate";
    static final String roamingRatesUrl = baseUrl + "roamingRates";
    static final String countryListUrl = baseUrl + "countryList";
    static final String subsRechargeUrl = baseUrl + "subsrechg";
    static final String saveRegKeyUrl = baseUrl + "saveregkey";
    static final String callbackUrl = baseUrl + "callback";
    static final String switchConfigUrl = baseUrl + "switchconfig";
    static final String checkVersionUrl = baseUrl + "checkVersion";
    static final String callTypeUrl = baseUrl + "calltype";
    /**
     * Resolves to the same string as packInfoUrl. Likewise choosePackAltUrl equals choosePackUrl,
     * getUserPackAltUrl equals getUserPackUrl and useVoucherAltUrl equals useVoucherUrl, so either
     * name of each pair reaches one endpoint.
     */
    static final String packInfoAltUrl = baseUrl + "packInfo";
    static final String choosePackAltUrl = baseUrl + "choosepack";
    static final String voicemailUrl = baseUrl + "voicemail";
    static final String validateFwdingUrl = baseUrl + "validatefwding";
    static final String getUserPackAltUrl = baseUrl + "getUserPack";
    static final String verifyOtpUrl = baseUrl + "verifyOtp";
    static final String scheduleRoamingUrl = baseUrl + "scheduleRoaming";
    static final String uploadChatImageUrl = baseUrl + "uploadChatImage";
    static final String uploadImageUrl = baseUrl + "uploadImage";
    static final String fetchImageUrl = baseUrl + "fetchImage";
    static final String updateProfileUrl = baseUrl + "updateProfile";

    static final String deleteImageUrl = baseUrl + "deleteImage";
    static final String updateSubscriberDetailsUrl = baseUrl + "updateSubscriberDetails";
    // Plain HTTP redirect endpoint on the same host.
    static final String redirectUrl = "http://" + AppConfig.serverHost + ":8080/tp/rest/redirect?";
    /**
     * The out-pack, device, transfer, family and voucher paths from here down follow the same
     * baseUrl plus segment rule, with no query string attached.
     */
    static final String getPopularOutPackUrl = baseUrl + "getPopularOutPack";
    static final String getOutPackUrl = baseUrl + "getOutPack";
    static final String buyOutPackUrl = baseUrl + "buyOutPack";
    static final String renewOutPackUrl = baseUrl + "renewOutPack";
    static final String getSubOutPackUrl = baseUrl + "getSubOutPack";
    static final String updateRenewStatusUrl = baseUrl + "updateRenewStatus";

    static final String verifyDeviceUrl = baseUrl + "verifyDevice";
    static final String fetchDeviceInfoUrl = baseUrl + "fetchDeviceInfo";
    static final String verifyDeviceFwdingUrl = baseUrl + "verifyDeviceFwding";
    static final String sendEmailUrl = baseUrl + "sendEmail";
    static final String setCallerIdUrl = baseUrl + "setCallerId";
    static final String getGlobalPackageUrl = baseUrl + "getGlobalPackage";
    static final String transferCreditUrl = baseUrl + "transferCredit";
    static final String fetchTransferHistoryUrl = baseUrl + "fetchTransferHistory";
    static final String familyDetailsUrl = baseUrl + "familyDetails";
    static final String subsFamilyUrl = baseUrl + "subsFamily";
    static final String deleteFamilyUrl = baseUrl + "deleteFamily";
    static final String deleteParentUrl = baseUrl + "deleteParent";
    static final String useVoucherUrl = baseUrl + "useVoucher";
    static final String getServicesVersionUrl = baseUrl + "getServicesVersion";
    static final String getDestNumberCostUrl = baseUrl + "getDestNumberCost";
    static final String useVoucherAltUrl = baseUrl + "useVoucher";
}
