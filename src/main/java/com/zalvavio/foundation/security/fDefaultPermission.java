package com.zalvavio.foundation.security;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fDefaultPermission implements fPermission {
	private int myBitPosition = 0;
	private long myMask = 0;

	/**
	 * Returns the index of the lowest set bit, for example 12 (0b1100) gives 2; zero gives 64.
	 */
	private int getBitPos(long n) {
		long mask = 1;
		for (int i = 0; i < 64; i++) {
			if ((n & mask) != 0) {
				return i;
			}
			mask <<= 1;
		}
		return 64;
	}
	
	public fDefaultPermission(long mask) {
		myMask = mask;
		myBitPosition = getBitPos(myMask);
	}

	public fDefaultPermission() {
		// All bits are set, so the bit position is 0.
		myMask = -1L;// Full Access
		myBitPosition = getBitPos(myMask);
	}

	public void readExternal(fEventInputStream eis) throws IOException {
		myBitPosition = eis.readInt();
		// Only the bit position is stored, so a mask with several bits, such as the default -1,
		// reads back as a single bit; for example, position 3 gives mask 8, and position 64 (no
		// bit set) gives mask 0.
		myMask = myBitPosition < 64 ? 1L << myBitPosition : 0;
	}

	public void writeExternal(fEventOutputStream eos) throws IOException {
		eos.writeInt(myBitPosition);
	}

	public int getSize() {
		return 8;
	}

	public String toString() {
		return "[Mask: " + myMask + "] [BitPosition: " + myBitPosition + "]";
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fPermission#getBitPosition()
	 */
    public int getBitPosition() {
        return myBitPosition;
    }

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.security.fPermission#getMask()
	 */
    public long getMask() {
        return myMask;
    }
}
