// Stand-in for Kotlin's captured-variable box.
package kotlin.jvm.internal

class q_2(@JvmField var a: Any? = null)
