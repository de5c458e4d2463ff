/*
 * Declares two constants, ATOMIC and REPLACE_EXISTING, naming copy modes.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

enum CopyOption {
	ATOMIC, REPLACE_EXISTING
}
