package com.sellefen.ui.license

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** The DER bytes of a Base64 key, with or without PEM armour lines and line breaks. */
private fun derBytes(s: String): ByteArray =
    Base64.getMimeDecoder().decode(s.lines().filterNot { it.startsWith("-----") }.joinToString(""))

/** An RSA public key given as Base64 X.509 SubjectPublicKeyInfo. */
fun decodePublicKey(s: String): RSAPublicKey =
    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(derBytes(s))) as RSAPublicKey

/** An RSA private key given as Base64 PKCS#8. */
fun decodePrivateKey(s: String): RSAPrivateKey =
    KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(derBytes(s))) as RSAPrivateKey
