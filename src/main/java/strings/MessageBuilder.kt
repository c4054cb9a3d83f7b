/*
 * Starts a StringBuilder with prefix, value and suffix; null parts append as "null".
 */
package strings

object MessageBuilder {
    fun builderOf(prefix: String?, value: String?, suffix: String?) =
        StringBuilder().append(prefix).append(value).append(suffix)
}
