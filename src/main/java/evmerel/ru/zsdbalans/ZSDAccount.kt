/*
 * Holds one account's login name and password, compared by value.
 */
package evmerel.ru.zsdbalans

data class ZSDAccount(val username: String, val password: String)
