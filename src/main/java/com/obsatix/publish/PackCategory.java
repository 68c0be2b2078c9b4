/*
 * Packaging formats a build may report: default, OBB or AAB.
 */
package com.obsatix.publish;

public enum PackCategory {
    DEFAULT,
    OBB,
    AAB,
}
