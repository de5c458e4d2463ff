/*
 * Lists known releases, each wrapping a ReleaseIdentifier, and resolves a protocol and fix pair
 * back to a constant. The static block groups constants by protocol and builds a two-level array
 * indexed by protocol then fix, so lookup is plain bounds-checked indexing. Two fixed lists name
 * which releases the client and server sides accept, newest first.
 */
package com.zalvavio.foundation.security.login;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Defines the currently known release identifiers for EE.
 *
 */
public enum ReleaseIdentifiers {
  UNKNOWN(new ReleaseIdentifier(0, 0, 0, 0, 0)),
  R9_9_0_0(new ReleaseIdentifier(9, 9, 0, 0, 9)),
  R9_10_0_0(new ReleaseIdentifier(9, 10, 0, 0, 10)),
  R9_12_0_0(new ReleaseIdentifier(9, 12, 0, 0, 11)),
  R10_0_0_0(new ReleaseIdentifier(10, 0, 0, 0, 12)),
  R10_1_0_0(new ReleaseIdentifier(10, 1, 0, 0, 13)),
  R10_2_0_0(new ReleaseIdentifier(10, 2, 0, 0, 14)),
  R10_3_0_0(new ReleaseIdentifier(10, 3, 0, 0, 15)),
  R10_4_0_0(new ReleaseIdentifier(10, 4, 0, 0, 16)),
  R10_5_0_0(new ReleaseIdentifier(10, 5, 0, 0, 17)),
  R10_7_0_0(new ReleaseIdentifier(10, 7, 0, 0, 18));

  public static final ReleaseIdentifiers LOWEST_SUPPORT_RELEASE = R9_9_0_0;
  public static final ReleaseIdentifiers HIGHEST_SUPPORT_RELEASE = R10_7_0_0;

  /**
   * Wrapped unmodifiable so callers cannot alter the shared list.
   */
  private static final List<ReleaseIdentifiers> clientSupportedReleases = Collections.unmodifiableList(Arrays.asList(R10_7_0_0, R10_5_0_0, R10_3_0_0));
  private static final List<ReleaseIdentifiers> serverSupportedReleases = Collections.unmodifiableList(
      Arrays.asList(R10_7_0_0, R10_5_0_0, R10_4_0_0, R10_3_0_0, R10_2_0_0, R10_1_0_0, R10_0_0_0, R9_12_0_0, R9_10_0_0, R9_9_0_0));

  private static final ReleaseIdentifiers[][] lookupTable;

  static {
    final HashMap<Integer, List<ReleaseIdentifiers>> values = new HashMap<>();
    for (ReleaseIdentifiers identifiers : values()) {
      // Groups constants by protocol number; with the current constants every protocol occurs
      // once, so each list holds one entry.
      if (!values.containsKey(identifiers.getReleaseIdentifier().getProtocol())) {
        values.put(identifiers.getReleaseIdentifier().getProtocol(), new ArrayList<ReleaseIdentifiers>());
      }
      values.get(identifiers.getReleaseIdentifier().getProtocol()).add(identifiers);
    }
    // One row per protocol up to the highest supported one, here 18, giving 19 rows; rows for
    // protocols with no constant, such as 1 to 8, stay null, and a constant with a higher protocol
    // would never be reachable.
    lookupTable = new ReleaseIdentifiers[HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier().getProtocol() + 1][];
    for (int i = 0; i < lookupTable.length; i++) {
      final List<ReleaseIdentifiers> releases = values.get(i);
      if (releases != null) {
        // Sorting by fix puts the largest fix last so the row can be sized from it; every current
        // fix is 0, so each row has length 1.
        releases.sort(Comparator.comparingInt(rel -> rel.getReleaseIdentifier().getFix()));
        lookupTable[i] = new ReleaseIdentifiers[releases.get(releases.size() - 1).getReleaseIdentifier().getFix() + 1];
        for (ReleaseIdentifiers identifiers : releases) {
          lookupTable[i][identifiers.getReleaseIdentifier().getFix()] = identifiers;
        }
      }
    }
  }

  public static List<ReleaseIdentifiers> getClientSupportedReleases() {
    return clientSupportedReleases;
  }

  public static List<ReleaseIdentifiers> getServerSupportedReleases() {
    return serverSupportedReleases;
  }

  public static ReleaseIdentifiers lookup(int protocol, int fix) {
    // Null rows and out-of-range indices both give UNKNOWN: lookup(12, 0) returns R10_0_0_0, while
    // lookup(5, 0) and lookup(12, 1) return UNKNOWN.
    if (protocol < 0 || protocol >= lookupTable.length || lookupTable[protocol] == null || fix < 0 || fix >= lookupTable[protocol].length) {
      return UNKNOWN;
    }
    return lookupTable[protocol][fix];
  }

  private final ReleaseIdentifier releaseIdentifier;

  private ReleaseIdentifiers(final ReleaseIdentifier releaseIdentifier) {
    this.releaseIdentifier = releaseIdentifier;
  }

  /**
   * Performs a greater than or equals comparison with the passed in release
   *
   * @param releaseIdentifiers - The release to compare with
   * @return true, if this ReleaseIdentifiers follows or is equal to the passed
   *         in ReleaseIdentifiers
   */
  public boolean isReleaseGreatThanEqualTo(final ReleaseIdentifiers releaseIdentifiers) {
    // Enum compareTo orders by declaration position, not by the wrapped ReleaseIdentifier, so
    // constants must stay declared oldest to newest.
    return compareTo(releaseIdentifiers) >= 0;
  }

  public ReleaseIdentifier getReleaseIdentifier() {
    return releaseIdentifier;
  }

}
