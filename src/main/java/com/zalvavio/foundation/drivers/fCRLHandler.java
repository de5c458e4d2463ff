/*
 * Checks peer certificate chains against an X.509 revocation list read from a file. The list is
 * loaded once at construction and reloaded by isValid only when the file's modification time or
 * length changes. With an empty path or an empty file there is no list, and every chain passes.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Set;

/**
 * Class which provides a CRL handler
 */
public class fCRLHandler implements fConnectionValidator
{
	private File myCRLFile;

	private X509CRL myCRL;

	/**
	 * Stamps of the last load; both start at 0.
	 */
	private long myLoadTime;

	private long mySize;

	/**
	 * Creates a new instance of fCRLHandler
	 * 
	 * @param theCRLPath
	 *            the full path to the CRL file. If empty the CRL will not be
	 *            checked
	 * @throws Exception
	 *             on error
	 */
	fCRLHandler(String theCRLPath) throws Exception
	{
		// An empty path leaves myCRLFile null, so nothing is loaded.
		if (theCRLPath.length() > 0)
		{
			myCRLFile = new File(theCRLPath);
			if (!myCRLFile.exists())
			{
				fConstants.logger.log("CRL file " + theCRLPath
						+ " could not be located");
				throw new IOException("CRL File not found " + theCRLPath);
			}
			loadCRL();
		}
	}

	private void loadCRL() throws Exception
	{
		// The stamps are updated before parsing, so a failed parse would leave them matching the
		// file; isValid sets mySize to -1 after a failure to force the next reload.
		if (myLoadTime != myCRLFile.lastModified() || mySize != myCRLFile.length())
		{
			myLoadTime = myCRLFile.lastModified();
			mySize = myCRLFile.length();
			if (myCRLFile.length() > 0)
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				try (FileInputStream fis = new FileInputStream(myCRLFile))
				{
					myCRL = (X509CRL) cf.generateCRL(fis);
				}
				if (myCRL.getRevokedCertificates() != null)
				{
					fConstants.logger.log("Loaded "
							+ myCRL.getRevokedCertificates().size()
							+ " revoked certificates from "
							+ myCRLFile.getName());
				} else
				{
					fConstants.logger
							.log("Certificate revocation list is empty");
				}
				displayCRL();
			} else
			{
				fConstants.logger.log("Certificate revocation list is empty");
				// An empty file drops any earlier list, so later checks pass.
				myCRL = null;
			}
		}
	}

	private void displayCRL()
	{
		fConstants.logger.info("---CRL---");
		fConstants.logger.info("type = " + myCRL.getType());
		fConstants.logger.info("version = " + myCRL.getVersion());
		fConstants.logger.info("issuer = " + myCRL.getIssuerDN().getName());
		fConstants.logger.info("signing algorithm = "
				+ myCRL.getSigAlgName());
		fConstants.logger.info("signing OID = " + myCRL.getSigAlgOID());
		fConstants.logger.info("this update = " + myCRL.getThisUpdate());
		fConstants.logger.info("next update = " + myCRL.getNextUpdate());
		fConstants.logger.info("---Entries---");
		final Set<? extends X509CRLEntry> entries = myCRL.getRevokedCertificates();
		if (entries != null && !entries.isEmpty())
		{
			for (X509CRLEntry entry : entries)
			{
				fConstants.logger.info("serial number = "
						+ entry.getSerialNumber());
				fConstants.logger.info("revocation date = "
						+ entry.getRevocationDate());
				fConstants.logger.info("extensions = "
						+ entry.hasExtensions());
			}
		}
	}

	/**
	 * @see com.zalvavio.foundation.security.fConnectionValidator#isValid(java.net.SocketAddress,
	 *      java.security.cert.Certificate[])
	 */
	public boolean isValid(SocketAddress sa, Certificate[] theCerts)
	{
		try
		{
			loadCRL();
		} catch (Exception e)
		{
			fConstants.logger.debug(e);
			// With no file configured, loadCRL throws on the null file; that case falls through to
			// the check against no list and passes.
			if (myCRLFile != null)
			{
				fConstants.logger.log("Certificate revocation list "
						+ myCRLFile.getName() + " could not be loaded");
				mySize = -1;
				return false;
			}
		}
		if (myCRL == null)
		{
			return true;
		}
		// A revoked certificate anywhere in the chain rejects the connection. If theCerts[1] is
		// revoked, index 1 is logged and false is returned.
		for (int i = 0; i < theCerts.length; i++)
		{
			if (myCRL.isRevoked(theCerts[i]))
			{
				fConstants.logger.info("Certificate [" + i
						+ "] validation requested for "
						+ theCerts[i].toString() + " from " + sa.toString()
						+ " has been revoked");
				return false;
			}
		}
		return true;
	}
}
