/*
 * Result of LicensingUtils.analyse: each field is one parsed token of a whitespace-separated
 * license line, with license holding the whole line and sig the signature text. The full line and
 * sig together let the signed part be rebuilt for signature checking.
 */
package com.pelvaria.licensing.model;

public class LicensingInformationModel {
    public String productNr;
    public String versionNr;
    public String expireDate;
    public String expireSubsciptDate;
    public String maxInstalls;
    public String hostId;
    public String platforms;
    public String options;
    public String disable;
    public String sig;
    public String license;

    public LicensingInformationModel() {
    }

    public LicensingInformationModel(String productNr, String versionNr, String expireDate, String expireSubsciptDate, String maxInstalls, String hostId, String platforms, String options, String disable, String license) {
        this.productNr = productNr;
        this.versionNr = versionNr;
        this.expireDate = expireDate;
        this.expireSubsciptDate = expireSubsciptDate;
        this.maxInstalls = maxInstalls;
        this.hostId = hostId;
        this.platforms = platforms;
        this.options = options;
        this.disable = disable;
        this.license = license;
    }

    /**
     * Rebuilds the signed text by cutting sig's length plus 7 characters from the end. Analyse
     * takes sig from the last token minus 5 leading characters and 1 trailing one, and one
     * whitespace character separates that token, which gives 6 + 1 = 7. For example, a 4-character
     * sig removes 11 characters. This needs both license and sig set, as analyse does, and assumes
     * exactly one whitespace character before the last token.
     */
    public String generateLicenseWithoutSignature() {
        return license.substring(0, license.length() - sig.length() - 7);
    }

    /**
     * Returns the whole line exactly as it was parsed, signature included.
     */
    public String generateLicenseWithSignature() {
        return license;
    }

    /**
     * Leaves the raw license line out and prints sig in its place.
     */
    @Override
    public String toString() {
        return "LicensingInformation{" +
                "productNr='" + productNr + '\'' +
                ", versionNr='" + versionNr + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", expireSubscriptionDate='" + expireSubsciptDate + '\'' +
                ", maxInstalls='" + maxInstalls + '\'' +
                ", hostId='" + hostId + '\'' +
                ", platforms='" + platforms + '\'' +
                ", options='" + options + '\'' +
                ", disable='" + disable + '\'' +
                ", sig='" + sig + '\'' +
                '}';
    }
}
