package fidget.spinner.lockscreen;

/**
 * Ad placement ids and links; public and non-final, so any class can change them at runtime.
 */
public class fidget_const {
	
	/*---AdMod Banner/NativeIds Strat---*/
	public static String BANNER_AD_PUB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static String INTRESTITIAL_AD_PUB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
	/*---AdMod Banner/NativeIds End---*/
	
	/*---FB BANNER/NativeIds Strat---*/
	public static String FB_INTRESTITIAL_AD_PUB_ID = "FB_PLACEMENT_ID_INTERSTITIAL";
	public static String FB_NATIVE_AD_PUB_ID = "FB_PLACEMENT_ID_NATIVE";
	/*---FB BANNER/NativeIds End---*/


	/*---Share App Start---*/
	public static String SHARE_APP="https://play.google.com/store/apps/developer?id=Example+Developer";
	/*---Share App End---*/
	
	public static String PRIVACY_POLICY1="<a href='http://privacy.example/privacy-policy.html'>Ads by Example Developer</a>";
	public static String PRIVACY_POLICY2="http://privacy.example/privacy-policy.html";
	
	/**
	 * Switch for AdMob ads, read elsewhere.
	 */
	public static boolean isActive_adMob = true;
}
