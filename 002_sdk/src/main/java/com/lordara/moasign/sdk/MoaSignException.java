/*
 * Empty class that extends no exception type, so it cannot be thrown.
 */
package com.lordara.moasign.sdk;

public class MoaSignException {
}
