/*
 * Enumerates the known releases, each wrapping a ReleaseIdentifier. At class load it derives the
 * releases offered to clients, admin clients, servers and server peers. Comparisons use enum
 * ordinals, so declaration order is version order and UNKNOWN ranks lowest. A static block reads
 * an optional system property that narrows the server list. It then filters the client and admin
 * lists from that list, finds the lowest and highest supported release, and builds the
 * protocol/fix table that lookup uses to turn numbers back into constants.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum ReleaseIdentifiers 
{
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
  R10_7_0_0(new ReleaseIdentifier(10, 7, 0, 0, 18)),
  R10_11_0_0(new ReleaseIdentifier(10, 11, 0, 0, 19)),
  R10_15_0_0(new ReleaseIdentifier(10, 15, 0, 0, 20));

  /**
   * Holds comma-separated constant names such as R10_11_0_0,R10_15_0_0. Tokens go to valueOf
   * untrimmed, so names must match exactly, spaces included.
   */
  private static final String SERVER_SUPPORTED_RELEASES_SYSTEM_PROP = "com.zallador.um.server.supported.releases";
  public static final ReleaseIdentifiers LOWEST_SUPPORT_RELEASE;
  /**
   * Fixed at R10_15_0_0 whatever the system property says.
   */
  public static final ReleaseIdentifiers LOWEST_SUPPORT__SERVER_RELEASE;
  public static final ReleaseIdentifiers HIGHEST_SUPPORT_RELEASE;
  /**
   * Rows for protocols with no constant stay null, and slots for fix numbers with no constant stay
   * null.
   */
  private static final ReleaseIdentifiers[][] lookupTable;
  private static final List<ReleaseIdentifiers> clientSupportedReleases;
  private static final List<ReleaseIdentifiers> adminClientSupportedReleases;
  private static final List<ReleaseIdentifiers> serverSupportedReleases;
  private static final List<ReleaseIdentifiers> serverToServerSupportedReleases;

  private final ReleaseIdentifier releaseIdentifier;

  private ReleaseIdentifiers(ReleaseIdentifier releaseIdentifier)
  {
    this.releaseIdentifier= releaseIdentifier;
  }

  public String toString()
  {
    return this.releaseIdentifier.toString();
  }

  public static List<ReleaseIdentifiers> getClientSupportedReleases()
  {
    return clientSupportedReleases;
  }

  public static List<ReleaseIdentifiers> getAdminClientSupportedReleases()
  {
    return adminClientSupportedReleases;
  }

  public static List<ReleaseIdentifiers> getServerSupportedReleases()
  {
    return serverSupportedReleases;
  }

  public static List<ReleaseIdentifiers> getServerToServerSupportedReleases()
  {
    return serverToServerSupportedReleases;
  }

  /**
   * Returns UNKNOWN when protocol falls outside the lowest-to-highest supported protocols or fix
   * runs past the row. Narrowing the server list via the property therefore also narrows what
   * lookup recognises.
   */
  public static ReleaseIdentifiers lookup(int protocol, int fix)
  {
    return ((protocol >= LOWEST_SUPPORT_RELEASE.releaseIdentifier.getProtocol()) && (protocol <= HIGHEST_SUPPORT_RELEASE.releaseIdentifier.getProtocol()) && (fix < lookupTable[protocol].length) ? lookupTable[protocol][fix] : UNKNOWN);
  }

  /**
   * Uses Enum.compareTo, so a later-declared constant counts as a later release and equal releases
   * pass.
   */
  public boolean isReleaseGreatThanEqualTo(ReleaseIdentifiers otherReleaseIdentifiers)
  {
    return (compareTo(otherReleaseIdentifiers) >= 0);
  }

  public boolean isReleaseLessThan(ReleaseIdentifiers otherReleaseIdentifiers)
  {
    return !(isReleaseGreatThanEqualTo(otherReleaseIdentifiers));
  }

  public ReleaseIdentifier getReleaseIdentifier()
  {
    return this.releaseIdentifier;
  }

  private static String getServerSupportedReleasesSystemProp()
  {
    return System.getProperty(SERVER_SUPPORTED_RELEASES_SYSTEM_PROP);
  }

  /**
   * Parses each token as a constant name and keeps token order and duplicates. A single unknown
   * name logs a fatal message and discards the whole list, returning an empty one; an empty
   * property value also yields an empty list.
   */
  private static List<ReleaseIdentifiers> loadServerSupportedReleases(String sysProp)
  {
    fConstants.logger.log(new StringBuilder().append("Loading server supported releases configured via '").append(SERVER_SUPPORTED_RELEASES_SYSTEM_PROP).append("' system property: ").append(sysProp).toString());
    List svrSupportReleases= new ArrayList();

    StringTokenizer st= new StringTokenizer(sysProp, ",");
    while (st.hasMoreTokens()) {
      String relStr= st.nextToken();
      try {
        svrSupportReleases.add(valueOf(relStr));
      }
      catch (IllegalArgumentException e)
      {
        fConstants.logger.fatal(new StringBuilder().append("Invalid release identifier specified via '").append(SERVER_SUPPORTED_RELEASES_SYSTEM_PROP).append("' property: ").append(relStr).append(". Valid release identifiers: ").append(Arrays.toString(values())).toString());

        return new ArrayList();
      }
    }

    return svrSupportReleases;
  }

  // Builds a table indexed by protocol, then by fix number
  private static ReleaseIdentifiers[][] loadLookUpTable()
  {
    // Groups every constant, UNKNOWN included, by protocol.
    Map map= new HashMap();
    for (ReleaseIdentifiers id : values()) {
      if (!(map.containsKey(Integer.valueOf(id.getReleaseIdentifier().getProtocol()))))
        map.put(Integer.valueOf(id.getReleaseIdentifier().getProtocol()), new ArrayList());
      List idGroup= (List)map.get(Integer.valueOf(id.getReleaseIdentifier().getProtocol()));
      idGroup.add(id);
    }

    // The row count comes from the highest supported release, so constants with a larger protocol
    // are left out. This is why the static block must set HIGHEST_SUPPORT_RELEASE before calling
    // here.
    ReleaseIdentifiers[][] releaseIds= new ReleaseIdentifiers[HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier().getProtocol() + 1][];
    for (int count= 0; count < releaseIds.length; count++) {
      List<ReleaseIdentifiers> idGroup= (List<ReleaseIdentifiers>)map.get(Integer.valueOf(count));
      // Sorting by fix puts the largest fix last so the next line can size the row from it.
      if (idGroup == null) continue; idGroup.sort(Comparator.comparingInt(groupId -> groupId.getReleaseIdentifier().getFix()));

      // For example, a group with fixes 0 and 3 gets a row of length 4, with slots 1 and 2 null.
      releaseIds[count]= new ReleaseIdentifiers[idGroup.get(idGroup.size() - 1).getReleaseIdentifier().getFix() + 1];

      for (ReleaseIdentifiers id : idGroup) {
        releaseIds[count][id.getReleaseIdentifier().getFix()]= id;
      }
    }

    return releaseIds;
  }

  /**
   * Runs after every constant exists, and the step order matters because later steps read the
   * server list and the extremes computed from it.
   */
  static
  {
    String serverSupRelSysPropVal= getServerSupportedReleasesSystemProp();
    List svrSupportReleases;
    // Without the property, every constant except UNKNOWN is supported, in declaration order.
    if (serverSupRelSysPropVal != null) {
      svrSupportReleases= Collections.unmodifiableList(loadServerSupportedReleases(serverSupRelSysPropVal));
    }
    else
    {
      svrSupportReleases= Arrays.stream(values()).filter(new Predicate<ReleaseIdentifiers>() {
        public boolean test(ReleaseIdentifiers t) {
          return (t != UNKNOWN);
        }
      }).collect(Collectors.toList());
    }

    serverSupportedReleases= svrSupportReleases;

    // Candidate client releases, newest first. The loop drops any not in the server list and keeps
    // this order.
    List clientReleases= new ArrayList(Arrays.asList(new ReleaseIdentifiers[] { 
        R10_15_0_0, R10_11_0_0, R10_7_0_0, R10_5_0_0, R10_3_0_0 }));

    for (Iterator iter= clientReleases.iterator(); iter.hasNext(); ) {
      ReleaseIdentifiers element= (ReleaseIdentifiers)iter.next();
      if (!(svrSupportReleases.contains(element))) {
        iter.remove();
      }
    }

    clientSupportedReleases= Collections.unmodifiableList(clientReleases);

    // Keeps server-list entries from R10_15_0_0 onward, in server-list order.
    List adminClientReleases= new ArrayList();
    for (Iterator it= svrSupportReleases.iterator(); it.hasNext(); ) {
      ReleaseIdentifiers elm= (ReleaseIdentifiers)it.next();
      if (elm.isReleaseGreatThanEqualTo(R10_15_0_0)) {
        adminClientReleases.add(elm);
      }
    }

    adminClientSupportedReleases= Collections.unmodifiableList(adminClientReleases);

    // For example, the property R10_11_0_0,R10_15_0_0 gives highest R10_15_0_0, lowest R10_11_0_0,
    // clients [R10_15_0_0, R10_11_0_0] and admin [R10_15_0_0]. An empty server list makes both
    // extremes UNKNOWN.
    HIGHEST_SUPPORT_RELEASE= (ReleaseIdentifiers)svrSupportReleases.stream().max(Comparator.naturalOrder()).orElse(UNKNOWN);
    LOWEST_SUPPORT_RELEASE= (ReleaseIdentifiers)svrSupportReleases.stream().min(Comparator.naturalOrder()).orElse(UNKNOWN);

    LOWEST_SUPPORT__SERVER_RELEASE= R10_15_0_0;
    // Ignores the system property and takes every constant declared from R10_15_0_0 on.
    serverToServerSupportedReleases= Arrays.stream(values()).filter(new Predicate<ReleaseIdentifiers>() {
      public boolean test(ReleaseIdentifiers t) {
        return (t.ordinal() >= ReleaseIdentifiers.LOWEST_SUPPORT__SERVER_RELEASE.ordinal());
      }
    }).collect(Collectors.toList());
    lookupTable= loadLookUpTable();
  }
}
