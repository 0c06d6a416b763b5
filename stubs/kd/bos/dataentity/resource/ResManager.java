/*
 * Stand-in for the platform's resource manager (the platform cannot be had): it has no
 * translations, so every text is returned as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
