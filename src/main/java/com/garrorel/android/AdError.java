package com.garrorel.android;

/**
 * Errors that can be encountered when requesting an ad.
 */
public enum AdError {
    /**
     * The request was successful.
     */
    Success(0x0000),
    /**
     * Server error occurred while trying to load the ad
     */
    ServerFailure(0x0001),
    /**
     * Ad requests are being made at too rapid a pace
     */
    LoadingThrottled(0x0002),
    /**
     * No ad is available for this occasion
     */
    InventoryUnavailable(0x0003),
    /**
     * This application has been misconfigured with GarroRel.
     */
    ConfigurationError(0x0004),

    /* Ad display errors */

    /**
     * The ad view was made visible before any content was rendered.
     */
    BannerVisibleWithoutContent(0x0101),
    /**
     * The ad was unloaded before it was shown.
     */
    AdUnloaded(0x0102),

    /**
     * Represents an unrecognized error code.
     */
    Unknown(0xFFFF);


    /**
     * Codes are unique per constant, so fromCode can match on them; the high byte groups request
     * errors (0x00xx) apart from display errors (0x01xx).
     */
    private final int code;
    AdError(int errorCode) {
        this.code = errorCode;
    }

    /**
     * Retrieves the numeric error code represented by this enum value.
     * <p>
     * Another way to interpret a common error code is:
     * <ul>
     * <tt>
     * <li>0x0000:Success</li>
     * <li>0x0001:ServerFailure</li>
     * <li>0x0002:LoadingThrottled</li>
     * <li>0x0003:InventoryUnavailable</li>
     * <li>0x0004:ConfigurationError</li>
     * <li>0x0101:BannerVisibleWithoutContent</li>
     * <li>0x0102:AdUnloaded</li>
     * </tt>
     * </ul>
     * @return An integer error code.
     */
    public int getErrorCode() {
        return code;
    }

    /**
     * Retrieves the {@link AdError} enum value that matches the numeric error code specified.
     *
     * @param code Numeric error code.
     * @return Enum value that corresponds to the specified code, or {@link #Unknown}.
     */
    public static AdError fromCode (int code) {
        // Linear scan over the few constants; a code shared by two constants would always resolve
        // to the first one declared.
        for (AdError error : AdError.values()) {
            if (error.code == code) return error;
        }
        // Codes that match no constant, such as 0x0005, map to Unknown rather than null, so
        // callers never get a null back.
        return AdError.Unknown;
    }

}
