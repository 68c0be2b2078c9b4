/*
 * Always reports the AAB package category; no other value is returned.
 */
package com.obsatix.publish;

public class PackInfo implements IPackInfo {
    @Override
    public PackCategory GetPackCategory() {
        return PackCategory.AAB;
    }
}
