/*
 * Exposes a version string as a static field, readable without creating an instance.
 */
package play.war.backoffice.utilities;

public class SDKVersion {

    public static String VERSION = "1.2.5";

}
