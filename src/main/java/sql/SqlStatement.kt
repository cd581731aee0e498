/*
 * SQL text with its positional arguments; either one may be null.
 */
package sql

class SqlStatement(@JvmField val sql: String?, @JvmField val arguments: List<*>?)
