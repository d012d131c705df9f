/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself. There are no resource bundles
 * here, so a localized string is its given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
