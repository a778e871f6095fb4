/*
 * Defines float, int and bounded-int draws. The companion is itself a RandomSource, so
 * RandomSource.nextInt() can be called directly. Each companion call is forwarded to a single
 * instance created once by PlatformRandomSource.create().
 */
package random

import java.io.Serializable

abstract class RandomSource {
    abstract fun nextFloat(): Float
    abstract fun nextInt(): Int
    abstract fun nextIntBounded(bound: Int): Int

    companion object : RandomSource(), Serializable {
        private val DEFAULT_IMPL: RandomSource = PlatformRandomSource.create()

        override fun nextFloat(): Float = DEFAULT_IMPL.nextFloat()
        
        override fun nextInt(): Int = DEFAULT_IMPL.nextInt()
        
        override fun nextIntBounded(bound: Int): Int = DEFAULT_IMPL.nextIntBounded(bound)
        
        /**
         * Java serialization writes SerializedForm in place of the companion. Its readResolve
         * returns the companion, so deserializing gives back the same single instance.
         */
        private fun writeReplace(): Any = SerializedForm

        private object SerializedForm : Serializable {
            private const val serialVersionUID = 0L
            
            private fun readResolve(): Any = RandomSource
        }
    }
}
