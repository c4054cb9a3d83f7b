package strings

object MessageBuilder {
    fun builderOf(a: String?, b: String?, c: String?) = StringBuilder().append(a).append(b).append(c)
}
