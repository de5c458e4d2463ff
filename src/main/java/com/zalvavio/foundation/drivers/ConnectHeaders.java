/*
 * Single method returning extra connect headers as a name-to-value map.
 */
package com.zalvavio.foundation.drivers;

import java.util.Map;

public interface ConnectHeaders
{
	Map<String,String> getExtraConnectHeaders();
}
