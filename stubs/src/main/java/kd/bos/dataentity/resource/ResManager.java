/*
 * Stand-in for the platform's resource manager, so the project runs here. No language pack is
 * loaded, so the description itself is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
