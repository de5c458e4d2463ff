package com.zalvavio.foundation.base;

/**
 * Copywrite definition and strings
 *
 */
public class fCopywrite
{
	/**
	 * The field shares its class's name, which Java allows, and the value keeps its two leading
	 * spaces.
	 */
	public static final String fCopywrite = "  Copyright (c) Acme Corp. All rights reserved";
	public static final String fCopywrite1 = "Copyright \ufffd Globex Corp.";
	public static final String fCopywrite2 = "All rights reserved";
	
	//Resources
	private static String imagesPath = "images/";
	
	/**
	 * These are not compile-time constants because imagesPath is not final, so they are resolved
	 * at class initialization rather than inlined into callers.
	 */
	public static final String fCorporateLogo=imagesPath+"logo.png";
	public static final String fCorporateSimpleLogo=imagesPath+"icon16.png";
	
	/**
	 * Small, medium and default icons point to the same files as fCorporateWindowIcon16, 20 and 32
	 * below.
	 */
	public static final String fCorporateWindowIconSmall =imagesPath+"icon16.png";
	public static final String fCorporateWindowIconMedium =imagesPath+"icon20.png";
	public static final String fCorporateWindowIcon =imagesPath+"icon32.png";
	public static final String fCorporateImage=imagesPath+"technologiesworking.jpg";

    

    //Individual icon sizes
    public static final String fCorporateWindowIcon16 =imagesPath+"icon16.png";
    public static final String fCorporateWindowIcon20 =imagesPath+"icon20.png";
    public static final String fCorporateWindowIcon24 =imagesPath+"icon24.png";
    public static final String fCorporateWindowIcon32 =imagesPath+"icon32.png";
    public static final String fCorporateWindowIcon48 =imagesPath+"icon48.png";
    public static final String fCorporateWindowIcon64 =imagesPath+"icon64.png";
    public static final String fCorporateWindowIcon128 =imagesPath+"icon128.png";
    public static final String fCorporateWindowIcon256 =imagesPath+"icon256.png";
    public static final String fCorporateWindowIcon512 =imagesPath+"icon512.png";

    //dmg file type....
    public static final String fCorporateIconOSX =imagesPath+"icon.icns";
    
    public static final String fCorporateLogoViewier=imagesPath+"vlogo.png";
}
