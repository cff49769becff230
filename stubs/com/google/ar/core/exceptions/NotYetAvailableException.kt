// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core.exceptions

/** The data asked for is not ready for this frame yet. */
class NotYetAvailableException : Exception()
