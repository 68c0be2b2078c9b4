/*
 * Contract for reporting which packaging format the build uses.
 */
package com.obsatix.publish;

public interface IPackInfo {
    PackCategory GetPackCategory();
}
