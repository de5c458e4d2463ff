// Stand-in for the licence reader com.zallador.common.lic.SagLic, which no registry serves.
// It always refuses: no licence is ever read, so the client application id
// that SAGClientIDReader derives from it stays empty.
package com.zallador.common.lic;

public class SagLic
{
	public String LICreadParameter(String licensePath, String section, String key)
	{
		throw new IllegalStateException("Licence file " + licensePath + " cannot be read: no licence reader is available");
	}
}
