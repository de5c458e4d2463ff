package com.zalvavio.foundation.drivers.jdk.ibm;

enum FileCopyOption
{
	/** @see StandardCopyOption#ATOMIC_MOVE */
	ATOMIC,
	/** @see StandardCopyOption#REPLACE_EXISTING */
	REPLACE_EXISTING,
}
