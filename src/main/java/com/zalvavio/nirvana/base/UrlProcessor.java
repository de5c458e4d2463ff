package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UrlProcessor
{
    /**
     * Non-greedy, so each group ends at the first closing bracket: "(a(b))" yields the group
     * "a(b", and text between groups is ignored.
     */
    private static final Pattern HS_PATTERN = Pattern.compile("\\((.*?)\\)");

    public static RNameList processURL(String url) throws nIllegalArgumentException
    {
        checkNull(url);
        final HorizontalScalabilityUrl hs = processHorizontalScalabilityURL(url);
        final List<List<String>> entries = new ArrayList<>();
        if (hs == null)
        {
            entries.add(processFailOverString(url));
        }
        else
        {
            // The syntax check runs only in the grouped form and before any group is split, so a
            // malformed URL fails before any list is built.
            isHSSyntaxValid(hs.getRNames(), url);
            for (String rname : hs.getRNames())
            {
                entries.add(processFailOverString(rname));
            }
        }
        // The version is null for a plain URL and for a grouped URL without an hsReleaseVersion
        // parameter.
        return new RNameList(entries, hs != null ? hs.getHSReleaseVersion() : null);
    }

    /**
     * Commas separate sections, which keep their given order, while semicolons within a section
     * mark alternatives whose order is randomised, so "a;b,c" yields [a, b, c] or [b, a, c].
     */
    private static List<String> processFailOverString(final String url) throws nIllegalArgumentException
    {
        final List<String> urls = new ArrayList<>();
        final String [] sections = url.split(",");
        for (String s : sections)
        {
            // A leading or doubled comma, or an empty string, gives an empty section and is
            // rejected; a trailing comma does not, because String.split drops trailing empty
            // strings.
            if (s.isEmpty())
            {throw new nIllegalArgumentException("Invalid url supplied : <null>");}

            // Split the url into a list of urls if there are any ; used for fail-over..
            List<String> l = new ArrayList<>();
            Collections.addAll(l, s.split(";"));

            // A section made only of semicolons, such as ";", splits to an empty array and adds
            // nothing.
            if (!l.isEmpty())
            {
                // Shuffling randomises only the alternatives inside one section; the sections
                // themselves stay in sequence.
                Collections.shuffle(l);
                urls.addAll(l);
            }
        }
        return urls;
    }

    /**
     * Checks if the connection list has a valid Horizontal Scalability (HS) syntax
     */
    private static void isHSSyntaxValid(List<String> lstrRealms, String inUrl) throws nIllegalArgumentException
    {
        // Connection entries are counted by the :// of each protocol identifier
        final Pattern p = Pattern.compile("://");

        // Count of number of protocol identifiers on the combined URL
        int iOverallPIdCount = 0;
        // Despite its name it returns nothing and reports failure by throwing; the first count
        // covers the whole URL, including any text outside the groups.
        final Matcher m = p.matcher(inUrl);
        while (m.find())
        {
            iOverallPIdCount++;
        }

        // Count of number of protocol identifiers on realms
        int iRActualRCount = 0;
        for (String s : lstrRealms)
        {
            int iLocalCount = 0;
            final Matcher localMatcher = p.matcher(s);
            while (localMatcher.find())
            {
                iLocalCount++;
            }

            if (iLocalCount > 1)
            {
                // Only identifiers beyond the first in a group are counted, so each group holding
                // at least one "://" contributes exactly one to the difference checked below, and
                // each "://" outside the groups adds one more.
                iRActualRCount += (iLocalCount - 1);
            }
        }

        // Check
        if ((iOverallPIdCount - iRActualRCount) != lstrRealms.size())
        {
            throw new nIllegalArgumentException("Invalid HS Syntax: " + inUrl);
        }
    }

    /**
     * Array form: each element is either a plain URL or a single parenthesised group, and either
     * kind may carry a ?hsReleaseVersion query.
     */
    public static RNameList processURL(final String[] url) throws nIllegalArgumentException
    {
        checkNull(url);
        final List<String> urls = new ArrayList<>();
        boolean isHorizontalScalabilityUsed = false;
        ReleaseIdentifiers hsReleaseVersion = null;
        for (String urlEntry : url)
        {
            // Null and empty elements are rejected, with different messages.
            if (urlEntry == null)
            {throw new nIllegalArgumentException("Invalid url supplied : <null>");}
            else if (urlEntry.isEmpty())
            {throw new nIllegalArgumentException("Invalid url supplied : <Empty String>");}

            final HorizontalScalabilityUrl hs = processHorizontalScalabilityURL(urlEntry);

            if (hs != null)
            {
                isHorizontalScalabilityUsed = true;
                // Each array entry may hold only a single group of connections
                if (hs.getRNames().size() > 1)
                {
                    // An element such as "(a)(b)" holds two groups and is rejected.
                    throw new nIllegalArgumentException("Invalid url supplied : Cannot have more than a single group of connections per array entry");
                }
                // get(0) cannot fail because a non-null result means at least one group was found.
                urls.add(hs.getRNames().get(0));
                final ReleaseIdentifiers hsUrlVersion = hs.getHSReleaseVersion();
                // Versions are compared by reference. An element without a version leaves the
                // collected one unchanged, so in ["(a)?hsReleaseVersion=1.2", "(b)"] the version
                // parsed from the first element is kept.
                if (hsReleaseVersion != null && hsUrlVersion != null && hsReleaseVersion != hsUrlVersion)
                {
                    throw new nIllegalArgumentException("Invalid HS realm list supplied : Parameter 'hsReleaseVersion' must not be " +
                    		"specified more than once with different values: " + Arrays.toString(url));
                }
                if (hsUrlVersion != null)
                {
                    hsReleaseVersion = hsUrlVersion;
                }
            }
            else
            {
                // Plain elements are trimmed here but not split on commas or semicolons.
                urls.add(urlEntry.trim());
            }
        }

        // Reached only with an empty array, since every element either adds one entry or throws.
        if (urls.isEmpty())
        {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }

        final List<List<String>> entries = new ArrayList<>();
        if (isHorizontalScalabilityUsed)
        {
            for (String rname : urls)
            {
                entries.add(processFailOverString(rname.trim()));
            }
        }
        else
        {
            entries.add(urls);
        }
        return new RNameList(entries, hsReleaseVersion);
    }

    /**
     * Returns null when the string has no "(...)" group; otherwise it returns the group contents
     * in order plus any query text.
     */
    private static HorizontalScalabilityUrl processHorizontalScalabilityURL(final String url) throws nIllegalArgumentException
    {
        final Matcher m = HS_PATTERN.matcher(url);
        final ArrayList<String> entries = new ArrayList<>();
        int indexOfLastMatch = -1;
        while (m.find())
        {
            // The end of the last match is kept so the query is looked for only after the final
            // group.
            indexOfLastMatch = m.end();
            entries.add(m.group(1));
        }

        if (indexOfLastMatch == -1)
        {
            return null;
        }
        String queryParams = null;
        // The query is taken only when '?' directly follows the last ')':
        // "(a)(b)?hsReleaseVersion=1.2" gives groups [a, b] and query "?hsReleaseVersion=1.2",
        // while "(a) ?x=1" has no query.
        if (indexOfLastMatch < url.length() && url.charAt(indexOfLastMatch) == '?')
        {
            queryParams = url.substring(indexOfLastMatch);
        }

        return new HorizontalScalabilityUrl(entries, queryParams);
    }

    private static void checkNull(final Object url) throws nIllegalArgumentException
    {
        if (url == null)
        {throw new nIllegalArgumentException("Invalid url supplied : <null>");}
    }

    /**
     * Builds one fConnectionDetails per string, in order; an IOException from any constructor ends
     * the loop and propagates.
     */
    public static List<fConnectionDetails> createConnectionList(List<String> lstrUrls) throws IOException
    {
        final List<fConnectionDetails> result = new ArrayList<>();
        for (String strUrl : lstrUrls)
        {
            result.add(new fConnectionDetails(strUrl));
        }
        return result;
    }

    /**
     * Returns the raw group strings of a grouped URL, not split on commas or semicolons.
     */
    public static List<String> getConnectionGroupsFromUrl(final String url) throws nIllegalArgumentException
    {
        final HorizontalScalabilityUrl hsUrl = processHorizontalScalabilityURL(url);
        if (hsUrl == null)
        {
            throw new nIllegalArgumentException("The specified URL is not a horizontal scalability URL: " + url);
        }
        try
        {
            // The built list is discarded; the call lets fConnectionDetails reject a group, and
            // its IOException is rethrown as nIllegalArgumentException with the cause kept.
            createConnectionList(hsUrl.getRNames());
        }
        catch (IOException e)
        {
            throw new nIllegalArgumentException("Invalid URL specified: " + url, e);
        }
        return hsUrl.getRNames();
    }

    /**
     * Represents a wrapper class for connection details and Horizontal Scalability release information.
     */
    public static class RNameList
    {
        /**
         * One inner list per group, each holding connection URLs in failover order; the
         * constructor stores the list it is given without copying it.
         */
        private final List<List<String>> rnames;
        /**
         * Null when no version was supplied.
         */
        private final ReleaseIdentifiers hsReleaseVersion;

        public RNameList(final List<List<String>> pRnames, final ReleaseIdentifiers pHsReleaseVersion)
        {
            this.rnames = pRnames;
            this.hsReleaseVersion = pHsReleaseVersion;
        }

        public List<List<String>> getRNames()
        {
            return this.rnames;
        }

        public ReleaseIdentifiers getHsReleaseVersion()
        {
            return this.hsReleaseVersion;
        }
    }

    /**
     * Represents a wrapper class for connection details and Horizontal Scalability release information built from a URL with features.
     */
    private static class HorizontalScalabilityUrl
    {
        private final List<String> rnames;
        private final ReleaseIdentifiers hsReleaseVersion;

        /**
         * Scans the query for hsReleaseVersion; every other parameter is ignored.
         */
        public HorizontalScalabilityUrl(final List<String> pRnames, final String pQuery) throws nIllegalArgumentException
        {
            // A null list raises the unchecked java.lang.IllegalArgumentException rather than
            // nIllegalArgumentException.
            if (pRnames == null)
            {throw new IllegalArgumentException("Realm names list must not be null");}
            this.rnames = pRnames;
            String hsVersion = null;
            String query = pQuery;
            if (query != null)
            {
                // A lone "?" is not stripped; it is then read as a parameter named "?", which
                // matches nothing.
                if (query.startsWith("?") && query.length() > 1)
                {
                    query = query.substring(1);
                }

                if (query.length() > 0)
                {
                    try
                    {
                        for (String param : query.split("&"))
                        {
                            final int equalIndex = param.indexOf('=');
                            String name = param;
                            String value = null;
                            // A parameter with no '=' or starting with '=' keeps its raw,
                            // undecoded text as the name and has a null value.
                            if (equalIndex > 0)
                            {
                                name = URLDecoder.decode(param.substring(0, equalIndex), "UTF-8");
                                // "name=" leaves the value null.
                                if (param.length() > equalIndex + 1)
                                {
                                    value = URLDecoder.decode(param.substring(equalIndex + 1), "UTF-8");
                                }
                            }

                            // The name is matched case-insensitively, so "HSRELEASEVERSION=1.2" is
                            // accepted.
                            if ("hsReleaseVersion".equalsIgnoreCase(name))
                            {
                                // Only an earlier non-null value counts, so
                                // "hsReleaseVersion=&hsReleaseVersion=1.2" passes this check.
                                if (hsVersion != null)
                                {
                                    throw new nIllegalArgumentException("Invalid HS realm parameters supplied : " +
                                                                        "Parameter 'hsReleaseVersion' must not be specified more than once: " + query);
                                }
                                hsVersion = value;
                            }
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        //this should not happen as UTF-8 encoding is always assumed to be supported
                        throw new RuntimeException("Unexpected: ", e);
                    }
                }
            }
            // An absent or valueless parameter leaves the version null, and no parsing is done.
            if (hsVersion == null)
            {
                this.hsReleaseVersion = null;
            }
            else
            {
                try
                {
                    this.hsReleaseVersion = parseHSReleaseVersion(hsVersion);
                }
                catch (nIllegalArgumentException e)
                {
                    throw new nIllegalArgumentException("Invalid release version specified via 'hsReleaseVersion' parameter: " + hsVersion, e);
                }
            }
        }

        public List<String> getRNames()
        {
            return this.rnames;
        }

        public ReleaseIdentifiers getHSReleaseVersion()
        {
            return this.hsReleaseVersion;
        }

        /**
         * Parses "<major>.<minor>" and maps it to a release from
         * ReleaseIdentifiers.getClientSupportedReleases.
         */
        private static ReleaseIdentifiers parseHSReleaseVersion(final String pHsVersion) throws nIllegalArgumentException
        {
            if (pHsVersion == null || pHsVersion.trim().length() == 0)
            {
                throw new nIllegalArgumentException("HS Release version must not be null or empty");
            }
            final int major;
            final int minor;
            try
            {
                // Delimiters come back as tokens, so "1.2" gives "1", ".", "2"; the middle token
                // is skipped without being checked.
                final StringTokenizer strTokenizer = new StringTokenizer(pHsVersion, ".", true);
                major = Integer.parseInt(strTokenizer.nextToken());
                strTokenizer.nextToken(); //ignore
                minor = Integer.parseInt(strTokenizer.nextToken());

                //check there are no more tokens
                if (strTokenizer.hasMoreTokens())
                {
                    // "1.2.3" leaves ".", "3" unread and is rejected here; this exception passes
                    // the catch blocks below untouched.
                    throw new nIllegalArgumentException("Invalid HS release version format: " + pHsVersion +
                                                        ". Expected HS release version format is: <major>.<minor>");
                }
            }
            catch (NumberFormatException e)
            {
                // "1..2" tries to parse "." as the minor number, and " 1.2" fails because parseInt
                // does not trim.
                throw new nIllegalArgumentException("Invalid HS release version format: " + pHsVersion +
                                                    ". Expected HS release version format is: <major>.<minor>", e);
            }
            catch (NoSuchElementException e)
            {
                // "1" or "1." runs out of tokens before the minor number.
                throw new nIllegalArgumentException("Invalid HS release version format: " + pHsVersion +
                                                    ". Expected HS release version format is: <major>.<minor>");
            }

            // "-1.2" parses, giving major -1, and is rejected here.
            if (major < 0)
            {
                throw new nIllegalArgumentException("Negative major HS release version specified: " + pHsVersion);
            }
            if (minor < 0)
            {
                throw new nIllegalArgumentException("Negative minor HS release version specified: " + pHsVersion);
            }

            // Among the supported releases with this major and minor, the first in natural order
            // is returned; if none matches, the error lists every supported version.
            return ReleaseIdentifiers.getClientSupportedReleases().stream().
                    filter(releaseIdentifiers -> releaseIdentifiers.getReleaseIdentifier().getMajor() == major &&
                                                 releaseIdentifiers.getReleaseIdentifier().getMinor() == minor).
                    sorted().
                    findFirst().
                    orElseThrow(() -> new nIllegalArgumentException("Unsupported HS release version specified: " + pHsVersion +
                                                                    ". Supported HS release versions: " + getSupportedHsReleases()));
        }

        /**
         * Lists the supported releases as "major.minor", sorted and joined with commas, for the
         * error message above.
         */
        private static String getSupportedHsReleases()
        {
            return ReleaseIdentifiers.getClientSupportedReleases().stream().
                                         sorted().
                    map(releaseIdentifiers -> releaseIdentifiers.getReleaseIdentifier().getMajor() + "." +
                                              releaseIdentifiers.getReleaseIdentifier().getMinor()).
                                         collect(Collectors.joining(","));
        }

        @Override
        public String toString()
        {
            return "HorizontalScalabilityUrl {rnames=" + this.rnames + ", hsReleaseVersion=" + this.hsReleaseVersion + '}';
        }

        @Override
        public boolean equals(final Object pObj)
        {
            if (this == pObj)
            {return true;}
            if (pObj == null || getClass() != pObj.getClass())
            {return false;}
            final HorizontalScalabilityUrl that = (HorizontalScalabilityUrl)pObj;
            // Equality covers both the group list and the version, matching hashCode.
            return Objects.equals(this.rnames, that.rnames) && Objects.equals(this.hsReleaseVersion, that.hsReleaseVersion);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(this.rnames, this.hsReleaseVersion);
        }
    }

    /**
     * With more than one group, each group is joined with commas inside brackets and the groups
     * are concatenated, as "(a,b)(c)". A single group gives "a,b" without brackets. An empty outer
     * list reaches get(0) and throws IndexOutOfBoundsException.
     */
    public static String getClientProvidedUrlListValue(final List<List<fConnectionDetails>> pProvidedRNameList)
    {
        if (pProvidedRNameList.size() > 1)
        {
            return pProvidedRNameList.stream().map(innerList -> innerList.stream().
                    map(fConnectionDetails::toString).
                    collect(Collectors.joining(",", "(", ")"))).
                    collect(Collectors.joining("", "", ""));
        }
        return pProvidedRNameList.get(0).stream().map(fConnectionDetails::toString).collect(Collectors.joining(",", "", ""));
    }
}
