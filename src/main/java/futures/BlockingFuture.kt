/*
 * Lets code refer to java.util.concurrent.Future by this name.
 */
package futures

typealias BlockingFuture<V> = java.util.concurrent.Future<V>
