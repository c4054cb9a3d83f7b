package enums

object TokenTypes {
    /** The branch for a token type code: 1 (DEFAULT) gives 0, 2 (UNKNOWN) gives 1. */
    fun ordinal(code: Int) = code - 1
}
