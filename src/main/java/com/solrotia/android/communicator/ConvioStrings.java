package com.solrotia.android.communicator;

/** The string settings that point ConvioClient at its Convio site. */
public final class ConvioStrings {
    public static final int _CONVIO_SERVER = R.string._CONVIO_SERVER;
    public static final int _CONVIO_ORG = R.string._CONVIO_ORG;
    public static final int _CONVIO_INFO_URL_BASE = R.string._CONVIO_INFO_URL_BASE;
    public static final int _CONVIO_API_KEY = R.string._CONVIO_API_KEY;
    public static final int _CONVIO_CLIENT_DOMAIN = R.string._CONVIO_CLIENT_DOMAIN;

    private ConvioStrings() {
    }
}
