/*
 * Declares an empty class with no members in the location package.
 */
package com.bririzo.location

class UserLocationExternalSyntheticBackport0 {
}
