// Stub: a small replacement for com.goncalossilva:murmurhash (not served by the registry), with only the members the
// project calls. The hash is computed by commons-codec's MurmurHash3 (x86 32-bit), returned unsigned as upstream does.
package com.goncalossilva.murmurhash

class MurmurHash3(private val seed: UInt = 0u) {
    fun hash32x86(key: ByteArray): UInt =
        org.apache.commons.codec.digest.MurmurHash3.hash32x86(key, 0, key.size, seed.toInt()).toUInt()
}
