package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.common.lic.SagLic;

/** Logic for reading SAG Client ID from a SAG client license */
public class SAGClientIDReader {

    /**
     * Initializes the client application ID for SAG from the license file. The license path is configured by the
     * {@code com.zallador.um.client.SAGLicensePath} property. The {@code
     * application_id} is a smallcase string extracted from the license file parameter called {@code ProductCode} in the section {@code ProductInfo}. If
     * file parsing fails returns an empty string with logging a warning.
     * 
     * @return the client application id or an empty String if license parsing fails
     */
    /* package private */static String initializeSAGClientID() {
        String ret = "";
        String licensePath = fSystemConfiguration.getProperty("com.zallador.um.client.SAGLicensePath", "");
        if (!StringUtils.isEmpty(licensePath)) {
            try {
                // Every failure here, including a missing file or a null parameter, is caught
                // below and leaves the result empty.
                ret = new SagLic().LICreadParameter(licensePath, "ProductInfo", "ProductCode").toLowerCase();
                if (nConstants.logger.isInfoEnabled()) {
                    nConstants.logger.info("The SAG client application ID is read successfully: " + ret);
                }
            } catch (Throwable t) {
                nConstants.logger.log("The SAG licence provided can't read. License path: '" + licensePath + "'");
                nConstants.logger.log("Exception: " + t);
            }

        } else {
            if (nConstants.logger.isTraceEnabled()) {
                nConstants.logger.trace("The SAG client application licence is not set.");
            }
        }
        return ret;
    }
}
