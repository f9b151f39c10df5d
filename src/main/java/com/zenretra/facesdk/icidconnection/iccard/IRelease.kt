/*
 * Common teardown hook shared by reader interfaces such as ICardRead.
 */
package com.zenretra.facesdk.icidconnection.iccard

interface IRelease {
    fun release()
}
