/*
 * Runnable that requests a garbage collection with System.gc and swallows any exception.
 */
package app.jalnetec.tunnellight.activities

object GarbageCollectionRunnable : Runnable{
    override fun run() {
        try {
            System.gc()
        } catch (ignore: Exception) {

        }
    }

}
