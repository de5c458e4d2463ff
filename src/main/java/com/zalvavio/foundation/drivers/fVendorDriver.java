package com.zalvavio.foundation.drivers;

/**
 * Ties a driver to the vendor that made it; remove detaches one driver.
 */
public interface fVendorDriver {

	/**
	 * Remove the driver from the vendor
	 *
	 * @param driver the driver to remove
	 */
	public void remove(fDriver driver);

	/**
	 * Return the usage object for the connection
	 *
	 * @return the usage object
	 */
	public fUsage getUsage();

	/**
	 * Return the protocol identifier
	 * 
	 * @return the protocol identifier
	 */
	public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier();
}
