// Stand-in for the CMP SDK, which no registry serves (see README.md).
package com.sourcepoint.cmplibrary.core.nativemessage

/** A native message; none are sent here. */
class MessageStructure
