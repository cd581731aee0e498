/*
 * Declares nothing and exists only as a type that other code can name.
 */
package contract

interface ImmediateResult
