package auth

/** A signed-in user; equal when the uids are. */
data class User(val uid: String?)
